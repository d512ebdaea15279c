/*
 * Polls the Allinpay gateway for the result of one pay record as a scheduled job, and applies a
 * confirmed payment to either a real pay record or an order's pay record. addTaskQueue parses the
 * JSON params, fills in realPayRecInnerId if it is missing, asks QueryHelper when the next attempt
 * should run, submits the task to the job runner and bumps the attempt counter. exec first skips
 * records that are already settled, then sends the query through AlinpayQueryHelper and checks in
 * turn for errors, payResult and the signature before calling updateOrderState. Every failed or
 * unfinished attempt calls addTaskQueue again, so polling stops only when a record is settled or
 * QueryHelper returns -1. The params string is the only state, and a log is written in finally on
 * every path.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.math.BigDecimal;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.B2bAllinpay;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 保存通联支付的待查询任务定时队列
 */

public class AlinpayQueryTask implements ITask {
    // json参数，用到的字段：
    // payInterfaceId、payRecId、realPayRecInnerId、key、certPath
    private String params;

    /**
     * Stores the JSON string as is; it is parsed only when exec runs or when addTaskQueue is
     * called.
     */
    @Override
    public void init(String params) throws Exception {
        this.params = params;

    }

    /**
     * updateOrderState passes this same string to QueryHelper.getPayInterfaceId to reset the real
     * pay record's interface.
     */
    @Override
    public String getParams() throws Exception {
        return this.params;
    }

    /**
     * Schedules one more query attempt. Blank params, or a missing payInterfaceId or payRecId,
     * schedule nothing and give no error. QueryHelper.getQueryTimes counts the earlier attempts
     * for this interface and inner id, and getExecTime turns that count into a run time, or into
     * -1 to stop.
     */
    public static void addTaskQueue(String params) throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        if (StringUtils.isBlank(payInterfaceId)
                || StringUtils.isBlank(payRecId)) {
            return;
        }

