/*
 * Polls the UnionPay all-channel single-query service for one payment and, once the bank reports
 * success, passes the amount and serial number to the order-update handler. A task's only state is
 * the JSON parameter string set by init. addTaskQueue checks those parameters, fills in the inner
 * record id if it is absent, asks QueryHelper for a delay based on how many queries this record
 * has already had, submits a new task to the shared job runner and raises the count. exec first
 * checks local payment state, then signs and sends the query, and calls addTaskQueue again on each
 * failure path, so retries stop only when QueryHelper returns -1.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import com.unionpay.acp.sdk.SDKConfig;

import java.math.BigDecimal;
import java.util.HashMap;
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
import net.taltevan.isone.modules.payment.applyimpl.encrypt.acpsdkutil.AcpUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 全渠道银联支付查询
 */
public class AcpPayQueryTask implements ITask {
    /**
     * Raw JSON string that exec parses and that the retry path passes on unchanged or with
     * additions.
     */
    private String params;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return this.params;
    }

    /**
     * 添加到查询队列
     */
    public static void addTaskQueue(String params) throws Exception {
        // Blank input, or a missing payInterfaceId or payRecId, schedules nothing and raises no
        // error.
        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");//支付记录ID
        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
            return;
        }
        String realPayRecInnerId = jParams.optString("realPayRecInnerId");//实际支付记录编号
        if (StringUtils.isBlank(realPayRecInnerId)) {
            // The resolved id is written back into the params string, so later retries skip this
            // lookup and use the same counter key.
            realPayRecInnerId = QueryHelper.getInnerId(payRecId);
            jParams.put("realPayRecInnerId", realPayRecInnerId);
            params = jParams.toString();
        }
        // times is the number of queries already counted for this interface and record; the delay
        // is derived from it, and -1 means no further query is allowed.
        int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
        //下次执行定时任务的时间
        long when = QueryHelper.getExecTime(times);
        if (when != -1) { //充许查询
            AcpPayQueryTask task = new AcpPayQueryTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            // The counter is raised only after submit returns, so an exception from submit does
            // not use up an attempt.
            QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        // Gathers each step's message; it is saved once in finally, whichever path exits.
        StringBuffer bufferLogs = new StringBuffer();

        // Declared outside the try so finally can choose the log target even when parsing fails.
        String out_trade_no = "";
        try {
            JSONObject jParam = new JSONObject(params);
            out_trade_no = jParam.optString("out_trade_no");
            // A real-pay-record id is checked against that record's payState, and any other id
            // against the order's process and pay states; if either is already paid, the task ends
            // without querying or rescheduling.
            if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {
                String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                //支付状态已是【已支付】直接退出
                if (rpr != null && "paid".equals(rpr.getPayState())) {
                    return;
                }
            } else {
                //查询订单是否已经支付
                String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                //订单状态和支付状态
                JSONObject jStates = OrderUtil.getStates(jOrder);
                OrderState processState = OrderUtil.getProcessStateValue(jStates);
                OrderState payState = OrderUtil.getPayStateValue(jStates);
                if (StringUtils.equals("p111", processState.name())) {   //已付款
                    return;
                }
                if (StringUtils.equals("p201", payState.name())) {		//支付状态 已支付
                    return;
                }
            }
            long currTime = System.currentTimeMillis();
            bufferLogs.append("【^-^】" + DateUtil.getLongDate(currTime)).append(",全渠道银联支付查询开始" + "\n");
            bufferLogs.append("【^-^】所需参数为:").append(params.toString() + "\n");
            String merId = jParam.optString("merId");
            jParam.optString("channelType");
            String orderId = jParam.optString("orderId");
            String txnTime = jParam.optString("txnTime");
            String paymentId = jParam.optString("paymentId");    //支付接口ID

            // The same encoding is used for signing and for submitting.
            String encoding = "UTF-8";
            //检查初始化时配置信息
            String errorMsg = AcpUtil.initConfig(paymentId);
            if (StringUtils.isNotBlank(errorMsg)) {
                bufferLogs.append("【^-^】" + errorMsg + "\n");
                return;
            }
            // Fixed fields for a single transaction query; merId, orderId and txnTime come from
            // params and identify the original payment.
            Map<String, String> data = new HashMap<String, String>();
            /***商户接入参数*/
            data.put("version", "5.0.0"); //版本号
            data.put("encoding", encoding); //编码方式
            data.put("signMethod", "01"); //签名方法
            data.put("txnType", "00"); //交易类型
            data.put("txnSubType", "00");  //交易子类
            data.put("bizType", "000201"); //业务类型
            data.put("accessType", "0");   //接入类型
            data.put("merId", merId); //商户号
            data.put("orderId", orderId); //商户订单号
            data.put("txnTime", txnTime);//订单发送时间
            //对请求参数进行签名
            data = AcpUtil.signData(data, encoding);
            String url = SDKConfig.getConfig().getSingleQueryUrl();
            bufferLogs.append("【^-^】支付查询提交报文为:" + data.toString() + "\n");
            Map<String, String> resultMap = AcpUtil.submitUrl(data, url, encoding);
            bufferLogs.append("【^-^】支付查询返回报文为:" + resultMap.toString() + "\n");
            // Three checks run in order: the query call, the original transaction's response, then
            // its state; failing any one logs the reason, reschedules and returns.
            String respCode = resultMap.get("respCode"); //查询命令执行状态码，"00"表示成功
            if (!StringUtils.equals("00", respCode)) {
                bufferLogs.append("【^-^】查询请求失败!原因为:" + resultMap.get("respMsg") + "\n");
                addTaskQueue(jParam.toString());
                return;
            }
            //交易查询处理码，"00"表示正常
            String origRespCode = resultMap.get("origRespCode");
            if (!StringUtils.equals("00", origRespCode)) {
                bufferLogs.append("【^-^】交易查询处理失败!原因为:" + resultMap.get("origRespMsg") + "\n");
                addTaskQueue(jParam.toString());
                return;
            }
            String state = resultMap.get("state"); //查询交易的状态，0成功
            if (!StringUtils.equals("0", state)) {     //0代表交易成功
                bufferLogs.append("【^-^】验证签名失败!" + "\n");
                addTaskQueue(jParam.toString());
                return;
            }
            // longValue drops any fraction, so a txnAmt of "1000" becomes 1000.
            BigDecimal txnAmtBig = new BigDecimal(resultMap.get("txnAmt"));
            JSONObject jReturnInfo = new JSONObject();
            jReturnInfo.put("total_fee", txnAmtBig.longValue());  //支付金额
            jReturnInfo.put("tranSerialNo", resultMap.get("queryId"));
            jReturnInfo.put("payRecId", resultMap.get("orderId")); //orderNo
            // payInterfaceId is read from this task's own params, not from the response.
            jReturnInfo.put("payInterfaceId", QueryHelper.getPayInterfaceId(this.getParams()));
            JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);
            // A status of "0" means the record was updated; any other value reschedules the query.
            if (StringUtils.equals("0", jResult.optString("status"))) {
                bufferLogs.append("【^-^】查询修改支付记录成功" + "\n");
            } else {
                bufferLogs.append("【^-^】修改支付记录失败,失败原因:" + jResult.optString("msg"));
                addTaskQueue(jParam.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            bufferLogs.append("【^-^】支付查询出现异常：" + e.getMessage() + "\n");
            addTaskQueue(params);
        } finally {
            try {
                bufferLogs.append("【^-^】系统处理数据结束" + "\n");
                // The log goes to the payment record when out_trade_no was parsed, otherwise to
                // the system log.
                if (StringUtils.isNotBlank(out_trade_no)) {
                    PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
                } else {
                    IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_payQueryLog", bufferLogs
                            .toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
