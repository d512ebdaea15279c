/*
 * Pushes the buyer id of a matching order onto the injected success-order queue service and writes
 * one order log entry describing the outcome. The context map supplies the order JSON under
 * "order_object", along with the updater id, name, time and IP that are copied into the log. A
 * missing order object throws before anything else happens. A failure while queueing is caught and
 * its message kept for the log, not rethrown, so a matching order returns 1 whether or not
 * queueing worked. The queue service and the rule condition are supplied through setters.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.queue.IQueueService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AddSuccessBuyUserEvent implements EventHandler {

    IQueueService successOrderQueueService;

    /**
     * Rule expression handed to OrderRuleHelper.isMatch; an order that does not match returns 1
     * with no queueing and no log entry.
     */
    String condition;

    /**
     * onEvent does not read this field; its own eventName parameter shadows it.
     */
    String eventName;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String userName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        Object jObject = ctx.get("order_object");
        if (jObject == null)
            throw new Exception("订单对象为空。");
        JSONObject jOrder = (JSONObject) jObject;

        if (!OrderRuleHelper.isMatch(jOrder, condition))
            return 1;

        // Stays null when addQueue succeeds, and that is what selects the success log OLT121
        // below.
        String errMsg = null;
        try {
            successOrderQueueService.addQueue(OrderUtil.getBuyerId(jOrder));
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.toString();
        } finally {
            // Runs on both the success path and the caught-failure path, so each matching order
            // gets one log entry, written in the name of the platform head merchant.
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", userName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "增加订单到DSS成功购买用户队列。");
            jUpdateLog.put("oldValue", "");

            // Only a non-blank message selects the failure log OLT120. An exception with a null or
            // blank message is described by the exception itself, so it is still logged as a failure.
            if (StringUtils.isNotBlank(errMsg)) {
                jUpdateLog.put("newValue", "增加订单到DSS成功购买用户队列，"+"原因："+errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "增加订单到DSS成功购买用户队列成功。");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT121, jUpdateLog);
            }
        }
        return 1;
    }

    public IQueueService getSuccessOrderQueueService() {
        return successOrderQueueService;
    }

    public void setSuccessOrderQueueService(IQueueService successOrderQueueService) {
        this.successOrderQueueService = successOrderQueueService;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
