/*
 * Queues an order for ERP exchange once a configured rule condition matches. A first pass reads
 * the payment type and, for type "300", clears checkPaid unless the order is fully paid. A second
 * pass calls addRecordOrder only when the seller works with ERP, the order is not on hold and
 * checkPaid is still set, and clears checkPaid otherwise. The finally block then chooses between
 * no log, a failure log and a success log from checkPaid and the captured error. Every path
 * returns 1 except a missing order object, which throws.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 将订单加入对接到ERP系统的队列
 */
public class AddOrderToERPEvent implements EventHandler {
    private String eventName;
    // 条件
    private String condition;

    // 从上下文中获得包含的内容
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        // 订单内容
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
        // 条件匹配才执行事件,支持表达式
        if (!OrderRuleHelper.isMatch(jOrder,condition)) {
            return 1;
        }
        // 支付方式为 "300" 且订单未全部付款时，不加入ERP队列
        Boolean checkPaid = Boolean.TRUE;
        // Any exception while reading payment or price data is only printed and leaves checkPaid
        // TRUE, so the order still goes on to the ERP checks.
        try {
            String orderPayType = OrderUtil.getOrderPayType(jOrder);
            if(orderPayType.equals("300")){
                JSONObject priceInfo = OrderUtil.getPriceInfo(jOrder);
                long orderRealMoneyAmount = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderRealPrice);
                long totalNeedPayMoneyAmount = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                // For example, a real total of 10000 with 2500 still to pay, or any negative real
                // total, counts as unpaid; a real total of 10000 with 0 to pay passes.
                if ((orderRealMoneyAmount < 0) || (totalNeedPayMoneyAmount > 0)) {
                    checkPaid = Boolean.FALSE;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        String errMsg = null;
        try {
            // The hold check only runs when the seller works with ERP. An exception from either
            // lookup skips the queue call but leaves checkPaid TRUE, so a failure log is written.
            if(OrderHelper.checkWorkWithERP(OrderUtil.getSellerId(jOrder)) && (!OrderSignUtil.isOrderHoldOn(jOrder)) && checkPaid){
                IsoneInteractionEngine.interactionService.addRecordOrder(orderId);
            } else {
                checkPaid = Boolean.FALSE;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // A non-blank message switches the log to the OLT120 failure type with the message
            // appended; otherwise OLT123 records success.
            errMsg = ExceptionUtil.getStackMsg(e);

        } finally {
            // The log depends only on checkPaid, which is cleared when the order was not queued,
            // so a seller without ERP or an order on hold gets no success entry.
            if(checkPaid){
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);

                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");

                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "订单加入对接到ERP系统队列。");
                jUpdateLog.put("oldValue", "");
                if(StringUtils.isNotBlank(errMsg)){
                    jUpdateLog.put("newValue", "订单加入对接到ERP队列失败，原因："+errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                }else{
                    jUpdateLog.put("newValue", "订单加入对接到ERP队列成功。");
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT123, jUpdateLog);
                }

            }
        }

        return 1;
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
