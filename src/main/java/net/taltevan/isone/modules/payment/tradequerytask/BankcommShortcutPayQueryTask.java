/*
 * Polls a card-payment transaction query for one payment record and, once the reply shows success,
 * updates the order's payment state; any other outcome queues another attempt. addTaskQueue parses
 * the JSON params and fills in realPayRecInnerId when it is missing. It then asks QueryHelper for
 * the attempt count and the next run time, submits a fresh task to IsoneJobsEngine.taskRunner and
 * bumps the counter; exec is what the runner later calls. The params string stored by init is the
 * only state, and exec reads it, so init must run before exec. Each run writes its collected log
 * text against the payment record id in its finally block.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.CreditCardService;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 支付查询
 * 
 */
public class BankcommShortcutPayQueryTask implements ITask {

    /*控制台参数*/
    private String params;

    /**
     * Stores the JSON param string that exec and addTaskQueue read; exec does nothing while it is
     * blank.
     */
    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }

    /**
     * 查询规则重新设置 <br/>
     *
     * @throws Exception
     */
    public static void addTaskQueue(String params) throws Exception {

        // Blank input, or a missing payInterfaceId or payRecId, drops the request silently: no
        // task is scheduled and the attempt counter is left untouched.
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
        // The inner id is looked up once and written back into params, so every later re-queue in
        // this chain carries it and skips the lookup.
        if (StringUtils.isBlank(realPayRecInnerId)) {
            realPayRecInnerId = QueryHelper.getInnerId(payRecId);
            jParams.put("realPayRecInnerId", realPayRecInnerId);
            params = jParams.toString();
        }

        // The attempt count, keyed by interface and inner id, picks the delay; a result of -1 ends
        // polling, and the counter is bumped only when a task was actually submitted.
        int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
        long when = QueryHelper.getExecTime(times);

        if (when != -1) {
            BankcommShortcutPayQueryTask task = new BankcommShortcutPayQueryTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
        }
    }

    /*查询*/
    @Override
    public void exec() throws Exception {

        if (StringUtils.isBlank(params)) {
            return;
        }
        // Log text gathers across the run and is saved in finally, which also runs on the early
        // returns below, so even a skipped query leaves a log entry ending with the end marker.
        StringBuffer bufferLogs = new StringBuffer();
        String out_trade_no = "";
        try {
            JSONObject jParam = new JSONObject(params);
            out_trade_no = jParam.optString("payRecId");
            //-------------------------------
            //  判断：如果真实支付记录已支付，不需要操作
            //-------------------------------
            if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {
                String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if (rpr != null && "paid".equals(rpr.getPayState())) {
                    bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
                    return;
                }
            } else {
                //获取订单处理状态
                String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                JSONObject jStates = OrderUtil.getStates(jOrder);
                OrderState processState = OrderUtil.getProcessStateValue(jStates);
                OrderState payState = OrderUtil.getPayStateValue(jStates);
                // 如果订单已处理关闭
                if (StringUtils.equals("p111", processState.name())) {
                    // Returning here re-queues nothing, so polling ends for this record.
                    return;
                }
                //支付成功；不需要处理
                if (StringUtils.equals("p201", payState.name())) {
                    bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
                    return;
                }
            }
            //判断时间；当前时间已大于订单起始1天；不需要再查询
            long currTime = System.currentTimeMillis();
            long payTime = jParam.optLong("payTime");
            // Elapsed whole hours since payTime; for example, a payTime 30 hours ago gives 30,
            // which is past the 24-hour window, so polling ends. A missing payTime reads as 0
            // through optLong and also lands far outside the window.
            long timeRange = (currTime - payTime) / 3600 / 1000;
            if (timeRange > 24) {
                return;
            }
            bufferLogs.append("【^-^】" + DateUtil.getLongDate(currTime)).append(",交通银行快捷支付查询开始\n");
            bufferLogs.append("【^-^】所需参数为:").append(params.toString() + "\n");
            JSONObject jStatus = CreditCardService.transQuery(jParam, bufferLogs);
            if (StringUtils.equals("ok", jStatus.optString("state"))) {
                String addData = jStatus.optString("addDataMsg");
                // Characters 18 and 19 of addDataMsg hold the result code; StringUtils.substring
                // yields a shorter or empty string for a short addDataMsg, which then fails the
                // "00" check and re-queues.
                String state = StringUtils.substring(addData, 18, 20);
                if (StringUtils.equals("00", state)) {
                    //交易金额
                    long tranAmount = jStatus.optLong("amount");
                    //订单编号
                    String invoiceNo = jStatus.optString("invoiceNo");
                    //查询结果
                    JSONObject jReturnInfo = new JSONObject();
                    jReturnInfo.put("total_fee", tranAmount);
                    jReturnInfo.put("tranSerialNo", invoiceNo);
                    jReturnInfo.put("payRecId", out_trade_no);
                    // payInterfaceId is taken from this task's own params by QueryHelper, not from
                    // the bank reply.
                    jReturnInfo.put("payInterfaceId", QueryHelper.getPayInterfaceId(this.getParams()));
                    //修改；支付处理状态
                    JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);
                    // A status other than "0" from the order update re-queues, so a paid
                    // transaction is retried until the update succeeds or the schedule returns -1.
                    if (StringUtils.equals("0", jResult.optString("status"))) {
                        bufferLogs.append("【^-^】查询修改支付记录成功\n");
                    } else {
                        bufferLogs.append("【^-^】修改支付记录失败,失败原因:" + jResult.optString("msg"));
                        addTaskQueue(jParam.toString());
                    }
                } else {
                    bufferLogs.append("【^-^】查询失败,返回码为R" + state);
                    addTaskQueue(jParam.toString());
                }
            } else {
                //系统处理异常；继续查询
                addTaskQueue(jParam.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            bufferLogs.append("【^-^】支付查询出现异常：" + e.getMessage() + "\n");
            // Any exception, including a malformed params string, re-queues the raw params;
            // addTaskQueue may itself throw on bad JSON, and finally still writes the log.
            addTaskQueue(params);
        } finally {
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                // A failure while writing the log is only printed, so it never replaces the
                // outcome of the query itself.
                PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
