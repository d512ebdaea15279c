/*
 * Routes a key number request to one of two injected policies: the add-order policy for addOrder
 * requests, and the update-order policy for every other type, null included. A request for zero
 * keys returns a new empty list before any policy is touched, so neither policy is called with
 * zero. A nonzero request made before the matching policy is set fails with a
 * NullPointerException.
 */
package net.taltevan.isone.modules.order.payreckeypolicy.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.order.payreckeypolicy.IPayRecKeyGenerator;
import net.taltevan.isone.modules.order.payreckeypolicy.IPayRecKeyGeneratorPolicy;
import net.taltevan.isone.modules.order.payreckeypolicy.PayRecKeyOperateType;

import org.json.JSONObject;

/**
 * 支付流水号生成策略
 * <p/>
 * 新创建的订单直接从全部序列号中按顺序取出支付流水号
 * <p/>
 * 更新订单时创建支付流水号的逻辑：
 * 1、从DBFlex(orderAliasCode_pr_key_suf)中读取未使用的流水号列表。
 * 2、如果步骤1无法取得足够的流水号，就通过订单的所有支付流水号得到未使用的流水号列表。
 * 3、从未使用的流水号列表中取出所需的支付流水号。
 * 4、把剩余的未使用流水号列表保存到DBFlex。
 */
public class PayRecKeyGenerator implements IPayRecKeyGenerator {

    /**
     * Both policy fields start null and are filled only through the setters below.
     */
    private IPayRecKeyGeneratorPolicy payRecKeyGeneratorByAddOrder = null;
    private IPayRecKeyGeneratorPolicy payRecKeyGeneratorByUpdateOrder = null;

    @Override
    public List<String> getKeyNumbers(JSONObject jOrder, int requestSize, PayRecKeyOperateType requestType) throws Exception {
        if (requestSize == 0) {
            return new ArrayList<String>();
        }

        if (requestType == PayRecKeyOperateType.addOrder) {
            return payRecKeyGeneratorByAddOrder.getKeyNumbers(jOrder, requestSize);
        } else {
            return payRecKeyGeneratorByUpdateOrder.getKeyNumbers(jOrder, requestSize);
        }

    }

    /*****************************************************************setter、getter*****************************************************************/
    public IPayRecKeyGeneratorPolicy getPayRecKeyGeneratorByAddOrder() {
        return payRecKeyGeneratorByAddOrder;
    }

    public void setPayRecKeyGeneratorByAddOrder(IPayRecKeyGeneratorPolicy payRecKeyGeneratorByAddOrder) {
        this.payRecKeyGeneratorByAddOrder = payRecKeyGeneratorByAddOrder;
    }

    public IPayRecKeyGeneratorPolicy getPayRecKeyGeneratorByUpdateOrder() {
        return payRecKeyGeneratorByUpdateOrder;
    }

    public void setPayRecKeyGeneratorByUpdateOrder(IPayRecKeyGeneratorPolicy payRecKeyGeneratorByUpdateOrder) {
        this.payRecKeyGeneratorByUpdateOrder = payRecKeyGeneratorByUpdateOrder;
    }


}
