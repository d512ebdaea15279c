/*
 * Handles an order event by putting paid movie orders into the Gewara notification queue. It reads
 * the order JSON and the updater's details from the context map. Orders that are not movie orders,
 * that fail the configured rule condition, or whose pay state is not p201 are skipped without a
 * log. For the remaining orders it queues the order only when thirdOrderCode is present. The
 * finally block then writes an OLT105 order log on success, or an OLT120 log carrying the error
 * text on failure.
 */
package net.taltevan.thirdinterface.gewara.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 订单支付状态变成201，增加一条待通知的购票信息到格瓦拉的队列
 */
public class OrderPayStateToGewaraEvent implements EventHandler {
    private String eventName;

    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");
        // A missing order object throws instead of returning 1, so the caller sees it as a
        // failure. The filter checks below return quietly instead.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
        OrderType orderType = OrderUtil.getOrderType(jOrder);
        if (!orderType.equals(OrderType.movie)) {
            return 1;
        }
        // condition comes from setCondition, and OrderRuleHelper.isMatch decides whether this
        // order is in scope for the rule.
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }
        JSONObject states = OrderUtil.getStates(jOrder);
        OrderState payState = OrderUtil.getPayStateValue(states);
        if (!OrderState.p201.equals(payState)) {
            return 1;
        }
        String errMsg = null;
        // success becomes true only after addQueue returns normally. A blank thirdOrderCode and an
        // exception from addQueue therefore both end in the failure log, with errMsg holding
        // either the fixed message or the stack text.
        boolean success = Boolean.FALSE;
        try {
            if (StringUtils.isNotBlank(jOrder.optString("thirdOrderCode"))) {
                // The order id is passed as both arguments of addQueue.
                IsoneThirdInterfacesEngine.thirdOrderToGewaraQueueService.addQueue(orderId, orderId);
                success = Boolean.TRUE;
            } else {
                errMsg = "格瓦拉影院订单号为空!";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "当订单的总支付状态变更后，将把订单支付结果通知给格瓦拉院线队列。");
            jUpdateLog.put("oldValue", "");
            if (!success) {
                jUpdateLog.put("newValue", "订单支付结果通知给格瓦拉院线队列添加失败：<BR/>" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "订单支付结果通知给格瓦拉院线队列添加成功");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT105, jUpdateLog);
            }
        }
        // Every path that does not throw returns 1, whether the order was queued, failed or
        // skipped.
        return 1;
    }

    /**
     * Reads totalOrderRealPrice from the order's price info and returns true only when it is
     * exactly 0. A null order gives false.
     */
    private boolean checkOrderMoneyAmountZero(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return Boolean.FALSE;
        }
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long orderMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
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
