/*
 * One strategy for picking a requested count of key numbers for a given order.
 */
package net.taltevan.isone.modules.order.payreckeypolicy;

import java.util.List;

import org.json.JSONObject;

/**
 * 生成序列号策略
 */
public interface IPayRecKeyGeneratorPolicy {

    List<String> getKeyNumbers(JSONObject jOrder, int requestSize) throws Exception;
}
