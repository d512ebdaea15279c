/*
 * Handles payments and refunds through a payment gateway, configured per paymentId. getPayHTML
 * checks the merchant configuration, signs the order fields with the merchant private key and
 * returns an HTML form that posts them to actionUrl. getFromBank verifies the gateway's signed
 * payment result and marks the payment record paid. refund signs a refund request, posts it over
 * HTTP and parses the key=value reply from the page body; updateRefundDoc then applies that reply,
 * and refundNotify sends asynchronous notifications through it too. Most methods store
 * configuration and derived order values in instance fields, so later calls on the same object
 * read what earlier calls left there.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import chinapay.PrivateKey;
import chinapay.SecureLink;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.util.FileReaderUtil;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.CPHttpConnection;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.ChinaPayUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.Http;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.HttpSSL;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.ChinaPayQueryTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the AbstractPayInterface operations for this gateway, keeping per-call values in
 * fields rather than in locals.
 */
public class ChinaPayRealPay extends AbstractPayInterface {

    /**
     * Merchant number read from configuration; it starts every signed string and is overwritten by
     * each method that reads configuration.
     */
    private String merId = "";

    /**
     * Order number sent to the gateway: the record id without its first 6 characters, padded or
     * cut to exactly 16 characters by getNumberString.
     */
    private String ordId = "";

    /**
     * This default holds only until configuration supplies curyId; the value is both signed and
     * posted as CuryId.
     */
    private String curyId = "156"; //交易币种，非必填

    /**
     * Set to the current day as yyyyMMdd when paying, and to the payment record's paid day when
     * refunding; query forwards whatever the last call left here.
     */
    private String transDate = ""; //交易日期

    /**
     * Signed and posted in the pay path; refund signs and sends its own local transType instead of
     * this field.
     */
    private String transType = "0001"; //消费交易

    /**
     * Configuration overrides this default; getPayHTML compares it against specific values to
     * choose which fields are signed and which inputs are emitted.
     */
    private String version = "20100304"; //定单请求接口版本号

    /**
     * Sent as Version in the refund request; judgePaymentParam requires it in configuration and
     * overwrites this default.
     */
    private String refund_version = "20070129";  //退款接口版本号

    private String bgRetUrl = "";

    private String pageRetUrl = "";

    /**
     * Comes from the payment record's bankCode when present, otherwise from configuration.
     */
    private String gateId = ""; //支付网关号

    /**
     * Holds the payment record's outerId after getPayHTML and the refund record id after refund;
     * it is part of both signed strings.
     */
    private String priv1 = ""; //商户私有域

    /**
     * Signature that SecureLink.Sign produces over the concatenated order fields, posted as
     * ChkValue.
     */
    private String chkValue = "";

    /**
     * Passed as the usage argument to PrivateKey.buildKey; refund passes its own local zero
     * instead.
     */
    private int keyUsage = 0;

    /**
     * Key file used with merId to sign outgoing payment and refund requests.
     */
    private String merKeyFile = "";  //商户证书

    /**
     * Key file used with the fixed merchant id to verify signed replies in getFromBank and
     * updateRefundDoc.
     */
    private String pubKeyFile = "";  //银联证书

    /**
     * Form action for the payment page; judgePaymentParam also sets it, though refund posts to
     * refund_url.
     */
    private String actionUrl = "";

    /**
     * Client address from the record's ip field; it is signed and posted only for one version
     * value.
     */
    private String clientIp = "";

    /**
     * Endpoint that refund posts its signed query string to.
     */
    private String refund_url = "";  //退款接口地址

