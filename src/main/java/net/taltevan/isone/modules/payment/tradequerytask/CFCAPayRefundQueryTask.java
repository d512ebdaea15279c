/*
 * Polls the payment gateway with a Tx1132 query for one refund, records a completed refund through
 * RefundQueryHelper, and reschedules itself while the refund is pending or the update fails.
 * addTaskQueue submits the task with a delay from a query count keyed by interface, payment record
 * and refund record. exec parses the same JSON params for refundDocId, refundRecId, serialNumber,
 * institutionID and the config paths, and its finally block writes the run's log under
 * refundRecId.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.cfcapayutil.CFCAPayUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import payment.api.system.TxMessenger;
import payment.api.tx.merchantorder.Tx1132Request;
import payment.api.tx.merchantorder.Tx1132Response;
import payment.tools.util.Base64;

/**
 * 金中银行支付退款查询
 */
public class CFCAPayRefundQueryTask implements ITask {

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
     * Blank params or a missing payInterfaceId or payRecId end the chain silently; refundRecId is
     * not required and is passed to the count helpers even when empty.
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
        String refundRecId = jParams.optString("refundRecId");
        // getExecTime returns -1 once the count is exhausted; the count is raised only after
        // submit returns.
        int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);
        long when = RefundQueryHelper.getExecTime(times);
        if (when != -1) {
            CFCAPayRefundQueryTask task = new CFCAPayRefundQueryTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId,refundRecId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        StringBuffer bufferLogs = new StringBuffer();
        String refundRecId = "";
        try {
            JSONObject jParam = new JSONObject(params);
            refundRecId = jParam.optString("refundRecId"); // 退款流水号

            long currTime = System.currentTimeMillis();
            bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】金中付支付退款查询开始\n");
            bufferLogs.append("【^-^】所需参数为:").append(params.toString() + "\n");

            // A missing refund document ends the run with no reschedule, so the polling chain
            // stops here.
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(jParam.optString("refundDocId"));
            if (jRefundDoc == null) {
                return;
            }
            String outRefundCode = RefundUtil.getOrderAliasCode(jRefundDoc);
            bufferLogs.append("【^-^】退款订单号为:").append(outRefundCode + "\n");
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // If the matching refund record has state "1" no query is sent; a record that cannot
            // be found does not stop the query.
            JSONObject jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec != null) {
                String state = jRefundRec.optString("state");
                if (StringUtils.equals("1", state)) {
                    bufferLogs.append("");
                    return;
                }
            }
            // 初始化配置信息
            CFCAPayUtil.initConfig(jParam.optString("systemConfigPath"), jParam.optString("paymentConfigPath"));

            // 调用网关
            Tx1132Request tx1132Request = new Tx1132Request();
            tx1132Request.setInstitutionID(jParam.optString("institutionID"));
            tx1132Request.setSerialNumber(jParam.optString("serialNumber"));
            tx1132Request.process();
            bufferLogs.append("【^-^】签名的报文为:" + tx1132Request.getRequestPlainText() + "\n");
            TxMessenger txMessenger = new TxMessenger();
            String[] respMsg = txMessenger.send(tx1132Request.getRequestMessage(), tx1132Request.getRequestSignature());
            String plainText = new String(Base64.decode(respMsg[0]), "UTF-8");
            bufferLogs.append("【^-^】响应的报文为:" + plainText + "\n");

            Tx1132Response tx1132Response = new Tx1132Response(respMsg[0], respMsg[1]);
            // A code other than "2000" reschedules without touching the refund.
            if (!StringUtils.equals("2000", tx1132Response.getCode())) {
                bufferLogs.append("【^-^】退款查询失败,状态码为:" + tx1132Response.getCode() + ",错误信息为:" + tx1132Response.getMessage() + "\n");
                addTaskQueue(params);
                return;
            }
            int status = tx1132Response.getStatus();
            // 退款状态
            if (status == 40) {
                // Status 40 passes the gateway's serial number and amount to updateRefundState; an
                // amount of 1500, for example, goes in as the string "1500" together with this
                // task's refundRecId.
                String invoiceNo = tx1132Response.getSerialNumber();  // 退款流水号
                long refundAmount = tx1132Response.getAmount(); // 退款金额

                JSONObject jResult = RefundQueryHelper.updateRefundState(invoiceNo, String.valueOf(refundAmount), refundRecId);
                bufferLogs.append("处理结果为:").append(jResult.toString() + "\n");
                // 退款退款状态修改失败，需要继续调用
                String state = jResult.optString("status");
                // Any result status other than "0" reschedules so the refund update is retried.
                if (!StringUtils.equals("0",state)) {
                    addTaskQueue(params);
                }
            } else if (status == 10 || status == 30){
                // Statuses 10 and 30 are polled again; any other status neither updates nor
                // reschedules, so the chain ends.
                addTaskQueue(params);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Only the exception message is logged; any failure, unparsable params included,
            // reschedules, and refundRecId stays empty if parsing failed.
            bufferLogs.append("【^-^】退款查询出现异常：").append(e.getMessage() + "\n");
            addTaskQueue(params);
        } finally {
            try {
                // Runs on every exit, early returns included; an error while logging is printed
                // and not rethrown.
                bufferLogs.append("【^-^】系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
