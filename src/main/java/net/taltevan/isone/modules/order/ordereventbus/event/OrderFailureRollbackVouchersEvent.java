/*
 * Releases the delivery vouchers frozen for an order when placing that order fails, then writes an
 * order log entry about the outcome. onEvent reads the order JSON and operator details from the
 * event context. It returns early unless the configured rule condition matches and the order is
 * flagged as holding frozen vouchers. It then collects voucher ids and numbers from the order's
 * payment records and asks either the HTTP mall handler or the local delivery ticket service to
 * unfreeze them. A "0" status clears the order's frozen flag; any other status raises an exception
 * that is rethrown after logging.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.deliveryticket.httputils.HttpMallHandler;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.DelVouchersOrderAddHelper;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下单失败回滚使用的提货券
 */
public class OrderFailureRollbackVouchersEvent implements EventHandler {

    /**
     * Event name and rule expression are injected through setters; condition goes to
     * OrderRuleHelper.isMatch to decide whether this handler acts on a given order.
     */
    private String eventName;
    private String condition;
    /**
     * Reason text sent with the unfreeze call; it can be replaced through setUseVouchersDes.
     */
    private String useVouchersDes = "下单失败，解冻已经冻结的提货券";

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

        // A non-matching rule, or an order without the frozen-vouchers flag, returns 1 without
        // touching vouchers or writing a log.
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }

        if (!DelVouchersOrderAddHelper.checkOrderFreezeVouchers(jOrder)) {
            return 1;
        }

        boolean success = Boolean.FALSE;
        String errMsg = null;
        // Ids go to the unfreeze call and numbers only into the log text. Both are added together,
        // so they have the same size, and an empty list means no remote call and no log.
        List<String> voucherIds = new Vector<String>();
        List<String> voucherNumbs = new Vector<String>();
        try {

            JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
            JSONObject jPayRec = null;
            String payInterfaceId = null;
            int length = jPayRecArray.length();
            for (int i = 0; i < length; i++) {
                jPayRec = jPayRecArray.optJSONObject(i);
                payInterfaceId = jPayRec.optString("payInterfaceId");
                if (payInterfaceId.equals("payi_9")) { //使用对应提货券的支付方式
                    voucherNumbs.add(jPayRec.optString("vouchersNumb"));
                    voucherIds.add(jPayRec.optString("vouchersId"));
                }
            }

            if (voucherIds.size() > 0) {
                JSONObject jResult = null;

                // The merchant system argument picks where the unfreeze runs: HttpMallHandler when
                // ticket insulation is enabled, otherwise the in-process delivery ticket service,
                // each with the same ids, user and reason.
                if (MerchantSysArgumentUtil.isEnableTicketInsulate()) {
                    jResult = HttpMallHandler.unFreezeDeliveryTicket(voucherIds, userId, this.useVouchersDes);
                } else {
                    jResult = IsoneModulesEngine.deliveryTicketService.unFreezeDeliveryTicket(voucherIds, userId, this.useVouchersDes);
                    //使用本地
                }
                // Only status "0" counts as success and clears the frozen flag on the order
                // object; "-2" throws "45", while "-1" and any other status throw "40".
                String result = jResult.optString("status");
                if (result.equals("0")) {
                    DelVouchersOrderAddHelper.setOrderFreezeVouchers(jOrder, Boolean.FALSE);
                    success = Boolean.TRUE;
                } else if (result.equals("-1")) {
                    throw new Exception("40");
                } else if (result.equals("-2")) {
                    throw new Exception("45");
                } else {
                    throw new Exception("40");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            // The exception is rethrown so the caller sees the failure, but the finally block
            // first logs it with the captured stack message.
            throw ex;
        } finally {
            // One entry per call when vouchers were found: OLT117 with the voucher numbers on
            // success, otherwise OLT120 with the numbers and errMsg. Example: numbers [A1, B2]
            // after status "-2" give a failure entry whose reason holds the stack of exception
            // "45".
            if (voucherNumbs != null && voucherNumbs.size() > 0) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "订单使用提货券支付换购下单失败，系统解冻使用的提货券。");
                jUpdateLog.put("oldValue", "");
                if (success) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("订单解冻提货券支付成功,券号为：");
                    sb.append(voucherNumbs.toString());
                    jUpdateLog.put("newValue", sb.toString());
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("订单解冻提货券支付失败,券号为：");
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
        return this.eventName;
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

    public String getUseVouchersDes() {
        return useVouchersDes;
    }

    public void setUseVouchersDes(String useVouchersDes) {
        this.useVouchersDes = useVouchersDes;
    }
}
