/*
 * Polls the Tenpay gateway for the status of one payment record. When the gateway confirms
 * payment, it marks either a standalone real pay record or an order's pay record as paid.
 * addTaskQueue builds a task from a JSON parameter string, fills in realPayRecInnerId if it is
 * absent, and submits the task to the job runner at a delay chosen from the stored query count.
 * exec skips records that are already settled, sends a signed query, and calls addTaskQueue again
 * on every unsuccessful path, so retries continue until QueryHelper.getExecTime returns -1.
 * updateOrderHandler applies the paid amount and returns a status/msg JSON that exec inspects;
 * whenever payRecId is present, exec writes its accumulated log in a finally block.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.math.BigDecimal;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.TenPay;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.RequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.client.ClientResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.client.TenpayHttpClient;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class TenPayQueryTask implements ITask {

    /**
     * The JSON parameter string this task carries. init sets it, exec parses it, and getParams
     * returns it, which updateOrderHandler uses to look up the pay interface id.
     */
    private String params;

    @Override
    public void init(String params) throws Exception {
        this.params =params;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }

    /**
     * Blank input, or a missing payInterfaceId or payRecId, schedules nothing. The stored query
     * count, keyed by payInterfaceId plus realPayRecInnerId, picks the delay, so each call here is
     * one more step in the retry chain that exec drives.
     */
    public static void addTaskQueue(String params) throws Exception{
        if(StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        if(StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
            return;
        }
        String realPayRecInnerId = jParams.optString("realPayRecInnerId");
        // When the inner id is derived here, it is written back into params, so the submitted task
        // and every requeue from exec carry it and skip this lookup.
        if(StringUtils.isBlank(realPayRecInnerId)) {
            realPayRecInnerId = QueryHelper.getInnerId(payRecId);
            jParams.put("realPayRecInnerId", realPayRecInnerId);
            params = jParams.toString();
        }
        int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
        long when = QueryHelper.getExecTime(times);
        // A value of -1 from getExecTime means no further query is scheduled, which is what ends
        // the retry chain.
        if(when != -1) {//需要调度
            TenPayQueryTask task = new TenPayQueryTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            // updateQueryTimes is called with 1 only after the task has been submitted, so the
            // next addTaskQueue call reads the updated count.
            QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        if(StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParam = new JSONObject(params);
        String payRecId = jParam.optString("payRecId");

        // With a blank payRecId nothing runs, not even the log write in the finally block.
        if(StringUtils.isNotBlank(payRecId))
        {
            StringBuffer bufferLogs = new StringBuffer();
            // The outer try/finally makes sure the collected log is written even when one of the
            // early returns below fires or the inner catch handles an exception.
            try
            {
                try
                {
                    // There are two storage models: a real pay record is checked through
                    // realPayRecordService; otherwise the pay record belongs to an order whose
                    // state JSON is inspected.
                    boolean isRealPayRec = RealPayRecordUtil.isRealPayRec(payRecId);
                    if(isRealPayRec)
                    {
                        String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
                        RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                        // If the record is already paid, no query is sent; the return still passes
                        // through the finally, which stores this log line.
                        if (rpr != null && "paid".equals(rpr.getPayState())) {
                            bufferLogs.append(payRecId).append(",\u652f\u4ed8\u8bb0\u5f55\u5df2\u652f\u4ed8\u6210\u529f\uff0c\u4e0d\u9700\u8981\u518d\u67e5\u8be2\n");
                            return;
                        }
                    }
                    else
                    {
                        String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
                        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                        JSONObject jStates = OrderUtil.getStates(jOrder);
                        OrderState processState = OrderUtil.getProcessStateValue(jStates);
                        OrderState payState     = OrderUtil.getPayStateValue(jStates);
                        // A process state of p111 ends the task without adding any log text,
                        // though the finally still appends and writes the end line.
                        if(StringUtils.equals("p111", processState.name())) {
                            return;
                        }
                        // A pay state of p201 is handled like the paid real record above: it is
                        // logged and no query is sent.
                        if(StringUtils.equals("p201", payState.name())) {
                            bufferLogs.append(payRecId).append(",\u652f\u4ed8\u8bb0\u5f55\u5df2\u652f\u4ed8\u6210\u529f\uff0c\u4e0d\u9700\u8981\u518d\u67e5\u8be2\n");
                            return;
                        }
                    }
                    long currTime =System.currentTimeMillis();
                    bufferLogs.append("\u3010^_^\u3011"+DateUtil.getLongDate(currTime))
                            .append(" \u8d22\u4ed8\u901a\u53cc\u63a5\u53e3\u652f\u4ed8\u67e5\u8be2\u5f00\u59cb\n");
                    //日志中不记录商户密钥
                    JSONObject jLogParam = new JSONObject(jParam.toString());
                    // The key is removed only from the copy, so jParam still holds it for signing
                    // the request below.
                    jLogParam.remove("key");
                    bufferLogs.append("\u3010^_^\u3011\u8bf7\u6c42\u53c2\u6570\u662f:"+jLogParam.toString()+"\n");
                    // All gateway settings come from the task params, so the JSON given to
                    // addTaskQueue must include key, partner and query_url.
                    String key					=jParam.optString("key");
                    String partner				=jParam.optString("partner");
                    String query_url			=jParam.optString("query_url");
                    String transaction_id		=jParam.optString("transaction_id");//查询
                    RequestHandler reqHandler	=new RequestHandler(null, null);
                    TenpayHttpClient httpClient	=new TenpayHttpClient();
                    ClientResponseHandler resHandler =new ClientResponseHandler();
                    reqHandler.init();
                    reqHandler.setKey(key);
                    reqHandler.setGateUrl(query_url);
                    //----验证参数----
                    reqHandler.setParameter("partner", partner);		//商家号
                    // payRecId was already checked at the top of exec, so out_trade_no is always
                    // sent; transaction_id is added only when the params supplied one.
                    if(StringUtils.isNotBlank(payRecId))
                        reqHandler.setParameter("out_trade_no", payRecId);		//商家订单号
                    if(StringUtils.isNotBlank(transaction_id))
                        reqHandler.setParameter("transaction_id", transaction_id); //财付通交易单号
                    httpClient.setTimeOut(5);
                    //设置请求内容
                    String requestUrl =reqHandler.getRequestURL();
                    httpClient.setReqContent(requestUrl);
                    String rescontent ="null";
                    // If call() returns false, the else branch logs the response code and error
                    // info and requeues the query.
                    if(httpClient.call()){
                        rescontent =httpClient.getResContent();
                        resHandler.setContent(rescontent);
                        resHandler.setKey(key);
                        // The key is set on resHandler before isTenpaySign is evaluated. A valid
                        // signature and a retcode of "0" are both needed before any trade fields
                        // are read.
                        String retcode =resHandler.getParameter("retcode");
                        //Sign和错误信息的验证请以下面的方式
                        if(resHandler.isTenpaySign() && "0".equals(retcode)){
                            String out_trade_no =resHandler.getParameter("out_trade_no");
                            // transaction_id is replaced with the gateway's value, and that value
                            // is what updateOrderHandler stores as the bank serial or passes
                            // along.
                            transaction_id		=resHandler.getParameter("transaction_id");
                            String total_fee	=resHandler.getParameter("total_fee");
                            String discount		=resHandler.getParameter("discount");
                            String trade_state	=resHandler.getParameter("trade_state");
                            // Only a trade_state of "0" applies the payment; any other state is
                            // logged with its code and requeued.
                            if("0".equals(trade_state)){
                                // total_fee is stored as the gateway's string, and
                                // updateOrderHandler converts it with optLong.
                                JSONObject jReturnInfo = new JSONObject();
                                jReturnInfo.put("total_fee", total_fee);
                                jReturnInfo.put("transaction_id", transaction_id);
                                jReturnInfo.put("payRecId", payRecId);

                                //修改订单状态,详情查看API文档
                                JSONObject jResult = updateOrderHandler(jReturnInfo);

                                // Status "0" covers both a fresh update and an already-paid
                                // record, so neither case requeues; "-1" and "-3" do requeue.
                                if(StringUtils.equals("0", jResult.optString("status")))
                                {
                                    bufferLogs.append("\u3010^_^\u3011\u67e5\u8be2\u4fee\u6539\u652f\u4ed8\u8bb0\u5f55\u6210\u529f\n");

                                }
                                else
                                {
                                    bufferLogs.append("\u3010^_^\u3011\u4fee\u6539\u652f\u4ed8\u8bb0\u5f55\u5931\u8d25,\u5931\u8d25\u539f\u56e0:").append(jResult.optString("msg"));
                                    //失败后进入延迟查询队列中，稍后继续查询
                                    addTaskQueue(jParam.toString());

                                }
                            }
                            else
                            {
                                //当前还是处理中,查询结果还是失败
                                bufferLogs.append("\u3010^_^\u3011\u67e5\u8be2\u6210\u529f,\u8fd4\u56de\u72b6\u6001\u7801:").append(trade_state);
                                //失败后进入延迟查询队列中，稍后继续查询
                                addTaskQueue(jParam.toString());
                            }
                        }else{
                            // A failed signature check or a nonzero retcode is logged with retcode
                            // and retmsg and then requeued like the other failures.
                            bufferLogs.append("\u3010^_^\u3011\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25\u6216\u4e1a\u52a1\u9519\u8bef,\u9519\u8bef\u7801:")
                                    .append(resHandler.getParameter("retcode"))
                                    .append(",\u9519\u8bef\u4fe1\u606f:")
                                    .append(resHandler.getParameter("retmsg"));
                            //失败后进入延迟查询队列中，稍后继续查询
                            addTaskQueue(jParam.toString());
                        }
                    }else{
                        bufferLogs.append("\u3010^_^\u3011\u540e\u53f0\u8c03\u7528\u901a\u4fe1\u5931\u8d25,\u9519\u8bef\u72b6\u6001\u7801:")
                                .append(httpClient.getResponseCode())
                                .append(",\u9519\u8bef\u4fe1\u606f:")
                                .append(httpClient.getErrInfo());
                        //失败后进入延迟查询队列中，稍后继续查询
                        addTaskQueue(jParam.toString());
                    }
                }
                catch(Exception e)
                {
                    // Any exception from the lookups, the HTTP call or the update is logged with
                    // its stack and requeued, so a single failure does not end polling while the
                    // query count still allows more attempts.
                    e.printStackTrace();
                    bufferLogs.append("\u3010^_^\u3011\uff1a\u5904\u7406\u6570\u636e\u51fa\u73b0\u5f02\u5e38,\u5f02\u5e38\u4fe1\u606f:\n")
                            .append(ExceptionUtil.getStackMsg(e));
                    //失败后进入延迟查询队列中，稍后继续查询
                    addTaskQueue(jParam.toString());
                }
            }
            finally
            {
                try
                {
                    bufferLogs.append("\u3010^_^\u3011\uff1a\u7cfb\u7edf\u5904\u7406\u6570\u636e\u7ed3\u675f\n");
                    // The log is stored against payRecId under the "payQuery" type. A failure here
                    // is only printed, so it cannot override the outcome above.
                    PaymentLogUtil.addLogByRealPayRecId(payRecId, "payQuery", bufferLogs.toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据查询结果修改订单状态
     */
    public   JSONObject updateOrderHandler(JSONObject jReturnInfo) throws Exception
    {
        // Returns a status/msg pair: "0" on success or when already paid, "-1" when the real pay
        // record is missing, and "-3" when paySuccess fails.
        String payRecId		 		= jReturnInfo.optString("payRecId");     //根据自己业务处理订单的Id // 一定要和请求中的out_trade_no参数一直
        String transaction_id		= jReturnInfo.optString("transaction_id");    // 一定要和请求中的transaction_id参数一直
        // optLong reads total_fee from the string that exec stored, and the amount is used as-is
        // in both branches.
        long total_fee				= jReturnInfo.optLong("total_fee");

        boolean isRealPayRec = RealPayRecordUtil.isRealPayRec(payRecId);
        if(isRealPayRec)
        {
            String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
            if(rpr==null)
            {
                return setResultInfo("-1", "\u53d6\u4e0d\u5230\u652f\u4ed8\u8bb0\u5f55ID\u662f:"+realPayRecId+"\u7684\u652f\u4ed8\u8bb0\u5f55 \n");
            }
            if(rpr.getPayState().equals("paid"))
            {
                //判断该支付记录是否已支付
                return setResultInfo("0", "\u8be5\u652f\u4ed8\u8bb0\u5f55"+realPayRecId+"\u5df2\u652f\u4ed8,\u4e0d\u9700\u8981\u518d\u6b21\u67e5\u8be2 \n");
            }
            // The record's interface is reset from the payInterfaceId in this task's own params
            // before the payment fields are filled.
            RealPayRecordUtil.resetInterface(rpr,QueryHelper.getPayInterfaceId(getParams()));
            BigDecimal paidAmount = rpr.getPaidMoneyAmount()==null?BigDecimal.ZERO:rpr.getPaidMoneyAmount();
            // The fee is added to any prior paid amount, with null counting as zero: an existing
            // 500 plus a total_fee of 1500 gives 2000.
            BigDecimal paidMoneyAmount =paidAmount.add(new BigDecimal(total_fee));

            rpr.setBankSN(transaction_id);
            rpr.setPaidMoneyAmount(paidMoneyAmount);

            rpr.setPayState("paid");
            rpr.setPaidTime(System.currentTimeMillis());
            // The bank serial, amount, state and paid time are saved together in one update call.
            IsoneModulesEngine.realPayRecordService.updateRealPayRecord(realPayRecId, rpr);
            return setResultInfo("0", "\u67e5\u8be2\u4fee\u6539\u652f\u4ed8\u8bb0\u5f55\u6210\u529f,\u652f\u4ed8\u8bb0\u5f55ID\u662f:"+payRecId+"\n");
        }
        else
        {
            // 执行自己的业务逻辑
            String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            OrderState orderState = OrderUtil.getPayStateValue(OrderUtil.getStates(jOrder));

            // An order pay state of p201 returns success without any changes, matching the check
            // in exec.
            if (OrderState.p201.equals(orderState)) {
                //判断该订单是否已支付
                return setResultInfo("0", "\u8be5\u652f\u4ed8\u8bb0\u5f55"+payRecId+"\u5bf9\u5e94\u7684\u8ba2\u5355"+OrderUtil.getOrderAliasCode(jOrder)+"\u5df2\u652f\u4ed8,\u4e0d\u9700\u8981\u518d\u6b21\u67e5\u8be2 \n");
            }

            JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
            JSONObject oldPayRec = jPayRecs.optJSONObject(payRecId);

            String payState = oldPayRec.optString("state");
            // State "1" is the same value this method writes below, so a repeated run for the same
            // record stops here.
            if ("1".equals(payState))
                return setResultInfo("0", "\u652f\u4ed8\u8bb0\u5f55:" + payRecId
                        + "\u5df2\u652f\u4ed8\u6210\u529f,\u4e0d\u9700\u8981\u518d\u67e5\u8be2");

            JSONObject jBuyInfo =OrderUtil.getBuyerInfo(jOrder);
            String userId = jBuyInfo.optString("userId");

            // The order's own id, not the gateway transaction_id, is used as the transaction
            // serial on both the pay record and its details entry.
            String tranSerialNo = jOrder.optString("id");

            long   LAmount = total_fee;

            JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
            JSONObject newPayRec = jPayInfo.optJSONObject(payRecId);

            // payMoneyAmount receives the full fee and needPayMoneyAmount is set to zero, so a
            // single confirmed query settles the whole pay record.
            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
            OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount,  0L);
            newPayRec.put("tranSerialNo", tranSerialNo);// 交易流水号
            newPayRec.put("state", "1");// 更新支付记录的状态
            newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));// 更新支付记录的状态名称

            // The details entry copies the payment id and name from the pay record and stamps
            // createTime and payTime with the same current time.
            JSONObject jPayDetails = new JSONObject();
            jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
            jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
            OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
            jPayDetails.put("tranSerialNo", tranSerialNo);
            jPayDetails.put("state", "1");// 更新支付记录的状态
            jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));// 更新支付记录的状态名称
            String curTime = String.valueOf(System.currentTimeMillis());
            jPayDetails.put("createTime", curTime);// 创建时间
            jPayDetails.put("payTime", curTime);// 付款时间

            OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);// 支付记录的详细。

            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
            long totalOrderPayPrice     = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);

            // Worked example: need 1000, paid 200, fee 1500 gives a need of -500, clamped to 0,
            // and a paid total of 1700; the clamp keeps an overpayment from leaving a negative
            // balance.
            totalOrderNeedPayPrice =totalOrderNeedPayPrice - LAmount;
            if (totalOrderNeedPayPrice < 0)
                totalOrderNeedPayPrice = 0;

            totalOrderPayPrice = totalOrderPayPrice + LAmount;

            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

            // Saves jOrder, which holds the pay record and price info edited above, under the
            // buyer's userId.
            IsoneOrderEngine.orderService.updateOrder(orderId,jOrder,userId);
            //只有是货款才考虑要支付
            if(totalOrderNeedPayPrice==0 || PaymentUtil.checkCancelPay(orderId)){
                //调用已付款成功，将支付记录写到订单中
                TenPay tenPay = new TenPay();
                Boolean isOk = tenPay.paySuccess(null, orderId,userId);
                if(!isOk)
                    return setResultInfo("-3", "\u4fee\u6539\u8ba2\u5355\u72b6\u6001\u5931\u8d25\uff0c\u8bf7\u4e0e\u7ba1\u7406\u5458\u8054\u7cfb\uff01");
            }
        }
        // This line is reached only by the order path; the real pay record path has already
        // returned.
        return setResultInfo("0", "\u4fee\u6539\u8ba2\u5355\u6210\u529f");
    }
    /**
     * Builds the status/msg pair that exec reads through optString("status") and optString("msg").
     */
    private JSONObject setResultInfo(String status,String msg) throws Exception{
        JSONObject jResult = new JSONObject();
        jResult.put("status", status);
        jResult.put("msg", msg);
        return jResult;
    }
}
