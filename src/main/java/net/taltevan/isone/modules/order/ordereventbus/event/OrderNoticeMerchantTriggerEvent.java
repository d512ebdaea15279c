/*
 * Notifies the seller of an order when an order event fires, as long as the order matches the
 * configured condition and its payment deadline has not passed. The notice type, event name and
 * condition are set through setters before onEvent runs. Inside the try, it looks up the buyer and
 * the merchant and checks the merchant's addOrderNoticeMerchant system argument. It then sends the
 * notice to the merchant's mobile and email. After the condition check, every exit through the try
 * writes one order-log entry in the finally block: OLT120 when errMsg is set, OLT124 otherwise.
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
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderNoticeMerchantTriggerEvent implements EventHandler {
    private String noticeTypeId;
    private String eventName;
    /**
     * Rule expression that OrderRuleHelper.isMatch tests against the order JSON before any notice
     * work is done.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        // Each context value is cast to String, so a non-String value throws ClassCastException
        // before any log entry is written.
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

        // A mismatch returns before the try, so no order-log entry is written for it.
        if(!OrderRuleHelper.isMatch(jOrder,condition)){
            return 1;
        }
        String errMsg=null;
        try {
            JSONObject states = OrderUtil.getStates(jOrder);
            long endPayTime= OrderUtil.getEndPayTime(states);
            // no pay deadline stored: fall back to the auto-close time
            if(endPayTime==0) {
                endPayTime = OrderUtil.getNextAutoCloseTime(jOrder, OrderUtil.getOrderCreateTimeMilli(jOrder));
            }
            // The check is strict, so an order proceeds when its deadline equals the current time.
            // For example, with a deadline of 1000 and cur of 1000 the order continues, while cur
            // of 1001 makes it return.
            long cur = System.currentTimeMillis();
            if(endPayTime<cur){
                // Returns inside the try that leave errMsg null still run the finally, so they
                // are logged as success under OLT124.
                return 1;
            }
            // If the buyer info has no userId, ownerId is an empty string. That empty value is
            // passed to getUser and used as the first sendNotice argument.
            String ownerId=OrderUtil.getBuyerInfo(jOrder).optString("userId");
            JSONObject jUser=MemberFunction.getUser(ownerId);

            // Unlike the deadline skip, a missing buyer sets errMsg, so the finally block logs a
            // failure under OLT120.
            if (jUser == null) {
                errMsg = "买家用户不存在。";
                return 1;
            }

            String merchantId=OrderUtil.getSellerId(jOrder);

            JSONObject jMerchant= IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if(jMerchant==null){
                // Exceptions thrown here are caught below, and their message becomes errMsg.
                throw new Exception("商家对象为空!");
            }

            JSONObject value= SysArgumentUtil.getSysArgument(merchantId,"c_m_commonSysargument","addOrderNoticeMerchant");
            // A missing argument or a value of "0" turns merchant notices off; this return leaves
            // errMsg null, so it is logged as success.
            if (value==null || "0".equals(value.optString("value"))){
                return 1;
            }
            String mobile=jMerchant.optString("mobile");
            String email=jMerchant.optString("email");
            if(StringUtils.isBlank(mobile) && StringUtils.isBlank(email)){
                throw new Exception("商家手机号码与邮箱不能同时为空!");
            }
            JSONObject jLabel= NoticeTemplateUtil.getOrderLabel(jOrder);
            // Each non-blank channel gets its own sendNotice call with the same label. If the
            // mobile send throws, the email send is skipped.
            if(StringUtils.isNotBlank(mobile)){
                IsoneModulesEngine.noticeTrigger.sendNotice(ownerId,mobile,noticeTypeId,merchantId,jLabel);
            }
            if(StringUtils.isNotBlank(email)){
                IsoneModulesEngine.noticeTrigger.sendNotice(ownerId,email,noticeTypeId,merchantId,jLabel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Falling back to toString when the message is blank keeps errMsg non-blank, so any
            // caught exception is logged as a failure.
            errMsg=StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.toString();
            return 1;
        } finally {
            // every exit path records the outcome in the order log
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "订单加入通知触发队列。");
            jUpdateLog.put("oldValue", "");
            // A caught exception, whatever its message, falls into the failure branch.
            if (StringUtils.isNotBlank(errMsg)) {
                jUpdateLog.put("newValue", "订单加入通知触发队列失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "订单加入通知触发队列成功，通知类型ID为：" + noticeTypeId);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT124, jUpdateLog);
            }
        }

        // Reached only when the try finishes without returning, that is, after the notices have
        // been sent.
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
