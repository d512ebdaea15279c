/*
 * On order completion, when the order matches the configured rule condition, this event collects
 * the vouchers used on the order's pay records. It asks the delivery ticket service to mark them
 * exchanged and then to unfreeze them. A merchant system argument decides whether the HTTP mall
 * handler or the in-process service is called. The outcome is written to the order log as a
 * success or failure entry listing the voucher numbers, but only when at least one voucher was
 * found. Exceptions during the exchange are caught and become the logged failure reason instead of
 * propagating.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.deliveryticket.httputils.HttpMallHandler;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修改提货券兑换状态
 */
public class OrderFinishUpdateDeliveryTicketStatusEvent implements EventHandler {
    private String eventName;
    /**
     * Filled by setCondition; when the order does not match it, onEvent returns without touching
     * any voucher.
     */
    private String condition; // 匹配条件:规则的Conditions部分

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName"); // add for log
        String time = (String) ctx.get("order_update_time"); // add for log
        String ip = (String) ctx.get("order_update_ip"); // add for log
        // The order JSON must be present in the context; a null here aborts with an exception
        // before any rule matching.
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        // A non-matching order is not an error: it returns the same 1 as a processed one.
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }

        String errMsg = null;
        boolean success = Boolean.FALSE;
        // Ids and card numbers are added in pairs from the same pay record, so both lists keep the
        // same order and length; the ids drive the service calls while the numbers only go into
        // the log text.
        List<String> voucherIds = new Vector();//提货券ID
        List<String> voucherNumbs = new Vector();//提货券卡号
        try {
            JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
            JSONObject jPayRec = null;
            String payInterfaceId = null;
            int length = jPayRecArray.length();
            for(int i = 0; i < length; i++) {
                jPayRec = jPayRecArray.optJSONObject(i);
                payInterfaceId = jPayRec.optString("payInterfaceId");
                // Only pay records with this interface id supply a voucher; every other payment
                // type is ignored.
                if(payInterfaceId.equals("payi_9")){
                    voucherNumbs.add(jPayRec.optString("vouchersNumb"));
                    voucherIds.add(jPayRec.optString("vouchersId"));
                }
            }
            // With no voucher payment there is no service call, and since voucherNumbs is empty as
            // well, no log entry is written.
            if(voucherIds.size() >0){
                String reason = "订单完成，修改提货券的兑换状态!";
                JSONObject jResult = null;
                if(MerchantSysArgumentUtil.isEnableTicketInsulate()){
                    jResult = HttpMallHandler.exchangeDeliveryTicket(voucherIds, userId, reason,false);
                    // Unfreeze runs right after the exchange whatever the exchange returned; only
                    // the exchange result decides success.
                    HttpMallHandler.unFreezeDeliveryTicket(voucherIds,userId,"订单完成，解冻提货券");
                }else{
                    jResult = IsoneModulesEngine.deliveryTicketService.exchangeDeliveryTicket(voucherIds, userId, reason,false);
                    IsoneModulesEngine.deliveryTicketService.unFreezeDeliveryTicket(voucherIds,userId,"订单完成，解冻提货券");
                }
                String result = jResult.optString("status");
                String msg = jResult.optString("msg");
                // Status "0" counts as success; any other status uses the returned msg as the
                // failure reason, or a fixed text when msg is blank.
                if("0".equals(result)){
                    success = Boolean.TRUE;
                }else if(StringUtils.isNotBlank(msg)){
                    errMsg = msg;
                }else{
                    errMsg = "修改提货券兑换状态失败。";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stack message becomes the logged failure reason; the exception is not rethrown,
            // so the event still returns 1.
            errMsg = ExceptionUtil.getStackMsg(e);
        }finally{
            // Runs even after an exception, so vouchers gathered before the failure are still
            // logged as a failed exchange.
            if(voucherNumbs!= null && voucherNumbs.size() >0){
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "提货券订单完成，系统兑换使用的提货券。");
                jUpdateLog.put("oldValue", "");
                if (success) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("订单兑换提货券成功,券号为：");
                    // List toString renders the numbers in the form [a, b].
                    sb.append(voucherNumbs.toString());
                    jUpdateLog.put("newValue", sb.toString());
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("订单兑换提货券失败,券号为：");
                    sb.append(voucherNumbs.toString());
                    sb.append("<BR/> 失败原因为：");
                    sb.append(errMsg);
                    jUpdateLog.put("newValue", sb.toString());
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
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

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
