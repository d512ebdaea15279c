/*
 * Serves a new order by returning the first requestSize entries of the full key list as a subList
 * view; a size above that list's length throws IndexOutOfBoundsException.
 */
package net.taltevan.isone.modules.order.payreckeypolicy.impl;

import java.util.List;

import net.taltevan.isone.modules.order.payreckeypolicy.IPayRecKeyGeneratorPolicy;

import org.json.JSONObject;

/**
 * 新订单直接取全部序列号中的前requestSize个作为流水号
 */
public class PayRecKeyGeneratorByAddOrderImpl implements IPayRecKeyGeneratorPolicy {

    @Override
    public List<String> getKeyNumbers(JSONObject jOrder, int requestSize) throws Exception {
        return KeyNumberInfo.getAllKeyNumbers().subList(0,requestSize);
    }
}
