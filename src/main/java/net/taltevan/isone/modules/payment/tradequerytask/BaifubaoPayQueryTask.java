/*
 * Polls Baidu Wallet for the state of one payment on a schedule and, once the gateway reports it,
 * passes the amount and serial numbers to QueryHelper.updateOrderHandler. addTaskQueue checks the
 * JSON parameters, fills in realPayRecInnerId if it is missing, and asks QueryHelper for the run
 * time that matches the current query count. It then submits a new task and bumps the count. exec
 * parses the params stored by init, stops early if the record or order is already settled, and
 * sends a signed GET request. It then checks the reply's status and signature before updating the
 * order. Non-200 replies, a bad status or signature, a failed update and exceptions all call
 * addTaskQueue again, so the retry spacing and the final stop are decided by
 * QueryHelper.getExecTime returning -1.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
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
import net.taltevan.isone.modules.payment.applyimpl.encrypt.baifubaoutil.BfbSdkComm;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BaifubaoPayQueryTask implements ITask {
    /**
     * Raw JSON kept as given to init; exec parses it again on every run, and the catch block
     * re-submits this exact string.
     */
    private String params;
    @Override
    public void init(String paramsInJson) throws Exception{
        this.params=paramsInJson;
    }

    @Override
    public String getParams() throws Exception {
        return this.params;
    }

    /**
     *
     * @param params :application/json格式的参数值,为空时不处理
     *               动态获取如下几个参数:
     *                      payInterfaceId,支付方式id,为必填项
     *                      payRecId,交易单号,为必填项
     *                      realPayRecInnerId,实付子流水单号,若不填写则由payRecId生成
     * @throws Exception
     */
    public static void addTaskQueue(String params) throws Exception {
        // A blank input, or a missing payInterfaceId or payRecId, quietly schedules nothing.
        if (StringUtils.isBlank(params)){
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId  = jParams.optString("payRecId");
        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)){
            return;
        }
        String realPayRecInnerId = jParams.optString("realPayRecInnerId");
        // A derived inner id is written back into params, so the queued task and every later retry
        // count their queries under the same key.
        if (StringUtils.isBlank(realPayRecInnerId)){
            realPayRecInnerId = QueryHelper.getInnerId(payRecId);
            jParams.put("realPayRecInnerId",realPayRecInnerId);
            params = jParams.toString();
        }
        int times = QueryHelper.getQueryTimes(payInterfaceId,realPayRecInnerId);
        long when = QueryHelper.getExecTime(times);
        // -1 from getExecTime means no further query is scheduled, and the counter is left
        // unchanged.
        if (when != -1){
            BaifubaoPayQueryTask task = new BaifubaoPayQueryTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            // The counter only grows after a successful submit, so an exception from submit leaves
            // the count as it was.
            QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)){
            return ;
        }
        StringBuffer bufferLogs = new StringBuffer();
        String out_trade_no = "";
        try {
            JSONObject jParam = new JSONObject(params);
            JSONObject jOrder = null;
            out_trade_no = jParam.optString("out_trade_no");
//            =================订单流水，判断是否需要查询===================
            if (RealPayRecordUtil.isRealPayRec(out_trade_no)){
                String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if (rpr !=null && "paid".equals(rpr.getPayState())){
                    return ;
                }
            }else{
                String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                JSONObject jStates = OrderUtil.getStates(jOrder);
                OrderState processState = OrderUtil.getProcessStateValue(jStates);
                OrderState payState = OrderUtil.getPayStateValue(jStates);
                // Matching either state name ends polling for good, since these returns skip
                // addTaskQueue.
                if (StringUtils.equals("p111",processState.name())){
                    return;
                }
                if (StringUtils.equals("p201",payState.name())){
                    return;
                }
            }
            //==========================向百度钱包发送查询请求================================
            long currTime = System.currentTimeMillis();
            bufferLogs.append("【^-^】"+DateUtil.getLongDate(currTime)).append(",百度钱包支付查询开始\n");
            // 日志中不记录签名密钥
            JSONObject jLogParam = new JSONObject(params);
            // The key is removed only from this log copy; jParam still holds it for building and
            // checking signatures below.
            jLogParam.remove("key");
            bufferLogs.append("【^-^】所需参数为:").append(jLogParam.toString()+"\n");
            String service_code = jParam.optString("queryServiceCode");
            String sp_no = jParam.optString("sp_no");
            String output_charset = jParam.optString("queryOutputCharset");
            String output_type = jParam.optString("queryOutPutType");
            String version = jParam.optString("version");
            String key = jParam.optString("key");
            String sign_method = jParam.optString("signMethod");
            String queryUrl = jParam.optString("queryUrl");
            // The request fields are listed in alphabetical order by name, and the same array is
            // passed as both of the first two arguments of the URL builder.
            String[] array = {
                    "order_no=" + out_trade_no,
                    "output_type=" + output_type,
                    "output_charset=" + output_charset,
                    "service_code=" + service_code,
                    "sign_method=" + sign_method,
                    "sp_no=" + sp_no,
                    "version=" + version};
            bufferLogs.append("【^-^】提交参数array="+ Arrays.toString(array)+"\n");
            String getURL = BfbSdkComm.create_baifubao_pay_order_url(array, array, queryUrl, key);
            bufferLogs.append("【^-^】请求地址为："+getURL+"\n");
            HttpClient httpClient = new HttpClient();
            // 设置请求内容编码为 gbk
            httpClient.getParams().setParameter("http.protocol.content-charset",
                    "gbk");
            httpClient.getHttpConnectionManager().getParams()
                    .setConnectionTimeout(5000);
            GetMethod getMethod = new GetMethod(getURL);
            // 设置 get 请求超时 5 秒
            getMethod.getParams().setParameter("http.socket.timeout", 5000);
            // 设置 请求重试处理
            getMethod.getParams().setParameter("http.method.retry-handler",
                    new DefaultHttpMethodRetryHandler());

            try {
                // 执行 Http Get请求
                int statusCode = httpClient.executeMethod(getMethod);

                // 判断访问的状态码
                if (statusCode != 200) {
                    bufferLogs.append("【^-^】请求返回状态码为："+getMethod.getStatusLine()+"\n");
                    // Any non-200 status is logged and re-queued without reading the body.
                    addTaskQueue(jParam.toString());
                }else{
                    // 读取 HTTP 响应内容
                    String result = getMethod.getResponseBodyAsString();
                    bufferLogs.append("【^-^】请求返回结果为："+result+"\n");
                    // Newlines and tabs are removed before parsing, and each child element of
                    // response becomes a name-to-value entry in the map.
                    result = result.replaceAll("\n","");
                    result = result.replaceAll("\t","");
                    //若要从xml中取,则路径为//response/bfb_order_no   例如<response><order_no>123</order_no></response>---->//response/order_no    返回为xml格式时
                    //若要从html中取,则路径为//td/@type   例如<td id="d1" type="2">就填写//td/@type  --------------返回为html格式时
                    Map<String,String> resultMap = QueryHelper.parseReturnDataResult(result,"//response/*");
                    // The array is sized for every entry except sign, which the loop skips. The
                    // remaining fields are joined as name=value in the map's iteration order.
                    String[] signArray = new String[resultMap.size()-1];
                    int i = 0;
                    for ( Iterator it = resultMap.keySet().iterator();it.hasNext();){
                        String name = it.next().toString();
                        String value = resultMap.get(name);
                        if (StringUtils.equals("sign",name)){
                            continue;
                        }
                        signArray[i] = name + "=" + value;
                        i++;
                    }
                    String query_status = resultMap.get("query_status");
                    // A query_status other than "0" is treated as not yet answered and is retried
                    // before any signature check.
                    if (!StringUtils.equals("0",query_status)){
                        bufferLogs.append("【^-^】查询失败,返回查询状态码为："+query_status+"\n");
                        addTaskQueue(jParam.toString());
                        return;
                    }
                    String resultSign = resultMap.get("sign");
                    // The signature is rebuilt locally from the non-sign fields and the merchant
                    // key, then compared with the returned one ignoring case.
                    String rspLocalSign = BfbSdkComm.make_sign(
                            signArray, key, true);
                    if (!StringUtils.equalsIgnoreCase(resultSign,rspLocalSign)){
                        bufferLogs.append("【^-^】查询成功，但验证签名失败\n");
                        addTaskQueue(jParam.toString());
                        return;
                    }
                    String total_amount = resultMap.get("total_amount");
                    JSONObject jReturnInfo = new JSONObject();
                    // A missing or non-numeric total_amount throws here, and the outer catch logs
                    // it and re-queues.
                    jReturnInfo.put("total_fee",Long.parseLong(total_amount));
                    jReturnInfo.put("tranSerialNo",resultMap.get("bfb_order_no"));
                    jReturnInfo.put("payRecId",resultMap.get("order_no"));
                    // payInterfaceId comes from this task's own params, not from the gateway
                    // reply.
                    jReturnInfo.put("payInterfaceId",QueryHelper.getPayInterfaceId(getParams()));
                    JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);
                    // A status of "0" from the update handler means success and ends the task; any
                    // other value is logged with its msg and retried.
                    if (StringUtils.equals("0",jResult.optString("status"))){
                        bufferLogs.append("【^-^】查询修改支付记录成功\n");
                    }else{
                        bufferLogs.append("【^-^】修改支付记录失败,失败原因:"+jResult.optString("msg"));
                        addTaskQueue(jParam.toString());
                    }
                }

            } catch (IOException e) {
                // 发生网络或协议异常
                e.printStackTrace();
                // Network errors are rethrown as a generic Exception so that the outer catch logs
                // and re-queues them; the inner finally has already released the connection by
                // then.
                throw new Exception("HttpException异常");
            } finally {
                // 释放连接
                getMethod.releaseConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
            bufferLogs.append("【^-^】支付查询出现异常："+e.getMessage()+"\n");
            // Failures in the early order lookup also land here and are retried with the unchanged
            // params.
            addTaskQueue(params);
        }finally {
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                // Logs go to the system log when no out_trade_no was read, and otherwise to the
                // payment log under that number. Errors while logging are printed and swallowed so
                // they never escape exec.
                if (StringUtils.isBlank(out_trade_no)){
                    IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_payQueryLog", bufferLogs.toString());
                }else{
                    PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
