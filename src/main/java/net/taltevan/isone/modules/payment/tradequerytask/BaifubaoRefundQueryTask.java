/*
 * Polls the Baidu Wallet refund-query endpoint for one refund and keeps rescheduling itself until
 * the refund state is settled. addTaskQueue reads a run count from RefundQueryHelper and turns it
 * into the next run time. It submits a fresh task to the jobs engine and bumps the stored count.
 * exec signs and sends a GET request built from the JSON params, parses the XML reply and passes
 * the refund number and amount to RefundQueryHelper.updateRefundState. It calls addTaskQueue again
 * whenever the reply is empty, the ret_code is not accepted, the returned status is not "0" or
 * JSON parsing fails.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.util.Arrays;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.baifubaoutil.BfbSdkComm;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.baifubaoutil.HttpRequester;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.baifubaoutil.HttpRespons;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退款状态查询
 *
 */
public class BaifubaoRefundQueryTask implements ITask {

    /**
     * Raw JSON string; exec re-parses it on every run and hands the same string back to
     * addTaskQueue, so every rerun carries identical parameters.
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
     * 添加任务到任务队列中
     *
     * @param params 参数
     */
    public static void addTaskQueue(String params) throws Exception {
        // Blank input or a missing payInterfaceId/payRecId queues nothing, while malformed JSON
        // throws JSONException from the constructor to the caller.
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
        // times is the number of runs already queued for this payment and refund; a return of -1
        // from getExecTime is the only thing that stops further runs.
        int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);
        long when = RefundQueryHelper.getExecTime(times);
        if (when != -1L) {
            BaifubaoRefundQueryTask task = new BaifubaoRefundQueryTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            // The count is raised only after submit returns, so each queued run adds exactly one
            // to it.
            RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId, refundRecId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        StringBuffer bufferLogs = new StringBuffer();
        // Declared outside the try so the finally block can log against it; if parsing fails it
        // stays "".
        String refundRecId = "";
        try {
            JSONObject jParam = new JSONObject(params);
            long currTime = System.currentTimeMillis();
            bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】百度钱包退款查询开始\n");
            // 日志中不记录签名密钥
            JSONObject jLogParam = new JSONObject(params);
            // A second parsed copy is masked so jParam still holds the real key for signing.
            if (jLogParam.has("key")) {
                jLogParam.put("key", "******");
            }
            bufferLogs.append("【^-^】所需参数为:").append(jLogParam.toString() + "\n");
            String refundQueryUrl = jParam.optString("refundQueryUrl");
            String service_code = jParam.optString("refundQueryServiceCode");
            String output_type = jParam.optString("refundQueryOutputType");
            String output_charset = jParam.optString("refundQueryOutputCharset");
            String out_trade_no = jParam.optString("out_trade_no");
            String refund_no = jParam.optString("refundNo");
            refundRecId = jParam.optString("refundRecId");
            String sp_no = jParam.optString("sp_no");
            String key = jParam.optString("key");
            String version = jParam.optString("version");
            String sign_method = jParam.optString("signMethod");
            // optString yields "" for absent keys, so each blank value falls back to a default;
            // params without signMethod, for example, sign with "1".
            if (StringUtils.isBlank(service_code)) {
                service_code = "12";
            }
            if (StringUtils.isBlank(output_type)) {
                output_type = "1";
            }
            if (StringUtils.isBlank(output_charset)) {
                output_charset = "1";
            }
            if (StringUtils.isBlank(version)) {
                version = "2";
            }
            if (StringUtils.isBlank(sign_method)) {
                sign_method = "1";
            }

            String sign = null;
            // Without a refund number sp_refund_no is left out of the signature, so an order-only
            // query signs seven fields and a refund query signs eight.
            if (StringUtils.isBlank(refund_no)) {
                String[] array = new String[]{
                        "service_code=" + service_code,
                        "sp_no=" + sp_no,
                        "order_no=" + out_trade_no,
                        "output_type=" + output_type,
                        "output_charset=" + output_charset,
                        "version=" + version,
                        "sign_method=" + sign_method
                };
                sign = "sign=" + BfbSdkComm.make_sign(array, key);
            } else {
                String[] array = new String[]{
                        "service_code=" + service_code,
                        "sp_no=" + sp_no,
                        "sp_refund_no=" + refund_no,
                        "order_no=" + out_trade_no,
                        "output_type=" + output_type,
                        "output_charset=" + output_charset,
                        "version=" + version,
                        "sign_method=" + sign_method
                };
                sign = "sign=" + BfbSdkComm.make_sign(array, key);
            }

            // The sent lists hold the same fields in a different order with the sign entry last;
            // array1 carries sp_refund_no and is sent only when refund_no is present, matching the
            // field set that was signed.
            String[] array1 = new String[]{
                    "order_no=" + out_trade_no,
                    "output_charset=" + output_charset,
                    "output_type=" + output_type,
                    "service_code=" + service_code,
                    "sign_method=" + sign_method,
                    "sp_no=" + sp_no,
                    "sp_refund_no=" + refund_no,
                    "version=" + version,
                    sign
            };
            String[] array2 = new String[]{
                    "order_no=" + out_trade_no,
                    "output_charset=" + output_charset,
                    "output_type=" + output_type,
                    "service_code=" + service_code,
                    "sign_method=" + sign_method,
                    "sp_no=" + sp_no,
                    "version=" + version,
                    sign
            };
            // Both lists are logged, though only one of them is sent below.
            bufferLogs.append("【^-^】提交参数array1=" + Arrays.toString(array1) + "\n");
            bufferLogs.append("【^-^】提交参数array2=" + Arrays.toString(array2) + "\n");
            HttpRequester requester = new HttpRequester();
            HttpRespons hr = requester.sendArrayParam(refundQueryUrl, "GET", (StringUtils.isBlank(refund_no) ? array2 : array1), null);
            String result = hr.getContent();
            // An empty reply re-queues; addTaskQueue alone decides whether any runs remain.
            if (StringUtils.isBlank(result)) {
                bufferLogs.append("【^-^】退款返回的报文为空\n");
                addTaskQueue(params);
                return;
            }
            bufferLogs.append("【^-^】退款查询返回的报文为:" + result + "\n");
            // Newlines and tabs are stripped and only the exact encoding="GBK" declaration is
            // rewritten to utf-8 before the XPath parse.
            result = result.replaceAll("\n", "").replaceAll("\t", "");
            result = result.replaceAll("encoding=\"GBK\"", "encoding=\"utf-8\"");
            // The map is keyed by the names of the elements directly under response.
            Map<String, String> resultMap = QueryHelper.parseReturnDataResult(result, "//response/*");
            String ret_code = resultMap.get("ret_code");
            // Only ret_code 1, 2, 3 or 5 goes on to the update; any other value, including a
            // missing one, re-queues.
            if (!StringUtils.equals("1", ret_code) &&
                    !StringUtils.equals("2", ret_code) &&
                    !StringUtils.equals("3", ret_code) &&
                    !StringUtils.equals("5", ret_code)) {
                bufferLogs.append("【^-^】退款查询的状态错误,状态码为:" + ret_code + "\n");
                addTaskQueue(params);
                return;
            }
            String serialNo = resultMap.get("refund_no");
            String refundAmt = resultMap.get("cashback_amount");
            // The reply's refund_no and cashback_amount are stored against the refund record; a
            // status of "0" ends polling, and any other value, including an absent status, queues
            // another run.
            JSONObject jStatus = RefundQueryHelper.updateRefundState(serialNo, refundAmt, refundRecId);
            bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");
            String status = jStatus.optString("status");
            if (StringUtils.equals("0", status)) {
                return;
            }
            addTaskQueue(params);
        } catch (JSONException e) {
            e.printStackTrace();
            bufferLogs.append("【^-^】退款查询出现异常：" + e.getMessage() + "\n");
            addTaskQueue(params);
        } finally {
            // Wrapped so that a failure to store the log is printed rather than thrown from exec.
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
