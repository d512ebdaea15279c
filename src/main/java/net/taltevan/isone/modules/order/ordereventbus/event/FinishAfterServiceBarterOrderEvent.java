/*
 * Completes the exchange step of an after-sales barter order when the order event's condition
 * matches the order. onEvent reads the operator details and the order from the context map, loads
 * the barter order named by the order's barterOrderId, marks its exchange as done, saves it and
 * logs the change against the barter order. A second log entry is then written against the parent
 * order from the finally block, recording either success or the captured stack message. The
 * needLog flag links the try body to that block. Event name and condition are injected through the
 * setters before events are dispatched.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 完成换货单
 */
public class FinishAfterServiceBarterOrderEvent implements EventHandler {

    private String eventName; //事件名称
    private String condition;//触发条件
    @Override
    public int onEvent(String aEventName, Map aCtx) throws Exception {


        //订单号
        String orderId = (String)aCtx.get("order_id");
        //订单修改的用户ID
        String userId = (String)aCtx.get("order_update_userId");
        //订单修改的用户名
        String realName = (String)aCtx.get("order_update_userName");
        //订单修改时间
        String time = (String)aCtx.get("order_update_time");
        //订单修改的IP
        String ip = (String)aCtx.get("order_update_ip");
        Object jObject = aCtx.get("order_object"); //订单对象
        // A missing order object is the only case thrown to the caller; a missing barter id or
        // order ends the event quietly.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject)jObject;

        // Unmatched orders return before any lookup or log, so nothing is written for them.
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }
        String errMsg = null;
        String barterOrderId = null;
        String barterOrderAliasCode = null;
        // This is set after the barter order has been saved and its own log written, or when the
        // update fails. The order-level log in the finally block depends on it.
        boolean needLog = Boolean.FALSE;
        try {

            //换货单ID
            barterOrderId = jOrder.optString("barterOrderId");
            //换货单别名
            barterOrderAliasCode = jOrder.optString("barterOrderAliasCode");
            if (StringUtils.isBlank(barterOrderId)) {
               // This return still runs the finally block, but needLog is false there, so no
               // parent-order log is written when the order has no barter order id.
               return 1;
            }

            //查询换货单
            JSONObject jBarterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);
            // When the barter order is not found, needLog stays false and the event ends with no
            // update and no log.
            if (jBarterOrder != null) {

                //售后单状态对象
                JSONObject jSalesOrderStatus = jBarterOrder.optJSONObject("salesOrderStatus");
                // A missing status object is created and attached so the status writes below land
                // inside the saved barter order.
                if (jSalesOrderStatus == null) {
                    jSalesOrderStatus = new JSONObject();
                    jBarterOrder.put("salesOrderStatus", jSalesOrderStatus);
                }

                //换货状态
                jSalesOrderStatus.put("changeStatus", "2");

                String returnOrderStatus = jSalesOrderStatus.optString("returnStatus");
                // The overall status is moved to "4" only when the return status is already "1".
                // For example, returnStatus "1" gives changeStatus "2" and salesOrderStatus "4",
                // while returnStatus "0" gives only changeStatus "2".
                if (StringUtils.isNotBlank(returnOrderStatus) && returnOrderStatus.equals("1")) {
                    jSalesOrderStatus.put("salesOrderStatus", "4");
                }

                //更新换货单信息
                IsoneOrderEngine.afterService.updateRefundOrder(jBarterOrder, barterOrderId);

                //写入日志
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "设置换货状态。");

                jUpdateLog.put("oldValue", "待换货");
                jUpdateLog.put("newValue", "已换货");

                IsoneOrderEngine.orderLogService.addLog(barterOrderId, OrderLogType.OLT107, jUpdateLog);
                // If updateRefundOrder or addLog throws, this line is skipped and the catch block
                // sets needLog with an error message instead.
                needLog = Boolean.TRUE;
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            // A non-blank errMsg is what sends the finally block down the failure branch.
            errMsg = ExceptionUtil.getStackMsg(e1);
            needLog = Boolean.TRUE;
        } finally {
            // An exception thrown by addLog in this block is not caught and leaves onEvent.
            if (needLog) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");

                jUpdateLog.put("time", time);
                // The alias code names the barter order in the text of the parent order's log,
                // since that log is keyed by orderId.
                jUpdateLog.put("description", "设置换货单" + barterOrderAliasCode + "换货状态。");

                jUpdateLog.put("oldValue", "待换货");

                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "设置换货单换货状态失败，原因：" + errMsg);
                    // A failure is logged as OLT120 on the parent order, with the stack message
                    // inside newValue.
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "已换货");
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateLog);
                }
            }
        }
        return 1;
    } 
 
    public String getEventName() {
        return eventName;
    }
 
    public void setEventName(String aEventName) {
        eventName = aEventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

}
