/*
 * When an order matches the configured rule and has unpaid payment records and a nonzero real
 * total, this handler marks every unpaid record as fully paid, logs each change, and adds a pay
 * detail for four payment interfaces. It then sets the order's need-pay total to zero and its paid
 * total to the real total, and saves the order. A finally block always writes one summary log,
 * either success or the captured stack message. The context map supplies the order id, the
 * updater's id, name, time and IP, and the JSON order. The condition field must be set through its
 * setter before onEvent runs, because the rule match reads it.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderPayRecPaidEvent implements EventHandler {

    private String eventName = null;
    /**
     * Rule expression passed to OrderRuleHelper.isMatch. It stays null until setCondition is
     * called.
     */
    private String condition;


    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");
        // A missing order object is the only case that throws out of onEvent. Every other exit
        // returns 1.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
        boolean isMatch = OrderRuleHelper.isMatch(jOrder, condition);
        if (!isMatch) {
            return 1;
        }
        // Ids of the payment records not yet paid. When there are none, there is nothing to settle
        // and no log is written.
        List<String> payRecIds = OrderHelper.getUnPayPayIdsInfo(jOrder);
        if (payRecIds == null || payRecIds.size() == 0) {
            return 1;
        }
        // An order whose real total is exactly zero is left untouched.
        boolean isZero = checkOrderMoneyAmountZero(jOrder);
        if (isZero) {
            return 1;
        }
        String errMsg = null;
        // Becomes true only after every record is processed and updateOrder returns. Any exception
        // leaves it false, so the finally block logs a failure.
        boolean success = Boolean.FALSE;
        try {
            JSONObject jPayRecsInfo = OrderUtil.getPayRecsInfo(jOrder);
            JSONObject jPayRec = null;
            JSONObject jUpdateLog = null;
            String needPayAmount = null;
            String payAmount = null;
            String moneyAmount = null;
            long lNeedPayAmount = 0;
            long lPayAmount = 0;
            long lMoneyAmount = 0;
            String paymentName = null;
            String payState = null;
            StringBuffer oldInfo = null;
            StringBuffer newInfo = null;
            String oldPayRecInfo = null;
            JSONObject jPayDetail = null;
            //当前时间
            String curTime = String.valueOf(System.currentTimeMillis());
            // The timestamp taken just above is shared by every record and pay detail written in
            // this run.
            for (String payRecId : payRecIds) {
                jPayRec = jPayRecsInfo.optJSONObject(payRecId);
                // Snapshot of the record before it is changed, stored in the log as
                // payRecInfo_old.
                oldPayRecInfo = jPayRec.toString();
                lNeedPayAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount);
                lMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);
                needPayAmount = OrderPriceUtil.getPriceFormatValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount);
                payAmount = OrderPriceUtil.getPriceFormatValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
                moneyAmount = OrderPriceUtil.getPriceFormatValue(jPayRec, OrderPayPriceKey.moneyAmount);
                paymentName = jPayRec.optString("paymentName");
                payState = jPayRec.optString("stateName");

                // Builds the "before" summary as HTML lines joined by <BR/>, using the values read
                // above.
                oldInfo = new StringBuffer();
                oldInfo.append("支付方式：").append(paymentName).append("<BR/>");
                oldInfo.append("支付状态：").append(payState).append("<BR/>");
                oldInfo.append("需付金额：").append(moneyAmount).append("<BR/>");
                oldInfo.append("已付金额：").append(payAmount).append("<BR/>");
                oldInfo.append("待付金额：").append(needPayAmount).append("<BR/>");

                //完全支付
                jPayRec.put("remark", "商家" + realName + "已确认收款");
                jPayRec.put("state", "1");
                jPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                // A full payment leaves nothing to pay and counts the whole money amount as paid.
                // For example, money 5000, paid 2000 and need 3000 become paid 5000 and need 0.
                OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
                OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount, lMoneyAmount);
                newInfo = new StringBuffer();
                paymentName = jPayRec.optString("paymentName");
                payState = jPayRec.optString("stateName");
                newInfo.append("支付方式：").append(paymentName).append("<BR/>");
                newInfo.append("支付状态：").append(payState).append("<BR/>");
                // The money amount does not change, so the formatted value read earlier is reused.
                // Paid and need are read again after the update.
                newInfo.append("需付金额：").append(moneyAmount).append("<BR/>");
                newInfo.append("已付金额：").append(OrderPriceUtil.getPriceFormatValue(jPayRec, OrderPayPriceKey.payMoneyAmount)).append("<BR/>");
                newInfo.append("待付金额：").append(OrderPriceUtil.getPriceFormatValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount)).append("<BR/>");
                jUpdateLog = new JSONObject();
                jUpdateLog.put("oldValue", oldInfo.toString());
                jUpdateLog.put("newValue", newInfo.toString());
                jUpdateLog.put("description", "由订单总支付状态自动变更支付记录为已支付。");
                jUpdateLog.put("payRecInfo_old", oldPayRecInfo);
                jUpdateLog.put("payRecInfo_new", jPayRec.toString());
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("time", time);
                // The per-record log is written before the order is saved, so these entries exist
                // even if the save later fails.
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT105, jUpdateLog);
                //针对不同支付方式给payDetail赋值
                String payInterfaceId = jPayRec.optString("payInterfaceId");
                // Only these four payment interface ids get a generated pay detail. Other
                // interfaces go straight to the modification stamps.
                if (payInterfaceId.equals("payi_0") || payInterfaceId.equals("payi_20") || payInterfaceId
                        .equals("payi_21") || payInterfaceId.equals("payi_17")) {
                    JSONArray jPayDetails = jPayRec.optJSONArray("payDetails");
                    if (jPayDetails != null) {
                        // A record that already has payDetails gets no new detail. This continue
                        // also skips the lastModify fields below, so that record keeps its
                        // previous modifier and time.
                        continue;
                    } else {
                        jPayDetail = new JSONObject();
                        jPayDetail.put("payRecId", jPayRec.optString("payRecId"));
                        jPayDetail.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
                        jPayDetail.put("paymentId", jPayRec.optString("paymentId"));

                        jPayDetail.put("paymentName", paymentName);
                        jPayDetail.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
                        jPayDetail.put("remark", "商家" + realName + "已确认收款");
                        jPayDetail.put("state", "1");
                        jPayDetail.put("stateName", OrderHelper.getPayRecStateName("1"));
                        jPayDetail.put("createTime", curTime);
                        jPayDetail.put("payTime", curTime);

                        // The detail records only the amount that was still owed before this
                        // change, not the full money amount. In the example above, the detail's
                        // paid amount is 3000.
                        OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount, lNeedPayAmount);
                        OrderUtil.setPayDetails(jPayRec, jPayDetail, userId);
                    }
                }


                jPayRec.put("lastModifyUserId", userId);
                jPayRec.put("lastModifyTime", curTime);
            }
            // Once every record is settled, the order totals are set to match: need-pay becomes 0
            // and paid becomes the real total.
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, 0);
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, OrderPriceUtil
                    .getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice));
            // Saves jOrder with all the changes above. It is the last step before success is set.
            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
            success = Boolean.TRUE;
        } catch (Exception ex) {
            // The exception is not rethrown. Its stack message goes into the failure log, and
            // onEvent still returns 1.
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
        } finally {

            // This summary log is written after every attempt. It uses OLT120 with the error
            // message on failure and OLT105 on success.
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "当订单的总支付状态变更后，将自动变更所有支付记录为已支付。");
            jUpdateLog.put("oldValue", "");
            if (!success) {
                jUpdateLog.put("newValue", "自动变更支付记录为已支付失败：<BR/>" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "自动变更支付记录为已支付成功");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT105, jUpdateLog);
            }
        }
        return 1;
    }

    /**
     * Returns true only when the order's real total is exactly 0. A null order returns false.
     */
    private boolean checkOrderMoneyAmountZero(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return Boolean.FALSE;
        }
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long orderMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
        if (orderMoneyAmount == 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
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
