/*
 * Runs as a scheduled job that asks a remote payment platform for the outcome of one refund and
 * records a confirmed refund on the stored refund document. init stores a JSON parameter string
 * and exec reads it back. exec signs an XML query with XmlSignSecurity, posts it, validates the
 * signature on the reply and parses it into JSON with getReturnDataInfo, and updateRefundState
 * then writes the result. An empty reply, a failed signature check, an unreadable reply and
 * several result codes call addTaskQueue, which schedules the task again until RefundQueryHelper
 * returns -1 as the next run time. A log text is built up in a buffer and saved in a finally
 * block, so it is written on every exit path.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import com.crbank.netpay.query.XmlSignSecurity;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.StringReader;

public class HuaRunERefundQueryTask implements ITask {
    /**
     * JSON parameter string shared by init, getParams, exec and any re-queue; exec returns at once
     * if it is blank.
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
     * 将参数信息加入到任务调度之中，一般用于接口调用后出现异常。
     */
    public static void addTaskQueue(String params) throws Exception {
        // Blank input is ignored without error, and so is input lacking payInterfaceId or
        // payRecId, so a task whose params lack those two keys is never re-queued.
        if (StringUtils.isBlank(params))
            return;
        JSONObject jParams = new JSONObject(params);
        String payInterfaceId = jParams.optString("payInterfaceId");
        String payRecId = jParams.optString("payRecId");
        if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
            return;
        }
        HuaRunERefundQueryTask task = new HuaRunERefundQueryTask();
        String refundRecId = jParams.optString("refundRecId");
        // refundRecId may be empty here; the attempt count is looked up by all three ids together.
        int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);
        // A result of -1 means no further run is scheduled, so retries end without an error.
        long when = RefundQueryHelper.getExecTime(times);
        if (when != -1) {
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, when);

            // Runs only after a successful submit, so the stored count for these three ids is
            // updated only when a run was actually scheduled.
            RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId, refundRecId, 1);
        }
    }

    @Override
    public void exec() throws Exception {

        if (StringUtils.isBlank(params))
            return;
        JSONObject jParam = new JSONObject(params);
        // Used only for the timestamp at the top of the log.
        long currTime = System.currentTimeMillis();
        // A new UUID for each run; it becomes the id attribute of the request's Message element.
        String messageId = Util.getUUID();

        String merCode = jParam.optString("merCode");
        String transType = "02";
        String orderType = "03";
        // The order id in the query comes from the serialNo parameter, while orderNo is always
        // sent empty.
        String orderId = jParam.optString("serialNo");
        String orderNo = "";
        String date = jParam.optString("date");

        JSONObject jRefundRec = jParam.optJSONObject("refundRec");
        // Read before the try block so the finally block can attach the log to this refund record;
        // params must therefore carry a refundRec object.
        String refundRecId = jRefundRec.optString("id");
        StringBuffer bufferLogs = new StringBuffer();

        try {
            String privateKeyPath = jParam.optString("privateKeyPath");
            String privateKeyPwd = jParam.optString("privateKeyPwd");
            String publicKeyPath = jParam.optString("publicKeyPath");
            String queryUrl = jParam.optString("queryUrl");

            bufferLogs.append(DateUtil.getLongDate(currTime)).append(" 华润E付退款查询开始\n");
            //日志中不记录私钥密码
            JSONObject jLogParam = new JSONObject(params);
            if (jLogParam.has("privateKeyPwd")) {
                jLogParam.put("privateKeyPwd", "******");
            }
            bufferLogs.append("所需参数为:").append(jLogParam.toString() + "\n");
            // Parameter values are concatenated into the XML as they are, with no escaping.
            StringBuilder srcData = new StringBuilder();
            srcData.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
            srcData.append("<CRBank>");
            srcData.append("<Message id=\"").append(messageId).append("\">");
            srcData.append("<SPQEpq id=\"SPQEpq\">");
            srcData.append("<orderId>").append(orderId).append("</orderId>");
            srcData.append("<orderNo>").append(orderNo).append("</orderNo>");
            srcData.append("<date>").append(date).append("</date>");
            srcData.append("<merCode>").append(merCode).append("</merCode>");
            srcData.append("<transType>").append(transType).append("</transType>");
            srcData.append("<orderType>").append(orderType).append("</orderType>");
            srcData.append("<remark1></remark1>");
            srcData.append("</SPQEpq>");
            srcData.append("</Message>");
            srcData.append("</CRBank>");

            XmlSignSecurity xmlSign = new XmlSignSecurity();
            // Signs the whole message using the PKCS12 keystore at privateKeyPath and the public
            // key file; the signed text is what gets posted.
            String signDataSec = xmlSign.netPaySign(srcData.toString(), "utf-8", "PKCS12", privateKeyPath, privateKeyPwd, publicKeyPath);
            bufferLogs.append("请求的报文数据为：").append(signDataSec + "\n");
            // A blank reply counts as a transient failure and is re-queued rather than treated as
            // a refund failure.
            String result = HttpUtil.soapPost(queryUrl, signDataSec);
            if (StringUtils.isBlank(result)) {
                bufferLogs.append("返回的报文数据为空\n");
                addTaskQueue(jParam.toString());
                System.out.println("1-------------退款查询返回结果为空");
                return;
            }
            bufferLogs.append("返回数据报文为:").append(result + "\n");
            //...进行返回数据验证
            boolean isOk = xmlSign.netPayValidate(result, "utf-8", "PKCS12", privateKeyPath, privateKeyPwd, publicKeyPath);
            if (!isOk) {
                bufferLogs.append("返回数据验签不通过\n");
                addTaskQueue(jParam.toString());
                System.out.println("2-------------返回数据验签不通过");
                return;
            }
            // Null here covers a missing SPQEps element and any parse exception.
            JSONObject jResult = getReturnDataInfo(result);
            if (jResult == null) {
                bufferLogs.append("返回查询结果为空\n");
                addTaskQueue(jParam.toString());
                System.out.println("3-------------分析退款查询结果数据异常");
                return;
            }
            bufferLogs.append("返回查询结果为:").append(jResult.toString() + "\n");
            JSONObject jStatus = updateRefundState(jResult, jParam);
            bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");
            String status = jStatus.optString("status");
            // Results 0, -3, -5 and -6 end the task. Every other code is re-queued, including -1
            // for a missing refund document, -4 for an exception and -7 for a refund still in
            // process.
            if (StringUtils.equals("0", status)) {
                return;
            } else if (StringUtils.equals("-3", status)) {
                return;
            } else if (StringUtils.equals("-5", status)) {
                return;
            } else if (StringUtils.equals("-6", status)) {
                return;
            } else {
                addTaskQueue(jParam.toString());
                return;
            }
        } finally {
            // Log saving errors are printed rather than thrown, so they cannot hide an exception
            // from the try block.
            try {
                bufferLogs.append("^_^：系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //更新退款单状态
    private JSONObject updateRefundState(JSONObject jResult, JSONObject jParam) throws Exception {
        // Only "90" changes data. Any other transState, including an empty one, ends at the final
        // return with "0", so exec does not re-queue it.
        String transState = jResult.optString("transState");
        try {
            if (StringUtils.equals(transState, "90")) {   //退款成功
                JSONObject jRefundRec = jParam.optJSONObject("refundRec");
                // Keeps the record passed in the params, because jRefundRec is then replaced by
                // the copy stored in the document.
                JSONObject jParamRefundRec = jRefundRec;
                String refundRecId = jRefundRec.optString("id");
                String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
                JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
                if (jRefundDoc == null)
                    return RefundQueryHelper.getResultInfo("-1", "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");

                JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
                // If the stored record already has state "1", the method returns before touching
                // the document, so a repeated query cannot record the same refund twice.
                jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
                if (jRefundRec != null) {
                    String state = jRefundRec.optString("state");
                    if (StringUtils.equals("1", state))    //已退款成功，不需要再次发起退款请求；
                        return RefundQueryHelper.getResultInfo("0", "已退款成功，不需要再次发起退款请求");
                } else {
                    // When the document has no record with this id, a new one is built from the
                    // params record. Bank-side fields are added below.
                    jRefundRec = new JSONObject();
                    jRefundRec.put("refundInterfaceId", jParamRefundRec.optString("refundInterfaceId"));
                    jRefundRec.put("refundWayId", jParamRefundRec.optString("refundWayId"));
                    jRefundRec.put("id", jParamRefundRec.optString("id"));
                    jRefundRec.put("refundRecId", jParamRefundRec.optString("refundRecId"));
                    jRefundRec.put("operatorName", jParamRefundRec.optString("operatorName"));
                    jRefundRec.put("refundWay", jParamRefundRec.optString("refundWay"));
                    jRefundRec.put("openBank", jParamRefundRec.optString("openBank"));
                    jRefundRec.put("operatorId", jParamRefundRec.optString("operatorId"));
                    jRefundRec.put("paymentId", jParamRefundRec.optString("paymentId"));
                    jRefundRec.put("remarks", jParamRefundRec.optString("remarks"));
                    jRefundRec.put("operator", jParamRefundRec.optString("operator"));
                    jRefundRec.put("accountName", jParamRefundRec.optString("accountName"));
                    jRefundRec.put("operatorName", jParamRefundRec.optString("operatorName"));
                    jRefundRec.put("money", jParamRefundRec.optString("money"));
                }

                // Values from the bank reply are written over whatever the record held before.
                jRefundRec.put("serialNo", jResult.optString("bankSerialNo"));
                jRefundRec.put("settleDate", jResult.optString("bankDate"));
                jRefundRec.put("settleCurrency", "");
                // bankTime must match yyyyMMddHHmmss, a 14-digit string from year down to second;
                // a blank or malformed value makes this step throw, and the catch block turns that
                // into -4.
                long transferTimeL = DateUtil.getDateTimeFormatByString(jResult.optString("bankTime"), "yyyyMMddHHmmss").getTime();
                jRefundRec.put("state", "1");
                jRefundRec.put("refundOrderTime", transferTimeL);
                // The same amount from the reply, passed through PriceUtil.multiply100, is stored
                // as both money and factRefundPrice.
                jRefundRec.put("money", PriceUtil.multiply100(jResult.optString("amount")));
                jRefundRec.put("factRefundPrice", PriceUtil.multiply100(jResult.optString("amount")));
                // The record is appended only when refundInfo does not already hold it.
                if (RefundUtil.getRefundRecById(jRefundInfo, refundRecId) == null) {
                    jRefundInfo.put(jRefundRec);
                }
                jRefundDoc.put("refundInfo", jRefundInfo);
                // The document gets its new refundInfo before setRefundState is called and before
                // updateRefundOrder saves it under its own id; "u_sys" is passed to both.
                RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
                IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            } else if (StringUtils.equals(transState, "99")) {  //支付失败
                return RefundQueryHelper.getResultInfo("-5", "返回状态支付失败,状态码为" + transState);
            } else if (StringUtils.equals(transState, "60")) { //支付平台查无此订单
                return RefundQueryHelper.getResultInfo("-6", "支付平台查无此订单,状态码为" + transState);
            } else if (StringUtils.equals(transState, "50")) { //支付平台处理中
                return RefundQueryHelper.getResultInfo("-7", "支付平台处理中单,状态码为" + transState);
            }
            return RefundQueryHelper.getResultInfo("0", "修改退款单状态成功！");
        } catch (Exception e) {
            e.printStackTrace();
            return RefundQueryHelper.getResultInfo("-4", "修改退款单状态异常，请与管理员联系！" + e.getMessage());
        }
    }

    //返回数据解析
    private JSONObject getReturnDataInfo(String result) {
        JSONObject jResult = null;
        try {
            if (StringUtils.isBlank(result))
                return jResult;
            // Newlines and tabs are removed before parsing, so they are also gone from every text
            // value read below.
            result = result.replaceAll("\n", "").replaceAll("\t", "");
            //禁止DOCTYPE声明，防止外部实体注入
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = reader.read(new StringReader(result));
            Element rootEl = doc.getRootElement();
            // A reply with no Message element or no id attribute throws here; the catch block
            // returns null.
            Element messageEl = rootEl.element("Message");
            String messageId = messageEl.attribute("id").getValue();
            // The reply payload is read from SPQEps, while the request was sent in SPQEpq.
            Element spqEpsEl = this.getSubElement(messageEl, "SPQEps");
            if (spqEpsEl == null)
                return jResult;

            String bankId = this.getSubElementText(spqEpsEl, "bankId");
            String tranCode = this.getSubElementText(spqEpsEl, "tranCode");
            String orderId = this.getSubElementText(spqEpsEl, "orderId");
            String orderNo = this.getSubElementText(spqEpsEl, "orderNo");
            String date = this.getSubElementText(spqEpsEl, "date");
            String merCode = this.getSubElementText(spqEpsEl, "merCode");
            String orderDate = this.getSubElementText(spqEpsEl, "orderDate");
            String cardType = this.getSubElementText(spqEpsEl, "cardType");
            String bankDate = this.getSubElementText(spqEpsEl, "bankDate");
            String bankSerialNo = this.getSubElementText(spqEpsEl, "bankSerialNo");
            String bankTime = this.getSubElementText(spqEpsEl, "bankTime");
            String amount = this.getSubElementText(spqEpsEl, "amount");
            String charge = this.getSubElementText(spqEpsEl, "charge");
            String transState = this.getSubElementText(spqEpsEl, "transState");
            String affirmState = this.getSubElementText(spqEpsEl, "affirmState");
            String remark1 = this.getSubElementText(spqEpsEl, "remark1");

            // The result object is built only after every read has succeeded, so any exception
            // before this point leaves the method returning null.
            jResult = new JSONObject();
            jResult.put("messageId", StringUtils.isBlank(messageId) ? "" : messageId);
            // payRecId is a copy of orderId, so the two keys always hold the same value.
            jResult.put("payRecId", StringUtils.isBlank(orderId) ? "" : orderId);
            jResult.put("bankId", StringUtils.isBlank(bankId) ? "" : bankId);
            jResult.put("tranCode", StringUtils.isBlank(tranCode) ? "" : tranCode);
            jResult.put("orderId", StringUtils.isBlank(orderId) ? "" : orderId);
            jResult.put("orderNo", StringUtils.isBlank(orderNo) ? "" : orderNo);
            jResult.put("date", StringUtils.isBlank(date) ? "" : date);
            jResult.put("merCode", StringUtils.isBlank(merCode) ? "" : merCode);
            jResult.put("orderDate", StringUtils.isBlank(orderDate) ? "" : orderDate);
            jResult.put("cardType", StringUtils.isBlank(cardType) ? "" : cardType);
            jResult.put("bankDate", StringUtils.isBlank(bankDate) ? "" : bankDate);
            jResult.put("bankSerialNo", StringUtils.isBlank(bankSerialNo) ? "" : bankSerialNo);
            jResult.put("bankTime", StringUtils.isBlank(bankTime) ? "" : bankTime);
            jResult.put("amount", StringUtils.isBlank(amount) ? "" : amount);
            jResult.put("charge", StringUtils.isBlank(charge) ? "" : charge);
            jResult.put("transState", StringUtils.isBlank(transState) ? "" : transState);
            jResult.put("affirmState", StringUtils.isBlank(affirmState) ? "" : affirmState);
            // Missing or blank elements are stored as empty strings, so callers can read every key
            // without a null check.
            jResult.put("remark1", StringUtils.isBlank(remark1) ? "" : remark1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jResult;
    }


    //获取指定标签名的标签值
    private String getSubElementText(Element parentEl, String tag) throws Exception {
        // Returns null when the tag is absent and the raw text when it is present, which may be
        // empty.
        Element subEl = getSubElement(parentEl, tag);
        if (subEl == null) {
            return null;
        }
        return subEl.getText();
    }


    //获取指定标签名的标签元素
    private Element getSubElement(Element element, String tag) throws Exception {
        // A null parent or a blank tag gives null rather than an exception. Otherwise dom4j
        // returns the first child with that name, or null.
        if (null == element || StringUtils.isBlank(tag))
            return null;
        return element.element(tag);
    }

}
