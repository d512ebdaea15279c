/*
 * Chooses one of four preconfigured state JSON strings from an order's payment totals, which it
 * reads from the order's price info. A non-positive real total selects the zero-pay state.
 * Otherwise a non-positive amount still due selects the paid-in-full state, with a separate string
 * for virtual orders. Any other order gets the default state. All four strings are injected
 * through setters and are trimmed and parsed on each call, so each must hold valid JSON before
 * use.
 */
package net.taltevan.isone.modules.order.defaultorderstatevalue.impl;

import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.defaultorderstatevalue.IOrderDefaultStateValue;

import org.json.JSONObject;

/**
 * 检查订单付款状态
 */
public class PaidCheckOrderStateValue implements IOrderDefaultStateValue {
    private String topStateKey;
    private String paidAllStateStr;
    private String virtualPaidAllStateStr;
    private String zeroPayStateStr;
    private String defaultStateStr;

    @Override
    public JSONObject getDefaultOrderStateValue(JSONObject jOrder) throws Exception {
        if (jOrder == null)
            return new JSONObject();

        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long orderRealMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
        // Checked before the amount due, so a zero-priced order is zero-pay even though its
        // need-pay amount is also zero or less. For example, real 0 and need-pay 0 return
        // zeroPayStateStr, not paidAllStateStr.
        if (orderRealMoneyAmount <= 0) {
            return new JSONObject(zeroPayStateStr.trim());
        }

        // 应付余额 <= 0，已全款
        long totalNeedPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
        // For example, real 500 and need-pay 0 on a virtual order return virtualPaidAllStateStr,
        // and on any other type return paidAllStateStr; need-pay 200 falls through to
        // defaultStateStr.
        if (totalNeedPayMoneyAmount <= 0) {
            OrderType orderType = OrderUtil.getOrderType(jOrder);
            if (orderType == OrderType.virtual) {
                return new JSONObject(virtualPaidAllStateStr.trim());
            }
            return new JSONObject(paidAllStateStr.trim());
        }

        return new JSONObject(defaultStateStr.trim());
    }

    @Override
    public String getStateKey() {
        return topStateKey;
    }

    public void setTopStateKey(String topStateKey) {
        this.topStateKey = topStateKey;
    }

    public String getPaidAllStateStr() {
        return paidAllStateStr;
    }

    public void setPaidAllStateStr(String paidAllStateStr) {
        this.paidAllStateStr = paidAllStateStr;
    }

    public String getDefaultStateStr() {
        return defaultStateStr;
    }

    public void setDefaultStateStr(String defaultStateStr) {
        this.defaultStateStr = defaultStateStr;
    }

    public String getZeroPayStateStr() {
        return zeroPayStateStr;
    }

    public void setZeroPayStateStr(String zeroPayStateStr) {
        this.zeroPayStateStr = zeroPayStateStr;
    }

    public String getVirtualPaidAllStateStr() {
        return virtualPaidAllStateStr;
    }

    public void setVirtualPaidAllStateStr(String virtualPaidAllStateStr) {
        this.virtualPaidAllStateStr = virtualPaidAllStateStr;
    }
}
