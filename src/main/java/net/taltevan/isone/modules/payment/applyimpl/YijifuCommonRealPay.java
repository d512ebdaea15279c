/*
 * Connects the system's payment records to an external payment gateway. getPayHTML loads the
 * merchant parameters, builds an MD5-signed form of hidden fields for the browser to post to the
 * gateway, and queues a status query. getFromBank checks a gateway callback's result fields and
 * signature, then marks the stored record paid. refund posts a signed refund request, verifies the
 * JSON reply, writes the outcome into the refund document and queues a refund query. Configuration
 * lives in instance fields that each entry point reloads from the merchant parameters before use,
 * and all outgoing signatures come from getContent.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.YiJiFuPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.YiJiFuRefundQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 易极付通用接口
 */
public class YijifuCommonRealPay extends AbstractPayInterface {

    /**
     * Defaults used when the merchant parameters omit a value. getPaymentParam overwrites
     * protocol, version, signType, currency and charset only when they are configured. refund and
     * query never call it, so they read whatever these fields currently hold.
     */
    private String payGateway = "", protocol = "httpPost", service = "commonTradePay", version = "1.0", partnerId = "", signType = "MD5", charset = "utf-8";
    private String returnUrl = "", notifyUrl = "";
    private String key = "";
    private String currency = "CNY";

    /**
     * refundUrl falls back to payGateway when blank. refundService keeps "tradeRefund" unless a
     * non-blank "refundService" parameter is configured.
     */
    private String refundUrl = "", refundService = "tradeRefund", refundNotifyUrl = "";

    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        // msg serves as the error text; any non-empty value is returned to the caller in place of
        // the HTML.
        String msg = "";
        StringBuffer html = new StringBuffer();
        // Collected through every path and written once in the finally block.
        StringBuffer bufferLogs = new StringBuffer("【^-^】易极付网页跳转支付提交表单开始:\n");
        try {
            String paymentId = jRealPayRec.optString("paymentId");
            // Loads the configuration into the fields. A non-empty result names the first missing
            // required parameter and ends the call before any HTML is built.
            msg = getPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            String orderNo = jRealPayRec.optString("outerId");
            String tradeAmount = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount")); //price format in 2 digits number, get the price string in Yuan
            String tradeName = "下单支付";
            // The seller is the merchant partner itself.
            String sellerUserId = partnerId;

            String orderIds = jRealPayRec.optString("orderIds");
            // A blank orderIds string splits into an empty array, which leaves goodsClauses as an
            // empty JSON array.
            String idsArray[] = StringUtils.split(orderIds, ",");
            List<String> ids = Arrays.asList(idsArray);

            JSONArray goodsClauses = new JSONArray();
            JSONObject jOrder = null, jItem = null, jRecord = null;
            JSONArray jOrderItems = null;
            // Every item of every listed order becomes one clause carrying outId, name and
            // quantity.
            for (String orderId : ids) {
                jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                jOrderItems = OrderUtil.getItems(jOrder); //may be many items
                for (int i = 0; i < jOrderItems.length(); i++) {
                    jItem = jOrderItems.optJSONObject(i);
                    jRecord = new JSONObject();
                    jRecord.put("outId", jItem.optString("productId"));
                    // Apostrophes are stripped from names so that, after the quote swap below,
                    // single quotes appear only as JSON string delimiters.
                    jRecord.put("name", StringUtils.replace(OrderItemUtil.getItemName(jItem), "'", ""));
                    jRecord.put("quantity", jItem.optString("amount"));
                    goodsClauses.put(jRecord);
                }
            }

            String goodsClausesStr = goodsClauses.toString();
            goodsClausesStr = StringUtils.replace(goodsClausesStr, "\"", "\'"); //double quotes would break the hidden input's value attribute

            // Exactly these entries are signed, and the same values are written into the form
            // below. If a field is changed in one place and not the other, the form will not match
            // the signature.
            Map params = new ConcurrentHashMapExt();
            params.put("protocol", protocol);
            params.put("service", service);
            params.put("version", version);
            params.put("partnerId", partnerId);
            params.put("returnUrl", returnUrl);
            params.put("notifyUrl", notifyUrl);
            params.put("signType", signType);
            params.put("currency", currency);
            params.put("orderNo", orderNo);
            // orderNo and outOrderNo both carry the record's outerId, which query later sends as
            // outOrderNo.
            params.put("outOrderNo", orderNo);//商户订单号
            params.put("tradeAmount", tradeAmount);
            params.put("tradeName", tradeName);
            params.put("sellerUserId", sellerUserId);
            params.put("goodsClauses", goodsClausesStr);

            // Signs the sorted key=value string with the key appended. goodsClauses is signed in
            // its single-quote form, the same text the form submits.
            String sign = Md5Encrypt.md5(getContent(params, key), "utf-8");

            // Each hidden field below mirrors one signed parameter, plus the sign itself, which is
            // not part of the signed string.
            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + payGateway + "\"/>");
            html.append("<input type = \"hidden\" name = \"protocol\" value = \"" + protocol + "\"/>");
            html.append("<input type = \"hidden\" name = \"service\" value = \"" + service + "\"/>");
            html.append("<input type = \"hidden\" name = \"version\" value = \"" + version + "\"/>");
            html.append("<input type = \"hidden\" name = \"partnerId\" value = \"" + partnerId + "\"/>");
            html.append("<input type = \"hidden\" name = \"returnUrl\" value = \"" + returnUrl + "\"/>");
            html.append("<input type = \"hidden\" name = \"notifyUrl\" value = \"" + notifyUrl + "\"/>");
            html.append("<input type = \"hidden\" name = \"signType\" value = \"" + signType + "\"/>");
            html.append("<input type = \"hidden\" name = \"currency\" value = \"" + currency + "\"/>");
            html.append("<input type = \"hidden\" name = \"orderNo\" value = \"" + orderNo + "\"/>");
            html.append("<input type = \"hidden\" name = \"tradeAmount\" value = \"" + tradeAmount + "\"/>");
            html.append("<input type = \"hidden\" name = \"tradeName\" value = \"" + tradeName + "\"/>");
            html.append("<input type = \"hidden\" name = \"sellerUserId\" value = \"" + sellerUserId + "\"/>");
            html.append("<input type = \"hidden\" name = \"outOrderNo\" value = \"" + orderNo + "\"/>");
            html.append("<input type = \"hidden\" name = \"sign\" value = \"" + sign + "\"/>");
            html.append("<input type = \"hidden\" name = \"goodsClauses\" value = \"" + goodsClausesStr + "\"/>");

