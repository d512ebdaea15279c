/*
 * Sends a notice of a configured type to an order's buyer and records the outcome in the order
 * log. onEvent reads the order JSON and update metadata from the ctx map. It stops quietly when
 * the order fails the configured condition. Otherwise it looks up the buyer, the notice type and
 * the order label, then calls sendNotice with the seller as merchant. The setter-populated fields
 * must be set before events arrive. Every path past the condition check reaches the finally block,
 * which writes either a failure or a success log entry.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderNoticeTriggerEvent implements EventHandler {
    /**
     * noticeTypeId is both the notice looked up for existence and the type passed to sendNotice;
     * condition is the rule string evaluated by OrderRuleHelper.isMatch.
     */
    private String noticeTypeId;
    private String eventName;
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        // These context values are cast to String, so a non-String value under any of these keys
        // throws before anything is logged.
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");
        // A missing order object propagates as an exception, and no order log entry is written.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jObject;
        // A non-matching order returns without logging; every normal return from onEvent yields 1.
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }
        // errMsg doubles as the outcome flag read in finally: it stays null only when sendNotice
        // completes.
        String errMsg = null;
        try {
            // The buyer's userId is both the key for the user lookup and the recipient passed to
            // sendNotice.
            String ownerId = OrderUtil.getBuyerInfo(jOrder).optString("userId");
            JSONObject jUser = MemberFunction.getUser(ownerId);
            if(null == jUser){
                errMsg = "买家用户不存在。";
                return 1;
            }
            JSONObject jNotice = IsoneModulesEngine.noticeService.getNotice(noticeTypeId);
            if(null == jNotice){
                errMsg = "通知类型不存在。";
                return 1;
            }
            JSONObject jLabel =  NoticeTemplateUtil.getOrderLabel(jOrder);
            if(null == jLabel){
                errMsg = "订单标签不存在。";
                return 1;
            }
            String merchantId = OrderUtil.getSellerId(jOrder);
            IsoneModulesEngine.noticeTrigger.sendNotice(ownerId,noticeTypeId,merchantId,jLabel);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The message is preferred, but toString still yields at least the class name, so a
            // caught exception always lands in the failure branch.
            errMsg = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.toString();
        }finally {
            // The operator fields come from ctx, while the merchant fields are fixed values rather
            // than the order's seller.
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "订单加入通知触发队列。");
            jUpdateLog.put("oldValue", "");
            // A skip or a caught exception leaves errMsg set and is logged as OLT120.
            if (StringUtils.isNotBlank(errMsg)) {
                jUpdateLog.put("newValue", "订单加入通知触发队列失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                return 1;
            }
            jUpdateLog.put("newValue", "订单加入通知触发队列成功，通知类型ID为：" + noticeTypeId);
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT124, jUpdateLog);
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

    public String getNoticeTypeId() {
        return noticeTypeId;
    }

    public void setNoticeTypeId(String noticeTypeId) {
        this.noticeTypeId = noticeTypeId;
    }
}
