/*
 * Polls the YiJiFu gateway for the state of one refund and records the outcome against the refund
 * record. addTaskQueue reads the attempt count from RefundQueryHelper, asks it for the next run
 * time, and if one exists submits a task carrying the same JSON params to the job engine and
 * raises the count by one. exec later rebuilds and MD5-signs a query, posts it, checks the
 * response signature, and either updates the refund state or calls addTaskQueue again. Every run's
 * log text is gathered in a buffer and saved under the refund record id in finally.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.yijifuutil.YiJiFuUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YiJiFuRefundQueryTask implements ITask {

    /**
     * Raw JSON string given to init; exec parses it afresh on each run and passes it back to
     * addTaskQueue for retries.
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
     * Blank params or a missing payInterfaceId or payRecId means nothing is scheduled; refundRecId
     * may be blank and is still used for the count lookup.
     */
    public static void addTaskQueue(String params) throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        if (StringUtils.isBlank(payInterfaceId)
                || StringUtils.isBlank(payRecId)) {
            return;
        }
        String refundRecId = jParams.optString("refundRecId");
        int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);
        long when = RefundQueryHelper.getExecTime(times);
        // A time of -1 means no further run, and the attempt count is then left unchanged.
        if (when != -1) {
            YiJiFuRefundQueryTask task = new YiJiFuRefundQueryTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId, refundRecId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        // Written out in finally, so even the early returns below leave a log entry.
        StringBuffer bufferLogs = new StringBuffer();
        // Starts empty so the finally block still has a key if parsing params throws before the id
        // is read.
        String refundRecId = "";
        try {
            JSONObject jParam = new JSONObject(params);
            refundRecId = jParam.optString("refundRecId");
            long currTime = System.currentTimeMillis();
            bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】易极付支付退款查询开始\n");
            // the signing key is kept out of the log
            JSONObject jLogParam = new JSONObject(params);
            jLogParam.remove("key");
            bufferLogs.append("【^-^】所需参数为:").append(jLogParam.toString() + "\n");
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(jParam.optString("refundDocId"));
            // A missing refund document ends the run with no retry.
            if (jRefundDoc == null) {
                return;
            }
            bufferLogs.append("【^-^】退款订单号为:").append(RefundUtil.getOrderAliasCode(jRefundDoc) + "\n");
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            JSONObject jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            // If the record is absent from the refund info the query still goes ahead; only state
            // "1" stops it.
            if (jRefundRec != null) {
                String state = jRefundRec.optString("state");
                //退款记录状态为1时不再查询
                if (StringUtils.equals("1", state)) {
                    bufferLogs.append("");
                    return;
                }
            }
            String currDate = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            // Request serial: the 14-digit yyyyMMddHHmmss time plus 4 random digits, giving 18
            // digits.
            String serialNo = currDate + RandomStringUtils.randomNumeric(4);
            String tradeNo = jParam.optString("tradeNo");

            Map paramsMap = new ConcurrentHashMapExt<String, String>();
            paramsMap.put("service", jParam.optString("service"));
            paramsMap.put("version", jParam.optString("version"));
            paramsMap.put("partnerId", jParam.optString("partnerId"));
            paramsMap.put("signType", jParam.optString("signType"));
            paramsMap.put("orderNo", serialNo);
            // Query by gateway trade number when one is known, otherwise by the merchant's
            // outOrderNo.
            if (StringUtils.isNotBlank(tradeNo)) {
                paramsMap.put("queryType", "tradeNo");
                paramsMap.put("tradeNo", tradeNo);
            } else {
                paramsMap.put("queryType", "outOrderNo");
                paramsMap.put("outOrderNo", jParam.optString("outOrderNo"));
            }
            // The key only feeds the signature and is never put into paramsMap, so it is neither
            // posted nor logged; sign is added afterwards and is not part of the signed string.
            String paramStr = YiJiFuUtil.buildPayParams(paramsMap, jParam.optString("key"));

            String sign = YiJiFuUtil.md5Sign(paramStr, jParam.optString("charset"));
            paramsMap.put("sign", sign);

            bufferLogs.append("【^-^】请求参数为：" + paramsMap.toString() + "\n");

            String result = HttpUtil.post(jParam.optString("payGateway"), paramsMap);

            bufferLogs.append("【^-^】返回参数为：" + result + "\n");
            // Empty replies and success other than "true" are retried through addTaskQueue, while
            // a resultCode other than EXECUTE_SUCCESS ends the run without retry.
            if (StringUtils.isBlank(result)) {
                bufferLogs.append("【^-^】请求返回参数异常,参数为空\n");
                addTaskQueue(jParam.toString());
                return;
            }
            JSONObject jRetData = new JSONObject(result);
            if (!StringUtils.equals(jRetData.optString("success"), "true")) {
                bufferLogs.append("【^-^】调用接口通信失败\n");
                addTaskQueue(jParam.toString());
                return;
            }
            if (!StringUtils.equals(jRetData.optString("resultCode"), "EXECUTE_SUCCESS")) {
                bufferLogs.append("【^-^】支付处理失败,返回信息为" + jRetData.optString("resultMessage") + "\n");
                return;
            }
            JSONArray jRetRefundInfo = jRetData.optJSONArray("refundInfo");
            if (jRetRefundInfo == null) {
                bufferLogs.append("【^-^】返回退款信息信息错误,信息为空,\n");
                return;
            } else {
                // refundInfo and tradeInfo are overwritten with their raw JSON text taken from a
                // fastjson parse of the same reply, so checkParam receives them as strings rather
                // than nested objects.
                String refundInfoStr = JSON.parseObject(result).getString("refundInfo");
                jRetData.put("refundInfo", refundInfoStr);
            }
            JSONObject jTradeInfo = jRetData.optJSONObject("tradeInfo");
            if (jTradeInfo != null) {
                String tradeInfoStr = JSON.parseObject(result).getString("tradeInfo");
                jRetData.put("tradeInfo", tradeInfoStr);
            }
            boolean checkOk = YiJiFuUtil.checkParam(jRetData.getObjectMap(),
                    jParam.optString("key"), jParam.optString("charset"));
            // A failed signature check ends the run without retry and without touching refund
            // state.
            if (checkOk == false) {
                bufferLogs.append("【^-^】验证签名不通过\n");
                return;
            }
            for (int i = 0; i < jRetRefundInfo.length(); i++) {
                JSONObject jRefund = jRetRefundInfo.getJSONObject(i);
                // With no tradeNo in params every returned entry is handled; otherwise only
                // entries with the same tradeNo are.
                if (StringUtils.isBlank(tradeNo) || StringUtils.equals(tradeNo, jRefund.optString("tradeNo"))) {
                    // The field name refundStatuse is used exactly as the reply is read here.
                    if (StringUtils.equals("SUCCESS", jRefund.optString("refundStatuse"))) {
                        String refundAmountStr = jRefund.optString("refundAmount");
                        long refundAmount = PriceUtil.multiply100(refundAmountStr);
                        String invoiceNo = jRefund.optString("tradeNo");
                        // The amount passes through PriceUtil.multiply100 and is sent as text,
                        // together with the entry's tradeNo as the invoice number.
                        JSONObject jResult = RefundQueryHelper.updateRefundState(invoiceNo, String.valueOf(refundAmount), refundRecId);
                        bufferLogs.append("处理结果为:").append(jResult.toString() + "\n");
                        String status = jResult.optString("status");
                        // Status "0" stops the loop; any other status schedules a retry and moves
                        // on to the next entry, so several unsuccessful entries can each schedule
                        // one.
                        if (StringUtils.equals("0", status)) {
                            break;
                        }
                        //处理不成功,重新查询订单
                        addTaskQueue(params);
                    } else if (StringUtils.equals("PROCESSING", jRefund.optString("refundStatuse")) ||
                            StringUtils.equals("BANK_PROCESSING", jRefund.optString("refundStatuse"))) {
                        // PROCESSING and BANK_PROCESSING schedule one more query and stop the
                        // loop; any other status is ignored.
                        addTaskQueue(params);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught and retried; other exceptions leave exec after the
            // finally block has saved the log.
            e.printStackTrace();
            bufferLogs.append("【^-^】退款查询出现异常：" + e.getMessage() + "\n");
            addTaskQueue(params);
        } finally {
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                // Saved under refundRecId, which is still empty if params could not be parsed.
                PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
