/*
 * Cancels a matching order's pack orders through the interaction service and stops the caller if
 * that fails. It calls cancelPackage with the order's alias code, seller id and cancelType, and
 * turns a false result into an exception. The finally block always writes an order log: OLT119 on
 * success, or OLT120 with the captured stack message on failure. Failures are then rethrown to the
 * caller.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONObject;

public class OrderCancelPackOrderEvent implements EventHandler {

    private String eventName;

    private String condition;

    /**
     * Defaults to "0" unless the setter replaces it, and is passed unchanged as cancelPackage's
     * third argument.
     */
    private String cancelType = "0";

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jObject;
        // A non-matching order returns before the try, so no log entry is written.
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }
        String errMsg = null;
        // Because this starts false, any exception leads to the failure log, including one thrown
        // by cancelPackage itself.
        boolean cancelPackOrderSuccess = Boolean.FALSE;
        try {
            cancelPackOrderSuccess = IsoneInteractionEngine.interactionService.cancelPackage(OrderUtil.getOrderAliasCode(jOrder), OrderUtil.getSellerId(jOrder), cancelType);
            if (!cancelPackOrderSuccess) {
                // Turning a false result into an exception routes it through the catch, which
                // captures the stack message for the log and rethrows.
                throw new Exception("当前订单取消包裹单失败,不允许取消订单。");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            // The original exception propagates after the finally block has written its log.
            throw ex;
        } finally {
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "取消订单取消包裹单。");
            jUpdateLog.put("oldValue", "");

            // If addLog itself throws here, that exception replaces any exception being rethrown
            // from the catch.
            if (!cancelPackOrderSuccess) {
                jUpdateLog.put("newValue", "取消订单取消所有包裹单失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "取消订单取消所有包裹单成功。");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT119, jUpdateLog);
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

    public String getCancelType() {
        return cancelType;
    }

    public void setCancelType(String cancelType) {
        this.cancelType = cancelType;
    }
}
