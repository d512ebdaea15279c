/*
 * Queries a remote payment gateway for the outcome of a refund and, when a signature-verified
 * reply reports success, marks the refund record as refunded and saves the refund order.
 * addTaskQueue reads a per-day attempt counter for the refund from the Pigeon flex-object store,
 * picks a delay from it, submits the task to the jobs runner and then raises the counter. exec
 * signs a query with the merchant private key, posts it, pulls the key=value reply out of the HTML
 * body and verifies it with a public key file. Most failure branches hand the same params to
 * ChinaPayQueryTask.addTaskQueue, while an unexpected exception re-enters this class's
 * addTaskQueue. Log lines from each run are gathered in one buffer and written against the refund
 * record in a finally block.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import chinapay.PrivateKey;
import chinapay.SecureLink;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.CPHttpConnection;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.Http;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.HttpSSL;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChinaPayRefundQueryTask implements ITask {

    /**
     * Raw JSON string set by init that exec reads all its inputs from; it is passed on unchanged
     * whenever the task is queued again.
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
     * Returns without scheduling when params is blank or lacks refundInterfaceId or refundRecId.
     * Example: with no stored counter, times is 0, so the task runs in 300 seconds and the counter
     * becomes 1; once the counter reaches 5 on the same day, getExecTime gives -1 and nothing is
     * submitted or counted.
     */
    public static void addTaskQueue(String params) throws Exception {
        if (StringUtils.isBlank(params))
            return;
        JSONObject jParams = new JSONObject(params);
        String refundInterfaceId = jParams.optString("refundInterfaceId");
        String refundRecId = jParams.optString("refundRecId");
        if (StringUtils.isBlank(refundInterfaceId) || StringUtils.isBlank(refundRecId)) {
            return;
        }
        ChinaPayRefundQueryTask task = new ChinaPayRefundQueryTask();
        task.init(params);
        int times = task.getQueryTimes(refundInterfaceId, refundRecId);
        long when = task.getExecTime(times);
        if (when != -1) {
            IsoneJobsEngine.taskRunner.submit(task, when);
            // The counter is raised only after submit returns, so a submit that throws leaves the
            // count unchanged.
            task.updateQueryTimes(refundInterfaceId, refundRecId, 1);
        }
    }

    @Override
    public void exec() throws Exception {
        // A blank params string ends the run before any log is started or written.
        if (StringUtils.isBlank(this.params))
            return;
        //	<MerId,OrdId,TransDate,PayRecId,Version,Priv1,query_url,MerKeyFile,PubKeyFile >
        JSONObject jParam = new JSONObject(this.params);
        String merId = jParam.optString("merId");
        String merKeyFile = jParam.optString("merKeyFile");
        String transDate = jParam.optString("transDate");
        String payRecId = jParam.optString("payRecId");
        String ordId = jParam.optString("ordId");
        String version = jParam.optString("version");
        String priv1 = jParam.optString("priv1");
        String query_url = jParam.optString("query_url");
        String pubKeyFile = jParam.optString("pubKeyFile");
        String refundRecId = jParam.optString("refundRecId");
        StringBuffer bufferLogs = new StringBuffer();
        long currTime = System.currentTimeMillis();
        bufferLogs.append(DateUtil.getLongDate(currTime)).append(" 中国银联电子退款查询开始\n");
        try {
            boolean buildOK = false;
            int KeyUsage = 0;
            PrivateKey key = new PrivateKey();
            try {
                // Exceptions from buildKey are only printed; buildOK stays false and the run takes
                // the retry branch below.
                buildOK = key.buildKey(merId, KeyUsage, merKeyFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!buildOK) {
                // After this return the finally block still writes the buffered log lines.
                ChinaPayQueryTask.addTaskQueue(jParam.toString());
                bufferLogs.append("无效的私钥证书，请与管理员联系 \n");
                return;
            }
            String transType = "0003";
            SecureLink sl = new SecureLink(key);
            // The signature covers merId, transDate, ordId and transType joined with no separators
            // in that order, so these must match the values sent in the query string below.
            String ChkValue = sl.Sign(merId + transDate + ordId + transType);
            StringBuilder query = new StringBuilder("MerId=").append(merId).append("&OrdId=").append(ordId).append("&TransDate=").append(transDate).append("&TransType=")
                    .append(transType).append("&Version=").append(version).append("&Resv=").append(priv1).append("&ChkValue=").append(ChkValue);
            String httpType = "SSL";
            String timeOut = "60000";
            String res = sendHttpMsg(query_url, query.toString(), httpType, timeOut);
            // An empty string here means the reply was blank or had no body tags, which is treated
            // as a failed attempt.
            String retParams = getReturnParams(res);
            if (StringUtils.isBlank(retParams)) {
                bufferLogs.append("解析返回数据有问题,返回数据是:" + res + "\n");
                ChinaPayQueryTask.addTaskQueue(jParam.toString());
                return;
            }
            // Each pair is split on its first '=' only, so "a=1&b=x=y&c" gives a→1, b→x=y and
            // c→"", and a repeated key keeps its last value.
            String[] result = retParams.split("&");
            Map<String, String> params = new HashMap<String, String>();
            for (String param : result) {
                String[] values = param.split("=", 2);
                params.put(values[0].trim(), values.length > 1 ? values[1].trim() : "");
            }
            // Keys are looked up with the exact spelling and case of the reply; a missing
            // ResponeseCode yields null, which fails the "0" test and is retried.
            String responeseCode = params.get("ResponeseCode"); //返回码
            String merid = params.get("merid");
            String orderno = params.get("orderno");
            String amount = params.get("amount");
            String curyId = params.get("currencycode");
            String retTransType = params.get("transtype");
            String status = params.get("status");
            String chkValue = params.get("checkvalue");
            String GateId = params.get("GateId");
            String Priv1 = params.get("Priv1");
            String message = params.get("Message");
            if (!"0".equals(responeseCode)) {
                bufferLogs.append("返回状态不成功,状态码:" + responeseCode + ",失败信息:" + message + "\n");
                ChinaPayQueryTask.addTaskQueue(jParam.toString());
            } else {
                //返回状态码是成功
                //返回数据进行验 签
                PrivateKey publicKey = new PrivateKey();
                buildOK = false;
                try {
                    // The public key is built with a fixed merchant id rather than merId, using
                    // the same KeyUsage value as the private key.
                    buildOK = publicKey.buildKey("999999999999999", KeyUsage, pubKeyFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (buildOK) {
                    SecureLink secureLink = new SecureLink(publicKey);
                    // Verification uses the ordId from the request together with the amount,
                    // currency, type, status and check value taken from the reply.
                    boolean isOK = secureLink.verifyTransResponse(merid, ordId, amount, curyId, transDate, retTransType, status, chkValue);
                    if (isOK) {
                        // longValue drops any fraction, so "12.99" becomes 12; a non-numeric or
                        // missing amount throws here and is handled by the outer catch.
                        long lAmount = new BigDecimal(amount).longValue();
                        String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
                        long refundTime = System.currentTimeMillis();
                        JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
                        // A missing refund order is logged and ends the run with no retry.
                        if (jRefundDoc == null) {
                            bufferLogs.append("找不到退款单ID是:" + refundDocId + "的退款单！\n");
                            return;
                        }
                        JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
                        JSONObject newRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
                        // When the record is not found in the refund order, a new one is filled
                        // from the task params alone, so its state comes from params too.
                        if (newRefundRec == null) {
                            newRefundRec = new JSONObject();
                            newRefundRec.put("refundInterfaceId", jParam.optString("refundInterfaceId"));
                            newRefundRec.put("refundWayId", jParam.optString("refundWayId"));
                            newRefundRec.put("id", jParam.optString("id"));
                            newRefundRec.put("refundRecId", jParam.optString("refundRecId"));
                            newRefundRec.put("operatorName", jParam.optString("operatorName"));
                            newRefundRec.put("refundWay", jParam.optString("refundWay"));
                            newRefundRec.put("openBank", jParam.optString("openBank"));
                            newRefundRec.put("operatorId", jParam.optString("operatorId"));
                            newRefundRec.put("remarks", jParam.optString("remarks"));
                            newRefundRec.put("operator", jParam.optString("operator"));
                            newRefundRec.put("accountName", jParam.optString("accountName"));
                            newRefundRec.put("operatorName", jParam.optString("operatorName"));
                            newRefundRec.put("money", jParam.optString("money"));
                            newRefundRec.put("state", jParam.optString("state"));
                        }
                        String state = newRefundRec.optString("state");
                        // State "1" means the record is already refunded, so the run stops without
                        // querying again or retrying.
                        if ("1".equals(state)) {
                            bufferLogs.append("该退款记录" + refundRecId + "已退款成功,不需要再次发起查询请求\n");
                            return;
                        }
                        // Only status "1001" counts as success; any other status is logged and
                        // retried.
                        if (StringUtils.equals("1001", status)) {
                            newRefundRec.put("state", "1");
                            newRefundRec.put("money", lAmount);
                            newRefundRec.put("factRefundPrice", lAmount);
                            newRefundRec.put("refundOrderTime", refundTime);
                            // setRefundState is called after the record fields are written, then
                            // the whole order is saved by its own id with "u_sys" as the operator.
                            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
                            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
                        } else {
                            bufferLogs.append("查询失败，请与管理员联系！返回状态:" + status + ",状态码:" + responeseCode + ",失败信息:" + message + "\n");
                            ChinaPayQueryTask.addTaskQueue(jParam.toString());
                        }
                    } else {
                        bufferLogs.append("返回数据验证失败，请与管理员联系！\n");
                        ChinaPayQueryTask.addTaskQueue(jParam.toString());
                    }
                } else {
                    bufferLogs.append("无效的公钥证书，请与管理员联系 \n");
                    ChinaPayQueryTask.addTaskQueue(jParam.toString());
                }
            }
        } catch (Exception e) {
            // The buffer gathered so far goes to logService at once, then the task is queued
            // through this class's addTaskQueue, which still obeys the daily limit.
            e.printStackTrace();
            bufferLogs.append("^_^：处理数据出现异常,异常信息:\n").append(ExceptionUtil.getStackMsg(e));
            IsoneModulesEngine.logService.log(null, "u_sys",
                    "LogAction_payments_payQueryLog",
                    bufferLogs.toString());
            ChinaPayRefundQueryTask.addTaskQueue(this.params);
        } finally {
            // Runs after every return above as well, so each run appends its closing line and
            // stores its log; a failure while storing is only printed.
            try {
                bufferLogs.append("^_^：系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored count only when its dateTime equals today's yyyyMMdd value; a missing
     * entry or one from an earlier day gives 0, so the limit starts over each day. The read takes
     * no lock.
     */
    private int getQueryTimes(String payInterfaceId, String payRecId) throws Exception {
        String id = getTimesObjId(payInterfaceId, payRecId);
        String json = getPigeon().getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(json)) {
            return 0;
        }
        long formatTime = getFormatTime();
        JSONObject jsonObject = new JSONObject(json);
        long dateTime = jsonObject.optLong("dateTime");
        if (formatTime == dateTime) {
            return jsonObject.optInt("queryTime", 0);
        }
        return 0;
    }

    /**
     * Attempts 0 to 4 map to delays of 5, 10, 20, 30 and 60 minutes; any other count returns -1,
     * meaning do not schedule.
     */
    private long getExecTime(int times) throws Exception {
        long when = -1;
        long now = System.currentTimeMillis();
        if (times == 0) {
            when = now + 300 * 1000;
        } else if (times == 1) {
            when = now + 600 * 1000;
        } else if (times == 2) {
            when = now + 1200 * 1000;
        } else if (times == 3) {
            when = now + 1800 * 1000;
        } else if (times == 4) {
            when = now + 3600 * 1000;
        }
        return when;
    }

    /**
     * Under a lock on the counter key, adds queryTime to a count stamped today, or replaces a
     * count from another day with queryTime. Example: a stored 2 with today's stamp becomes 3,
     * while a stored 2 from an earlier day becomes 1. The key is returned.
     */
    public String updateQueryTimes(String payInterfaceId, String payRecId, int queryTime) throws Exception {
        String id = getTimesObjId(payInterfaceId, payRecId);
        // Unlocking sits in finally so an error while reading or saving does not leave the key
        // locked.
        getPigeon().getLock().Lock(id);
        try {
            long formatTime = getFormatTime();
            String json = getPigeon().getFlexObjectFactory().getContent(id);
            JSONObject jsonObj = null;
            if (StringUtils.isBlank(json)) {
                jsonObj = new JSONObject();
                jsonObj.put("objId", id);
                jsonObj.put("queryTime", queryTime);
            } else {
                jsonObj = new JSONObject(json);
                int amount = jsonObj.optInt("queryTime");
                long dateTime = jsonObj.optLong("dateTime");
                if (formatTime == dateTime) {
                    jsonObj.put("queryTime", amount + queryTime);
                } else {
                    jsonObj.put("queryTime", queryTime);
                }
            }
            if (jsonObj != null) {
                // dateTime is refreshed on every save, so the next read compares against the day
                // of the latest update.
                jsonObj.put("dateTime", formatTime);
                jsonObj.put("updateTime", DateUtil.getLongDate(System.currentTimeMillis()));
                getPigeon().getFlexObjectFactory().saveContent(id, jsonObj.toString());
            }
        } finally {
            getPigeon().getLock().Unlock(id);
        }
        return id;
    }

    /**
     * Gives the current date in the default time zone as a number such as yyyyMMdd, used only for
     * equality checks against stored stamps.
     */
    private long getFormatTime() {
        long currTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String sTime = sdf.format(currTime);
        return Long.parseLong(sTime);
    }

    private IPigeonEngine getPigeon() throws Exception {
        return StaticPigeonEngine.pigeon;
    }

    private String getTimesObjId(String payInterfaceId, String payRecId) {
        // One counter per interface and record pair; both ids appear in the key in that order.
        return "queryId_" + payInterfaceId + "_" + payRecId;
    }

    private JSONObject buildErrorMsg(boolean success, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("success", success);
        jResult.put("msg", msg);
        return jResult;
    }

    private String getReturnParams(String res) throws Exception {
        // Tag matching is case-sensitive, and a reply without both tags counts as no data.
        if (StringUtils.isBlank(res) || res.indexOf("<body>") == -1 || res.indexOf("</body>") == -1) {
            return "";
        }
        // Takes the text from just after the first opening tag up to the last closing tag, so
        // nested or repeated body tags stay inside the result.
        res = res.substring(res.indexOf("<body>") + 6, res.lastIndexOf("</body>"));
        return res.trim();
    }

    /**
     * 发送Http请求
     *
     * @param URL:      发送的URL地址
     * @param strMsg    :发送的报文
     * @param httpType  :SSL 时使用 HTTPS 协议，否则使用 HTTP 协议
     * @param timeOut   :超时时间
     * @return 返回的报文
     */
    private String sendHttpMsg(String URL, String strMsg, String httpType, String timeOut) {
        // Stays empty when sending fails or decoding throws, which exec then treats as a blank
        // reply and retries.
        String returnMsg = "";
        CPHttpConnection httpSend = null;
        if (httpType.equals("SSL")) {
            // HTTPS 协议POST发送HTTP请求类的对象声明
            httpSend = new HttpSSL(URL, timeOut);
        } else {
            // HTTP 协议POST发送HTTP请求类的对象声明
            httpSend = new Http(URL, timeOut);
        }
        // 设置发送HTTP请求的参数
        httpSend.setLenType(0);
        // GBK is used both to encode the request and, below, to decode the reply.
        httpSend.setMsgEncoding("GBK");
        // 发送POST算法的HTTP请求调用接口并获取返回值
        int returnCode = httpSend.sendMsg(strMsg);
        // Any code other than SUCCESS is only printed, and the empty string is returned.
        if (returnCode == CPHttpConnection.SUCCESS) {
            try {
                returnMsg = new String(httpSend.getReceiveData(), "GBK").trim();
            } catch (UnsupportedEncodingException e) {
                System.out.println("[getReceiveData Error!]");
            }
        } else {
            System.out.println(new StringBuffer("报文处理失败,失败代码=[").append(returnCode).toString());
        }
        return returnMsg;
    }
}
