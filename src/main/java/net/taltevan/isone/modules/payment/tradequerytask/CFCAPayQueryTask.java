/*
 * Polls the payment gateway with a Tx1120 query for one payment and, when the payment is reported
 * complete, updates the order through QueryHelper; otherwise it reschedules itself. addTaskQueue
 * builds a task, calls init with the JSON parameters and submits it to IsoneJobsEngine.taskRunner
 * at a time QueryHelper derives from a per-record query count. exec reads the same JSON for
 * payRecId, institutionID, paymentNo and the two config paths. Each failing branch and each caught
 * exception calls addTaskQueue again, so retries stop only when QueryHelper.getExecTime returns
 * -1.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.cfcapayutil.CFCAPayUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import payment.api.system.TxMessenger;
import payment.api.tx.merchantorder.Tx1120Request;
import payment.api.tx.merchantorder.Tx1120Response;
import payment.tools.util.Base64;

/**
 * 金中银行支付查询
 */
public class CFCAPayQueryTask implements ITask {

    /**
     * JSON text set by init; exec and addTaskQueue both parse it, so it must carry payInterfaceId
     * and payRecId or rescheduling never happens.
     */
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
     * Schedules one more query unless params are blank, lack payInterfaceId or payRecId, or the
     * retry count is used up; in those cases it returns silently and the polling chain ends.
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
        // When realPayRecInnerId is absent it is looked up from payRecId and written back into
        // params, so the scheduled task and each later reschedule carry it and skip this lookup.
        String realPayRecInnerId = jParams.optString("realPayRecInnerId");
        if (StringUtils.isBlank(realPayRecInnerId)) {
            realPayRecInnerId = QueryHelper.getInnerId(payRecId);
            jParams.put("realPayRecInnerId", realPayRecInnerId);
            params = jParams.toString();
        }
        // The stored count for this interface and record picks the delay, and -1 means no more
        // attempts; the count is raised by 1 only after submit returns, so a throwing submit
        // leaves it unchanged.
        int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
        long when = QueryHelper.getExecTime(times);
        if(when != -1) {
            CFCAPayQueryTask task = new CFCAPayQueryTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        StringBuffer bufferLogs = new StringBuffer();
        String out_trade_no = "";
        try {
            JSONObject jParam = new JSONObject(params);
            out_trade_no = jParam.optString("payRecId");
            // A real-pay record is checked through its RealPayRecord pay state, any other payRecId
            // through the order's process and pay states; a record already settled returns before
            // the gateway is called, and the finally block still writes the log.
            if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {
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
                // Process state p111 returns without adding a log line, while pay state p201 is
                // logged as already paid.
                if (StringUtils.equals("p111", processState.name())) {
                    return;
                } else if (StringUtils.equals("p201", payState.name())) {
                    bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
                    return;
                }
            }
            long currTime = System.currentTimeMillis();
            bufferLogs.append("【^-^】" + DateUtil.getLongDate(currTime)).append(",金中银行支付查询开始\n");
            bufferLogs.append("【^-^】所需参数为:").append(params.toString() + "\n");

            // 初始化配置信息
            CFCAPayUtil.initConfig(jParam.optString("systemConfigPath"), jParam.optString("paymentConfigPath"));

            // 调用网关
            Tx1120Request tx1120Request = new Tx1120Request();
            // Config is initialized before the request is built; process() produces the plain
            // text, message and signature read below, and only institutionID and paymentNo come
            // from params.
            tx1120Request.setInstitutionID(jParam.optString("institutionID"));
            tx1120Request.setPaymentNo(jParam.optString("paymentNo"));
            tx1120Request.process();
            bufferLogs.append("【^-^】签名的报文为:" + tx1120Request.getRequestPlainText() + "\n");
            TxMessenger txMessenger = new TxMessenger();
            // Index 0 of the response holds the Base64 message, decoded here only for the log, and
            // index 1 the signature; Tx1120Response takes both.
            String[] respMsg = txMessenger.send(tx1120Request.getRequestMessage(), tx1120Request.getRequestSignature());
            String plainText = new String(Base64.decode(respMsg[0]), "UTF-8");
            bufferLogs.append("【^-^】响应的报文为:" + plainText + "\n");
            Tx1120Response tx1120Response = new Tx1120Response(respMsg[0], respMsg[1]);
            // Any code other than "2000" is treated as a failed query and rescheduled.
            if (!StringUtils.equals("2000", tx1120Response.getCode())) {
                bufferLogs.append("【^-^】退款查询失败,状态码为:" + tx1120Response.getCode() + ",错误信息为:" + tx1120Response.getMessage() + "\n");
                addTaskQueue(params);
                return;
            }
            int status = tx1120Response.getStatus();
            // 支付完成
            if (status == 20) {
                // Builds the fields updateOrderHandler reads from the gateway's amount and payment
                // number; payInterfaceId is taken from this task's own params.
                JSONObject jReturnInfo = new JSONObject();
                jReturnInfo.put("total_fee", tx1120Response.getAmount());
                jReturnInfo.put("tranSerialNo", tx1120Response.getPaymentNo());
                jReturnInfo.put("payRecId", out_trade_no);
                jReturnInfo.put("payInterfaceId", QueryHelper.getPayInterfaceId(this.getParams()));
                JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);
                // Only a result status of "0" counts as success; any other value reschedules so
                // the order update is attempted again.
                if (StringUtils.equals("0", jResult.optString("status"))) {
                    bufferLogs.append("【^-^】查询修改支付记录成功\n");
                } else {
                    bufferLogs.append("【^-^】修改支付记录失败,失败原因:" + jResult.optString("msg"));
                    addTaskQueue(jParam.toString());
                }
            } else {
                // Every status other than 20 is polled again, limited only by the query count.
                bufferLogs.append("【^-^】支付未完成,状态为:" + status + "\n");
                addTaskQueue(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including unparsable params or a gateway error, reschedules with the
            // same params; out_trade_no stays empty if parsing failed, so the log is filed under
            // an empty id.
            bufferLogs.append("【^-^】：支付查询出现异常:\n").append(ExceptionUtil.getStackMsg(e));
            addTaskQueue(this.params);
        } finally {
            try {
                // Runs on every exit, early returns included, so each run leaves one log entry; a
                // logging error is printed and not rethrown.
                bufferLogs.append("【^-^】：系统处理数据结束\n");
                PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
