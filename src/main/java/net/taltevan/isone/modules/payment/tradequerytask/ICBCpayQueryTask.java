/*
 * Polls the ICBC bank gateway for the status of one payment and updates the order or pay record
 * once the bank reports it. The static addTaskQueue reads the JSON parameters, fills in the inner
 * record id, asks QueryHelper how many queries have already run and when the next should run, then
 * submits a fresh task to the jobs engine and raises the counter by one. exec skips records that
 * are already paid, sends a GBK XML query over HTTPS using a client keystore, and parses the
 * reply. A blank, error, bad-status, non-XML or failed-update outcome, or any exception, schedules
 * another attempt through addTaskQueue. Each run that gets past the blank-parameter check writes
 * its collected log text in the finally block.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.net.URLDecoder;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.icbcutil.SSLSend;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ICBCpayQueryTask implements ITask {
    /**
     * Raw JSON text shared by init, getParams and exec; exec reads out_trade_no, postUrl,
     * keyStorePath, keyPwd, shopCode and shopAccount from it.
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
     * Returns without scheduling when the JSON is blank or lacks payInterfaceId or payRecId; a
     * non-JSON string makes the JSONObject constructor throw to the caller.
     */
    public static void addTaskQueue(String params) throws Exception {
        if(StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId=jParams.optString("payInterfaceId");//支付接口id
        String payRecId =jParams.optString("payRecId");
        if(StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)){
            return;
        }
        String realPayRecInnerId = jParams.optString("realPayRecInnerId");
        // The inner id is looked up once and written back into params, so every re-queued copy
        // already carries it and skips the lookup.
        if(StringUtils.isBlank(realPayRecInnerId)){
            realPayRecInnerId = QueryHelper.getInnerId(payRecId);
            jParams.put("realPayRecInnerId",realPayRecInnerId);
            params = jParams.toString();
        }
        // The query count is read before submitting; when getExecTime answers -1 for that count,
        // nothing is submitted and the counter is left unchanged.
        int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
        long when = QueryHelper.getExecTime(times);
        if(when != -1) {
            ICBCpayQueryTask task = new ICBCpayQueryTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        if(StringUtils.isBlank(this.params)){
            return;
        }
        StringBuffer bufferLogs = new StringBuffer();
        String out_trade_no = "";
        try {
            JSONObject jParam = new JSONObject(this.params);
            out_trade_no = jParam.optString("out_trade_no");
            // Two kinds of record: a real pay record is settled when its payState is "paid", any
            // other id is checked through its order's process and pay states.
            if(RealPayRecordUtil.isRealPayRec(out_trade_no)){
                String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if(rpr != null && "paid".equals(rpr.getPayState())){
                    bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
                    return;
                }
            }else{
                String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                JSONObject jStates = OrderUtil.getStates(jOrder);
                OrderState processState = OrderUtil.getProcessStateValue(jStates);
                OrderState payState = OrderUtil.getPayStateValue(jStates);
                // A process state of p111 ends the task without a re-queue and without a reason in
                // the log.
                if (StringUtils.equals("p111", processState.name())) {
                    return;
                }
                if(StringUtils.equals("p201", payState.name())){
                    bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
                    return;
                }
            }
            long currTime = System.currentTimeMillis();
            bufferLogs.append("【^-^】"+ DateUtil.getLongDate(currTime)).append("工商银行支付查询开始\n");
            // the keystore password is masked before the parameters are logged
            JSONObject jLogParam = new JSONObject(params);
            if(jLogParam.has("keyPwd")){
                jLogParam.put("keyPwd", "******");
            }
            bufferLogs.append("【^-^】所需参数为:").append(jLogParam.toString()+"\n");

            String postUrl = jParam.optString("postUrl");
            String keyStorePath = jParam.optString("keyStorePath");
            String keyPwd = jParam.optString("keyPwd");
            String orderNum = out_trade_no;
            String shopCode = jParam.optString("shopCode");
            String shopAccount =jParam.optString("shopAccount");
            // tranDate is the current local time as 14 digits, year down to seconds.
            String tranDate =DateUtil.getStringDate(System.currentTimeMillis(),"yyyyMMddHHmmss");
            StringBuffer paramBuffer = new StringBuffer();
            // The order number, date and shop values are placed into the XML exactly as they are
            // held.
            paramBuffer.append("APIName=EAPI&")
                    .append("APIVersion=001.001.002.001&")
                    .append("MerReqData=")
                    .append("<?xml version=\"1.0\" encoding=\"gbk\" standalone=\"no\"?>")
                    .append("<ICBCAPI>").append("<in>")
                    .append("<orderNum>"+orderNum+"</orderNum>")
                    .append("<tranDate>"+tranDate+"</tranDate>")
                    .append("<ShopCode>"+shopCode+"</ShopCode>")
                    .append("<ShopAccount>"+shopAccount+"</ShopAccount>")
                    .append("</in>")
                    .append("</ICBCAPI>");
            bufferLogs.append("【^-^】支付查询提交报文为:").append(paramBuffer.toString()+"\n");
            String result = SSLSend.httpsUrlSend(paramBuffer.toString(),postUrl,keyStorePath,keyPwd);
            bufferLogs.append("【^-^】工商银行查询的返回结果为"+result+"\n");
            // A blank reply and a reply starting with "ERR_" are both treated as a failed attempt
            // and re-queued with the current parameters.
            if(StringUtils.isBlank(result)){
                bufferLogs.append("【^-^】工商银行查询的返回报文为空").append("\n");
                addTaskQueue(jParam.toString());
                return;
            }else if(StringUtils.startsWith(result,"ERR_")){
                bufferLogs.append("【^-^】工商银行查询异常").append("\n");
                addTaskQueue(jParam.toString());
                return;
            }
            // Newlines and tabs are removed before URL-decoding, and GBK is used to match the
            // encoding declared in the request XML.
            result = result.replaceAll("\n", "").replaceAll("\t", "");
            result = URLDecoder.decode(result,"gbk");
            bufferLogs.append("【^-^】支付查询返回报文为:"+result+"\n");
            if(StringUtils.startsWith(result,"<?xml")){
                Map<String,String> resultMap = QueryHelper.parseReturnDataResult(result,"//ICBCAPI/out/*");
                String tranStat = resultMap.get("tranStat");
                // Only tranStat "0" or "1" continues; any other value, including a missing one, is
                // logged with bankRem and retried.
                if(!StringUtils.equals("0",tranStat) && !StringUtils.equals("1",tranStat)){
                    bufferLogs.append("【^-^】工商银行查询的报文响应状态错误,响应code为:"+tranStat+",原因为:"+resultMap.get("bankRem")).append("\n");
                    addTaskQueue(jParam.toString());
                    return;
                }
                // A missing or non-numeric amount throws NumberFormatException, which the catch
                // below turns into a retry.
                long tranAmount = Long.parseLong(resultMap.get("amount"));
                String traceNo = resultMap.get("tranSerialNum");
                JSONObject jReturnInfo = new JSONObject();
                jReturnInfo.put("total_fee", tranAmount);
                jReturnInfo.put("tranSerialNo", traceNo);
                jReturnInfo.put("payRecId", out_trade_no);
                jReturnInfo.put("payInterfaceId", QueryHelper.getPayInterfaceId(getParams()));
                // The bank amount, serial number and record id are passed to
                // QueryHelper.updateOrderHandler, which returns a JSON result; a status of "0"
                // counts as success.
                JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);
                if (StringUtils.equals("0", jResult.optString("status"))) {
                    bufferLogs.append("【^-^】查询修改支付记录成功").append("\n");
                } else {
                    bufferLogs.append("【^-^】修改支付记录失败,失败原因:" + jResult.optString("msg"));
                    addTaskQueue(jParam.toString());
                    return;
                }
                return;
            }else{
                // A decoded reply that is not XML is counted as a failed query and re-queued.
                bufferLogs.append("【^-^】工商银行查询失败").append("\n");
                addTaskQueue(jParam.toString());
            }

        }catch (Exception e){
            // Any exception in the steps above, including one thrown by addTaskQueue inside the
            // try, lands here and schedules another attempt with the task's original parameters.
            e.printStackTrace();
            bufferLogs.append("【^-^】支付查询出现异常：").append(e.getMessage()).append("\n");
            addTaskQueue(params);
        }finally {
            try {
                bufferLogs.append("【^-^】系统处理数据结束").append("\n");
                // If out_trade_no was never read, the text goes to the general system log;
                // otherwise it goes to the payment log of that record.
                if(StringUtils.isBlank(out_trade_no)){
                    IsoneModulesEngine.logService.log(null,"u_sys","LogAction_payments_payQueryLog",bufferLogs.toString());
                }else{
                    PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
                }
            } catch (Exception e) {
                // A failure while writing the log is only printed, so exec does not throw from its
                // finally block.
                e.printStackTrace();
            }
        }
    }
}
