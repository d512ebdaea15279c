/*
 * Runs as a scheduled job that asks the payment gateway whether a fast-pay trade has finished and,
 * if it has, updates the payment record. addTaskQueue checks the JSON parameters and fills in the
 * inner record id. It then asks QueryHelper for the attempt count and next run time, submits a new
 * task to the job runner and bumps the count. exec skips records already paid, builds and signs a
 * query, posts it, and checks the reply and its signature before handing the result to
 * QueryHelper.updateOrderHandler. Most failures call addTaskQueue again, and retries stop once
 * getExecTime returns -1.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.yijifuutil.YiJiFuUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class YiJiFuFastPayQueryTask  implements ITask {
    /**
     * JSON text given to init; exec parses it on each run and getParams returns it unchanged.
     */
    private    String   params;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams()throws Exception {
        return params;
    }

    /**
     * Returns without scheduling anything when params is blank or lacks payInterfaceId or
     * payRecId.
     */
    public static void addTaskQueue(String params) throws Exception{
        if(StringUtils.isBlank(params)){
            return ;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        if(StringUtils.isBlank(payInterfaceId)||StringUtils.isBlank(payRecId)){
            return ;
        }
        String realPayRecInnerId = jParams.optString("realPayRecInnerId");
        // When the inner id is missing it is looked up from payRecId and written back into the
        // string, so the task and every later re-queue from it already carry the id.
        if(StringUtils.isBlank(realPayRecInnerId)){
            realPayRecInnerId = QueryHelper.getInnerId(payRecId);
            jParams.put("realPayRecInnerId",realPayRecInnerId);
            params = jParams.toString();
        }
        // Attempts are counted per interface and inner id; getExecTime turns the count into a run
        // time, and -1 means no further attempt is scheduled.
        int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
        long when = QueryHelper.getExecTime(times);
        if(when == -1){
            return ;
        }
        YiJiFuFastPayQueryTask task   = new YiJiFuFastPayQueryTask();
        task.init(params);
        IsoneJobsEngine.taskRunner.submit(task,when);
        // The count is raised only after submit returns, so a submit that throws leaves the count
        // unchanged.
        QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
    }

    @Override
    public void exec() throws Exception {
        if(StringUtils.isBlank(this.params)){
            return;
        }
        StringBuffer bufferLogs = new StringBuffer();
        // Declared outside the try so the finally block can file the log under it; it stays empty
        // if the params fail to parse.
        String out_trade_no="";
        try{
            JSONObject jParam = new JSONObject(this.params);
            out_trade_no = jParam.optString("payRecId");
            // Real pay records are checked by their own pay state, while other ids are checked
            // through the owning order's states.
            if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {
                String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if(rpr!=null && "paid".equals(rpr.getPayState())){
                    bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
                    return ;
                }
            }else{
                String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                JSONObject jStates = OrderUtil.getStates(jOrder);
                OrderState processState = OrderUtil.getProcessStateValue(jStates);
                OrderState payState = OrderUtil.getPayStateValue(jStates);
                // An order in process state p111 ends the run with no query and no re-queue.
                if (StringUtils.equals("p111", processState.name())) {
                    return;
                }
                if(StringUtils.equals("p201", payState.name())){

                    bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
                    return ;
                }
            }
            long currTime  = System.currentTimeMillis();
            bufferLogs.append("【^-^】"+DateUtil.getLongDate(currTime)).append(",易极付即时到帐支付查询开始\n");
            // the signing key is left out of the log
            JSONObject jLogParam = new JSONObject(this.params);
            jLogParam.remove("key");
            bufferLogs.append("【^-^】所需参数为:").append(jLogParam.toString()+"\n");
            // A fresh request number is built from the 14-digit timestamp plus 4 random digits, 18
            // characters in all, while tradeNo names the trade being asked about.
            String currDate = DateUtil.getStringDate(currTime,"yyyyMMddHHmmss");

            String serialNo = currDate+ RandomStringUtils.randomNumeric(4);

            Map  params = new ConcurrentHashMapExt<String,Object>();
            params.put("service",jParam.optString("service"));
            params.put("version",jParam.optString("version"));
            params.put("partnerId",jParam.optString("partnerId"));
            params.put("signType",jParam.optString("signType"));
            params.put("orderNo",serialNo);
            params.put("tradeNo",jParam.optString("tradeNo"));

            // The key goes only into the string to sign and is never put in the map, and sign is
            // added after signing so it is not part of its own input.
            String paramStr = YiJiFuUtil.buildPayParams(params,jParam.optString("key"));
            bufferLogs.append("【^-^】待签名字符串为："+params.toString()+"\n");
            String sign = YiJiFuUtil.md5Sign(paramStr,jParam.optString("charset"));
            params.put("sign",sign);

            bufferLogs.append("【^-^】请求参数为："+params.toString()+"\n");

            String result = HttpUtil.post(jParam.optString("payGateway"),params);
            bufferLogs.append("【^-^】返回参数为："+result+"\n");
            if(StringUtils.isBlank(result)){
                bufferLogs.append("【^-^】请求返回参数异常,参数为空\n");
                // Blank replies, failed calls, unfinished trades, failed updates and exceptions are
                // queued again. A failed resultCode or a failed signature check ends the task
                // without a re-queue.
                addTaskQueue(jParam.toString());
                return;
            }
            JSONObject jRetData = new JSONObject(result);
            // success is compared as the string "true", so a missing field counts as a
            // communication failure and is retried.
            if( !StringUtils.equals(jRetData.optString("success"),"true")){
                bufferLogs.append("【^-^】调用接口通信失败\n");
                addTaskQueue(jParam.toString());
                return;
            }
            if( !StringUtils.equals(jRetData.optString("resultCode"),"EXECUTE_SUCCESS")){
                bufferLogs.append("【^-^】支付处理失败,返回信息为"+jRetData.optString("resultMessage")+"\n");
                return;
            }

            // The reply's fields are verified with the same key and charset used to sign the
            // request.
            boolean checkOk = YiJiFuUtil.checkParam(jRetData.getObjectMap(), jParam.optString("key"), jParam.optString("charset"));
            if (!checkOk) {
                bufferLogs.append("【^-^】验证签名不通过\n");
                return;
            }
            String tradeStatus = jRetData.optString("fastPayStatus");
            // Any status other than SUCCESS, including an empty one, is treated as unfinished and
            // queued again.
            if (!StringUtils.equals("SUCCESS", tradeStatus)){
                bufferLogs.append("【^-^】交易未完成\n");
                addTaskQueue(jParam.toString());
                return;
            }
            String tradeAmountStr =jRetData.optString("tradeAmount");

            // The gateway amount string is passed through PriceUtil.multiply100 and stored as a
            // long in total_fee.
            long tranAmount =  PriceUtil.multiply100(tradeAmountStr);
            JSONObject jReturnInfo = new JSONObject();
            jReturnInfo.put("total_fee",tranAmount);
            jReturnInfo.put("tranSerialNo",jRetData.optString("tradeNo"));
            jReturnInfo.put("payRecId",out_trade_no);
            // payInterfaceId is read from the task's own params string rather than from the reply.
            jReturnInfo.put("payInterfaceId",QueryHelper.getPayInterfaceId(getParams()));
            JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);
            // Only status "0" counts as success; any other status queues the task again.
            if(StringUtils.equals("0",jResult.optString("status"))){
                bufferLogs.append("【^-^】查询修改支付记录成功\n");
            }else{
                bufferLogs.append("【^-^】修改支付记录失败,失败原因:").append(jResult.optString("msg"));
                addTaskQueue(jParam.toString());
            }
        }
        catch (Exception e){
            e.printStackTrace();
            bufferLogs.append("【^-^】支付查询出现异常：").append(e.getMessage()+"\n");
            // this.params is used because jParam may never have been built if parsing threw.
            addTaskQueue(this.params);
        }
        finally {
            // Runs on every exit, including the early returns for paid records, and its own try
            // keeps a logging failure from escaping exec.
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
}
