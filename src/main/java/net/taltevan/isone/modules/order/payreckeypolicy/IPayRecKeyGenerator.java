/*
 * Hands out a requested count of payment record key numbers for an order, chosen by operation
 * type.
 */
package net.taltevan.isone.modules.order.payreckeypolicy;

import java.util.List;

import org.json.JSONObject;

/**
 * 生成支付流水号的序列号
 */
public interface IPayRecKeyGenerator {

    List<String> getKeyNumbers(JSONObject jOrder, int requestSize, PayRecKeyOperateType requestType) throws Exception;

}