            // A plain submit button; the markup contains no script that submits it automatically.
            html.append("<input type=\"submit\" value=\"提交付款\"/>");
            html.append("</form>");

            bufferLogs.append("【^-^】" + html.toString() + "\n");

            // A status query is queued once the form is built, and its returned JSON is ignored.
            // query catches its own exceptions.
            query(jRealPayRec);


        } catch (Exception e) {
            // Any failure, such as a missing order or a null split result, becomes a message
            // asking the user to contact the administrator.
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        } finally {
            // Runs on every return, including the early getPaymentParam return, so each attempt is
            // logged against the record.
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
        }

        return html.toString();
    }

    /**
     * Checks the required parameters in order: payGateway, service, partnerId, key. Fields already
     * read stay updated when a later check fails. An empty string means success.
     */
    private String getPaymentParam(String paymentId) throws Exception {
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        if (hm.size() <= 0) return "支付接口参数没有配置，请与管理员联系";
        if (!hm.containsKey("payGateway")) return "参数payGateway没有配置，请与管理员联系！";
        else payGateway = (String) hm.get("payGateway");
        if (!hm.containsKey("service")) return "参数service没有配置，请与管理员联系！";
        else service = (String) hm.get("service");
        if (!hm.containsKey("partnerId")) return "参数partnerId没有配置，请与管理员联系！";
        else partnerId = (String) hm.get("partnerId");
        if (!hm.containsKey("key")) return "参数key没有配置，请与管理员联系！";
        else key = (String) hm.get("key");

        if (hm.containsKey("returnUrl")) returnUrl = (String) hm.get("returnUrl");
        // An unconfigured returnUrl keeps the field's previous value before passing through
        // PaymentUtil.getHttpUrl. The blank check applies to that helper's output.
        returnUrl = PaymentUtil.getHttpUrl(returnUrl, "/payment");
        if (StringUtils.isBlank(returnUrl)) return "参数returnUrl没有配置，请与管理员联系！";
        if (hm.containsKey("notifyUrl")) notifyUrl = (String) hm.get("notifyUrl");
        notifyUrl = PaymentUtil.getHttpUrl(notifyUrl, "/payment");
        if (StringUtils.isBlank(notifyUrl)) return "参数notifyUrl没有配置，请与管理员联系！";
        // Optional values keep their defaults, or the last loaded value, when absent.
        if (hm.containsKey("protocol")) protocol = (String) hm.get("protocol");
        if (hm.containsKey("version")) version = (String) hm.get("version");
        if (hm.containsKey("signType")) signType = (String) hm.get("signType");
        if (hm.containsKey("currency")) currency = (String) hm.get("currency");
        if (hm.containsKey("charset")) charset = (String) hm.get("charset");
        return "";
    }

    /**
     * Sorts the keys, joins them as key=value with '&', and appends privateKey with no separator.
     * For example, {b=2, a=1} with key K gives "a=1&b=2K". A null value contributes the text
     * "null".
     */
    private String getContent(Map params, String privateKey) {
        List keys = new ArrayList(params.keySet());
        Collections.sort(keys);
        String prestr = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            String value = (String) params.get(key);
            // The last pair gets no trailing '&'.
            if (i == keys.size() - 1) {
                prestr = prestr + key + "=" + value;
            } else {
                prestr = prestr + key + "=" + value + "&";
            }
        }
        return prestr + privateKey;
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            String isSuccess = request.getParameter("isSuccess");
            // Only the exact value "false" is treated as a communication failure; a blank or any
            // other value continues.
            if(StringUtils.isNotBlank(isSuccess) && StringUtils.equals("false",isSuccess)){
                String resultMessage = request.getParameter("resultMessage");
                return "通信通知失败,返回信息为" + URLDecoder.decode(resultMessage,"utf-8");
            }
            String resultCode = request.getParameter("resultCode");
            // The business result must be exactly EXECUTE_SUCCESS before the signature is even
            // checked.
            if(!StringUtils.equals("EXECUTE_SUCCESS",resultCode)){
                String resultMessage = request.getParameter("resultMessage");
                return "错误代码为" + resultCode + ",返回信息为" + URLDecoder.decode(resultMessage,"utf-8");
            }
            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Only the key is reloaded here; the other fields are not needed to verify the
            // callback.
            key = (String) hm.get("key");
            String realPayRecId = jRealPayRec.getString("id");
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
            if (rpr == null) return "支付记录不存在，请与管理员联系！";
            String signMsg = request.getParameter("sign");
            // Rebuilds every request parameter, including sign, as a single string for
            // Alipay_fuction.sign to compare against.
            Map params = new ConcurrentHashMapExt();
            Map requestParams = request.getParameterMap();
            Iterator it = requestParams.keySet().iterator();
            while(it.hasNext()){
                String name = (String) it.next();
                String values[] = (String []) requestParams.get(name);
                String valueStr = "";
                for(int i = 0; i < values.length; i++){
                    // Multiple values are joined with commas, for example ["a","b"] becomes "a,b".
                    valueStr = (i == values.length - 1)?valueStr + values[i]:valueStr + values[i] + ",";
                }
                params.put(name,valueStr);
            }
            String localSign = Alipay_fuction.sign(params, key,"utf-8");
            if(localSign != null && signMsg.equals(localSign)){
                String tradeStatus = request.getParameter("tradeStatus");
                // A blank tradeStatus is accepted. Any other value must equal TRADE_FINISHED,
                // ignoring case.
                if(StringUtils.isNotBlank(tradeStatus) && !StringUtils.equalsIgnoreCase("TRADE_FINISHED",tradeStatus)) return "支付失败,交易状态错误，请与管理员联系！";
                String notifyTime = request.getParameter("notifyTime");
                // The paid time comes from the gateway's notifyTime in yyyy-MM-dd HH:mm:ss format,
                // not from the local clock.
                long currPayTime = DateUtil.getDateTimeFormatByString(notifyTime, "yyyy-MM-dd HH:mm:ss").getTime();
                String tranSerialNo = request.getParameter("tradeNo");
                // The paid amount is copied from the record's own needPayMoneyAmount; the
                // callback's amount is not read.
                BigDecimal LAmount = rpr.getNeedPayMoneyAmount();
                // The gateway's tradeNo is kept as the bank serial; refund later sends it back as
                // tradeNo.
                rpr.setBankSN(tranSerialNo);
                rpr.setPaidMoneyAmount(LAmount);
                rpr.setPayState("paid");
                rpr.setPaidTime(currPayTime);
                IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
            }else{
                return "支付失败,sign签名失败，请与管理员联系！";
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
        }
        return errorMsg;
    }

    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();
        try {
            String realPayRecId = jRefundRec.optString("realPayRecId");
            bufferLogs.append("【^-^】易极付退款开始,支付Id为" + realPayRecId + "\n");
            if(StringUtils.isBlank(realPayRecId)){
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在\n");
                return QueryHelper.getReturnInfo(false,"退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }
            // Maps the external realPayRecId to the stored record's id through the order service.
            String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
            if(StringUtils.isBlank(realPayRecInnerId)){
                bufferLogs.append("【^-^】找不到对应的支付记录ID\n");
                return QueryHelper.getReturnInfo(false,"找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
            }
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
            if (rpr == null) {
                bufferLogs.append("【^-^】支付记录不存在\n");
                return QueryHelper.getReturnInfo(false,"找不到支付记录ID是:" + realPayRecInnerId + "对应的支付记录，请与管理员联系！");
            }
            // Uses the same long unit as the payment amount and is converted by
            // PriceUtil.getMoneyValue when sent. Zero, negative or absent values are rejected.
            long refundMoney = jRefundRec.optLong("money");//退款金额
            if (refundMoney <= 0) {
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }
            String refundRecId = jRefundRec.optString("id");
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // Replaces the passed-in record with the one stored in the refund document. If it is
            // not found, jRefundRec is null when the finally block logs, and that call has its own
            // try.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);//退款记录
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }
            String state = jRefundRec.optString("state");
            // State "1" is what a SUCCESS reply sets below, so a repeated call reports success
            // without contacting the gateway.
            if(StringUtils.equals("1",state)){
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }

            String paymentId = rpr.getPaymentId();
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Fresh configuration for the payment method that made the original payment.
            payGateway = (String) hm.get("payGateway");
            refundUrl = (String) hm.get("refundUrl");
            partnerId = (String) hm.get("partnerId");
            key = (String) hm.get("key");
            refundNotifyUrl = (String) hm.get("refundNotifyUrl");
            if(StringUtils.isNotBlank(refundNotifyUrl)){
                refundNotifyUrl =  PaymentUtil.getHttpUrl(refundNotifyUrl, "/payment");
            }

            if(StringUtils.isBlank(refundUrl)) refundUrl = payGateway;
            String refundServicePara = (String) hm.get("refundService");
            if(StringUtils.isNotBlank(refundServicePara)) refundService = refundServicePara;
            // Both numbers join a yyyyMMddHHmmss timestamp with four random digits in opposite
            // orders. For example, digits 4821 and timestamp T give orderNo "T4821" and outOrderNo
            // "4821T", 18 characters each.
            String currDate = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            String randomNum = RandomStringUtils.randomNumeric(4);
            String out_refund_no = currDate + randomNum;
            String outOrderNo = randomNum + currDate;
            Map params = new ConcurrentHashMapExt();
            params.put("protocol",protocol);
            params.put("service",refundService);
            params.put("version",version);
            params.put("partnerId",partnerId);
            params.put("signType",signType);
            params.put("currency",currency);
            params.put("orderNo",out_refund_no);
            params.put("outOrderNo",outOrderNo);
            // References the gateway trade recorded as bankSN by getFromBank.
            params.put("tradeNo",rpr.getBankSN());
            params.put("refundAmount",PriceUtil.getMoneyValue(refundMoney));
            params.put("refundTime",DateUtil.getShortDate(System.currentTimeMillis()));
            // notifyUrl is signed and sent only when a refund notify URL is configured.
            if(StringUtils.isNotBlank(refundNotifyUrl)){
                params.put("notifyUrl",refundNotifyUrl);
            }
            // Falls back to the default text when the refund document has no reason object.
            String reason = "其它原因";
            JSONObject jReason = jRefundDoc.optJSONObject("reason");
            if(jReason != null) reason = jReason.optString("name");
            params.put("refundReason",reason);

            // The sign is computed before it is added to the map, so it is not part of the signed
            // string.
            String sign = Md5Encrypt.md5(getContent(params, key), "utf-8");
            params.put("sign",sign);

            bufferLogs.append("【^-^】请求的报文为:" + params.toString() + "\n");
            bufferLogs.append("【^-^】请求地址为:" + refundUrl + "\n");
            // The reply must parse as JSON; otherwise the constructor throws and the catch block
            // reports the exception.
            String result = HttpUtil.post(refundUrl, params);
            bufferLogs.append("【^-^】返回的报文结果为:" + result + "\n");

            JSONObject jRetResult = new JSONObject(result);
            String isSuccess = jRetResult.optString("success");
            // Only an explicit "false" in success ends the call here, before the signature is
            // checked.
            if(StringUtils.isNotBlank(isSuccess) && StringUtils.equals("false",isSuccess)){
                String resultMessage = jRetResult.optString("resultMessage");
                String msg = "通信通知失败,返回信息为" + URLDecoder.decode(resultMessage,"utf-8");
                bufferLogs.append("【^-^】" + msg + "\n");
                return QueryHelper.getReturnInfo(false, msg);
            }

            // The reply's signature is checked before its resultCode or refundStatus is trusted.
            boolean verifyOk = verifySign(jRetResult.getObjectMap(),key);
            if(!verifyOk) {
                bufferLogs.append("【^-^】返回报文验签sign失败\n");
                return QueryHelper.getReturnInfo(false, "返回报文验签不通过");
            }

            String resultCode = jRetResult.optString("resultCode");
            if(!StringUtils.equals("EXECUTE_SUCCESS",resultCode)){
                String resultMessage = jRetResult.optString("resultMessage");
                String msg = "错误代码为" + resultCode + ",返回信息为" + URLDecoder.decode(resultMessage,"utf-8");
                bufferLogs.append("【^-^】" + msg + "\n");
                return QueryHelper.getReturnInfo(false, msg);
            }
            // SUCCESS sets state 1, PROCESSING sets state 2, and any other status sets state 3.
            String refundStatus = jRetResult.optString("refundStatus");//退款状态
            if(StringUtils.equals("SUCCESS",refundStatus)) {
                String refundAmt = jRetResult.optString("refundAmount");
                jRefundRec.put("serialNo", jRetResult.optString("tradeNo"));
                jRefundRec.put("state", "1");
                // money and factRefundPrice take the reply's refundAmount scaled by
                // PriceUtil.multiply100, while fMoney keeps the reply's own string.
                jRefundRec.put("money", PriceUtil.multiply100(refundAmt));
                jRefundRec.put("factRefundPrice", PriceUtil.multiply100(refundAmt));
                try {
                    jRefundRec.put("fMoney", refundAmt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bufferLogs.append("【^-^】退款成功！\n");
            }else if (StringUtils.equals("PROCESSING",refundStatus)){
                jRefundRec.put("state", "2");//处理中
                bufferLogs.append("【^-^】退款处理中！\n");
            }else{
                jRefundRec.put("state", "3");
                bufferLogs.append("【^-^】退款失败！\n");
            }
            jRefundRec.put("refundOrderTime", System.currentTimeMillis());
            // The record is appended only when refundInfo is empty.
            if(jRefundInfo.length() == 0) {
                jRefundInfo.put(jRefundRec);
            }
            jRefundDoc.put("refundInfo",jRefundInfo);
            // Recomputes the document's refund state from its records, then saves it as user
            // "u_sys".
            RefundOrderUpdateUtil.setRefundState(jRefundDoc,"u_sys");
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            String retOrderNo = jRetResult.optString("outOrderNo");
            // Links the reply's outOrderNo to refundRecId under the relYijifuCommonPay prefix.
            RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relYijifuCommonPay.name(),retOrderNo,refundRecId);

            //查询任务
            JSONObject jParam = new JSONObject();
            // A refund query is queued for every reply that reaches this point, including failed
            // ones. It carries the signing key, gateway and the identifiers of the payment, refund
            // document and refund record.
            jParam.put("service","tradePolymerQuery");
            jParam.put("version",version);
            jParam.put("partnerId",partnerId);
            jParam.put("signType",signType);
            jParam.put("charset",charset);
            jParam.put("key", key);
            jParam.put("payGateway",payGateway);
            jParam.put("payInterfaceId",rpr.getPayInterfaceId());
            jParam.put("refundRecId",refundRecId);
            jParam.put("refundDocId",refundDocId);
            jParam.put("payRecId", rpr.getOuterId());
            jParam.put("tradeNo", jRetResult.optString("tradeNo"));
            YiJiFuRefundQueryTask.addTaskQueue(jParam.toString());

            // A refund still processing counts as accepted; the record's state tells it from a
            // finished one. A failed refund is reported as failed.
            if (StringUtils.equals("3", jRefundRec.optString("state"))) {
                return QueryHelper.getReturnInfo(false, "退款失败,退款状态为:" + refundStatus);
            }
            jResult.put("success", true);
            jResult.put("msg", "退款成功");
        } catch (Exception e) {
            // Any exception yields a failure result carrying its message; the document may already
            // have been saved if the failure came after the update.
            String error = "【^-^】请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                // Logging sits in its own try so a logging error cannot replace the result being
                // returned.
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jResult;
    }

    /**
     * Rebuilds the reply as strings and compares its sign with a locally computed signature.
     * Returns false on a mismatch or a null local signature.
     */
    private boolean verifySign(Map requestParams,String key) throws Exception{
        Map params = new ConcurrentHashMapExt();
        String signMsg = (String) requestParams.get("sign");
        Iterator it = requestParams.keySet().iterator();
        while(it.hasNext()){
            String name = (String) it.next();
            // Non-string JSON values, such as numbers, are converted with String.valueOf.
            String valueStr = String.valueOf(requestParams.get(name));
            if(StringUtils.equals("refundAmount",name)) {
                // Forces two decimals so the value matches the form the gateway signed: a parsed
                // 10.5 becomes "10.50". setScale(2) without a rounding mode throws for values with
                // more than two decimals.
                valueStr = new BigDecimal(valueStr).setScale(2).toString();
            }
            params.put(name,valueStr);
        }
        String localSign = Alipay_fuction.sign(params, key,"utf-8");
        if(localSign != null && signMsg.equals(localSign)) return true;
        return false;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        try {
            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            payGateway = (String) hm.get("payGateway");
            partnerId = (String) hm.get("partnerId");
            key = (String) hm.get("key");

            JSONObject jParam = new JSONObject();
            jParam.put("service","tradePolymerQuery");
            jParam.put("version",version);
            jParam.put("partnerId",partnerId);
            jParam.put("signType",signType);
            jParam.put("charset",charset);
            jParam.put("key", key);
            jParam.put("payGateway",payGateway);
            // payInterfaceId and payRecId are passed through from the record.
            jParam.put("payInterfaceId",jPayRec.optString("payInterfaceId"));
            jParam.put("payRecId",jPayRec.optString("outerId"));
            jParam.put("outOrderNo",jPayRec.optString("outerId"));
            YiJiFuPayQueryTask.addTaskQueue(jParam.toString());
        }catch (Exception e){
            e.printStackTrace();
            // A configuration lookup failure is returned as a failure result instead of being
            // thrown.
            return QueryHelper.getReturnInfo(false,"出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        return QueryHelper.getReturnInfo(true,"加入查询队列成功");
    }


}
