/*
 * Polls a Tenpay gateway for the state of one refund and keeps rescheduling itself until a final
 * answer or the schedule runs out. addTaskQueue reads the JSON params, asks RefundQueryHelper for
 * the attempt count and the next run time, submits a new task to the job runner, and records the
 * attempt. exec builds a refund query from the same params, posts it, checks the response
 * signature and retcode, and scans the indexed refund entries for the configured refund_id.
 * Depending on the state it finds, it updates the refund record, re-queues, or stops.
 * Communication, signature or exception failures also re-queue, and each run past the blank-params
 * check writes its log in finally.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.RequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.ClientResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.TenpayHttpClient;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class TenPayV2RefundQueryTask  implements ITask {

    /**
     * Raw JSON parameter string set by init; exec parses it and passes it unchanged to
     * addTaskQueue when a retry is needed.
     */
    private String params = null;
    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return  params;
    }

    /**
     * Nothing is scheduled for blank params or when payInterfaceId or payRecId is missing, so
     * callers get no error in those cases.
     */
    public static void addTaskQueue(String params) throws Exception{
        if(StringUtils.isBlank(params)){
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        if(StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)){
            return;
        }
        TenPayV2RefundQueryTask task = new  TenPayV2RefundQueryTask();
        // refundRecId is optional here; optString yields an empty string when it is absent, and
        // that empty value still keys the attempt counter.
        String refundRecId = jParams.optString("refundRecId");
        int times = RefundQueryHelper.getQueryTimes(payInterfaceId,payRecId,refundRecId);
        long when = RefundQueryHelper.getExecTime(times);
        // A result of -1 from getExecTime means no run is scheduled, and the stored attempt count
        // is then left unchanged.
        if(when != -1){
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            RefundQueryHelper.updateQueryTimes(payInterfaceId,payRecId,refundRecId,1);
        }
        return;
    }

    @Override
    public void exec() throws Exception {
        // Returns before any logging, so a blank-params run leaves no refundQuery log.
        if(StringUtils.isBlank(params)){
            return;
        }
        StringBuffer bufferLogs = new StringBuffer();
        // Starts empty so the finally block can always log. It is only filled after a verified
        // response, so logs from earlier failures are stored under an empty refundRecId.
        String refundRecId = "";
        try{
            JSONObject jParam = new JSONObject(params);
            long currTime =  System.currentTimeMillis();
            bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】财付通退款查询开始\n");
            // the signing key is kept out of the log
            JSONObject jLogParam = new JSONObject(params);
            jLogParam.remove("key");
            bufferLogs.append("【^-^】所需参数为:").append(jLogParam.toString()+"\n");

            // Missing request fields fall back to the defaults shown; the key has no default, and
            // an absent key becomes an empty string.
            String sign_key_index = jParam.optString("sign_key_index","1");
            String service_version = jParam.optString("service_version","1.0");
            String sign_type = jParam.optString("signType","MD5");
            String input_charset = jParam.optString("charset","GBK");
            String key = jParam.optString("key");
            String partner = jParam.optString("partnerId");
            String queryRefund_url =  jParam.optString("queryRefund_url");
            String refund_id = jParam.optString("refund_id");
            if(StringUtils.isBlank(queryRefund_url)){
                queryRefund_url = "https://gw.tenpay.com/gateway/normalrefundquery.xml";
            }
            // The refund document is used only to add the order alias to the log; a null lookup
            // just skips that line.
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(jParam.optString("refundDocId"));
            if(jRefundDoc != null){
                bufferLogs.append("【^-^】退款订单号为:").append(RefundUtil.getOrderAliasCode(jRefundDoc)+"\n");
            }
            RequestHandler reqHandler = new RequestHandler(null,null);
            TenpayHttpClient httpClient = new TenpayHttpClient();
            ClientResponseHandler resHandler = new ClientResponseHandler();

            reqHandler.init();
            reqHandler.setKey(key);
            reqHandler.setGateUrl(queryRefund_url);
            reqHandler.setInput_charset(input_charset);

            reqHandler.setParameter("partner", partner);
            reqHandler.setParameter("sign_type", sign_type);
            reqHandler.setParameter("service_version", service_version);
            reqHandler.setParameter("input_charset", input_charset);
            reqHandler.setParameter("sign_key_index", sign_key_index);

            reqHandler.setParameter("refund_id",refund_id);

            httpClient.setTimeOut(5);
            httpClient.setCharset(input_charset);
            httpClient.setMethod("POST");

            // The request URL, with the gateway and the parameters set above, is sent as the POST
            // body content.
            String requestUrl = reqHandler.getRequestURL();
            httpClient.setReqContent(requestUrl);
            if(httpClient.call()) {
                String resContent = httpClient.getResContent();
                resHandler.setContent(resContent);
                resHandler.setCharset(input_charset);
                resHandler.setKey(key);
                String retCode = resHandler.getParameter("retcode");
                // Both a valid signature and retcode "0" are needed to read refund entries;
                // anything else falls to the retry branch.
                if (resHandler.isTenpaySign() && "0".equals(retCode)) {
                    /** =================解析需要的参数=================*/
                    String transaction_id = resHandler.getParameter("transaction_id");
                    refundRecId = jParam.optString("refundRecId");
                    String refund_count = resHandler.getParameter("refund_count");
                    bufferLogs.append("【^-^】验证签名成功,退款笔数为:"+refund_count+"\n");
                    // A missing or non-numeric refund_count makes parseInt throw, which the catch
                    // block turns into a re-queue.
                    int refundCount = Integer.parseInt(refund_count);
                    // Entries are read by index suffix. For example, refund_count "2" reads
                    // refund_state_0, refund_id_0 and so on, then the same keys ending in _1.
                    for(int i=0;i<refundCount;i++){
                        String index = Integer.toString(i);
                        String refund_state_index = "refund_state_"+index;
                        String refund_id_index = "refund_id_"+index;
                        String refund_fee_index = "refund_fee_"+index;
                        String out_refund_no_index = "out_refund_no_"+index;

                        String refund_state_n = resHandler.getParameter(refund_state_index);
                        String refund_id_n = resHandler.getParameter(refund_id_index);
                        String refund_fee_n = resHandler.getParameter(refund_fee_index);
                        String out_refund_no_n = resHandler.getParameter(out_refund_no_index);
                        bufferLogs.append("第"+index+"笔:").append(refund_state_index+"="+refund_state_n)
                                .append(",\n"+refund_fee_index+"="+refund_fee_n)
                                .append(",\n"+out_refund_no_index+"="+out_refund_no_n)
                                .append(",\n"+refund_id_index+"="+refund_id_n+"\n");
                        // Only the entry whose refund_id equals the requested one is acted on. If
                        // no entry matches, or its state is not one of those listed below, nothing
                        // is re-queued and polling ends.
                        if(StringUtils.equals(refund_id,refund_id_n)){
                            // For states "4", "10" or "9" the refund record is updated. A returned
                            // status of "0" ends polling, and any other status schedules another
                            // query.
                            if(StringUtils.equals("4",refund_state_n) || StringUtils.equals("10",refund_state_n) || StringUtils.equals("9",refund_state_n)){
                                JSONObject jStatus = RefundQueryHelper.updateRefundState(transaction_id,refund_fee_n,refundRecId);
                                bufferLogs.append("处理结果为:").append(jStatus.toString()+"\n");
                                String status = jStatus.optString("status");
                                if(StringUtils.equals("0",status)){
                                    break;
                                }
                                addTaskQueue(params);
                                break;
                            }else if(StringUtils.equals("8",refund_state_n) || StringUtils.equals("11",refund_state_n)){
                                addTaskQueue(params);
                                break;
                            }
                        }
                    }
                }else{
                    // Signature failure or a non-zero retcode is logged with the code and retried
                    // through the attempt-limited queue.
                    bufferLogs.append("【^-^】验证签名失败或业务错误,返回状态码为:"+retCode +"\n");
                    addTaskQueue(params);
                }
            }else{
                // Transport failure logs the HTTP response code and error text, then retries.
                String errorMsg = "后台调用通信失败,原因为:"+httpClient.getResponseCode()+","+httpClient.getErrInfo();
                bufferLogs.append("【^-^】"+errorMsg+"\n");
                addTaskQueue(params);
            }
        } catch (Exception e){
            e.printStackTrace();
            bufferLogs.append("【^-^】退款查询出现异常："+e.getMessage()+"\n");
            // Any exception, including JSON parsing or a bad refund_count, is retried the same way
            // as a failed call.
            addTaskQueue(params);
        } finally {
            // Log writing is wrapped separately so a logging failure cannot throw out of exec
            // after the query outcome has been handled.
            try{
                bufferLogs.append("【^-^】系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
            }catch (Exception e1){
                e1.printStackTrace();
            }
        }
    }
}
