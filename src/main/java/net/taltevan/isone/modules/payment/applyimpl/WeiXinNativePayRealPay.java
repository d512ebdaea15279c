/*
 * Implements QR-code (NATIVE trade type) WeChat Pay for the payment module: it builds signed XML
 * requests, posts them to the configured gateways and turns the replies into a QR display form,
 * payment records, refund updates and background query tasks. getPayHTML places the order and then
 * calls query, which hands the order to WeiXinJsPayQueryTask for polling. refund posts a
 * certificate-backed refund and then queues WeiXinJsPayRefundQueryTask to follow it up.
 * getFromBank checks the signature of an incoming notification and marks the RealPayRecord paid.
 * Each entry point reloads the merchant parameters for its paymentId into shared instance fields
 * before it uses them.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.util.FileReaderUtil;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client.WxRefundHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.WXUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHttpClient;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayReturnHelper;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.WeiXinJsPayAccountFileDownloadTask;
import net.taltevan.isone.modules.payment.tradequerytask.WeiXinJsPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.WeiXinJsPayRefundQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gateway, credential, encoding and page fields are instance state that every entry point
 * overwrites from configuration. A value loaded by one call therefore stays for the next call on
 * the same instance unless that call's configuration supplies it again; actionUrl, device_info and
 * gateWay are only set when their key is present.
 */
public class WeiXinNativePayRealPay extends AbstractPayInterface {


    //支付接口协议网关
    private String gateWay = "https://api.mch.weixin.qq.com/pay/unifiedorder";
    //公众号Id
    private String appId;
    //商户id
    private String mch_id;
    //设备号
    private String device_info;
    //交易密钥
    private String partnerKey;
    //支付成功通知地址
    private String notify_url;
    //参数编码
    private String character = "utf-8";
    //二维码展示页面地址
    private String actionUrl = "/shopping/wxqrcode.jsp";


