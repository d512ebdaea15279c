/*
 * Polls the same card transaction query for a refund record and, when the reply code is "00",
 * updates the refund state through RefundQueryHelper; other outcomes queue another attempt.
 * addTaskQueue checks the JSON params and asks RefundQueryHelper for the attempt count keyed by
 * interface, payment and refund ids. It turns that count into a run time, submits a new task and
 * bumps the counter. exec runs later through IsoneJobsEngine.taskRunner on the params stored by
 * init, and logs each run against the refund record id.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.CreditCardService;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退款查询
 */
public class BankcommShortcutRefundQueryTask implements ITask {
    /*控制台*/
    private String params;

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

        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
            return;
        }
        // The task is built before the schedule check but is only initialised and submitted when a
        // run time other than -1 comes back; refundRecId may be blank here and is passed on as it
        // is.
        BankcommShortcutRefundQueryTask task = new BankcommShortcutRefundQueryTask();
        String refundRecId = jParams.optString("refundRecId");

        int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);
        long when = RefundQueryHelper.getExecTime(times);
        if (when != -1) {
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId, refundRecId, 1);
        }
    }

    /*退款查询*/
    @Override
    public void exec() throws Exception {

        if (StringUtils.isBlank(params)) {
            return;
        }
        StringBuffer bufferLogs = new StringBuffer();
        String refundRecId = "";
        try {
            JSONObject jParam = new JSONObject(params);
            refundRecId = jParam.optString("refundRecId");
            //判断时间；当前时间已大于订单起始1天；不需要再查询
            long currTime = System.currentTimeMillis();
            // Uses the same 24-hour cutoff as the payment query: more than 24 hours since payTime
            // ends polling without re-queueing. A missing payTime reads as 0 and does the same.
            long payTime = jParam.optLong("payTime");
            long timeRange = (currTime - payTime) / 3600 / 1000;
            if (timeRange > 24) {
                return;
            }
            bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】交通快捷支付退款查询开始\n");
            bufferLogs.append("【^-^】所需参数为:").append(params.toString() + "\n");
            JSONObject jStatus = CreditCardService.transQuery(jParam, bufferLogs);
            if (StringUtils.equals("ok", jStatus.optString("state"))) {
                String addData = jStatus.optString("addDataMsg");
                // The result code sits at characters 18 and 19 of addDataMsg; anything but "00",
                // including an empty code from a short string, re-queues.
                String state = StringUtils.substring(addData, 18, 20);
                if (StringUtils.equals("00", state)) {
                    //交易金额
                    long tranAmount = jStatus.optLong("amount");
                    //订单编号
                    String invoiceNo = jStatus.optString("invoiceNo");
                    //查询结果
                    JSONObject jResult = RefundQueryHelper.updateRefundState(invoiceNo, String.valueOf(tranAmount), refundRecId);
                    bufferLogs.append("处理结果为:").append(jResult.toString() + "\n");
                    String status = jResult.optString("status");
                    if (!StringUtils.equals("0", status)) {
                        addTaskQueue(params);
                    }
                } else {
                    bufferLogs.append("【^-^】查询失败,返回码为R" + state);
                    addTaskQueue(jParam.toString());
                }
            } else {
                //系统处理异常；继续查询
                addTaskQueue(jParam.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            bufferLogs.append("【^-^】退款查询出现异常：" + e.getMessage() + "\n");
            addTaskQueue(params);
        } finally {
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                // The log is filed under refundRecId, which stays empty if params failed to parse.
                PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