    /**
     * Sent as ReturnURL in the refund request after PaymentUtil.getHttpUrl is applied to it with
     * /payment.
     */
    private String refund_return_url = "";

    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        StringBuffer bufferLogs = new StringBuffer(" 中国电子银联支付接口开始:\n");
        StringBuffer html = new StringBuffer();
        String msg = "";
        try {

            String paymentId = jRealPayRec.optString("paymentId");  //商户的一段配置
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            if (hm.size() <= 0) {
                bufferLogs.append("支付接口参数没有配置，请与管理员联系\n");
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            if (!hm.containsKey("actionUrl")) {
                bufferLogs.append("支付网关地址参数actionUrl没有配置，请与管理员联系\n");
                msg = "支付网关地址参数actionUrl没有配置，请与管理员联系！";
                return msg;
            } else {
                actionUrl = (String) hm.get("actionUrl");
            }
            if (!hm.containsKey("merId")) {
                bufferLogs.append("服务类型参数merId没有配置，请与管理员联系\n");
                msg = "服务类型参数merId没有配置，请与管理员联系！";
                return msg;
            } else {
                merId = (String) hm.get("merId");
            }

            // curyId and transType are optional; when absent the field keeps its current value,
            // which is the declared default only on an object that no earlier call has changed.
            if (hm.containsKey("curyId"))
                curyId = (String) hm.get("curyId");

            if (hm.containsKey("transType"))
                transType = (String) hm.get("transType");

            if (!hm.containsKey("version")) {
                bufferLogs.append("服务类型参数version没有配置，请与管理员联系\n");
                msg = "服务类型参数version没有配置，请与管理员联系！";
                return msg;
            } else
                version = (String) hm.get("version");

            // Reset first so that a missing value returns early with the field empty instead of
            // holding an earlier call's URL.
            bgRetUrl = "";  //非空
            if (!hm.containsKey("bgRetUrl")) {
                bufferLogs.append("支付完成通知接收URL参数bgRetUrl没有配置，请与管理员联系\n");
                msg = "支付完成通知接收URL参数bgRetUrl没有配置，请与管理员联系！";
                return msg;
            } else {
                bgRetUrl = (String) hm.get("bgRetUrl");
                // The configured value goes through PaymentUtil.getHttpUrl with /payment; a blank
                // result counts as bad configuration and stops the call.
                bgRetUrl = PaymentUtil.getHttpUrl(bgRetUrl, "/payment");
                if (StringUtils.isBlank(bgRetUrl)) {
                    bufferLogs.append("参数bgRetUrl配置不正确，请与管理员联系\n");
                    msg = "参数bgRetUrl配置不正确，请与管理员联系！";
                    return msg;
                }
            }
            pageRetUrl = ""; //非空
            if (!hm.containsKey("pageRetUrl")) {
                bufferLogs.append("支付完成后跳转返回的网址URL参数pageRetUrl没有配置，请与管理员联系\n");
                msg = "支付完成后跳转返回的网址URL参数pageRetUrl没有配置，请与管理员联系！";
                return msg;
            } else {
                pageRetUrl = (String) hm.get("pageRetUrl");
                pageRetUrl = PaymentUtil.getHttpUrl(pageRetUrl, "/payment");
                if (StringUtils.isBlank(pageRetUrl)) {
                    msg = "参数pageRetUrl配置不正确，请与管理员联系！";
                    bufferLogs.append("参数pageRetUrl配置不正确，请与管理员联系\n");
                    return msg;
                }
            }
            // A bank code on the record wins over the configured gateId; if neither is present,
            // gateId keeps its previous value.
            if (StringUtils.isNotBlank(jRealPayRec.optString("bankCode"))) {
                gateId = jRealPayRec.optString("bankCode"); //非必填 银联支付网关号 网银支付才用到
            } else if (hm.containsKey("gateId"))
                gateId = (String) hm.get("gateId");

            if (!hm.containsKey("merKeyFile")) {
                bufferLogs.append("签名证书没配置，请与管理员联系\n");
                msg = "签名证书没配置，请与管理员联系！";
                return msg;
            } else
                merKeyFile = (String) hm.get("merKeyFile");


            clientIp = jRealPayRec.optString("ip");  //交易的客户端真实地址 ，为了消费或查询时出现冲正时需要确定的客户端环境。
            // outerId serves both as Priv1 and as the source of OrdId.
            String payRecId = jRealPayRec.optString("outerId");   //支付接口的编号 不要逆序存
            priv1 = payRecId;   //非必填 商户私有域 可做备注

            //订单号码，纯数字 ,长度为16位，不足16位在前面添0
            int length = payRecId.length();
            // Drops the first 6 characters; an outerId shorter than 6 throws and ends in the
            // generic error below. Example: outerId ABCDEF42 gives alias 42 and ordId
            // 0000000000000042.
            String alias = payRecId.substring(6, length);
            ordId = getNumberString(alias, 16);

            transDate = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMdd");  //交易日期

            String transAmt = "";  //交易金额
            // needPayMoneyAmount is used as text: 1500 becomes 000000001500, and a value longer
            // than 12 characters keeps only its last 12.
            transAmt = getNumberString(jRealPayRec.optString("needPayMoneyAmount"), 12);

            //获取私钥证书
            boolean validKey = false;
            PrivateKey key = new PrivateKey();
            // Loads the merchant key file for merId; a false result stops the call before anything
            // is signed.
            validKey = key.buildKey(merId, keyUsage, merKeyFile);
            if (!validKey) {
                msg = "无效的私钥证书，请与管理员联系";
                bufferLogs.append("无效的私钥证书，请与管理员联系\n");
                return msg;
            }

            SecureLink secureLink = new SecureLink(key);
            StringBuffer origMsg = new StringBuffer();

            // The signature covers this exact concatenation with no separators, so field order and
            // content must stay identical to the values posted in the form below.
            origMsg.append(merId);
            origMsg.append(ordId);
            origMsg.append(transAmt);
            origMsg.append(curyId);
            origMsg.append(transDate);
            origMsg.append(transType);
            // Only for the version value tested here are version, both return URLs and gateId
            // included in the signed text; for other versions they are posted but not signed.
            if (StringUtils.equals("20141120", version)) {
                origMsg.append(version);
                origMsg.append(bgRetUrl);
                origMsg.append(pageRetUrl);
                origMsg.append(gateId);
            }
            origMsg.append(priv1);
            // ClientIp is signed, and posted below, only for this version value, so signed content
            // and form inputs stay in step.
            if ("20100304".equals(version)) {
                origMsg.append(clientIp);
            }

            chkValue = secureLink.Sign(origMsg.toString());

            // Each input repeats a value prepared above; changing one here without changing the
            // signing block would make the posted fields disagree with ChkValue.
            html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='" + actionUrl + "'>");
            html.append("<input name='MerId' type='hidden' value='" + merId + "'>");
            html.append("<input name='OrdId' type='hidden' value='" + ordId + "'>");
            html.append("<input name='TransAmt' type='hidden' value='" + transAmt + "'>");
            html.append("<input name='CuryId' type='hidden' value='" + curyId + "'>");
            html.append("<input name='TransDate' type='hidden' value='" + transDate + "'>");
            html.append("<input name='TransType' type='hidden' value='" + transType + "'>");
            html.append("<input name='Version' type='hidden' value='" + version + "'>");
            html.append("<input name='BgRetUrl' type='hidden' value='" + bgRetUrl + "'>");
            html.append("<input name='PageRetUrl' type='hidden' value='" + pageRetUrl + "'>");
            html.append("<input name='GateId' type='hidden' value='" + gateId + "'>");
            html.append("<input name='Priv1' type='hidden' value='" + priv1 + "'>");
            if ("20100304".equals(version)) {
                html.append("<input name='ClientIp' type='hidden' value='" + clientIp + "'>");
            }
            html.append("<input name='ChkValue' type='hidden' value='" + chkValue + "'>");
            html.append("<input type='submit' id='chinaPayButton' name='submitBtn' style='cursor:pointer;'>");
            html.append("</form>");

            //配置了查询地址时加入查询队列
            if (hm.containsKey("query_url"))
                this.query(jRealPayRec);

            bufferLogs.append("请求报文是:\n").append(html).append("\n请求结束");
        } catch (Exception e) {
            // Any exception, such as a short outerId or a key-loading failure, replaces the result
            // with this generic message; the stack trace goes to standard error.
            msg = "支付接口参数有误，请与管理员联系";
            bufferLogs.append("支付接口参数有误，请与管理员联系\n");
            e.printStackTrace();
            return msg;
        } finally {
            // Runs on every return path, including the early validation returns, so each attempt
            // is logged against the payment record.
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
        }
        return html.toString();
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject realPayRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {

            String paymentId = realPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            if (hm.size() > 0) {
                if (hm.containsKey("merId")) {
                    merId = (String) hm.get("merId");
                } else {
                    errorMsg = "服务类型参数merId没有配置，请与管理员联系！";
                    return errorMsg;
                }

                if (hm.containsKey("pubKeyFile")) {
                    pubKeyFile = (String) hm.get("pubKeyFile");
                } else {
                    errorMsg = "签名公钥没有配置，请与管理员联系！";
                    return errorMsg;
                }

                String orderno = request.getParameter("orderno");
                String transDate = request.getParameter("transdate");
                String chkValue = request.getParameter("checkvalue");
                String status = request.getParameter("status");
                String amt = request.getParameter("amount");
                String transType = request.getParameter("transtype");
                String curyId = request.getParameter("currencycode");

                PrivateKey key = new PrivateKey();
                String merIdFC = "999999999999999";   //为固定值 “999999999999999” 银联提供
                // The verification key is built from the fixed merchant id above and the
                // configured public key file, not from merId.
                boolean isValidKey = key.buildKey(merIdFC, keyUsage, pubKeyFile);
                if (isValidKey) {
                    SecureLink secureLink = new SecureLink(key);
                    // Checks checkvalue against the listed reply fields for the configured merId;
                    // a false result leaves the record untouched.
                    boolean isValidRespon = secureLink.verifyTransResponse(merId, orderno, amt, curyId, transDate, transType, status, chkValue);
                    if (isValidRespon) {
                        String payRecId = realPayRec.optString("outerId");
                        // Both sides are normalized the same way as in getPayHTML before they are
                        // compared. Example: outerId ABCDEF42 and orderno 42 both become
                        // 0000000000000042, and amounts 1500 and 000000001500 both become
                        // 000000001500.
                        String expectedOrdId = getNumberString(payRecId.substring(6, payRecId.length()), 16);
                        String expectedAmt = getNumberString(realPayRec.optString("needPayMoneyAmount"), 12);
                        boolean isMatchedRec = orderno != null && amt != null
                                && expectedOrdId.equals(getNumberString(orderno.trim(), 16))
                                && expectedAmt.equals(getNumberString(amt.trim(), 12));
                        // A mismatch is reported before the status is looked at; only status 1001
                        // on a matching record changes anything, and any other status is returned
                        // as an error.
                        if (!isMatchedRec) {
                            errorMsg = "返回的订单号或金额与支付记录不一致！订单号为："
                                    + realPayRec.optString("orderAliasCodes")
                                    + ",支付单Id为:" + realPayRec.optString("id");
                        } else if ("1001".equals(status)) {

                            String id = realPayRec.optString("id");  //支付记录的id
                            String tranSerialNo = orderno; //交易流水号  发卡行提供给持卡人的交易凭证
                            realPayRec.put("bankSN", tranSerialNo);
                            // amt must be a plain integer string here, because Long.parseLong
                            // throws on anything else and the catch turns that into the generic
                            // notification failure.
                            long LAmount = Long.parseLong(amt);
                            BigDecimal amountBigDec = new BigDecimal(LAmount);
                            realPayRec.put("paidMoneyAmount", amountBigDec);

                            //纠正支付记录中的支付状态及支付时间
                            RealPayRecord rpr = (RealPayRecord) Util.bytesToBean(realPayRec.toString().getBytes("utf-8"), RealPayRecord.class);
                            rpr.setPayState("paid");
                            rpr.setPaidTime(System.currentTimeMillis());
                            // Saves the converted record, which carries bankSN and paidMoneyAmount
                            // from the JSON plus the paid state and current time set just above.
                            IsoneModulesEngine.realPayRecordService.updateRealPayRecord(id, rpr);
                        } else {
                            errorMsg = "返回状态(" + status + ")检验不通过！订单号为："
                                    + realPayRec.optString("orderAliasCodes")
                                    + ",支付单Id为:" + realPayRec.optString("id");
                        }
                    } else {
                        errorMsg = "签名失败，请与管理员联系";
                    }
                } else {
                    errorMsg = "无效的公钥证书，请与管理员联系";
                }
            } else {
                errorMsg = "支付接口参数没有配置，请与管理员联系";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is reported as this generic message rather than rethrown.
            errorMsg = "数据通知处理失败，请与管理员联系";
        }
        return errorMsg;
    }

    /**
     * @param jRefundRec 退款记录
     * @功能说明： 退款接口
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // The result is a JSON object with success and msg; each lookup failure returns early with
        // its message, and the finally block logs bufferLogs against the refund record on every
        // path.
        JSONObject jResult = new JSONObject();
        Map<String, String> params = null;
        StringBuffer bufferLogs = new StringBuffer(" 中国电子银联退款接口开始:\n");
        try {
            String realPayRecId = jRefundRec.optString("realPayRecId");   //从退款记录中取支付记录id
            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("退款信息缺少参数 realPayRecId ，请与管理员联系！\n");
                return getReturnInfo(Boolean.FALSE, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }

            // The refund record's realPayRecId is mapped to an internal id, which loads the
            // payment record whose paid time becomes TransDate.
            String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
            if (StringUtils.isBlank(realPayRecInnerId)) {
                bufferLogs.append("找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！\n");
                return getReturnInfo(Boolean.FALSE, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
            }

            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId); //支付记录
            if (rpr == null) {
                bufferLogs.append("找不到 realPayRecId:" + realPayRecId + "对应的支付记录对象，请与管理员联系！\n");
                return getReturnInfo(Boolean.FALSE, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录对象，请与管理员联系！");
            }
            String paymentId = jRefundRec.optString("paymentId");   //放在退款记录里面的
            if (StringUtils.isBlank(paymentId)) {
                bufferLogs.append("退款信息中缺少 paymentId 参数\n");
                return getReturnInfo(Boolean.FALSE, "退款信息中缺少 paymentId 参数，请与管理员联系！");
            }
            //按ID查询支付接口
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            //判断支付接口参数配置是否完整
            jResult = judgePaymentParam(hm);
            // judgePaymentParam also fills merId, merKeyFile, pubKeyFile and the other fields that
            // are used below and by updateRefundDoc, so it must run before the key is built.
            if (!jResult.optBoolean("success")) {
                bufferLogs.append(jResult.optString("msg") + "\n");
                return jResult;
            }

            if (hm.containsKey("refund_url")) {
                refund_url = (String) hm.get("refund_url");
            } else {
                bufferLogs.append("退款地址没配置，请与管理员联系！\n");
                return getReturnInfo(Boolean.FALSE, "退款地址没配置，请与管理员联系！");
            }

            if (!hm.containsKey("refund_return_url")) {
                bufferLogs.append("退款通知地址没配置，请与管理员联系！\n");
                return getReturnInfo(Boolean.FALSE, "退款通知地址没配置，请与管理员联系！");
            }
            refund_return_url = (String) hm.get("refund_return_url");
            refund_return_url = PaymentUtil.getHttpUrl(refund_return_url, "/payment");

            String refundRecId = jRefundRec.optString("id");        //退款记录ID
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);    //退款单ID

            String refundAmount = jRefundRec.optString("money");  //退款金额 单位分

            long payTime = rpr.getPaidTime();
            bufferLogs.append("退款记录ID:" + refundRecId + "\n");
            bufferLogs.append("退款单ID:" + refundDocId + "\n");
            bufferLogs.append("realPayRecId:" + realPayRecId + "\n");

            // Example: money 250 becomes 000000000250, and this padded form is both signed and
            // sent.
            refundAmount = getNumberString(refundAmount, 12);
            // TransDate is the day the payment was made, taken from the payment record, not today.
            transDate = DateUtil.getStringDate(payTime, "yyyyMMdd");  //支付日期
            priv1 = refundRecId;  //退款记录ID
            //订单号码，纯数字 ,长度为16位，不足16位在前面添0
            int length = realPayRecId.length();
            // Same derivation as in the pay path: the first 6 characters are dropped, and the rest
            // is padded or cut to 16.
            String alias = realPayRecId.substring(6, length);
            ordId = getNumberString(alias, 16);

            String ChkValue = null;  //用于校验
            //获取私钥证书
            boolean buildOK = false;
            int KeyUsage = 0;         //固定值
            PrivateKey key = new PrivateKey();
            // A key-loading exception is swallowed here, so buildOK stays false and the call
            // returns the invalid-key message rather than the generic one.
            try {
                buildOK = key.buildKey(merId, KeyUsage, merKeyFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!buildOK) {
                bufferLogs.append("无效的私钥证书，请与管理员联系！\n");
                return getReturnInfo(Boolean.FALSE, "无效的私钥证书，请与管理员联系！");
            }
            String transType = "0002";   //固定值
            //	MerID + TransDate + TransType + OrderId +  RefundAmount  + Priv1
            SecureLink sl = new SecureLink(key);
            ChkValue = sl.Sign(merId + transDate + transType + ordId + refundAmount + priv1);

            // The query string carries the values that were signed, plus Version and ReturnURL,
            // which are not part of the signature.
            StringBuffer query = new StringBuffer("MerID=").append(merId).append("&OrderId=").append(ordId)
                    .append("&RefundAmount=").append(refundAmount).append("&TransDate=").append(transDate)
                    .append("&TransType=").append(transType).append("&Version=").append(refund_version)
                    .append("&ReturnURL=").append(refund_return_url).append("&Priv1=").append(priv1)
                    .append("&ChkValue=").append(ChkValue);
            String httpType = "SSL";
            String timeOut = "60000";
            // Posted over the SSL connection with a 60000 timeout. On a transport failure
            // sendHttpMsg returns an error text instead of throwing; that text has no body tags,
            // so it ends as the parse error below.
            String res = sendHttpMsg(refund_url, query.toString(), httpType, timeOut);
            bufferLogs.append("请求报文是:" + query + "\n");
            bufferLogs.append("返回报文是:" + res + "\n");
            // Only the text between the first <body> and the last </body> is used as the reply.
            String retParams = getReturnParams(res);
            if (StringUtils.isBlank(retParams)) {
                bufferLogs.append("解析返回数据有问题,返回数据是:" + res + "\n");
                return getReturnInfo(Boolean.FALSE, "解析返回数据有问题,返回数据是:" + res);
            }
            String[] result = retParams.split("&");

            //解析返回参数 key=value&key=value
            params = new HashMap<String, String>();
            for (String param : result) {
                // Each pair is split on every '=' and only the first two pieces are kept, so a
                // value containing '=' is cut at it, and a piece with no '=' maps to an empty
                // string.
                String[] values = param.split("=");
                if (values.length > 1) {
                    params.put(values[0].trim(), values[1].trim());
                } else {
                    params.put(values[0], "");
                }
            }
            // The synchronous reply goes through the same verification and state update as an
            // asynchronous notification.
            jResult = updateRefundDoc(jRefundRec, params);
            bufferLogs.append(jResult.optString("msg") + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions become a failure result carrying the exception message instead of
            // propagating.
            String error = "请求退款异常,请与管理员联系,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            return getReturnInfo(false, error);
        } finally {
            // Logging is wrapped separately, so a logging failure cannot replace the result being
            // returned.
            try {
                bufferLogs.append("^_^：系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jResult;
    }

    /**
     * @param jRealPayRec 支付记录
     * @功能说明： 订单查询接口
     */
    @Override
    public JSONObject query(JSONObject jRealPayRec) throws Exception {
        //首先得放入队列
        try {
            // Does not contact the gateway: it copies configuration plus ordId, transDate and
            // priv1 from this object's fields into a JSON task queued on ChinaPayQueryTask. Those
            // fields must therefore already hold this record's values, as they do when getPayHTML
            // calls it after setting them.
            String paymentId = jRealPayRec.optString("paymentId");  //商户的一段配置
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            query_url = (String) hm.get("query_url");
            merId = (String) hm.get("merId");
            merKeyFile = (String) hm.get("merKeyFile");
            pubKeyFile = (String) hm.get("pubKeyFile");
            version = (String) hm.get("version");

            JSONObject jParam = new JSONObject();
            jParam.put("query_url", query_url);  //查询地址
            jParam.put("payInterfaceId", jRealPayRec.optString("payInterfaceId"));
            jParam.put("payRecId", jRealPayRec.optString("outerId"));
            jParam.put("merId", merId);
            jParam.put("merKeyFile", merKeyFile);
            jParam.put("pubKeyFile", pubKeyFile);
            jParam.put("priv1", priv1);
            jParam.put("version", version);
            jParam.put("ordId", ordId);
            jParam.put("transDate", transDate);
            ChinaPayQueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while reading configuration or queuing the task returns failure with
            // its message.
            return getReturnInfo(Boolean.FALSE, "出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        return getReturnInfo(true, "加入查询队列成功");

    }

    /**
     * Checks the configuration for refund use and, as it goes, copies each value into its field;
     * it returns at the first missing required key and leaves later fields as they were. Compared
     * with getPayHTML, it also requires refund_version and pubKeyFile, and gateId comes only from
     * configuration.
     */
    private JSONObject judgePaymentParam(ConcurrentHashMapExt hm) throws Exception {

        if (hm.size() <= 0) {
            return getReturnInfo(Boolean.FALSE, "支付接口参数没有配置，请与管理员联系");
        }

        if (!hm.containsKey("actionUrl")) {
            return getReturnInfo(Boolean.FALSE, "支付网关地址参数actionUrl没有配置，请与管理员联系！");
        }
        actionUrl = (String) hm.get("actionUrl");

        if (!hm.containsKey("merId")) {
            return getReturnInfo(Boolean.FALSE, "服务类型参数merId没有配置，请与管理员联系！");
        }
        merId = (String) hm.get("merId");

        // Optional keys leave their field unchanged when absent.
        if (hm.containsKey("curyId"))
            curyId = (String) hm.get("curyId");

        if (hm.containsKey("transType"))
            transType = (String) hm.get("transType");

        if (!hm.containsKey("version")) {
            return getReturnInfo(Boolean.FALSE, "服务类型参数version没有配置，请与管理员联系！");
        }
        version = (String) hm.get("version");

        if (!hm.containsKey("refund_version")) {
            return getReturnInfo(Boolean.FALSE, "服务类型参数refund_version没有配置，请与管理员联系！");
        }
        refund_version = (String) hm.get("refund_version");

        bgRetUrl = "";  //非空
        if (!hm.containsKey("bgRetUrl")) {
            return getReturnInfo(Boolean.FALSE, "支付完成通知接收URL参数bgRetUrl没有配置，请与管理员联系！");
        } else {
            bgRetUrl = (String) hm.get("bgRetUrl");
            bgRetUrl = PaymentUtil.getHttpUrl(bgRetUrl, "/payment");
            if (StringUtils.isBlank(bgRetUrl)) {
                return getReturnInfo(Boolean.FALSE, "参数bgRetUrl配置不正确，请与管理员联系！");
            }
        }

        pageRetUrl = ""; //非空
        if (!hm.containsKey("pageRetUrl")) {
            return getReturnInfo(Boolean.FALSE, "支付完成后跳转返回的网址URL参数pageRetUrl没有配置，请与管理员联系！");
        } else {
            pageRetUrl = (String) hm.get("pageRetUrl");
            pageRetUrl = PaymentUtil.getHttpUrl(pageRetUrl, "/payment");
            if (StringUtils.isBlank(pageRetUrl)) {
                return getReturnInfo(Boolean.FALSE, "参数pageRetUrl配置不正确，请与管理员联系！");
            }
        }

        //非必填
        if (hm.containsKey("gateId"))
            gateId = (String) hm.get("gateId");

        if (!hm.containsKey("merKeyFile")) {
            return getReturnInfo(Boolean.FALSE, "签名证书没配置，请与管理员联系！");
        } else
            merKeyFile = (String) hm.get("merKeyFile");

        if (!hm.containsKey("pubKeyFile")) {
            return getReturnInfo(Boolean.FALSE, "公钥证书没配置，请与管理员联系！");
        } else
            pubKeyFile = (String) hm.get("pubKeyFile");

        JSONObject jResult = new JSONObject();
        jResult.put("success", Boolean.TRUE);
        jResult.put("msg", "检查通过");
        return jResult;
    }

    /**
     * Handles a refund result sent back by request. After confirming paymentId, merId and
     * pubKeyFile, it copies every request parameter into a map and applies the same verification
     * and state update as the synchronous refund reply.
     */
    @Override
    public JSONObject refundNotify(HttpServletRequest request, JSONObject jRefundRec) throws Exception {
        if (jRefundRec == null) {
            return getReturnInfo(Boolean.FALSE, "jRefundRec 退款记录为空，请与管理员联系");
        }

        String paymentId = jRefundRec.optString("paymentId");
        if (StringUtils.isBlank(paymentId)) {
            return getReturnInfo(Boolean.FALSE, "退款记录中没有paymentId，请与管理员联系");
        }
        //按ID查询支付接口
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        if (hm.size() <= 0) {
            return getReturnInfo(Boolean.FALSE, "支付接口参数没有配置，请与管理员联系");
        }

        if (hm.containsKey("merId")) {
            merId = (String) hm.get("merId");
        } else {
            return getReturnInfo(Boolean.FALSE, "服务类型参数merId没有配置，请与管理员联系");
        }
        if (hm.containsKey("pubKeyFile")) {
            pubKeyFile = (String) hm.get("pubKeyFile");
        } else {
            return getReturnInfo(Boolean.FALSE, "签名公钥没有配置，请与管理员联系");
        }


        Map<String, String> params = new HashMap<String, String>();
        // Only the first value of each parameter is kept, through getParameter; an exception while
        // reading parameters is printed, and the partial map is still processed.
        Enumeration enumeration = request.getParameterNames();
        if (enumeration != null) {
            try {
                String keyName = null;
                while (enumeration.hasMoreElements()) {
                    keyName = enumeration.nextElement().toString();
                    params.put(keyName, request.getParameter(keyName));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return updateRefundDoc(jRefundRec, params);
    }

    /**
     * Verifies a refund reply and records its outcome on the refund document; the caller must
     * already have set pubKeyFile. Each failed check returns a success/msg result before the
     * document is changed.
     */
    private JSONObject updateRefundDoc(JSONObject jRefundRec, Map<String, String> params) throws Exception {
        JSONObject jResult = new JSONObject();
        // Keys are read with exactly these spellings, including RefundAmout; an absent key gives
        // null, which StringBuffer.append writes as the text null.
        String responseCode = params.get("ResponseCode");
        String retMerid = params.get("MerID");
        String retProcessDate = params.get("ProcessDate");
        String retSendTime = params.get("SendTime");
        String retTransType = params.get("TransType");
        String retOrderId = params.get("OrderId");
        String retRefundAmout = params.get("RefundAmout");
        String retStatus = params.get("Status");
        String retCheckValue = params.get("CheckValue");
        String retPriv1 = params.get("Priv1");
        String message = params.get("Message");

        // The verified text is these seven values joined in this order with no separators.
        StringBuffer origMsg = new StringBuffer();
        origMsg.append(retMerid);
        origMsg.append(retProcessDate);
        origMsg.append(retTransType);
        origMsg.append(retOrderId);
        origMsg.append(retRefundAmout);
        origMsg.append(retStatus);
        origMsg.append(retPriv1);

        // Any ResponseCode other than 0, including a missing one, fails before the signature is
        // checked.
        if (!"0".equals(responseCode)) {
            jResult.put("success", Boolean.FALSE);
            jResult.put("msg", "返回状态不成功,状态码:" + responseCode + ",失败信息:" + message);
            return jResult;
        }

        boolean isValidKey = false;

        PrivateKey key = new PrivateKey();
        String merIdFC = "999999999999999";   //为固定值 “999999999999999” 银联提供
        // Verification uses the fixed merchant id and the configured public key file, as in
        // getFromBank.
        isValidKey = key.buildKey(merIdFC, keyUsage, pubKeyFile);

        if (!isValidKey) {
            return getReturnInfo(Boolean.FALSE, "无效的公钥证书，请与管理员联系！");
        }
        SecureLink sl = new SecureLink(key);
        boolean isOK = sl.verifyAuthToken(origMsg.toString(), retCheckValue);
        if (!isOK) {
            return getReturnInfo(Boolean.FALSE, "返回数据验证失败，请与管理员联系！");
        }

        // BigDecimal.longValue drops any fraction, so 100.9 becomes 100; an absent amount makes
        // the constructor throw.
        long lAmount = new BigDecimal(retRefundAmout).longValue(); //按分为单位


        String refundRecId = jRefundRec.optString("id");
        String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);  //退款单ID
        long refundTime = System.currentTimeMillis();
        // The refund document is found through the refund record id, and the matching entry in its
        // refundInfo array is changed in place.
        JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
        if (jRefundDoc == null) {
            return getReturnInfo(Boolean.FALSE, "退款失败，找不到退款单ID是:" + refundDocId + "的退款单！");
        }
        JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
        JSONObject newRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);

        // When the document has no entry for this refund record, one is built from the incoming
        // record and appended, so the status below lands on the new entry.
        if (newRefundRec == null) {
            newRefundRec = new JSONObject();
            newRefundRec.put("refundInterfaceId", jRefundRec.optString("refundInterfaceId"));
            newRefundRec.put("refundWayId", jRefundRec.optString("refundWayId"));
            newRefundRec.put("id", jRefundRec.optString("id"));
            newRefundRec.put("refundRecId", jRefundRec.optString("refundRecId"));
            newRefundRec.put("operatorName", jRefundRec.optString("operatorName"));
            newRefundRec.put("refundWay", jRefundRec.optString("refundWay"));
            newRefundRec.put("openBank", jRefundRec.optString("openBank"));
            newRefundRec.put("operatorId", jRefundRec.optString("operatorId"));
            newRefundRec.put("remarks", jRefundRec.optString("remarks"));
            newRefundRec.put("operator", jRefundRec.optString("operator"));
            newRefundRec.put("accountName", jRefundRec.optString("accountName"));
            newRefundRec.put("operatorName", jRefundRec.optString("operatorName"));
            newRefundRec.put("money", jRefundRec.optString("money"));
            newRefundRec.put("state", jRefundRec.optString("state"));
            jRefundInfo.put(newRefundRec);
        }

        // State 1 is the finished state set below; a record already in it is not updated again, so
        // a repeated notification for a completed refund returns failure without changes.
        String state = newRefundRec.optString("state");
        if ("1".equals(state)) {
            return getReturnInfo(Boolean.FALSE, "退款失败，该退款记录" + refundRecId + "已退款成功,不需要再次发起退款请求");
        }

        //按银联的返回状态转换退款记录状态
        if ("1".equals(retStatus)) {
            // Status 1 maps to state 2, status 3 to state 1 with factRefundPrice, status 8 to
            // state 3, and any other status returns failure; refundOrderTime is filled only while
            // blank, so the time of the first handled reply is kept.
            newRefundRec.put("state", "2");  // 退款申请成功，状态是未完成
            if (StringUtils.isBlank(newRefundRec.optString("refundOrderTime"))) {
                newRefundRec.put("refundOrderTime", refundTime);
            }
        } else if ("3".equals(retStatus)) {
            newRefundRec.put("state", "1");  // 退款成功
            // factRefundPrice records the amount from the verified reply, not the requested money.
            newRefundRec.put("factRefundPrice", lAmount);

            if (StringUtils.isBlank(newRefundRec.optString("refundOrderTime"))) {
                newRefundRec.put("refundOrderTime", refundTime);
            }
        } else if ("8".equals(retStatus)) {
            newRefundRec.put("state", "3");
            if (StringUtils.isBlank(newRefundRec.optString("refundOrderTime"))) {
                newRefundRec.put("refundOrderTime", refundTime);
            }
        }
        else {
            return getReturnInfo(false, "退款失败，返回状态值非法,状态值是:" + retStatus);
        }
        jRefundDoc.put("refundInfo", jRefundInfo);
        // setRefundState is applied to the whole document after refundInfo is replaced, and the
        // document is then saved under its own id, both with u_sys.
        RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
        IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");

        jResult.put("success", Boolean.TRUE);
        jResult.put("msg", "修改退款单状态成功");
        return jResult;
    }

    /**
     * 发送HTTP请求
     *
     * @param URL      请求URL
     * @param strMsg   请求报文
     * @param httpType "Http"或"SSL"
     * @param timeOut  超时时间
     * @return 请求响应
     */
    private String sendHttpMsg(String URL, String strMsg, String httpType, String timeOut) {
        // Any httpType other than SSL uses the plain Http connection; requests are sent as GBK
        // with length type 0, and replies are decoded as GBK and trimmed. Failures come back as
        // message text, not exceptions, so callers can tell them from a real reply only by
        // content.
        String returnMsg = "";
        CPHttpConnection httpSend = null;
        if (httpType.equals("SSL")) {
            httpSend = new HttpSSL(URL, timeOut);
        } else {
            httpSend = new Http(URL, timeOut);
        }
        httpSend.setLenType(0);
        httpSend.setMsgEncoding("GBK");
        int returnCode = httpSend.sendMsg(strMsg);
        if (returnCode == CPHttpConnection.SUCCESS) {
            try {
                returnMsg = new String(httpSend.getReceiveData(), "GBK").trim();
            } catch (UnsupportedEncodingException e) {
                System.out.println("[getReceiveData Error!]");
                e.printStackTrace();
                returnMsg = "接收返回数据出现异常,异常信息是:" + e.getMessage();
            }
        } else {
            System.out.println(new StringBuffer("报文处理失败,失败代码=[").append(returnCode).toString());
            returnMsg = "报文处理失败,失败代码:" + returnCode;
        }
        return returnMsg;
    }


    /**
     * Left-pads with zeros, or keeps only the rightmost characters, so the result is exactly digit
     * characters long. Example: (42, 16) gives 0000000000000042, and (123456789012345678, 16)
     * drops the leading 12 to give 3456789012345678; a null input becomes the text null, padded
     * like any other string.
     */
    private String getNumberString(String number, int digit) {
        StringBuffer result = new StringBuffer();
        String origNumberString = String.valueOf(number);
        int len = origNumberString.length();
        if (len < digit) {
            for (int i = 0; i < (digit - len); i++) {
                result.append("0");
            }
        } else {
            origNumberString = origNumberString.substring(len - digit);
        }

        result.append(origNumberString);
        return result.toString();
    }

    /**
     * Builds the success/msg shape shared by refund, query and the validation helpers.
     */
    private JSONObject getReturnInfo(boolean success, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("success", success);
        jResult.put("msg", msg);
        return jResult;
    }

    /**
     * Example: <html><body> a=1&b=2 </body></html> gives a=1&b=2. Blank input, or text lacking
     * either tag, gives an empty string, which refund treats as an unparsable reply.
     */
    private String getReturnParams(String res) throws Exception {
        if (StringUtils.isBlank(res))
            return "";

        if (res.contains("<body>") && res.contains("</body>")) {
            res = res.substring(res.indexOf("<body>") + 6, res.lastIndexOf("</body>"));
            return res.trim();
        }
        return "";
    }

    @Override
    public boolean verifyAuthToken(String paymentId, String plainData, String checkValue) throws Exception {
        return ChinaPayUtil.verifyAuthToken(paymentId, plainData, checkValue);
    }

    /**
     * Follows the stored account-file record to its file id and then to an internal path, and
     * reads the text with the given encoding; null is returned as soon as any step yields nothing.
     */
    @Override
    public List<String> getAccountFileContent(String payInterfaceId, String date, String type, String merchantId, String encoding) throws Exception {
        JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId, date, type, merchantId);
        if (jAccountFile == null)
            return null;
        String fileId = jAccountFile.optString("fileId");
        if (StringUtils.isBlank(fileId))
            return null;
        String fileUrl = IsoneBaseEngine.fileService.getInternalPath(fileId);
        if (StringUtils.isBlank(fileUrl))
            return null;
        return FileReaderUtil.readTextFromUrl(fileUrl, encoding);
    }
}
