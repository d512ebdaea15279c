/*
 * Tries to create a refund application from an order's recorded refund intentions when a matching
 * order event fires, then logs the outcome on the order. onEvent checks the context and the
 * configured condition, then calls doRollbackByRefund. Any exception that call throws is printed
 * and dropped, so the event returns 1. doRollbackByRefund decides whether a refund is needed and
 * calls RefundHelper.autoRefundOrder. Its finally block writes a success log with the refund order
 * id or a failure log with the reason.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderRefundRecUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.orderrefund.RefundHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 回退支付信息<br/>
 * 订单完成后根据退款意向信息自动生成退款申请单，并记录订单日志。
 */
public class OrderRollbackPayRecEvent implements EventHandler {

    private String eventName;

    /**
     * Rule expression checked by OrderRuleHelper.isMatch before any refund work starts.
     */
    private String condition;

    private List<String> filterPay;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String userName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");
        if (jObject==null){
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject)jObject;
        if(!OrderRuleHelper.isMatch(jOrder, condition)){
            return 1;
        }
        // Refund failures are printed and dropped here, so a refund problem never fails the event
        // itself.
        try {
            this.doRollbackByRefund(orderId, jOrder, userId, ip, userName);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return 1;
    }


    /**
     * The outcome is carried in the locals below, and the finally block reads them to choose which
     * log to write.
     */
    public void doRollbackByRefund(String orderId, JSONObject jOrder, String userId, String ip, String userName)throws Exception{
        // Filled only when autoRefundOrder reports success.
        String refundOrderId = "";
        // A non-blank value marks failure or early stop and becomes the reason in the log.
        String errMsg = "";
        //是否需要退款。
        boolean isNeedRefund = true;
        try{
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            long totalOrderRealPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);//总的实际支付
            long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);

            //完成的订单所有钱都刷回之后不需要自动生成退款申请单。（处理意向。）
            OrderState processState = OrderUtil.getProcessStateValue(OrderUtil.getStates(jOrder));
            // For an order in state p112 whose pay price does not exceed the real price, e.g.
            // 10000 paid and 10000 real, isNeedRefund is cleared before returning, so finally
            // writes no log.
            if(OrderState.p112.equals(processState) && totalOrderPayPrice<=totalOrderRealPrice){
                isNeedRefund = false;
                return;
            }

            JSONArray jRefundRecArray = OrderRefundRecUtil.getOrderRefundRecArray(jOrder);
            // With no refund intentions, the method returns with errMsg set, so the finally block
            // records a failure log (OLT120) rather than skipping silently.
            if (jRefundRecArray==null || jRefundRecArray.length()==0){
                errMsg = "当前订单没有退款意向";
                return;
            }
            //生成退款申请 ，填写理由
            String description = "change";
            JSONObject jResult = RefundHelper.autoRefundOrder(jOrder, description, userId);
            // Only code "0" counts as success; a missing code reads as an empty string and takes
            // the failure branch with the returned msg.
            if (jResult.optString("code").equals("0")){
                refundOrderId = jResult.optString("refundOrderId");
            }else{
                errMsg = jResult.optString("msg");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Uses the exception's toString when its message is blank, so the log always carries a
            // reason.
            errMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        } finally {
            //记录打印
            if (isNeedRefund){
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", userName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                // The log time is the current clock in milliseconds, not the update time from the
                // event context.
                jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));
                jUpdateLog.put("description", "订单完成后根据退款意向信息自动生成退款申请单。");
                jUpdateLog.put("oldValue", "");
                // A non-blank errMsg selects the OLT120 failure log; otherwise the OLT112 success
                // log records the new refund order id.
                if (StringUtils.isNotBlank(errMsg)){
                    jUpdateLog.put("newValue", "订单完成后根据退款意向信息自动生成退款申请单失败或者终止，原因："+errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                }else{
                    jUpdateLog.put("newValue", "订单完成后根据退款意向信息自动生成退款申请单成功，退款申请单号为："+refundOrderId);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT112, jUpdateLog);
                }
            }
        }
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

    public List<String> getFilterPay() {
        return filterPay;
    }

    public void setFilterPay(List<String> filterPay) {
        this.filterPay = filterPay;
    }
}