    /**
     * 获取自动跳转到支付接口的自动提交表单参数
     * 微信二维码支付 统一下单
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        // Both error text and form HTML come back through the same String return, so the result is
        // either a message for the user or the auto-submit form built below.
        String msg = "";
        StringBuffer html = new StringBuffer();
        try {

            String paymentId = jRealPayRec.optString("paymentId");
            // An empty parameter map means nothing is configured for this paymentId, so the method
            // stops before it reads any key.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
            //支付接口网关
            if (hm.containsKey("gateWay")) {
                // Optional keys such as gateWay and device_info keep their current field value
                // when they are absent.
                gateWay = (String) hm.get("gateWay");
            }
            //设备号
            if (hm.containsKey("device_info")) {
                device_info = (String) hm.get("device_info");
            }
            //公众号ID
            if (!hm.containsKey("appId")) {
                msg = "参数appId没有配置，请与管理员联系";
                return msg;
            }
            // appId, partner, partnerKey and notify_url are required, and each missing key returns
            // its own message naming that parameter.
            appId = (String) hm.get("appId");
            //商户id
            if (!hm.containsKey("partner")) {
                msg = "参数mch_id没有配置，请与管理员联系";
                return msg;
            }
            mch_id = (String) hm.get("partner");
            //交易密钥
            if (!hm.containsKey("partnerKey")) {
                msg = "参数partnerKey没有配置，请与管理员联系";
                return msg;
            }
            partnerKey = (String) hm.get("partnerKey");
            //支付成功通知地址
            if (!hm.containsKey("notify_url")) {
                msg = "参数notify_url没有配置，请与管理员联系";
                return msg;
            }
            notify_url = (String) hm.get("notify_url");
            // The configured notify path is resolved against "/payment" by PaymentUtil.getHttpUrl;
            // a blank result is rejected just like a missing key.
            notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
            if (StringUtils.isBlank(notify_url)) {
                msg = "参数notify_url没有配置，请与管理员联系！";
                return msg;
            }
            //参数编码
            if (hm.containsKey("character")) {
                character = (String) hm.get("character");
            }

            if (hm.containsKey("actionUrl")) {
                actionUrl = (String) hm.get("actionUrl");
                // The display page URL is resolved against the site root only when actionUrl is
                // configured; otherwise the "/shopping/wxqrcode.jsp" default or an earlier value
                // is used as it stands.
                actionUrl = PaymentUtil.getHttpUrl(actionUrl, "/");
            }

            //定单号
            String orderAliasCodes = jRealPayRec.optString("orderAliasCodes");
            //如果定单号过长，就用支付记录id
            if (orderAliasCodes.length() >= 32) {
                // A code string of 32 or more characters, for example 40, is replaced by outerId,
                // and the chosen value is also sent as the body description.
                orderAliasCodes = jRealPayRec.optString("outerId");
            }
            //商品描述
            String body = orderAliasCodes;
            //商户订单号
            String out_trade_no = jRealPayRec.optString("outerId");
            //支付金额
            String fee = String.valueOf(jRealPayRec.optLong("needPayMoneyAmount"));
            //随机字符串
            String nonce_str = buildRandomStr(18);
            //支付IP
            String customerIp = jRealPayRec.optString("ip");

            // All parameters must be set and setAppKey called before createSign, because the
            // signature is computed over the parameter set as it stands at that moment;
            // parametersToXml then serialises the signed set.
            WxNativePayHelper nativePayHelper = new WxNativePayHelper();
            //签名密钥
            nativePayHelper.setAppKey(partnerKey);

            // total_fee carries needPayMoneyAmount as a whole number, for example 1250, and
            // out_trade_no is outerId, the key the query task and getFromBank later use for this
            // payment.
            nativePayHelper.setParameter("appid", appId);
            nativePayHelper.setParameter("mch_id", mch_id);
            nativePayHelper.setParameter("out_trade_no", out_trade_no);
            nativePayHelper.setParameter("total_fee", fee);
            nativePayHelper.setParameter("trade_type", "NATIVE");
            nativePayHelper.setParameter("notify_url", notify_url);
            nativePayHelper.setParameter("body", body);
            nativePayHelper.setParameter("nonce_str", nonce_str);
            nativePayHelper.setParameter("spbill_create_ip", customerIp);
            // device_info is sent only when it holds a non-blank value.
            if (StringUtils.isNotBlank(device_info)) {
                nativePayHelper.setParameter("device_info", device_info);
            }
            nativePayHelper.setCharacter(character);
            //创建签名
            nativePayHelper.createSign();

            String paramXml = nativePayHelper.parametersToXml();

            // A null map means the HTTP call or the XML parse produced nothing usable.
            Map resultMap = WxNativePayHttpClient.callHttpPost(gateWay, paramXml);
            if (resultMap == null) {
                msg = "请求提交失败,请与管理员联系！";
                return msg;
            }
            // return_code reports the communication layer and result_code the business layer; an
            // explicit FAIL in either returns that layer's own reason.
            String return_code = (String) resultMap.get("return_code");
            if (StringUtils.isNotBlank(return_code) && StringUtils.equals(return_code, "FAIL")) {
                String return_msg = (String) resultMap.get("return_msg");
                msg = "通信出错,原因为:" + return_msg;
                return msg;
            }

            String result_code = (String) resultMap.get("result_code");
            if (StringUtils.isNotBlank(result_code) && StringUtils.equals(result_code, "FAIL")) {
                String err_code = (String) resultMap.get("err_code");
                String err_code_des = (String) resultMap.get("err_code_des");
                msg = "业务出错,错误代码为:" + err_code + "，原因为:" + err_code_des;
                return msg;
            }

            //二维码路径

            String code_url = "";

            // This catches the remaining cases, such as a missing or unexpected code. Example:
            // return_code SUCCESS with no result_code passes the FAIL check above but is rejected
            // here.
            if (!StringUtils.equals("SUCCESS", return_code) || !StringUtils.equals("SUCCESS", result_code)) {
                msg = "接口返回数据有误，请与管理联系";
                return msg;
            }
            //加密二维码路径后传给二维码展示页面
            code_url = (String) resultMap.get("code_url");
            // code_url is encrypted with Md5Service.encString before it goes into the query
            // string, so the QR page receives the encrypted value together with payRecId set to
            // out_trade_no.
            code_url = Md5Service.encString(code_url, "YOUR_CODE_URL_KEY");
            String payActionUrl = actionUrl + "?codeUrl=" + code_url + "&payRecId=" + out_trade_no;
            // The form targets the top window and posts to the QR page. Once it is built,
            // query(jRealPayRec) queues this payment for automatic status polling; that call
            // reloads the parameters, and its result is not checked here.
            html.append("<form name='payOrderForm' id='payOrderForm' target='_top' method='post' action='" + payActionUrl + "'>");
            html.append("<input type='submit'  value='' style='cursor:pointer;'>");
            html.append("</form>");
            //加入任务队列中，进行自动查询
            query(jRealPayRec);

        } catch (Exception e) {
            // Any exception, including a bad cast of a parameter value, is turned into a user
            // message instead of being thrown.
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            return msg;
        }

        return html.toString();
    }


    /**
     * 从微信返回数据中提取出支付记录
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        // The method returns an empty string on success; every failure branch leaves a message,
        // and only the failed-result case returns directly.
        String errorMsg = "";
        try {
            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // partnerKey is read without a presence check because it is needed only to verify the
            // signature.
            partnerKey = (String) hm.get("partnerKey");
            if (hm.containsKey("character")) {
                character = (String) hm.get("character");
            }
            String realPayRecId = jRealPayRec.getString("id");
            // The record is loaded by the local id from jRealPayRec, not by the trade number in
            // the notification.
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
            if (rpr != null) {
                // The parsed notification fields are expected as a request attribute named
                // notifyMsgMap, not as request parameters.
                Map<String, String> msgMap = (Map<String, String>) request.getAttribute("notifyMsgMap");
                if (msgMap != null) {
                    String sign = msgMap.get("sign");
                    // checkSign recomputes the signature from the whole message map with
                    // partnerKey and character; the record is updated only when this equals the
                    // sign field that was received.
                    String mySign = WxNativePayReturnHelper.checkSign(msgMap, partnerKey, character);
                    //验签通过
                    if (StringUtils.equals(sign, mySign)) {
                        // A correctly signed notice whose return_code or result_code is not
                        // SUCCESS leaves the record unchanged.
                        if (!StringUtils.equals("SUCCESS", msgMap.get("return_code")) || !StringUtils.equals("SUCCESS", msgMap.get("result_code"))) {
                            return "支付结果不成功，请与管理员联系！";
                        }
                        //流水号
                        String tranSerialNo = msgMap.get("transaction_id");
                        //微信金额单位为分
                        String total_fee = msgMap.get("total_fee");
                        // total_fee is in fen, so "1250" becomes 1250 and is stored as
                        // paidMoneyAmount without unit conversion.
                        long LAmount = new BigDecimal(total_fee).longValue();
                        rpr.setBankSN(tranSerialNo);
                        rpr.setPaidMoneyAmount(new BigDecimal(LAmount));
                        rpr.setPayState("paid");
                        rpr.setPaidTime(System.currentTimeMillis());
                        // The payment becomes "paid" with the WeChat transaction_id as bankSN and
                        // the local time as paidTime.
                        IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
                    } else {
                        errorMsg = "返回参数验签不通过，请与管理员联系！";
                    }
                } else {
                    errorMsg = "获取参数错误（notifyMsgMap），请与管理员联系！";
                }
            } else {
                errorMsg = "支付记录不存在，请与管理员联系！";
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理异常,请与管理员联系,原因为：" + e.getMessage();
        }
        return errorMsg;
    }


    /**
     * 接口退款
     *
     * @param jRefundRec 退款记录对象（里面包含了退款单ID、退款记录ID、支付记录ID、支付接口ID等信息）
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // The log buffer collects a line for every step and is written in the finally block, so
        // early returns and exceptions are logged as well.
        StringBuffer bufferLogs = new StringBuffer();
        //返回结果
        JSONObject jResult = new JSONObject();
        try {
            // realPayRecId is the external payment id; it is first mapped to the internal
            // RealPayRecord id before the record can be loaded.
            String realPayRecId = jRefundRec.optString("realPayRecId");
            bufferLogs.append("【^-^】微信扫码支付退款开始,支付Id为" + realPayRecId + "\n");
            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }
            //根据实际支付记录id获取支付记录id
            String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId((realPayRecId));
            // Each lookup failure returns a failure result built by QueryHelper.getReturnInfo, and
            // the log records which lookup failed.
            if (StringUtils.isBlank(realPayRecInnerId)) {
                bufferLogs.append("【^-^】找不到对应的支付记录ID" + "\n");
                return QueryHelper.getReturnInfo(false, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
            }
            // 查询
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
            if (rpr == null) {
                bufferLogs.append("【^-^】支付记录不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "找不到支付记录ID是:" + realPayRecInnerId + "对应的支付记录，请与管理员联系！");
            }
            // 退款金额
            long refundMoney = jRefundRec.optLong("money");
            // 判断退款金额
            if (refundMoney <= 0) {
                //退款金额不能小于或等于零！
                bufferLogs.append("【^-^】退款金额不能小于或等于零" + "\n");
                // Zero or negative money is rejected before any refund document is read.
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }

            //退款记录ID
            String refundRecId = jRefundRec.optString("id");
            //退款单ID，从退款记录ID中获取出来
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");
            bufferLogs.append("【^-^】退款订单号为" + rpr.getOrderAliasCodes() + "\n");
            //退款单
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            // The refund document is looked up by the id derived from refundRecId, and jRefundRec
            // is then replaced by the matching entry in that document's refundInfo. From here on,
            // including in the finally logging, the method works with the stored copy.
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            //退款记录
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }
            //退款状态
            String state = jRefundRec.optString("state");
            //已退款成功则不再次退款
            if (StringUtils.equals("1", state)) {
                // State "1" means the refund already succeeded, so success is returned and no
                // second request is sent.
                bufferLogs.append("【^-^】已退款成功过" + "\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }

            //支付接口参数Id
            String paymentId = rpr.getPaymentId();
            // Credentials come from the parameters of the payment's own paymentId rather than from
            // the refund record.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            //公众号ID
            appId = (String) hm.get("appId");
            //商户ID
            partner = (String) hm.get("partner");
            //交易密钥
            partnerKey = (String) hm.get("partnerKey");
            //退款证书
            String certPath = (String) hm.get("certPath");

            // Without certPath the secure refund call cannot be made, so the method stops here.
            if (StringUtils.isBlank(certPath)) {
                bufferLogs.append("【^-^】退款证书未配置" + "\n");
                return QueryHelper.getReturnInfo(false, "支付失败,原因为退款证书未配置");
            }

            //退款地址
            String wxRefundUrl = "https://api.mch.weixin.qq.com/secapi/pay/refund";
            // The refund and refund-query URLs default to the public WeChat endpoints and can be
            // overridden per payment configuration.
            if (hm.containsKey("wxRefundUrl")) {
                wxRefundUrl = (String) hm.get("wxRefundUrl");
            }

            //退款查询地址
            String wxRefundQueryUrl = "https://api.mch.weixin.qq.com/pay/refundquery";
            if (hm.containsKey("wxRefundQueryUrl")) {
                wxRefundQueryUrl = (String) hm.get("wxRefundQueryUrl");
            }

            if (hm.containsKey("character")) {
                character = (String) hm.get("character");
            }
            //微信支付流水号
            String transaction_id = rpr.getBankSN();
            //总金额
            long totalPayAmount = rpr.getPaidMoneyAmount().longValue();
            //商户退款单号
            String currDate = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            // The merchant refund number is a 14-digit timestamp plus 4 random digits, for example
            // 20240101120000 + 0427, giving 18 characters. It is later mapped to refundRecId.
            String out_refund_no = currDate + RandomStringUtils.randomNumeric(4);

            //实例化商户帮助类
            WxNativePayHelper nativePayHelper = new WxNativePayHelper();
            //签名密钥
            nativePayHelper.setAppKey(partnerKey);
            // The original payment is identified by transaction_id (bankSN) with an empty
            // out_trade_no, and total_fee is the stored paid amount; op_user_id reuses the
            // merchant id.
            nativePayHelper.setParameter("appid", appId);
            nativePayHelper.setParameter("mch_id", partner);
            nativePayHelper.setParameter("nonce_str", WXUtil.getNonceStr());
            nativePayHelper.setParameter("out_trade_no", "");
            nativePayHelper.setParameter("transaction_id", transaction_id);
            nativePayHelper.setParameter("out_refund_no", out_refund_no);
            nativePayHelper.setParameter("total_fee", String.valueOf(totalPayAmount));
            nativePayHelper.setParameter("refund_fee", String.valueOf(refundMoney));
            //操作员Id，用商户号
            nativePayHelper.setParameter("op_user_id", partner);
            //创建签名
            nativePayHelper.createSign();

            String paramXml = nativePayHelper.parametersToXml();
            bufferLogs.append("【^-^】提交的报文为:" + paramXml + "\n");


            // WxRefundHelper is used through static setters and getters: the merchant id and
            // certificate must be set before httpsPostMethod, and the response code and content
            // read afterwards belong to that last call.
            WxRefundHelper.setMch_id(partner);
            WxRefundHelper.setCertPath(certPath);
            WxRefundHelper.httpsPostMethod(wxRefundUrl, paramXml.getBytes(character));
            int responseCode = WxRefundHelper.getResponseCode();
            String resultXml = WxRefundHelper.getResContent();
            //响应码不为200
            if (responseCode != 200) {
                // Any HTTP status other than 200 fails the refund before the body is parsed.
                bufferLogs.append("【^-^】通信请求响应失败,响应码为:" + responseCode + "\n");
                return QueryHelper.getReturnInfo(false, "支付失败,通信请求响应失败");
            }
            //返回报文转码
            resultXml = new String(resultXml.getBytes("gbk"), "utf-8");
            bufferLogs.append("【^-^】请求返回报文为:" + resultXml + "\n");
            // The reply is checked in the same order as in getPayHTML: parse result, then
            // return_code, then result_code; the signature is validated only after both codes are
            // SUCCESS.
            Map mapResult = WxNativePayHttpClient.doXMLParse(resultXml);
            if (mapResult == null) {
                bufferLogs.append("【^-^】返回数据有误" + "\n");
                return QueryHelper.getReturnInfo(false, "支付失败,返回数据有误");
            }
            String return_code = (String) mapResult.get("return_code");
            if (!StringUtils.equals(return_code, "SUCCESS")) {
                String return_msg = (String) mapResult.get("return_msg");
                bufferLogs.append("【^-^】支付通信出错,返回状态码为:" + return_code + " 原因为:" + return_msg + "\n");
                return QueryHelper.getReturnInfo(false, "支付通信出错,原因为:" + return_msg);
            }

            String result_code = (String) mapResult.get("result_code");
            if (!StringUtils.equals("SUCCESS", result_code)) {
                //错误代码
                String err_code = (String) mapResult.get("err_code");
                //错误描述
                String err_code_des = (String) mapResult.get("err_code_des");
                err_code_des = new String(err_code_des.getBytes("gbk"), "utf-8");
                bufferLogs.append("【^-^】返回业务结果失败,错误代码为:" + err_code + " 错误信息为:" + err_code_des + "\n");
                return QueryHelper.getReturnInfo(false, "返回业务结果失败,原因为:" + err_code_des);
            }

            //验签
            boolean isCheck = WXUtil.validate(mapResult, partnerKey, character);
            // WXUtil.validate checks the reply's signature with partnerKey; a reply that fails
            // this check is treated as a failed refund even though WeChat reported success.
            if (!isCheck) {
                bufferLogs.append("【^-^】返回数据校验不通过" + "\n");
                return QueryHelper.getReturnInfo(false, "返回数据校验不通过");
            }

            //微信退款单号
            String refund_id = (String) mapResult.get("refund_id");
            // State "2" marks a refund that WeChat has accepted and numbered but not yet
            // confirmed; the refund query task follows it up.
            jRefundRec.put("refund_id", refund_id);
            //已绑定微信退款单号，等待微信服务器退款结果
            jRefundRec.put("state", "2");
            //存在退款记录信息则不再添加
            if (jRefundInfo.length() == 0) {
                // The record is appended only when refundInfo is empty; otherwise the existing
                // entry was fetched from that array and updated in place.
                jRefundInfo.put(jRefundRec);
            }
            // The document state is recalculated from its records and saved as the system user,
            // and the out_refund_no to refundRecId relation is stored under the relWXJsPay prefix.
            jRefundDoc.put("refundInfo", jRefundInfo);
            //对退款单进行退款状态修改
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
            //更新退款单
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            //保存关系型数据
            RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relWXJsPay.name(), out_refund_no, refundRecId);
            //加入任务队列，进行自动查询
            String payInterfaceId = rpr.getPayInterfaceId();
            // The refund query task receives everything it needs to sign and send its own query,
            // because it runs outside this call.
            JSONObject jParam = new JSONObject();
            jParam.put("partner", partner);
            jParam.put("partnerKey", partnerKey);
            jParam.put("appId", appId);
            jParam.put("refundDocId", refundDocId);
            //微信退款单号
            jParam.put("refund_id", refund_id);
            //查询链接
            jParam.put("wxRefundQueryUrl", wxRefundQueryUrl);
            //参数编码
            jParam.put("character", character);
            //退款记录Id
            jParam.put("refundRecId", refundRecId);
            //支付接口Id
            jParam.put("payInterfaceId", payInterfaceId);
            //实际支付记录Id
            jParam.put("payRecId", realPayRecId);
            // The task is queued as a JSON string.
            WeiXinJsPayRefundQueryTask.addTaskQueue(jParam.toString());

            // success here means the request was accepted and queued, not that the money has been
            // returned.
            jResult.put("success", true);
            jResult.put("msg", "退款成功");
            bufferLogs.append("【^-^】退款处理成功, 微信退款单号为" + refund_id + "\n");
        } catch (Exception e) {
            // An exception becomes a failure result with its message, and the finally block still
            // writes the log.
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append("【^-^】" + error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Log writing has its own try so a logging failure cannot replace the result already
            // chosen.
            try {
                bufferLogs.append("【^-^】系统处理数据结束" + "\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jResult;
    }


    /**
     * 接口查询
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Nothing is queried synchronously; the method only loads credentials and queues a task.
        try {
            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            //公众号Id
            appId = (String) hm.get("appId");
            //商户id
            partner = (String) hm.get("partner");
            //交易密钥
            partnerKey = (String) hm.get("partnerKey");
            //参数编码
            if (hm.containsKey("character")) {
                character = (String) hm.get("character");
            }
            // The order query gateway defaults to the public endpoint unless queryGateWay is
            // configured.
            String queryGateWay = "https://api.mch.weixin.qq.com/pay/orderquery";
            if (hm.containsKey("queryGateWay")) {
                queryGateWay = (String) hm.get("queryGateWay");
            }
            // The signing secret travels under "key" and the merchant id under "partnerId";
            // outerId is sent both as payRecId and as out_trade_no, matching the out_trade_no used
            // when the order was placed.
            JSONObject jParam = new JSONObject();
            //公众号Id
            jParam.put("appId", appId);
            //商户id
            jParam.put("partnerId", partner);
            //参数编码
            jParam.put("character", character);
            //查询网关
            jParam.put("queryGateWay", queryGateWay);
            //交易密钥
            jParam.put("key", partnerKey);
            //支付接口Id
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            //实际支付记录id（支付记录外键）
            jParam.put("payRecId", jPayRec.optString("outerId"));
            //商户订单号(支付记录外键)
            jParam.put("out_trade_no", jPayRec.optString("outerId"));

            // The task is queued as a JSON string for WeiXinJsPayQueryTask.
            WeiXinJsPayQueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        // A success result means the task was queued; exceptions return a failure result instead
        // of being thrown.
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * The statement download is only queued, and only when both paymentId and date are non-blank;
     * otherwise the call does nothing and reports nothing.
     */
    @Override
    public void downloadAccountFile(String paymentId, String date) throws Exception {
        if (StringUtils.isNotBlank(paymentId) && StringUtils.isNotBlank(date)) {
            JSONObject jParam = new JSONObject();
            //账单日期
            jParam.put("date", date);
            //支付接口对应的参数Id
            jParam.put("paymentId", paymentId);
            WeiXinJsPayAccountFileDownloadTask.addTaskQueue(jParam.toString());
        }
    }

    /**
     * Returns null when there is no statement record, no fileId or no stored bytes; otherwise the
     * file text is decoded with the caller's encoding.
     */
    @Override
    public List<String> getAccountFileContent(String payInterfaceId, String date, String type, String merchantId, String encoding) throws Exception {
        JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId, date, type, merchantId);
        if (jAccountFile == null) {
            return null;
        }
        String fileId = jAccountFile.optString("fileId");
        if (StringUtils.isBlank(fileId)) {
            return null;
        }
        // The file content is fetched from the pigeon object store by fileId.
        byte[] bytes = StaticPigeonEngine.pigeon.getFlexObjectFactory().getBytes(fileId);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        InputStream inputStream = new ByteArrayInputStream(bytes);
        return FileReaderUtil.readTextFromStream(inputStream, encoding);
    }

    /**
     * 产生随机串
     */
    private String buildRandomStr(int length) throws Exception {
        // Each of the requested characters is drawn uniformly from these 62 letters and digits, so
        // length 18 gives an 18-character nonce.
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuffer sb = new StringBuffer();
        // SecureRandom is used for the draw rather than java.util.Random.
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(chars.length());
            sb.append(chars.charAt(number));
        }
        return sb.toString();
    }
}
