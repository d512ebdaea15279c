/*
 * Polls Alipay's single_trade_query service until a payment is confirmed, cancelled or no longer
 * scheduled, and records a confirmed payment locally. addTaskQueue fills in the inner record id,
 * asks QueryHelper how many queries have run and when the next one is due, then submits a task to
 * the shared job runner. exec first skips records already marked paid, then writes the merchant
 * settings into the static AlipayConfig fields, sends the request, checks is_success and the
 * signature, and passes the trade fields to updateOrderState. The status that updateOrderState
 * returns decides whether exec schedules another query through addTaskQueue. Every exec run,
 * including early returns and exceptions, ends by writing its collected log text.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.math.BigDecimal;
import java.util.HashMap;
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
import net.taltevan.isone.modules.payment.applyimpl.Alipay;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.thirdinterface.alipay.config.AlipayConfig;
import net.taltevan.thirdinterface.alipay.util.AlipaySubmit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AlipayQueryTask implements ITask {
    /**
     * Raw JSON text of the query parameters; exec, the retry calls and
     * QueryHelper.getPayInterfaceId all read it.
     */
    private String params;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return this.params;
    }

    /**
     * Blank input, or input missing payInterfaceId or payRecId, is silently dropped, so nothing is
     * scheduled.
     */
    public static void addTaskQueue(String params) throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
            return;
        }
        String realPayRecInnerId = jParams.optString("realPayRecInnerId");
        if (StringUtils.isBlank(realPayRecInnerId)) {
            // The derived inner id is written back into the JSON so later retries carry it and
            // keep using the same query-count key.
            realPayRecInnerId = QueryHelper.getInnerId(payRecId);
            jParams.put("realPayRecInnerId", realPayRecInnerId);
            params = jParams.toString();
        }
        // The delay comes from how many queries have already run for this interface and inner id;
        // a result of -1 means no further query is scheduled.
        int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
        long when = QueryHelper.getExecTime(times);
        if (when != -1) {
            AlipayQueryTask task = new AlipayQueryTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            // The counter is raised by one only after a task is submitted, so a stopped schedule
            // leaves the count unchanged.
            QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        // Returning here skips the finally block's logging too, because the try has not started
        // yet.
        if (StringUtils.isBlank(params)) {
            return;
        }
        StringBuffer bufferLogs = new StringBuffer();
        String out_trade_no = null;
        try {
            JSONObject jParam = new JSONObject(params);
            out_trade_no = jParam.optString("out_trade_no");

            // Two kinds of record are handled: real pay records, checked through their pay state,
            // and order pay records, checked through the owning order's states.
            if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {//即时支付交易记录
                String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if (rpr != null && "paid".equals(rpr.getPayState())) {
                    bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
                    return;
                }
            } else {
                String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                JSONObject jStates = OrderUtil.getStates(jOrder);
                OrderState processState = OrderUtil.getProcessStateValue(jStates);
                OrderState payState = OrderUtil.getPayStateValue(jStates);
                // A process state of p111 ends the run without a log note or a re-queue; the
                // finally block still writes the log.
                if (StringUtils.equals("p111", processState.name())) {
                    return;
                }
                if (StringUtils.equals("p201", payState.name())) {
                    bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
                    return;
                }
            }
            // Any return inside this try still runs the finally block, so every path below leaves
            // a log entry.
            long currTime = System.currentTimeMillis();
            bufferLogs.append("【^_^】" + DateUtil.getLongDate(currTime)).append(",支付宝支付查询开始\n");
            //密钥不写入日志
            JSONObject jLogParam = new JSONObject(params);
            jLogParam.remove("key");
            bufferLogs.append("【^_^】所需参数为:").append(jLogParam.toString() + "\n");
            //调用single_trade_query接口查询是否交易完成，如完成，则修改订单状态
            String partnerId = jParam.optString("partnerId");
            String charset = jParam.optString("charset");
            String key = jParam.optString("key");
            String signType = jParam.optString("signType");

            // These setters change static AlipayConfig fields that AlipaySubmit reads, so they
            // must run before the request is built, and every task running at the same time shares
            // them.
            net.taltevan.thirdinterface.alipay.config.AlipayConfig.setInput_charset(charset);
            net.taltevan.thirdinterface.alipay.config.AlipayConfig.setPartner(partnerId);
            net.taltevan.thirdinterface.alipay.config.AlipayConfig.setKey(key);
            net.taltevan.thirdinterface.alipay.config.AlipayConfig.setSign_type(signType);

            Map<String, String> sParaTemp = new HashMap<String, String>();

            sParaTemp.put("service", "single_trade_query");
            sParaTemp.put("partner", net.taltevan.thirdinterface.alipay.config.AlipayConfig.partner);
            sParaTemp.put("_input_charset", net.taltevan.thirdinterface.alipay.config.AlipayConfig.input_charset);
            sParaTemp.put("trade_no", jParam.optString("trade_no"));
            sParaTemp.put("out_trade_no", out_trade_no);
            // The two empty arguments are passed through to AlipaySubmit.buildRequest unchanged;
            // the response text is both logged and parsed below.
            String respText = net.taltevan.thirdinterface.alipay.util.AlipaySubmit.buildRequest("", "", sParaTemp);
            bufferLogs.append("【^_^】请求返回数据为:").append(respText + "\n");
            // The outer response elements supply is_success and sign; an is_success of F re-queues
            // the query with the current parameters.
            Map<String, String> resultMap = QueryHelper.parseReturnDataResult(respText, "//alipay/*");
            String isSuccess = resultMap.get("is_success");
            if (StringUtils.equals("F", isSuccess)) {
                addTaskQueue(jParam.toString());
                return;
            }
            String sign = resultMap.get("sign");
            Map<String, String> responseMap = QueryHelper.parseReturnDataResult(respText, "//alipay/response/trade/*");
            // The signature is recomputed over the trade elements only, using the merchant key and
            // charset, and must equal the returned sign before any local state changes.
            String mySign = Alipay_fuction.sign(responseMap, key, charset);
            if (!StringUtils.equals(sign, mySign)) {
                addTaskQueue(jParam.toString());
                bufferLogs.append("【^_^】返回数据验证不通过\n");
                return;
            }
            JSONObject jStatus = updateOrderState(responseMap);
            bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");
            String status = jStatus.optString("status");
            // Status 0 stops querying and -3 means the trade was cancelled, closed or refused;
            // every other status, including -1, -2 and -4, schedules another query.
            if (StringUtils.equals("0", status)) {
                //处理成功，不再进入队列
            } else if (StringUtils.equals("-3", status)) {//说明交易取消，不再进入队列
                return;
            } else {
                addTaskQueue(jParam.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            bufferLogs.append("【^_^】支付查询出现异常：" + e.getMessage() + "\n");
            // After an exception the original params text is re-queued, so retry counting still
            // applies and the loop stops once QueryHelper returns -1.
            addTaskQueue(params);
        } finally {
            // Logging sits in its own try so a logging failure cannot propagate from exec.
            try {
                bufferLogs.append("【^_^】系统处理数据结束\n");
                // Without an out_trade_no the text goes to the system log under u_sys; otherwise
                // it is attached to that payment record's query log.
                if (StringUtils.isBlank(out_trade_no)) {
                    IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_payQueryLog", bufferLogs.toString());
                } else {
                    PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Applies a verified trade result. TRADE_FINISHED, TRADE_SUCCESS and WAIT_SELLER_SEND_GOODS
     * count as paid. TRADE_CANCEL, TRADE_CLOSED and TRADE_REFUSE return "-3". Any other or missing
     * trade_status returns "-1", which exec retries. Any exception becomes "-4", which exec retries.
     */
    private JSONObject updateOrderState(Map<String, String> resultMap) throws Exception {
        String trade_status = resultMap.get("trade_status");
        try {
            String payRecId = resultMap.get("out_trade_no");
            if (StringUtils.equals(trade_status, "TRADE_FINISHED") || StringUtils.equals(trade_status, "TRADE_SUCCESS") ||
                    StringUtils.equals(trade_status, "WAIT_SELLER_SEND_GOODS")) {
                if (StringUtils.isNotBlank(payRecId) && RealPayRecordUtil.isRealPayRec(payRecId)) {
                    String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
                    RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                    if (rpr == null) {
                        return getResultInfo("-1", "找不到支付记录ID是" + payRecId + "的支付记录,查询失败");
                    } else if ("paid".equals(rpr.getPayState())) {
                        return getResultInfo("0", "支付记录" + payRecId + "已支付,不需要再查询");
                    }
                    // The record's interface is reset to the payInterfaceId in this task's params
                    // before the payment fields are filled in.
                    RealPayRecordUtil.resetInterface(rpr, QueryHelper.getPayInterfaceId(getParams()));
                    String total_fee = resultMap.get("total_fee");
                    String bankTime = resultMap.get("gmt_payment");
                    String bankSerialNo = resultMap.get("trade_no");
                    // total_fee is converted by PriceUtil.multiply100 and added to any amount
                    // already paid; for example, a stored 500 plus a converted 1000 gives 1500,
                    // and a null stored amount counts as zero.
                    long LAmount = PriceUtil.multiply100(total_fee);
                    BigDecimal paidAmount = rpr.getPaidMoneyAmount() == null ? BigDecimal.ZERO : rpr.getPaidMoneyAmount();
                    BigDecimal paidMoneyAmount = paidAmount.add(new BigDecimal(LAmount));

                    // gmt_payment must match yyyy-MM-dd HH:mm:ss; a parse failure throws and is
                    // returned as status -4.
                    long transferTimeL = DateUtil.getDateTimeFormatByString(bankTime, "yyyy-MM-dd HH:mm:ss").getTime();

                    rpr.setBankSN(bankSerialNo);
                    rpr.setPaidMoneyAmount(paidMoneyAmount);
                    rpr.setPayState("paid");
                    rpr.setPaidTime(transferTimeL);

                    // The updated record is saved under its own id, which is not always the same
                    // as the out_trade_no used in the query.
                    IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
                    return getResultInfo("0", "查询修改支付记录成功,支付记录ID是:" + payRecId + "\n");
                } else {
                    // For order pay records, both the order's pay state and the record's own state
                    // are checked so an already applied payment is not counted twice.
                    String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
                    JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                    OrderState orderPayState = OrderUtil.getPayStateValue(OrderUtil.getStates(jOrder));
                    if (OrderState.p201.equals(orderPayState)) {
                        return getResultInfo("0", "订单已支付成功,不需要再查询");
                    }
                    JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
                    JSONObject oldPayRec = jPayRecs.optJSONObject(payRecId);
                    // A state of 1 is the value this method writes once a payment is applied, so
                    // finding it means the work is done.
                    String payState = oldPayRec.optString("state");
                    if ("1".equals(payState)) {
                        return getResultInfo("0", "支付记录:" + payRecId + "已支付成功,不需要再查询");
                    }
                    String total_fee = resultMap.get("total_fee");
                    String bankTime = resultMap.get("gmt_payment");
                    String bankSerialNo = resultMap.get("trade_no");
                    long LAmount = PriceUtil.multiply100(total_fee);

                    String userId = "u_0";//该接口不属于特定用户，所以用户id用u_0代替之

                    // The record's paid amount is set to the queried amount and its outstanding
                    // amount to zero, which marks this single record as fully covered.
                    OrderPriceUtil.setPriceLongValue(oldPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);

                    OrderPriceUtil.setPriceLongValue(oldPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
                    oldPayRec.put("tranSerialNo", bankSerialNo);
                    oldPayRec.put("state", "1");
                    oldPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

                    // A separate pay-detail entry records the same amount, bank serial number and
                    // payment time, with the current time as createTime.
                    JSONObject jPayDetails = new JSONObject();
                    jPayDetails.put("paymentId", oldPayRec.optString("paymentId"));
                    jPayDetails.put("paymentName", oldPayRec.optString("paymentName"));

                    OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
                    jPayDetails.put("tranSerialNo", bankSerialNo);
                    jPayDetails.put("state", "1");
                    jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                    String curTime = String.valueOf(System.currentTimeMillis());
                    jPayDetails.put("createTime", curTime);

                    long transferTimeL = DateUtil.getDateTimeFormatByString(bankTime, "yyyy-MM-dd HH:mm:ss").getTime();
                    jPayDetails.put("payTime", String.valueOf(transferTimeL));
                    OrderUtil.setPayDetails(oldPayRec, jPayDetails, userId);

                    JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                    long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                    long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);

                    // The order totals move by the paid amount, and the remaining amount never
                    // goes below zero; for example, 5000 still due and 6000 paid leaves 0 due, and
                    // the paid total rises by 6000.
                    totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
                    if (totalOrderNeedPayPrice < 0) {
                        totalOrderNeedPayPrice = 0;
                    }
                    totalOrderPayPrice = totalOrderPayPrice + LAmount;

                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

                    // The order is saved before paySuccess runs, so the new totals are stored even
                    // if the later state change fails.
                    IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

                    // The order is only moved to paid once nothing remains due, or when
                    // PaymentUtil.checkCancelPay reports true for the order; a part payment
                    // returns 0 without calling paySuccess.
                    if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {//需要支付金额为0，或者已经取消订单之后，系统收到了支付成功的日志
                        Alipay alipay = new Alipay();
                        boolean isOk = alipay.paySuccess(null, orderId, userId);
                        if (!isOk) {
                            return getResultInfo("-2", "修改订单状态失败，请与管理员联系！");
                        }
                    }
                }
            } else if (StringUtils.equals(trade_status, "TRADE_CANCEL") || StringUtils.equals(trade_status, "TRADE_CLOSED") ||
                    StringUtils.equals(trade_status, "TRADE_REFUSE")) {//这三个状态收到可以认为是订单取消，不需要再查询
                return getResultInfo("-3", "修改订单状态成功！");
            } else {
                return getResultInfo("-1", "交易尚未完成，状态为:" + trade_status + "，需要继续查询");
            }
            // Reached only by the order path after its update, and by that path when paySuccess
            // succeeds or is not needed.
            return getResultInfo("0", "修改订单状态成功！");
        } catch (Exception e) {
            e.printStackTrace();
            return getResultInfo("-4", "修改订单状态异常，请与管理员联系！" + e.getMessage());
        }
    }

    /**
     * Builds the status and message result that exec logs and uses to decide whether to re-queue.
     */
    private JSONObject getResultInfo(String status, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("status", status);
        jResult.put("msg", msg);
        return jResult;
    }
}