        String realPayRecInnerId = jParams.optString("realPayRecInnerId");
        // A missing inner id is derived from payRecId and written back into params. The submitted
        // task and every later re-queue then carry it, so this lookup is skipped on later
        // attempts.
        if (StringUtils.isBlank(realPayRecInnerId)) {
            realPayRecInnerId = QueryHelper.getInnerId(payRecId);
            jParams.put("realPayRecInnerId", realPayRecInnerId);
            params = jParams.toString();
        }
        int times = QueryHelper.getQueryTimes(payInterfaceId,
                realPayRecInnerId);
        long when = QueryHelper.getExecTime(times);
        // The counter is bumped only after a submit. When the time is -1, neither the submit nor
        // the bump happens, and the retry chain ends here.
        if (when != -1) {
            AlinpayQueryTask task = new AlinpayQueryTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
        }

    }

    /**
     * Runs one query attempt. outerId is set first so that the finally block can choose where the
     * log goes. Early returns for settled records do not re-queue, while every failure path calls
     * addTaskQueue before it returns.
     */
    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParam = new JSONObject(params);
        StringBuffer bufferLogs = new StringBuffer();
        String outerId = null;
        try {
            outerId = jParam.optString("payRecId");
            if (RealPayRecordUtil.isRealPayRec(outerId)) {// 查询的是实际支付单的支付结果
                String realPayRecId = IsoneOrderEngine.orderService
                        .getOrderIdByOrderPayRecId(outerId);
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService
                        .get(realPayRecId);
                // A real pay record that is already paid ends polling with no request and no new
                // task. The finally block still writes the log.
                if (rpr != null && "paid".equals(rpr.getPayState())) {
                    return;
                }
            } else {// 查询的是订单支付单的支付结果
                String orderId = IsoneOrderEngine.orderService
                        .getOrderIdByOrderPayRecId(outerId);
                // 判断订单是否已经被取消或者支付
                JSONObject jOrder = IsoneOrderEngine.orderService
                        .getOrder(orderId);
                JSONObject jStates = OrderUtil.getStates(jOrder);

                OrderState processState = OrderUtil
                        .getProcessStateValue(jStates);
                OrderState payState = OrderUtil
                        .getPayStateValue(jStates);
                // An order whose process state is p111 or whose pay state is p201 ends polling in
                // the same way, with no new attempt scheduled.
                if (StringUtils.equals("p111", processState.name())) {
                    return;
                } else if (StringUtils.equals("p201", payState.name())) {
                    return;
                }
            }

            long currTime = System.currentTimeMillis();
            bufferLogs.append("【^_^】" + DateUtil.getLongDate(currTime)).append(",通联支付查询开始\n");
            // 日志中不记录密钥
            JSONObject jLogParam = new JSONObject(params);
            if (jLogParam.has("key")) {
                jLogParam.put("key", "******");
            }
            bufferLogs.append("【^_^】所需参数为:").append(jLogParam.toString() + "\n");

            String key = jParam.optString("key");
            String certPath = jParam.optString("certPath");

            //发送业务数据到通联服务器进行查询，返回所需结果
            String respText = AlinpayQueryHelper.buildRequest(jParam);
            // A null response is handled as a failed request: the attempt is re-queued and exec
            // stops.
            if (null == respText) {
                addTaskQueue(jParam.toString());
                bufferLogs.append("【^_^】请求返回失败！");
                return;
            }
            bufferLogs.append("【^_^】请求返回数据为:").append(respText + "\n");

            //解析返回数据
            Map<String, String> resultMap = AlinpayQueryHelper.formatResultForMap(respText);

            // An empty or unparsable result map is handled like a failed request.
            if (null == resultMap || resultMap.size() <= 0) {
                addTaskQueue(jParam.toString());
                bufferLogs.append("【^_^】请求返回数据解析失败！");
                return;
            }

            // Any ERRORCODE entry counts as a gateway error, even when ERRORMSG is absent.
            if (null != resultMap.get("ERRORCODE")) {
                addTaskQueue(jParam.toString());
                bufferLogs.append("【^_^】请求返回错误！错误代码：").append(resultMap.get("ERRORCODE"));
                bufferLogs.append("错误信息：").append(resultMap.get("ERRORMSG"));
                return;
            }

            //支付成功，便实行订单信息修改
            if (!"1".equals(resultMap.get("payResult"))) {
                // Any payResult other than "1", including an absent one, means the record is not
                // paid yet, so it is polled again.
                addTaskQueue(jParam.toString());
                bufferLogs.append("【^_^】订单尚未付款!");
                return;
            }

            // Only the exact string "false" fails the check here. A map without a verifyResult
            // entry goes on to the update.
            Map<String, String> vatMap = AlinpayQueryHelper.verifyAuthToken(resultMap, key, certPath);
            if ("false".equals(vatMap.get("verifyResult"))) {
                addTaskQueue(jParam.toString());
                bufferLogs.append("【^_^】验签失败！");
                return;
            }

            //获取订单信息，修改订单状态
            JSONObject jStatus = this.updateOrderState(resultMap);
            bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");
            // updateOrderState returns "0" both for a newly applied payment and for one that was
            // already applied. Any other code schedules another attempt.
            String status = jStatus.optString("status");
            if (!StringUtils.equals("0", status)) {
                addTaskQueue(jParam.toString());
            }
            return;
        } catch (Exception e) {
            // On an exception, the re-queue uses this.params, the string given to init, rather
            // than jParam.
            e.printStackTrace();
            bufferLogs.append("【^_^】支付查询出现异常：" + e.getMessage() + "\n");
            addTaskQueue(this.params);
            return;
        } finally {
            try {
                bufferLogs.append("【^_^】系统处理数据结束").append("\n");
                // When outerId is blank, the log goes to the system log; otherwise it goes to the
                // payment log under outerId. A failure while logging is printed and swallowed, so
                // it does not change how exec ends.
                if (StringUtils.isBlank(outerId)) {
                    IsoneModulesEngine.logService.log(null, "u_sys",
                            "LogAction_payments_payQueryLog", bufferLogs.toString());
                } else {
                    PaymentLogUtil.addLogByRealPayRecId(outerId, "payQuery",
                            bufferLogs.toString());
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Applies a confirmed payment, finding the record by orderNo from the gateway response rather
     * than from params. It returns a status/msg object: "0" for applied or already applied, "-1"
     * for a missing real record, "-2" for a paySuccess failure, and "-4" for not paid or an
     * exception. Exceptions are caught and turned into "-4" rather than thrown.
     */
    private JSONObject updateOrderState(Map<String, String> resultMap) throws Exception {
        String payResult = resultMap.get("payResult");
        try {
            String payRecId = resultMap.get("orderNo");
            if (!StringUtils.equals(payResult, "1")) {
                return getResultInfo("-4", "订单支付失败！");
            }
            if (StringUtils.isNotBlank(payRecId)
                    && RealPayRecordUtil.isRealPayRec(payRecId)) {// 查询的是实际支付单的支付结果
                //解析返回的数据，更新实际支付单
                String realPayRecId = IsoneOrderEngine.orderService
                        .getOrderIdByOrderPayRecId(payRecId);
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService
                        .get(realPayRecId);
                if (rpr == null) {
                    return getResultInfo("-1", "找不到支付记录ID是" + payRecId
                            + "的支付记录,查询失败");
                }
                // A record that is already paid returns "0", so exec stops polling without adding
                // the amount twice.
                if ("paid".equals(rpr.getPayState())) {
                    return getResultInfo("0", "支付记录" + payRecId
                            + "已支付,不需要再查询");
                }
                // 修改支付单
                RealPayRecordUtil.resetInterface(rpr,
                        QueryHelper.getPayInterfaceId(this.getParams()));
                // A missing or non-numeric payAmount throws here, and the catch below turns it
                // into "-4". The amount is added to any earlier paid amount, with null counted as
                // zero. For example, 1000 already paid plus 500 gives 1500.
                long LAmount = Long.parseLong(resultMap.get("payAmount"));
                String bankTime = resultMap.get("payDatetime");//支付时间
                BigDecimal paidAmount = rpr.getPaidMoneyAmount() == null ? BigDecimal.ZERO
                        : rpr.getPaidMoneyAmount();
                BigDecimal paidMoneyAmount = paidAmount.add(new BigDecimal(
                        LAmount));//总共支付的金额
                // payDatetime must be in yyyyMMddHHmmss form. It is stored as the paid time in
                // epoch milliseconds.
                long transferTimeL = DateUtil.getDateTimeFormatByString(
                        bankTime, "yyyyMMddHHmmss").getTime();
                rpr.setPaidMoneyAmount(paidMoneyAmount);
                rpr.setPayState("paid");
                rpr.setPaidTime(transferTimeL);
                IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(),
                        rpr);
                return getResultInfo("0", "查询修改支付记录成功,支付记录ID是:" + payRecId + "\n");
            } else {
                //根据支付记录获取对应的订单
                String orderId = IsoneOrderEngine.orderService
                        .getOrderIdByOrderPayRecId(payRecId);
                JSONObject jOrder = IsoneOrderEngine.orderService
                        .getOrder(orderId);
                //判断订单是否处于已付款状态
                OrderState orderPayState = OrderUtil.getPayStateValue(OrderUtil.getStates(jOrder));
                // An order already in pay state p201 returns "0", which ends polling.
                if (OrderState.p201.equals(orderPayState)) {

                    return getResultInfo("0", "订单已支付成功,不需要再查询");

                }

                JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
                // The pay record is looked up by payRecId inside the order's pay records JSON.
                JSONObject oldPayRec = jPayRecs.optJSONObject(payRecId);
                String payState = oldPayRec.optString("state");
                // Here state "1" means the pay record was saved as paid on an earlier attempt. If
                // the remaining need-pay price is 0 or checkCancelPay holds, paySuccess runs again
                // to finish the order state. Otherwise "0" is returned with no change.
                if ("1".equals(payState)) {
                    // 支付记录已保存，但订单状态可能尚未置为支付成功
                    JSONObject jPaidPriceInfo = OrderUtil.getPriceInfo(jOrder);
                    if (OrderPriceUtil.getPriceLongValue(jPaidPriceInfo,
                            OrderPriceKey.totalOrderNeedPayPrice) == 0
                            || PaymentUtil.checkCancelPay(orderId)) {
                        boolean isOk = new B2bAllinpay().paySuccess(null, orderId, "u_0");
                        if (!isOk) {
                            return getResultInfo("-2", "修改订单状态失败，请与管理员联系！");
                        }
                    }
                    return getResultInfo("0", "支付记录:" + payRecId
                            + "已支付成功,不需要再查询");
                }

                String total_fee = resultMap.get("payAmount");
                String bankTime = resultMap.get("payDatetime");

                long LAmount = Long.parseLong(total_fee);//支付的金额
                String userId = "u_0";

                // The pay record is marked fully paid: payMoneyAmount becomes the gateway amount
                // and needPayMoneyAmount becomes 0.
                OrderPriceUtil.setPriceLongValue(oldPayRec,
                        OrderPayPriceKey.payMoneyAmount, LAmount);
                OrderPriceUtil.setPriceLongValue(oldPayRec,
                        OrderPayPriceKey.needPayMoneyAmount, 0L);
                oldPayRec.put("state", "1");
                oldPayRec.put("stateName",
                        OrderHelper.getPayRecStateName("1"));

                // 增加支付详细
                JSONObject jPayDetails = new JSONObject();
                // The detail copies the payment id and name from the pay record. It holds the
                // local createTime and the bank payTime as millisecond strings, and setPayDetails
                // attaches it under user "u_0".
                jPayDetails.put("paymentId",
                        oldPayRec.optString("paymentId"));
                jPayDetails.put("paymentName",
                        oldPayRec.optString("paymentName"));
                OrderPriceUtil.setPriceLongValue(jPayDetails,
                        OrderPayPriceKey.payMoneyAmount, LAmount);
                jPayDetails.put("state", "1");
                jPayDetails.put("stateName",
                        OrderHelper.getPayRecStateName("1"));
                String curTime = String.valueOf(System.currentTimeMillis());
                jPayDetails.put("createTime", curTime);
                long transferTimeL = DateUtil.getDateTimeFormatByString(
                        bankTime, "yyyyMMddHHmmss").getTime();
                jPayDetails.put("payTime", String.valueOf(transferTimeL));
                OrderUtil.setPayDetails(oldPayRec, jPayDetails, userId);

                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                long totalOrderNeedPayPrice = OrderPriceUtil
                        .getPriceLongValue(jPriceInfo,
                                OrderPriceKey.totalOrderNeedPayPrice);
                long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(
                        jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                // Example: with need 5000, paid 2000 and LAmount 3000, the result is need 2000 and
                // paid 5000. With LAmount 6000, need is clamped to 0 and paid becomes 8000, which
                // leads to paySuccess below.
                totalOrderNeedPayPrice -= LAmount;
                if (totalOrderNeedPayPrice < 0)
                    totalOrderNeedPayPrice = 0;
                totalOrderPayPrice += LAmount;
                OrderPriceUtil.setPriceLongValue(jPriceInfo,
                        OrderPriceKey.totalOrderNeedPayPrice,
                        totalOrderNeedPayPrice);
                OrderPriceUtil.setPriceLongValue(jPriceInfo,
                        OrderPriceKey.totalOrderPayPrice,
                        totalOrderPayPrice);

                // The order is saved before paySuccess runs. If paySuccess then fails and "-2" is
                // returned, exec re-queues the record, and the next attempt finds state "1" and
                // takes the branch above.
                IsoneOrderEngine.orderService.updateOrder(
                        orderId, jOrder, userId);
                if (totalOrderNeedPayPrice == 0
                        || PaymentUtil.checkCancelPay(orderId)) {// 订单已付清或可取消支付时，将订单置为支付成功
                    B2bAllinpay b2bAllinpay = new B2bAllinpay();
                    boolean isOk = b2bAllinpay.paySuccess(null, orderId, userId);
                    if (!isOk) {
                        return getResultInfo("-2", "修改订单状态失败，请与管理员联系！");
                    }
                }
                return getResultInfo("0", "修改订单状态成功！");

            }
        } catch (Exception e) {
            e.printStackTrace();
            return getResultInfo("-4", "修改订单状态异常，请与管理员联系！" + e.getMessage());
        }
    }

    /**
     * Builds the status/msg object that exec reads and logs.
     */
    private JSONObject getResultInfo(String status, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("status", status);
        jResult.put("msg", msg);

        return jResult;
    }


}
