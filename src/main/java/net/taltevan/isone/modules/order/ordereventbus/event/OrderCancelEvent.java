/*
 * Cancels a matching order whose item total is zero by moving its process state to p111. It does
 * nothing unless the total is 0, the process state is not already p111, and the approval state is
 * a100 or a102. It updates the state through the order service, then writes an OLT107 log that
 * holds the old and new state. Any exception is rethrown wrapped under an eventDesc-based message.
 * An OLT120 failure entry is added only when the error happens after all checks have passed.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderCancelEvent implements EventHandler {

    private String eventName;

    private String condition;

    /**
     * eventDesc prefixes every log description and the wrapped exception's message; if it is never
     * set, string concatenation inserts "null".
     */
    private String eventDesc;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jRequest = ctx.get("order_request");
        Object jObject = ctx.get("order_object");

        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jObject;
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }
        String errMsg = null;
        // Set to true only after every check passes, so an error in an earlier step, such as
        // getTotalItemAmount, is rethrown without a failure log entry. Early returns also leave it
        // false.
        boolean needReturn = Boolean.FALSE;
        try {
            long totalAmount = OrderHelper.getTotalItemAmount(jOrder);
            // Any non-zero total, positive or negative, leaves the order untouched.
            if (totalAmount != 0) {//金额不为 0 不取消。
                return 1;
            }
            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            // p111 is the state this handler sets below, so this check keeps an order from being
            // updated and logged a second time.
            if (processState == OrderState.p111) {
                return 1;
            }
            OrderState approvalState = OrderUtil.getApprovalStateValue(jStates);
            if (approvalState != OrderState.a100 && approvalState != OrderState.a102) {
                return 1;
            }
            needReturn = Boolean.TRUE;
            JSONObject jUpdateStateLog = new JSONObject();
            jUpdateStateLog.put("ip", ip);
            jUpdateStateLog.put("userId", userId);
            jUpdateStateLog.put("realName", realName);
            jUpdateStateLog.put("time", time);
            jUpdateStateLog.put("description", eventDesc + "取消订单。");

            // The old state must be read before updateOrderState, because the same order object is
            // read again afterwards for the new value. Swapping the two reads would log the new
            // state twice.
            OrderState oldOrderState = OrderStateType.processState.getState(jOrder);
            jUpdateStateLog.put("oldValue", oldOrderState.getDesc());
            jUpdateStateLog.put("oldValueId", oldOrderState.name());

            // The context's request entry is cast to HttpServletRequest. A null entry passes
            // through as null, and an object of another type throws ClassCastException, which the
            // catch handles.
            IsoneOrderEngine.orderService.updateOrderState(jOrder, OrderStateType.processState, OrderState.p111, userId, MerchantType.common, (HttpServletRequest) jRequest);
            OrderState newOrderState = OrderStateType.processState.getState(jOrder);
            jUpdateStateLog.put("newValue", newOrderState.getDesc());
            jUpdateStateLog.put("newValueId", newOrderState.name());
            // The success entry is added only after the state update returns, so a failed update
            // leaves no OLT107 entry.
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            // The original exception is kept as the cause, and the finally block runs before it
            // propagates.
            throw new Exception(eventDesc + "取消订单。", ex);
        } finally {
            // errMsg is set only in the catch, so this entry appears only for failures after
            // needReturn became true, and only if the captured stack message is not blank.
            if (needReturn && StringUtils.isNotBlank(errMsg)) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", eventDesc + "取消订单。");
                jUpdateLog.put("oldValue", "");
                // The failure text is the stack message captured in the catch, appended after the
                // eventDesc prefix.
                jUpdateLog.put("newValue", eventDesc + "取消订单失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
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

    public String getEventDesc() {
        return eventDesc;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }
}
