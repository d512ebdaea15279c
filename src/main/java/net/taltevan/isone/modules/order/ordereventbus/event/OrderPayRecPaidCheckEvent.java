/*
 * Stops an order event by throwing when an order that still has unpaid payment records and a
 * nonzero real total has payment records whose moneyAmount values sum below totalOrderRealPrice.
 * onEvent applies the configured condition, then the unpaid-ID gate, then the zero-total shortcut,
 * and only then the sum comparison. Both helpers read amounts as longs through
 * OrderPriceUtil.getPriceLongValue, so the comparison is integer arithmetic. Every normal exit
 * returns 1; the exception is the only blocking signal.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderPayRecPaidCheckEvent implements EventHandler {
    private String eventName;
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jObject;
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }
        List<String> payRecIds = OrderHelper.getUnPayPayIdsInfo(jOrder);
        if (payRecIds == null || payRecIds.size() == 0) {
            return 1;
        }
        // A zero total skips the sum check entirely, so such an order passes whatever its payment
        // records hold.
        if (checkOrderMoneyAmountZero(jOrder)) {
            return 1;
        }
        // With total 1000, records of 600 and 400 sum to 1000 and pass, 600 and 300 sum to 900 and
        // throw, and a sum above the total also passes.
        if (!checkOrderMoneyAmountEqual(jOrder)) {
            throw new Exception("订单需支付金额与订单所有的支付记录总额不一致。");
        }
        return 1;
    }

    //    检查支付记录总额是否不小于订单需支付金额
    private boolean checkOrderMoneyAmountEqual(JSONObject jOrder) throws Exception {
        // A null order or missing payment array returns false, which onEvent turns into the
        // mismatch exception.
        if (jOrder == null) {
            return Boolean.FALSE;
        }
        JSONArray payRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
        if (payRecArray == null) {
            return Boolean.FALSE;
        }
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long orderMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
        long allPayRecMoneyAmount = 0;
        int length = payRecArray.length();
        JSONObject jPayRec = null;
        long payRecMoneyAmount = 0;
        // Every payment record is summed, including those already paid, not just the unpaid ones.
        for (int i = 0; i < length; i++) {
            jPayRec = payRecArray.optJSONObject(i);
            payRecMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);
            allPayRecMoneyAmount += payRecMoneyAmount;
        }
        if (allPayRecMoneyAmount >= orderMoneyAmount) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    //    检查是否订单总额为0元
    private boolean checkOrderMoneyAmountZero(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return Boolean.FALSE;
        }
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long orderMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
        // Only exactly zero takes the shortcut; any other value, negative included, goes on to the
        // sum check.
        if (orderMoneyAmount == 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
