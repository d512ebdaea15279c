/*
 * Polls the Allinpay gateway for the result of one refund and writes a final result back into the
 * refund order. addTaskQueue schedules an instance with JSON params on IsoneJobsEngine.taskRunner,
 * using a delay chosen by QueryHelper from the stored query count. When the job engine calls exec,
 * it sends the query and verifies and classifies the reply. A success or failure reply goes to
 * updateRefundState. A processing reply, a request error or an unverifiable reply goes back
 * through addTaskQueue. Each run's log text is stored against the refundRecId in a finally block.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.util.Date;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllinpayQueryForRefundTask implements ITask {

    /**
     * JSON string set by init; exec parses the refundRecId, signKey, certPath, payInterfaceId and
     * payRecId keys from it, and AlinpayRefundHelper.buildRequest receives the whole parsed
     * object.
     */
    private String params;

    /**
     * 初始化支付参数
     *
     * @param params 支付参数,格式为json格式的字符串
     * @throws Exception
     */
    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    /**
     * 获取当前初始化的参数
     *
     * @return 返回支付初始化的参数
     * @throws Exception
     */
    @Override
    public String getParams() throws Exception {
        return params;
    }

    /**
     * 检查返回数据是否正确
     *
     * @throws JSONException
     */
    private JSONObject checkReturnDataResult(List<String> resultList) throws JSONException {
        // One bucket per outcome, each holding the status code and the raw reply line; within a
        // bucket a later matching line overwrites an earlier one.
        JSONObject jOk = new JSONObject();
        JSONObject jProcessing = new JSONObject();
        JSONObject jFail = new JSONObject();

        for (String rl : resultList) {
            String[] subStr = rl.split("\\|");
            // Lines with fewer than seven pipe-separated fields are skipped before any field is
            // read.
            if (subStr.length < 7) {
                continue;
            }
            // The status code is the second-to-last field; for a nine-field line
            // a|b|c|d|e|f|g|TKSUCC0006|h this is index 7, giving status "1".
            String s = subStr[subStr.length - 2];
            if ("TKSUCC0006".equals(s)) {
                jOk.put("status", "1");
                jOk.put("data", rl);
            } else if ("TKSUCC0007".equals(s) || "TKSUCC0008".equals(s)
                    || "TKSUCC0004".equals(s) || "TKSUCC0001".equals(s)) {
                jFail.put("status", "3");
                jFail.put("data", rl);
            } else if ("TKSUCC0002".equals(s) || "TKSUCC0003".equals(s)
                    || "TKSUCC0005".equals(s)) {
                jProcessing.put("status", "2");
                jProcessing.put("data", rl);
            }
        }

        // Priority is success, then processing, then failure, so a reply holding both a TKSUCC0006
        // line and a TKSUCC0002 line resolves to status "1". No recognised code at all yields
        // null.
        if (StringUtils.isNotBlank(jOk.optString("data"))) {
            return jOk;
        }
        if (StringUtils.isNotBlank(jProcessing.optString("data"))) {
            return jProcessing;
        }
        if (StringUtils.isNotBlank(jFail.optString("data"))) {
            return jFail;
        }
        return null;
    }

    /**
     * 把数据加入到任务中
     *
     * @param params 查询请求数据
     * @throws Exception
     */
    public static void addTaskQueue(String params) throws Exception {
        // Blank params, or a missing payInterfaceId or payRecId, return silently without
        // scheduling anything.
        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");

        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
            return;
        }

        String realPayRecInnerId = jParams.optString("realPayRecInnerId");
        // The inner id is resolved once and written back into params, so later resubmissions carry
        // it and skip this lookup.
        if (StringUtils.isBlank(realPayRecInnerId)) {
            realPayRecInnerId = QueryHelper.getInnerId(payRecId);
            jParams.put("realPayRecInnerId", realPayRecInnerId);
            params = jParams.toString();
        }

        // The count of queries already made for this interface and inner id picks the delay; -1
        // from getExecTime means nothing is submitted, which ends the retry chain.
        int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
        long when = QueryHelper.getExecTime(times);
        if (when != -1) {
            AllinpayQueryForRefundTask task = new AllinpayQueryForRefundTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);
            // The count is incremented only after a submit, so each scheduled query advances it by
            // exactly one.
            QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
        }
    }

    /**
     * 退款查询
     *
     * @throws Exception
     */
    @Override
    public void exec() throws Exception {

        // A task with no params does nothing and writes no log.
        if (StringUtils.isBlank(params)) {
            return;
        }
        JSONObject jParam = new JSONObject(params);
        String refundRecId = jParam.optString("refundRecId");
        StringBuffer bufferLogs = new StringBuffer();
        try {
            long currTime = System.currentTimeMillis();
            bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^_^】通联退款查询开始\n");
            // A separate copy is logged so that signKey and certPath stay out of the stored log
            // while jParam keeps them for the request.
            JSONObject jLogParam = new JSONObject(params);
            jLogParam.remove("signKey");
            jLogParam.remove("certPath");
            bufferLogs.append("【^_^】所需参数为:").append(jLogParam.toString() + "\n");

            JSONObject jResult = AlinpayRefundHelper.buildRequest(jParam);

            // Any state other than "ok" from buildRequest is treated as a transport or request
            // problem, and the query is scheduled again.
            if (!StringUtils.equals("ok", jResult.optString("state"))) {
                String msg = jResult.optString("msg");
                bufferLogs.append("请求退款出现异常，异常信息：").append(msg);
                addTaskQueue(jParam.toString());
                return;
            }
            String resultMsg = jResult.optString("msg");
            bufferLogs.append("【^_^】请求返回数据为:").append(resultMsg + "\n");
            // A reply containing ERRORCODE= after its first character counts as an error reply and
            // is requeued without signature parsing.
            if (resultMsg.indexOf("ERRORCODE=") > 0) {
                addTaskQueue(jParam.toString());
                return;
            }

            // The signKey and certPath from params are used to verify the reply; a null list means
            // verification failed.
            List<String> resultList = AlinpayRefundHelper.parseReturnDataResult(resultMsg, jParam.optString("signKey"), jParam.optString("certPath"));

            // 如果验证通不过，再次加入到查询列表中等待再次验证
            if (null == resultList) {
                addTaskQueue(jParam.toString());
                bufferLogs.append("【^_^】返回数据验证不通过\n");
                return;
            }

            JSONObject result = checkReturnDataResult(resultList);
            // A verified reply with no recognised status line is logged and not requeued, so
            // polling for this refund stops here.
            if (result == null) {
                bufferLogs.append("返回数据有误！\n");
                return;
            }
            String status = result.optString("status");
            if ("2".equals(status)) {
                addTaskQueue(jParam.toString());
                bufferLogs.append("【^_^】通联正在处理中\n");
                return;
            }

            // Statuses "1" and "3" are final and are written to the refund order; any other value
            // is requeued.
            if ("1".equals(status) || "3".equals(status)) {// 成功或者失败,修改状态
                JSONObject jStatus = updateRefundState(result, refundRecId);
                bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");
            } else {
                addTaskQueue(jParam.toString());
            }

        } catch (Exception e) {
            // Any exception resubmits the original params string through addTaskQueue; an
            // exception thrown by that call escapes after the finally block runs.
            e.printStackTrace();
            bufferLogs.append("【^_^】支付查询出现异常：" + e.getMessage() + "\n");
            addTaskQueue(params);
        } finally {
            try {
                bufferLogs.append("【^_^】系统处理数据结束\n");
                // The log is written on every path, including early returns; a logging failure is
                // only printed so that it cannot mask the outcome.
                PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 修改退款单状态
     *
     * @throws Exception
     */
    private JSONObject updateRefundState(JSONObject result, String refundRecId) throws Exception {

        try {
            // The refund order is found through the record id; status "-1" is returned when no
            // order exists for it.
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                return RefundQueryHelper.getResultInfo("-1", "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            JSONObject jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);

            if (jRefundRec != null) {
                String state = jRefundRec.optString("state");
                // A record already in state "1" is left unchanged and status "0" is returned, so a
                // late reply cannot overwrite a completed refund.
                if (StringUtils.equals("1", state)) {
                    return RefundQueryHelper.getResultInfo("0", "已退款成功，不需要再次发起退款查询请求");
                }
            } else {
                // With no matching entry in refundInfo, a new record is built from the order's own
                // fields, keyed by refundRecId.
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

            String realPayRecId = jRefundRec.optString("realPayRecId");
            String status = result.optString("status");
            String refundData = result.optString("data");
            String[] subStr = refundData.split("\\|");
            // Fields 3, 4 and 8 of the reply line give the order number, refund amount and return
            // time; a line shorter than nine fields throws here and ends in status "-4".
            String orderNo = subStr[3];
            String refundAmount = subStr[4];
            String returnDatetime = subStr[8];

            // The order number is checked only when the record carries a realPayRecId, so a
            // freshly built record skips this check.
            if (StringUtils.isNotBlank(realPayRecId) && !StringUtils.equals(orderNo, realPayRecId)) {
                return RefundQueryHelper.getResultInfo("-2", "返回支付单号" + orderNo + "与查询支付单号" + realPayRecId + "不匹配不通过\n");
            }

            // The return time is parsed as yyyyMMddHHmmss and stored in epoch milliseconds as
            // refundOrderTime.
            Date rdt = DateUtil.getDateFormatByString(returnDatetime, "yyyyMMddHHmmss");

            // The state takes the reply status "1" or "3", and money and factRefundPrice both take
            // the returned amount.
            jRefundRec.put("state", status);
            jRefundRec.put("refundOrderTime", rdt.getTime());
            jRefundRec.put("money", refundAmount);
            jRefundRec.put("factRefundPrice", refundAmount);// 实际退款金额

            // The record is appended only when refundInfo does not already hold it.
            if (RefundUtil.getRefundRecById(jRefundInfo, refundRecId) == null) {
                jRefundInfo.put(jRefundRec);
            }

            jRefundDoc.put("refundInfo", jRefundInfo);
            // The order-level state is derived from the updated refundInfo before the whole order
            // is saved under the u_sys operator.
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            return RefundQueryHelper.getResultInfo("0", "修改退款单状态成功！");

        } catch (Exception e) {
            // Any failure while updating is reported as status "-4" with the exception message
            // rather than thrown, so exec logs it and does not requeue.
            e.printStackTrace();
            return RefundQueryHelper.getResultInfo("-4", "修改退款单状态异常，请与管理员联系！"+e.getMessage()  );
        }

    }

    /**
     * 返回数据封装
     *
     * @param status 状态码
     * @param msg    描述数据
     * @return 返回数据对象
     * @throws Exception
     */
    private JSONObject getResultInfo(String status, String msg) throws Exception {
        // Builds the same status and msg shape that RefundQueryHelper.getResultInfo results are
        // read with in exec.
        JSONObject jResult = new JSONObject();
        jResult.put("status", status);
        jResult.put("msg", msg);
        return jResult;
    }

}
