/*
 * Polls the Alipay refund_fastpay_query gateway for one refund batch and, once it reports SUCCESS,
 * marks the matching refund record as refunded. addTaskQueue validates the JSON parameters, gets
 * the next run time from RefundQueryHelper and submits the task to IsoneJobsEngine.taskRunner,
 * which later calls exec. exec either updates the refund order or sends the same parameters back
 * through addTaskQueue. Each run's steps are collected in one buffer and saved against the refund
 * record id.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.AlipaySubmit;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 调用支付宝退款接口查询退款状态任务类
 */
public class AlipayRefundQueryTask implements ITask {
    /**
     * JSON text read by exec: refundRecId plus the gateway settings partnerId, charset, key,
     * signType and batch_no.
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
     * Blank params or a missing payInterfaceId or payRecId drop the request silently. An empty
     * refundRecId is passed on as it is.
     */
    public static void addTaskQueue(String params) throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        /*支付接口id与支付记录id必填*/
        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
            return;
        }

        AlipayRefundQueryTask task = new AlipayRefundQueryTask();
        String refundRecId = jParams.optString("refundRecId");
        // The stored query count decides the delay. When getExecTime returns -1, nothing is
        // submitted and the count stays unchanged, which ends the retry chain.
        int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);
        long when = RefundQueryHelper.getExecTime(times);
        if (when != -1) {
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            // The count is raised only after a submit, so the next scheduling uses the larger
            // count.
            RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId, refundRecId, 1);
        }
    }

    // 该方法由taskRunner负责调度
    // 查询退款结果并更新退款单状态，未完成时重新加入任务队列
    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParam = new JSONObject(params);
        StringBuffer bufferLogs = new StringBuffer();
        String refundRecId = jParam.optString("refundRecId");
        try {
            try {
                long currTime = System.currentTimeMillis();
                bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^_^】支付宝退款查询开始\n");
                // A separate copy is parsed so that removing the key keeps it out of the saved
                // log, while jParam still holds it for signing.
                JSONObject jLogParams = new JSONObject(params);
                jLogParams.remove("key");
                bufferLogs.append("【^_^】所需参数为:").append(jLogParams.toString()).append("\n");
                /*请求参数*/
                String partnerId = jParam.optString("partnerId");/*合作者身份ID*/
                String charset = jParam.optString("charset");/*字符集*/
                String key = jParam.optString("key");/*商户的密钥*/
                String signType = jParam.optString("signType");/*签名方式*/
                String batch_no = jParam.optString("batch_no");/*退款批次号*/

                // These static setters configure AlipaySubmit before sendPostInfo builds the
                // request.
                AlipaySubmit.setInput_charset(charset);
                AlipaySubmit.setKey(key);
                AlipaySubmit.setSign_type(signType);

                Map<String, String> sParaTemp = new HashMap<String, String>();
                sParaTemp.put("service", "refund_fastpay_query");
                sParaTemp.put("partner", partnerId);
                sParaTemp.put("_input_charset", charset);
                sParaTemp.put("batch_no", batch_no);
                sParaTemp.put("trade_no", "");
                String gateway = "https://mapi.alipay.com/gateway.do?";
                /*发送查询请求，获取请求返回数据*/
                String respText = AlipaySubmit.sendPostInfo(sParaTemp, gateway);
                bufferLogs.append("【^_^】请求返回数据为:").append(respText + "\n");
                /*返回数据不以is_success开头，表明提交的参数有误*/
                if (!StringUtils.startsWith(respText, "is_success")) {
                    bufferLogs.append("【^_^】请求提交参数有误,(请检查partner,key值是否填写正确)\n");
                    // Unlike the other failure branches, this return does not requeue, so polling
                    // stops here.
                    return;
                }
                /*将返回的key=value&...数据解析为JSON*/
                String[] results = StringUtils.split(respText.trim(), "\\&");
                JSONObject jResult = new JSONObject();
                // Each pair is split at '=', so is_success=T&result_details=X becomes
                // {"is_success":"T","result_details":"X"}. A pair without a value part throws, and
                // the outer catch then requeues.
                for (String param : results) {
                    String[] values = StringUtils.split(param, "\\=");
                    jResult.put(values[0].trim(), values[1].trim());
                }
                /*查询结果为T说明是正常返回,如果不是则有错误号码error_code*/
                if (!StringUtils.equals(jResult.optString("is_success"), "T")) {
                    bufferLogs.append("【^_^】请求查询返回错误,错误代码为:" + jResult.optString("error_code") + "\n");
                    addTaskQueue(params);
                    return;
                }
                // Only the first '|'-separated detail is read, and its '^' fields are used by
                // position. For example, "S^x^12.50^SUCCESS" gives serial number S at index 0,
                // amount 12.50 at index 2 and state SUCCESS at index 3.
                String result_details = jResult.optString("result_details");
                String[] details = StringUtils.split(result_details, "\\|");
                String[] refundDetails = StringUtils.split(details[0], "\\^");
                /*如果退款结果是SUCCESS,说明退款已经退成功了,那么这时只需要修改退款单状态信息即可*/
                if (StringUtils.equals("SUCCESS", refundDetails[3])) {
                    JSONObject jStatus = updateRefundState(refundDetails, refundRecId);
                    bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");
                    String status = jStatus.optString("status");
                    // Only status "0" (updated now or already refunded) ends polling. A missing
                    // refund order ("-1") or an update exception ("-4") leads to another query.
                    if (!StringUtils.equals("0", status)) {
                        addTaskQueue(params);
                    }
                } else {
                    bufferLogs.append("【^_^】请求查询返回结果为：退款处理中,处理码为:" + refundDetails[3] + "\n");
                    addTaskQueue(params);
                }
            } catch (Exception e) {
                // Any exception in querying, parsing or updating requeues the task on the helper's
                // schedule.
                e.printStackTrace();
                bufferLogs.append("【^_^】退款查询出现异常：" + e.getMessage() + "\n");
                addTaskQueue(params);
            }
        } finally {
            // Failures while writing the log are only printed, so they never escape exec.
            try {
                bufferLogs.append("【^_^】系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /*修改退款记录*/
    private JSONObject updateRefundState(String[] refundDetails, String refundRecId) throws Exception {
        // The returned object comes from RefundQueryHelper.getResultInfo, and exec reads its
        // status to decide whether to requeue.
        try {
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                return RefundQueryHelper.getResultInfo("-1", "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            JSONObject jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            // This flag is saved before the else branch replaces the null, because it later
            // decides whether the record is appended.
            boolean isNewRec = jRefundRec == null;
            if (jRefundRec != null) {
                String state = jRefundRec.optString("state");
                // State "1" is what this method writes on success, so a repeated query after an
                // earlier success leaves the order untouched.
                if (StringUtils.equals("1", state)) {
                    return RefundQueryHelper.getResultInfo("0", "已退款成功，不需要再次发起退款请求");
                }
            } else {
                // With no record for this id in refundInfo, a new one is built from the order's
                // own fields, with both id and refundRecId set to the queried id.
                jRefundRec = new JSONObject();
                jRefundRec.put("refundInterfaceId", jRefundDoc.optString("refundInterfaceId"));
                jRefundRec.put("refundWayId", jRefundDoc.optString("refundWayId"));
                jRefundRec.put("id", refundRecId);
                jRefundRec.put("refundRecId", refundRecId);
                jRefundRec.put("operatorName", jRefundDoc.optString("operatorName"));
                jRefundRec.put("refundWay", jRefundDoc.optString("refundWay"));
                jRefundRec.put("openBank", jRefundDoc.optString("openBank"));
                jRefundRec.put("operatorId", jRefundDoc.optString("operatorId"));
                jRefundRec.put("paymentId", jRefundDoc.optString("paymentId"));
                jRefundRec.put("remarks", jRefundDoc.optString("remarks"));
                jRefundRec.put("operator", jRefundDoc.optString("operator"));
                jRefundRec.put("accountName", jRefundDoc.optString("accountName"));
                jRefundRec.put("operatorName", jRefundDoc.optString("operatorName"));
                jRefundRec.put("money", jRefundDoc.optString("money"));
            }
            // Gateway values overwrite existing and new records alike. The serial number comes
            // from field 0, and the field-2 amount, passed through PriceUtil.multiply100, fills
            // both money and factRefundPrice.
            jRefundRec.put("serialNo", refundDetails[0]);
            jRefundRec.put("state", "1");/*标记退款成功*/
            jRefundRec.put("refundOrderTime", System.currentTimeMillis());
            jRefundRec.put("money",PriceUtil.multiply100(refundDetails[2]));
            jRefundRec.put("factRefundPrice",PriceUtil.multiply100(refundDetails[2]));
            // A record newly created above is appended to refundInfo. A record found in the
            // list is already part of it.
            if (isNewRec) {
                jRefundInfo.put(jRefundRec);
            }
            jRefundDoc.put("refundInfo", jRefundInfo);
            // RefundOrderUpdateUtil runs after refundInfo is put back and before the save, and
            // both calls pass "u_sys".
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            return RefundQueryHelper.getResultInfo("0", "修改退款单状态成功！");
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions become status "-4" instead of being thrown, so exec always gets a result
            // to inspect.
            return RefundQueryHelper.getResultInfo("-4", "修改退款单状态异常，请与管理员联系！" + e.getMessage());
        }
    }
}
