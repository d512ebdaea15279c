/*
 * Polls the UnionPay ACP single-query endpoint to learn the outcome of a refund, and keeps
 * rescheduling itself until the refund reaches a final state. addTaskQueue reads the JSON
 * parameters and asks RefundQueryHelper how many queries have already run and when the next one
 * should fire. It then submits a fresh task to the job runner and increases that count. exec
 * builds, signs and submits the query, checks three response fields, and passes the query ID and
 * settled amount to RefundQueryHelper.updateRefundState. Any failed check re-enters addTaskQueue,
 * so retries end once getExecTime returns -1, and the log collected along the way is written in
 * finally.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import com.unionpay.acp.sdk.SDKConfig;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.acpsdkutil.AcpUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AcpPayRefundQueryTask implements ITask {

    private String params;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return this.params;
    }

    /***
     * 加入定时轮循队列,开始定时轮循任务
     */
    public static void addTaskQueue(String param) throws Exception {
        // A blank parameter string schedules nothing and gives no error.
        if (StringUtils.isBlank(param)) return;

        JSONObject jParams = new JSONObject(param);

        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        // Both IDs are required, but an empty refundRecId is still passed to the helper calls
        // below.
        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
            return;
        }

        AcpPayRefundQueryTask task = new AcpPayRefundQueryTask();

        String refundRecId = jParams.optString("refundRecId");
        // 已查询次数
        int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);
        // 定时
        long when = RefundQueryHelper.getExecTime(times);
        // A value of -1 means no further query is wanted, so nothing is scheduled and the count
        // stays unchanged. Otherwise the count grows by one for each scheduled attempt, which
        // moves getExecTime along its schedule.
        if (when != -1) {
            task.init(param);
            IsoneJobsEngine.taskRunner.submit(task, when);

            RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId, refundRecId, 1);


        }
    }

    @Override
    public void exec() throws Exception {

        // With no parameters, nothing is queried and no log is written.
        if (StringUtils.isBlank(params)) return;

        StringBuffer bufferLogs = new StringBuffer();

        // This is declared outside the try block so that finally can choose where the log goes,
        // even after an early return.
        String refundRecId = "";
        try {

            JSONObject jParam = new JSONObject(params);

            refundRecId = jParam.optString("refundRecId");
            long currTime = System.currentTimeMillis();
            bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】银联全渠道退款查询开始\n");
            bufferLogs.append("【^-^】所需参数为:").append(params.toString() + "\n");

            /**
             * 加载配置参数
             */
            String paymentId = jParam.optString("paymentId");
            String errorMsg = AcpUtil.initConfig(paymentId);
            // A configuration error returns without requeueing, but finally still writes the log.
            if (StringUtils.isNotBlank(errorMsg)) {
                bufferLogs.append("【^-^】" + errorMsg + "\n");
                return;
            }

            String encoding = "UTF-8";

            Map<String, String> data = new HashMap<String, String>();
            data.put("version", "5.0.0");
            data.put("encoding", encoding);
            data.put("signMethod", "01");
            data.put("txnType", "00");
            data.put("txnSubType", "00");
            data.put("bizType", "000201");
            data.put("accessType", "0");
            data.put("merId", jParam.optString("merId"));
            // The refund number and transaction time from the parameters identify the refund
            // transaction being queried.
            data.put("orderId", jParam.optString("refundNo"));
            data.put("txnTime", jParam.optString("txnTime"));

            // The signed map, not the raw data map, is sent and logged.
            Map<String, String> reqData = AcpUtil.signData(data, encoding);
            String url = SDKConfig.getConfig().getSingleQueryUrl();

            bufferLogs.append("【^-^】退款查询提交报文为:" + reqData.toString() + "\n");
            Map<String, String> resultMap = AcpUtil.submitUrl(reqData, url, encoding);
            bufferLogs.append("【^-^】退款查询返回报文为:" + resultMap.toString() + "\n");

            String respCode = resultMap.get("respCode");
            // A respCode of "00" only means the query itself succeeded. Any other value requeues
            // the task, using text equal in content to params.
            if (!StringUtils.equals("00", respCode)) {
                bufferLogs.append("【^-^】查询请求失败!原因为:" + resultMap.get("respMsg") + "\n");
                addTaskQueue(jParam.toString());
                return;
            } else {

                String origRespCode = resultMap.get("origRespCode");

                // origRespCode reports on the refund itself, so a refund that is not yet
                // successful is queried again later.
                if (!StringUtils.equals("00", origRespCode)) {
                    bufferLogs.append("【^-^】交易查询处理失败!原因为:" + resultMap.get("origRespMsg") + "\n");
                    addTaskQueue(jParam.toString());
                    return;
                }

                String state = resultMap.get("state");
                // A state other than "0" is logged as a signature failure and requeued.
                if (!StringUtils.equals("0", state)) {
                    bufferLogs.append("【^-^】验证签名失败!\n");
                    addTaskQueue(jParam.toString());
                    return;
                }

                // 交易查询ID
                String serialNo = resultMap.get("queryId");
                String refundAmt = resultMap.get("settleAmt");

                // 开始退款状态处理流程,退款结果通过查询获取到的
                JSONObject jStatus = RefundQueryHelper.updateRefundState(serialNo, refundAmt, refundRecId);

                bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");

                String status = jStatus.optString("status");// 0 成功 , other 失败
                // A non-"0" result from updateRefundState requeues the task, so the refund keeps
                // being polled until it is recorded.
                if (!StringUtils.equals("0", status)) {
                    addTaskQueue(this.params);
                }

            }

        } catch (JSONException e) {
            // For JSON errors, addTaskQueue re-parses the same parameter text to schedule a retry.
            e.printStackTrace();

            bufferLogs.append("【^-^】退款查询出现异常：" + e.getMessage() + "\n");
            addTaskQueue(this.params);


        } catch (Throwable e) {
            // Other throwables reach the caller, after finally has written the log.
            throw e;
        } finally {

            // Logging failures are only printed, so they cannot replace the exception or result of
            // the query.
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");

                // Without a refund record ID, the log goes to the system log service under a fixed
                // action key.
                if (StringUtils.isBlank(refundRecId)) {
                    IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_refundQueryLog", bufferLogs.toString());
                } else {
                    PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
