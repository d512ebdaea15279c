/*
 * Connects an order's payment record to WeChat Pay for in-browser (JSAPI) payment, and handles the
 * payment notification, refunds, status polling and reconciliation files. getPayHTML encrypts the
 * pay record into an OAuth authorization URL whose state carries an HMAC of that ciphertext.
 * toWeChatPay receives the redirect, checks the HMAC, trades the code for an openid, places a
 * unified order and returns signed parameters for the browser. getFromBank later marks the record
 * paid from the notification. Each entry point reloads the merchant parameters for its paymentId
 * into the instance fields and then reads them, so those fields hold whatever the latest call
 * loaded.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.util.FileReaderUtil;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client.WxRefundHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.MD5Util;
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

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public method reports failure through its return value, as a message string or a
 * QueryHelper result, and catches its own exceptions; only downloadAccountFile and
 * getAccountFileContent let exceptions escape.
 */
public class WeiXinJsPayRealPay extends AbstractPayInterface {

	/**
	 * Symmetric key passed to Md5Service.encString in getPayHTML and to decString in toWeChatPay;
	 * both sides must use the same value or the returned param cannot be decrypted.
	 */
	private String key = "ENCRYPTION_KEY_PLACEHOLDER";
	/**
	 * appId, appSecret, partner and partnerKey are filled from the merchant configuration at the
	 * start of each call; partnerKey is the secret for every HMAC and MD5 signature here.
	 */
	private String appId = "";
	private String appSecret = "";
	private String partner = "";
	private String partnerKey = "";
	/**
	 * Callback address for the unified order, turned into an absolute URL under "/payment" by
	 * PaymentUtil.getHttpUrl before use.
	 */
	private String notify_url = "";
	/**
	 * Charset for signing and request bytes; any call whose configuration has a "character" entry
	 * replaces it.
	 */
	private String character = "utf-8";
	/**
	 * Unified-order endpoint; replaced when the configuration has a "gateWay" entry.
	 */
	private String gateWay = "https://api.mch.weixin.qq.com/pay/unifiedorder";
	
	/**
	 * Builds the first step of payment: an OAuth authorization URL wrapped in an empty POST form.
	 * The pay record travels inside redirect_uri as encrypted text, and the state parameter
	 * carries its HMAC, so toWeChatPay can find the order and check that the text was not altered.
	 * Any missing parameter or exception comes back as a Chinese error message instead of HTML, so
	 * callers must tell the two apart by content.
	 */
	@Override
	public String getPayHTML(JSONObject jRealPayRec) throws Exception {
		String msg = "";
		String redirect_uri = "";
		String scope = "snsapi_base";

		StringBuffer html = new StringBuffer();

		try {
			// paymentId picks which merchant's parameter set is loaded; an unknown id gives an
			// empty map and the first error message.
			String paymentId = jRealPayRec.optString("paymentId");
			/** 获取商户支付接口的参数 */
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
					.getParameterByPaymentId(paymentId);
			if (hm.size() <= 0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}
			/** 验证参数 */
			if (hm.size() <= 0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}
			if (!hm.containsKey("appId")) {
				msg = "参数appId没有配置，请与管理员联系";
				return msg;
			}
			appId = (String) hm.get("appId");
			
			if (!hm.containsKey("appSecret")) {
				msg = "参数appSecret没有配置，请与管理员联系";
				return msg;
			}
			appSecret = (String) hm.get("appSecret");
			
			if (!hm.containsKey("partner")) {
				msg = "参数partner没有配置，请与管理员联系";
				return msg;
			}
			partner = (String) hm.get("partner");
			
			if (!hm.containsKey("partnerKey")) {
				msg = "参数partnerKey没有配置，请与管理员联系";
				return msg;
			}
			partnerKey = (String) hm.get("partnerKey");

			if (!hm.containsKey("notify_url")) {
				msg = "参数notify_url没有配置，请与管理员联系";
				return msg;
			}
			notify_url = (String) hm.get("notify_url");
			// getHttpUrl makes the configured value absolute; a blank result is rejected below
			// even though the key existed.
			notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");

			if (StringUtils.isBlank(notify_url)) {
				msg = "参数notify_url没有配置，请与管理员联系！";
				return msg;
			}
			
			// scope is optional and stays "snsapi_base" by default; base scope is enough because
			// only the openid is needed later.
			if (hm.containsKey("scope")) {
				scope = (String) hm.get("scope");
			}
			
			if (hm.containsKey("gateWay")) {
				gateWay = (String) hm.get("gateWay");
			}
			
			// redirect_uri is where the user's browser returns with code and state; it must point
			// at the endpoint that calls toWeChatPay.
			if (!hm.containsKey("redirect_uri")) {
				msg = "参数redirect_uri没有配置，请与管理员联系";
				return msg;
			}
			redirect_uri = (String) hm.get("redirect_uri");
			redirect_uri = PaymentUtil.getHttpUrl(redirect_uri, "/");

			if (StringUtils.isBlank(redirect_uri)) {
				msg = "参数redirect_uri没有配置，请与管理员联系！";
				return msg;
			}
			
			//加密以下参数
			String param = Md5Service.encString(jRealPayRec.toString(), key);
			
			// The ciphertext is appended before URL encoding so that the whole redirect target,
			// including "?param=", is encoded once as a single query value of the authorization
			// URL.
			redirect_uri = redirect_uri + "?param=" + param;
			
			// Encoding matters because redirect_uri is itself a query parameter; without it the
			// "?" and "&" in it would split the outer URL.
			redirect_uri = URLEncoder.encode(redirect_uri, "utf-8");
			
			//对加密后的参数进行签名
			String sign = signParam(param, partnerKey);
			
			StringBuffer urlBuffer = new StringBuffer();
			// state carries the 64-character hex HMAC from signParam; the authorization server
			// returns state unchanged with the code, and that is how the signature reaches
			// toWeChatPay.
			urlBuffer.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
					.append("appid=").append(appId)
					.append("&redirect_uri=").append(redirect_uri)
					.append("&response_type=code").append("&scope=" + scope)
					.append("&state=").append(sign)
					.append("#wechat_redirect");
			
			// The form has no fields and no submit script here, so whoever renders this HTML must
			// submit it to send the browser to the authorization URL.
			html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"post\" action=\"" + urlBuffer.toString() + "\">");
			html.append("</form>");
			
		} catch (Exception e) {
			// The exception text goes into the returned message, so the caller sees it in place of
			// the form.
			e.printStackTrace();
			msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
			return msg;
		}
		return html.toString();
	}
	
	/**
	 * Second step, run when the browser comes back from authorization. It returns "ERR_" plus a
	 * reason or "SUCC_" plus JSON for the in-page payment call. The sequence is: check state
	 * against an HMAC of param, decrypt param into the pay record, exchange code for openid, post
	 * a signed unified order, check return_code, result_code and the response signature, then sign
	 * the browser parameters.
	 */
	public String toWeChatPay(HttpServletRequest request) throws Exception {
		
		try {
			String param = request.getParameter("param");
			String code = request.getParameter("code");
			String sign = request.getParameter("state");

			// All three values come from the redirect; a blank one means the request did not come
			// from a completed authorization.
			if (StringUtils.isBlank(param) || StringUtils.isBlank(code)
					|| StringUtils.isBlank(sign)) {
				return "ERR_参数有误";
			}
			
			// The HMAC was computed over the ciphertext, so it is kept before param is replaced by
			// its decrypted text.
			String encParam = param;
			
			//解密参数
			param = Md5Service.decString(param, key);
			// A decrypt result that is not valid JSON throws here and ends in the catch with
			// "ERR_支付异常".
			JSONObject jRealPayRec = new JSONObject(param);
			
			//获取参数
			String paymentId = jRealPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			appId = (String) hm.get("appId");
			partner = (String) hm.get("partner");
			partnerKey = (String) hm.get("partnerKey");
			
			// Recomputes HMAC-SHA256 with the same partnerKey as getPayHTML; a different key or
			// altered ciphertext gives a different hex string. MessageDigest.isEqual compares all
			// the bytes.
			String mySign = signParam(encParam, partnerKey);
			if(!MessageDigest.isEqual(mySign.getBytes("utf-8"), sign.getBytes("utf-8"))) {
				return "ERR_参数校验不通过";
			}
			appSecret = (String) hm.get("appSecret");
			notify_url = (String) hm.get("notify_url");
			
			if (hm.containsKey("gateWay")) {
				gateWay = (String) hm.get("gateWay");
			}
			
			if(hm.containsKey("character")) {
				character = (String) hm.get("character");
			}
			
			// Reloaded notify_url is made absolute exactly as in getPayHTML, since the field may
			// hold another call's value.
			notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
			
			//获取openId
			String openId = getOpenId(appId, appSecret, code);
			// getOpenId returns null for an empty reply and "" when the reply has no openid; both
			// are rejected here.
			if(StringUtils.isBlank(openId)) {
				return "ERR_openId参数获取失败";
			}
			
			//统一下单
			String body = jRealPayRec.optString("orderAliasCodes");
			String out_trade_no = jRealPayRec.optString("outerId");
			// optLong yields 0 if the record has no needPayMoneyAmount, so the order would be sent
			// with total_fee "0"; the amount is the same integer unit that getFromBank compares
			// against.
			String fee = String.valueOf(jRealPayRec.optLong("needPayMoneyAmount"));
			String nonce_str = WXUtil.getNonceStr();
			String customerIp = Util.getClientIP(request);
			
			// The helper collects parameters and is signed with partnerKey; createSign must run
			// after the last setParameter or the added fields are not covered.
			WxNativePayHelper nativePayHelper = new WxNativePayHelper();
			nativePayHelper.setAppKey(partnerKey);
			nativePayHelper.setParameter("appid", appId);
			nativePayHelper.setParameter("mch_id", partner);
			nativePayHelper.setParameter("out_trade_no", out_trade_no);
			nativePayHelper.setParameter("total_fee", fee);
			nativePayHelper.setParameter("trade_type", "JSAPI");
			nativePayHelper.setParameter("notify_url", notify_url);
			nativePayHelper.setParameter("body", body);
			nativePayHelper.setParameter("nonce_str", nonce_str);
			nativePayHelper.setParameter("spbill_create_ip", customerIp);
			nativePayHelper.setParameter("device_info", "WEB");
			nativePayHelper.setParameter("openid", openId);
			nativePayHelper.setCharacter(character);
			
			// 生成签名
			nativePayHelper.createSign();

			// 将请求参数转换成xml
			String paramXml = nativePayHelper.parametersToXml();
			
			// 发送统一支付接口请求
			Map resultMap = WxNativePayHttpClient.callHttpPost(gateWay,paramXml );
			
			// callHttpPost returns null when it gets no usable response; that is treated as a
			// failed submission.
			if (resultMap == null) {
				return "ERR_提交统一下单失败";
			}
			
			// return_code FAIL means the request was not handled; result_code FAIL means it was
			// handled but refused with err_code. Either returns the reason.
			String return_code = (String) resultMap.get("return_code");
			if (StringUtils.isNotBlank(return_code)
					&& StringUtils.equals(return_code, "FAIL")) {
				String return_msg = (String) resultMap.get("return_msg");
				
				return "ERR_通信出错,原因为:" + return_msg;
			}
			
			String result_code = (String) resultMap.get("result_code");
			if (StringUtils.isNotBlank(result_code)
					&& StringUtils.equals(result_code, "FAIL")) {
				String err_code = (String) resultMap.get("err_code");
				String err_code_des = (String) resultMap.get("err_code_des");
				return "ERR_业务出错,错误代码为:" + err_code + "，原因为:" + err_code_des;
			}
			
			// Catches replies where either code is missing or has a value other than SUCCESS or
			// FAIL, which the two checks above let through.
			if (!StringUtils.equals("SUCCESS", return_code) || !StringUtils.equals("SUCCESS", result_code)) {
				return "ERR_接口返回数据有误";
			}
			
			// 签名验证
			boolean isCheck = WXUtil.validate(resultMap, partnerKey, character);
			if (!isCheck) {
				return "ERR_返回数据校验不通过";
			}
			
			String prePayId = (String) resultMap.get("prepay_id");
			
			// These five keys are the inputs the browser payment call expects; its nonceStr is
			// new, not the one sent in the unified order.
			JSONObject jResult = new JSONObject();
			jResult.put("appId", appId);
			jResult.put("timeStamp", WXUtil.getTimeStamp());
			jResult.put("nonceStr", WXUtil.getNonceStr());
			jResult.put("signType", "MD5");
			jResult.put("package", "prepay_id=" + prePayId);

			// Signed before aliasCode and payRecId are added, so those two extra fields are left
			// out of paySign.
			createSign(jResult, partnerKey, character);
			
			jResult.put("aliasCode",jRealPayRec.optString("orderAliasCodes"));
			jResult.put("payRecId", out_trade_no);
			
			// Puts a status-polling task on the queue now that the prepay order exists, so a
			// payment whose notification never arrives can still be settled.
			query(jRealPayRec);
			
			// The "SUCC_" prefix lets the caller split status from the JSON payload.
			return "SUCC_" + jResult.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			return "ERR_支付异常,原因为:" + e.getMessage();
		}
		
	}
	
	/**
	 * HMAC-SHA256 of param keyed by secret, as lowercase hex: 32 bytes become 64 characters. Both
	 * sides of the state check go through this method.
	 */
	private static String signParam(String param, String secret) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("utf-8"), "HmacSHA256"));
		return Hex.encodeHexString(mac.doFinal(param.getBytes("utf-8")));
	}
	
	/**
	 * Trades the one-time authorization code for the user's openid with a GET to the access-token
	 * endpoint; appSecret is part of the query string.
	 */
	private String getOpenId(String appId, String appSecret, String code) throws Exception {
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append("https://api.weixin.qq.com/sns/oauth2/access_token?")
				.append("appid=").append(appId)
				.append("&secret=").append(appSecret)
				.append("&code=").append(code)
				.append("&grant_type=authorization_code");
		
		HttpGet httpget = new HttpGet(urlBuffer.toString());
		String responseResult = HttpUtil.doGet(httpget);
		
		// An empty reply gives null; an error reply without "openid" gives "" from optString, and
		// the caller treats both as failure.
		if (StringUtils.isBlank(responseResult)) {
			return null;
		}
		
		JSONObject jResult = new JSONObject(responseResult);
		return jResult.optString("openid");
		
	}
	
	/**
	 * Handles the asynchronous payment notification. The notification fields must already be
	 * parsed into a map in the request attribute "notifyMsgMap". The method checks the sign, both
	 * result codes and the amount, then records the bank serial, the paid amount, state "paid" and
	 * the time. An empty string means success; any other string is the error shown.
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs,
			String signMs) throws Exception {
		String errorMsg = "";
		
		try {
		
		    // getString throws when "id" is missing, which ends in the catch with the exception
		    // text.
		    String realPayRecId = jRealPayRec.getString("id");
			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
			if(rpr == null) {
				errorMsg = "支付记录不存在，请与管理员联系！";
				return errorMsg;
			}
			
			String paymentId = jRealPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			
			if (hm.size() <= 0) {
				errorMsg = "支付接口参数没有配置，请与管理员联系";
				return errorMsg;
			}
			
			if(!hm.containsKey("partnerKey")) {
				errorMsg = "参数partnerKey没有配置，请与管理员联系！";
				return errorMsg;
			}
			
			// Only partnerKey and character are needed here, since the notification is checked
			// locally and no call goes out.
			partnerKey = (String) hm.get("partnerKey");
			
			if(hm.containsKey("character")) {
				character = (String) hm.get("character");
			}
			
			//获取所有的返回参数
			Map<String, String> msgMap = (Map<String, String>) request.getAttribute("notifyMsgMap");
			
			if (msgMap == null) {
				errorMsg = "获取参数错误（notifyMsgMap），请与管理员联系！";
				return errorMsg;
			}
			
			//校验签名
			String sign = msgMap.get("sign");
			// checkSign recomputes the signature from the map with partnerKey; a missing sign in
			// the map never equals the computed one.
			String mySign = WxNativePayReturnHelper.checkSign(msgMap, partnerKey, character);
			if(!StringUtils.equals(sign, mySign)) {
				errorMsg = "返回参数验签不通过，请与管理员联系！";
				return errorMsg;
			}
			
			// Both codes must be SUCCESS; a notification for a failed payment leaves the record
			// untouched.
			if (!StringUtils.equals("SUCCESS", msgMap.get("return_code"))
					|| !StringUtils.equals("SUCCESS", msgMap.get("result_code"))) {
				errorMsg = "返回支付结果不成功，请与管理员联系！";
				return errorMsg;
			}
			
			String tranSerialNo = msgMap.get("transaction_id");
			String total_fee = msgMap.get("total_fee");
			// total_fee is an integer amount, so "1250" becomes 1250 and must equal
			// needPayMoneyAmount 1250. A missing or non-numeric value throws and lands in the
			// catch. The check is skipped when the record has no expected amount.
			long LAmount = new BigDecimal(total_fee).longValue();
			if (jRealPayRec.has("needPayMoneyAmount")
					&& jRealPayRec.optLong("needPayMoneyAmount") != LAmount) {
				errorMsg = "返回支付金额与应付金额不一致，请与管理员联系！";
				return errorMsg;
			}
			
			// Written only after every check passes, so a rejected notification never changes the
			// stored record.
			rpr.setBankSN(tranSerialNo);
			rpr.setPaidMoneyAmount(new BigDecimal(LAmount));
			rpr.setPayState("paid");
			rpr.setPaidTime(System.currentTimeMillis());
			IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
			
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "数据通知处理异常,请与管理员联系,原因为：" + e.getMessage();
			return errorMsg;
		}
		
		// Still "" here, which the caller reads as success.
		return errorMsg;
	}

	/**
	 * Sends a refund for one refund record against the paid record's bank transaction. On
	 * acceptance it marks the record state "2", saves the refund document, maps out_refund_no to
	 * the refund record and queues a refund-status query. Progress lines gather in bufferLogs and
	 * are written by the finally block after every return, including the early ones.
	 */
	@Override
	public JSONObject refund(JSONObject jRefundRec) throws Exception {
		
		StringBuffer bufferLogs = new StringBuffer();
		JSONObject jResult = new JSONObject();
		
		try {
			
			String realPayRecId = jRefundRec.optString("realPayRecId");
			bufferLogs.append("【^-^】微信H5退款开始,支付Id为"+realPayRecId+"\n");
			
			if (StringUtils.isBlank(realPayRecId)) {
				bufferLogs.append("【^-^】退款信息参数realPayRecId不存在\n");
				return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
			}
			
			// realPayRecId is the external pay record id; the order service maps it to the
			// internal id used to load the RealPayRecord.
			String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
			if (StringUtils.isBlank(realPayRecInnerId)) {
				bufferLogs.append("【^-^】找不到对应的支付记录ID\n");
				return QueryHelper.getReturnInfo(false, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
			}
			
			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
			if (rpr == null) {
				bufferLogs.append("【^-^】支付记录不存在\n");
				return QueryHelper.getReturnInfo(false, "找不到支付记录ID是:" + realPayRecInnerId + "对应的支付记录，请与管理员联系！");
			}

			// 得到本次退款金额
			long refundMoney = jRefundRec.optLong("money");
			// optLong gives 0 for a missing "money", so an absent amount is refused here as well.
			if (refundMoney <= 0) {
				bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
				return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
			}

			String refundRecId = jRefundRec.optString("id");
			String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
			
			bufferLogs.append("【^-^】退款记录refundRecId为"+refundRecId+"\n");
			bufferLogs.append("【^-^】退款单refundDocId为"+refundDocId+"\n");
			bufferLogs.append("【^-^】退款订单号为"+rpr.getOrderAliasCodes()+"\n");
			
			JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
			if (jRefundDoc == null) {
				bufferLogs.append("【^-^】退款单不存在\n");
				return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
			}
			
			JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
			// The incoming record is replaced with the stored copy from the refund document, so
			// its state and later changes come from storage, and the same object is written back
			// below.
			jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
			if (jRefundRec == null) {
				bufferLogs.append("【^-^】退款记录不存在\n");
				return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
			}
			
			String state = jRefundRec.optString("state");
			// State "1" counts as done and returns success, so calling refund again does not
			// refund twice.
			if (StringUtils.equals("1", state)) { // 已经退款成功了
				bufferLogs.append("【^-^】已退款成功过\n");
				return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
			}
			
			String paymentId = rpr.getPaymentId();
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			appId = (String) hm.get("appId");
			partner = (String) hm.get("partner");
			partnerKey = (String) hm.get("partnerKey");
			String certPath = (String) hm.get("certPath"); // 退款证书
			
			// The refund endpoint needs the client certificate, so there is no point going on
			// without certPath.
			if (StringUtils.isBlank(certPath)) {
				bufferLogs.append("【^-^】退款证书未配置\n");
				return QueryHelper.getReturnInfo(false, "支付失败,原因为退款证书未配置");
			}
			
			String wxRefundUrl = "https://api.mch.weixin.qq.com/secapi/pay/refund";
			if (hm.containsKey("wxRefundUrl")) {
				wxRefundUrl = (String) hm.get("wxRefundUrl");
			}
			
			String wxRefundQueryUrl = "https://api.mch.weixin.qq.com/pay/refundquery";
			if(hm.containsKey("wxRefundQueryUrl")) {
				wxRefundQueryUrl = (String) hm.get("wxRefundQueryUrl");
			}
			
			if(hm.containsKey("character")) {
				character = (String) hm.get("character");
			}
			
			//参数设置
			String transaction_id = rpr.getBankSN();
			// The refund is made against the original transaction_id, with total_fee taken from
			// the amount recorded as paid, in the same integer unit as refundMoney.
			long totalPayAmount = rpr.getPaidMoneyAmount().longValue();
			String currDate = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
			// 14 timestamp digits plus 4 random digits give an 18-digit refund number; two refunds
			// in the same second can only differ by the random part.
			String out_refund_no = currDate + RandomStringUtils.randomNumeric(4); //商户退款单号，商户系统内部的退款单号，商户系统内部唯一
			
			WxNativePayHelper nativePayHelper = new WxNativePayHelper();
			nativePayHelper.setAppKey(partnerKey);
			nativePayHelper.setParameter("appid", appId);
			nativePayHelper.setParameter("mch_id", partner);
			nativePayHelper.setParameter("nonce_str", WXUtil.getNonceStr());
			nativePayHelper.setParameter("out_trade_no", "");
			nativePayHelper.setParameter("transaction_id", transaction_id);
			nativePayHelper.setParameter("out_refund_no",out_refund_no);
			nativePayHelper.setParameter("total_fee", String.valueOf(totalPayAmount));
			nativePayHelper.setParameter("refund_fee", String.valueOf(refundMoney));
			nativePayHelper.setParameter("op_user_id", partner);
			
			// 生成签名
			nativePayHelper.createSign();

			// 将请求参数转换成xml
			String paramXml = nativePayHelper.parametersToXml();
			bufferLogs.append("【^-^】提交的报文为:" + paramXml + "\n");
			
			WxRefundHelper.setMch_id(partner);
			WxRefundHelper.setCertPath(certPath);
			// WxRefundHelper keeps mch_id, certPath and the response in static state set just
			// above, so these three calls and the two reads below must stay in this order.
			WxRefundHelper.httpsPostMethod(wxRefundUrl, paramXml.getBytes(character));
			
			int responseCode = WxRefundHelper.getResponseCode();
			String resultXml = WxRefundHelper.getResContent();
			
			// Only HTTP 200 goes on to parse the body; any other status is reported as a failure.
			if(responseCode != 200) {
				bufferLogs.append("【^-^】通信请求响应失败,响应码为:"+responseCode+"\n");
				return QueryHelper.getReturnInfo(false, "支付失败,通信请求响应失败");
			}
			
			// The body is encoded to GBK bytes and decoded again as UTF-8 before logging and
			// parsing.
			resultXml = new String(resultXml.getBytes("gbk"), "utf-8");
			bufferLogs.append("【^-^】请求返回报文为:" + resultXml + "\n");
			
			// doXMLParse gives null for an unparseable body, which is reported as bad data.
			Map mapResult = WxNativePayHttpClient.doXMLParse(resultXml);
			if (mapResult == null) {
				bufferLogs.append("【^-^】返回数据有误\n");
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
				String err_code = (String) mapResult.get("err_code");
				String err_code_des = (String) mapResult.get("err_code_des");
				err_code_des = new String(err_code_des.getBytes("gbk"), "utf-8");
				bufferLogs.append("【^-^】返回业务结果失败,错误代码为:" + err_code + " 错误信息为:" + err_code_des + "\n");
				return QueryHelper.getReturnInfo(false, "返回业务结果失败,原因为:" + err_code_des);
			}
			
			// 签名验证
			boolean isCheck = WXUtil.validate(mapResult, partnerKey, character);
			if (!isCheck) {
				bufferLogs.append("【^-^】返回数据校验不通过\n");
				return QueryHelper.getReturnInfo(false, "返回数据校验不通过");
			}

			// refund_id is the gateway's refund number; the status-query task below uses it to
			// follow this refund.
			String refund_id = (String) mapResult.get("refund_id");
			
			jRefundRec.put("refund_id", refund_id);
			jRefundRec.put("state", "2"); //退款中...
			
			// Only adds the record when the refund info array is empty; otherwise the stored
			// record found above is already an element and was changed in place.
			if (jRefundInfo.length() == 0) {
				jRefundInfo.put(jRefundRec);
			}
			
			jRefundDoc.put("refundInfo", jRefundInfo);
			// 设置退款单的状态为（2）“退款中”...
			RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
			// setRefundState derives the document state from its refund records before it is saved
			// as "u_sys".
			IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
			
			// 保存退款关系
			RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relWXJsPay.name(), out_refund_no, refundRecId);
			
			// 将查询任务放入队列
			String payInterfaceId = rpr.getPayInterfaceId();
			// The task gets every parameter it needs in its JSON, so it does not depend on this
			// object's fields when it runs later.
			JSONObject jParam = new JSONObject();
			jParam.put("partner", partner);
			jParam.put("partnerKey", partnerKey);
			jParam.put("appId", appId);
			jParam.put("refundDocId", refundDocId);
			jParam.put("refund_id", refund_id);
			jParam.put("wxRefundQueryUrl", wxRefundQueryUrl);
			jParam.put("character", character);
			jParam.put("refundRecId", refundRecId);
			jParam.put("payInterfaceId", payInterfaceId);
			jParam.put("payRecId", realPayRecId);
			WeiXinJsPayRefundQueryTask.addTaskQueue(jParam.toString());
			
			// 程序执行到这里,就是表示退款成功
			jResult.put("success", true);
			// Success here means the gateway accepted the refund; the final outcome comes from the
			// queued query.
			jResult.put("msg", "退款成功");
			bufferLogs.append("【^-^】退款处理成功, 微信退款单号为"+refund_id+"\n");
			
		} catch (Exception e) {
			String error = "请求退款异常,原因为：" + e.getMessage();
			bufferLogs.append("【^-^】" + error+"\n");
			e.printStackTrace();
			return QueryHelper.getReturnInfo(false, error);
		} finally {
			// Logging failures are only printed, so they cannot change the result already
			// returned.
			try {
				bufferLogs.append("【^-^】系统处理数据结束\n");
				PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return jResult;
		
	}

	/**
	 * Does not query directly: loads the merchant parameters and queues a WeiXinJsPayQueryTask
	 * with them, then reports that queuing worked.
	 */
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		
		//用于发起查询操作
		try {
			//首先获取配置参数
			String paymentId = jPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			
			appId = (String) hm.get("appId");
			partner = (String) hm.get("partner");
			partnerKey = (String) hm.get("partnerKey");
			
			if(hm.containsKey("character")) {
				character = (String) hm.get("character");
			}
			
			String queryGateWay = "https://api.mch.weixin.qq.com/pay/orderquery";
			if(hm.containsKey("queryGateWay")) {
				queryGateWay = (String) hm.get("queryGateWay");
			}
			
			JSONObject jParam = new JSONObject();
			jParam.put("appId", appId);
			jParam.put("partnerId", partner);
			jParam.put("character", character);
			jParam.put("queryGateWay", queryGateWay);
			jParam.put("key", partnerKey);
			jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
			// The record's outerId serves as both payRecId and out_trade_no, matching the
			// out_trade_no toWeChatPay sent in the unified order.
			jParam.put("payRecId", jPayRec.optString("outerId"));
			jParam.put("out_trade_no", jPayRec.optString("outerId"));
			
			WeiXinJsPayQueryTask.addTaskQueue(jParam.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
			return QueryHelper.getReturnInfo(false, "出现异常,请联系管理员.异常信息:" + e.getMessage());
		}
		
		return QueryHelper.getReturnInfo(true, "加入查询队列成功");
		
	}
	
	/**
	 * Queues a download of the reconciliation file for one merchant and date; the task does the
	 * actual fetch.
	 */
	@Override
	public void downloadAccountFile(String paymentId, String date)
			throws Exception {
		
		// With a blank paymentId or date nothing is queued and no error is raised, so the caller
		// cannot tell it was skipped.
		if(StringUtils.isNotBlank(paymentId) && StringUtils.isNotBlank(date)) {
			
			JSONObject jParam = new JSONObject();
			jParam.put("date", date);
			jParam.put("paymentId", paymentId);
			
			WeiXinJsPayAccountFileDownloadTask.addTaskQueue(jParam.toString());
		}
		
	}
	
	/**
	 * Reads a stored reconciliation file back as text lines, located by pay interface, date, type
	 * and merchant.
	 */
	@Override
	public List<String> getAccountFileContent(String payInterfaceId,
			String date, String type, String merchantId, String encoding) throws Exception {
		
		JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId, date, type, merchantId);
		if(jAccountFile == null) {
			return null;
		}
		
		String fileId = jAccountFile.optString("fileId");
		if(StringUtils.isBlank(fileId)) {
			return null;
		}
		
		//获取文件的二进制值
		byte[] bytes = StaticPigeonEngine.pigeon.getFlexObjectFactory().getBytes(fileId);
		// Returns null for a missing file record, a blank fileId or empty content, so callers must
		// handle null.
		if(bytes == null || bytes.length == 0) {
			return null;
		}
		
		InputStream inputStream = new ByteArrayInputStream(bytes);
		// encoding is passed through, so the caller must know the charset the file was stored in.
		return FileReaderUtil.readTextFromStream(inputStream, encoding);
	}
	
	/**
	 * Computes paySign for the browser call: keys sorted ascending, blank values and "sign" left
	 * out, each appended as "k=v&", then "key=" plus partnerKey, hashed with MD5 and uppercased.
	 * For appId, nonceStr, package, signType and timeStamp the string runs from "appId=…&" through
	 * "timeStamp=…&key=…".
	 */
	private void createSign(JSONObject jResult, String partnerKey, String character) 
			throws Exception {
		
		//将参数按字典顺序排序
		Map mapResult = jResult.getObjectMap();
		// Sorting gives the fixed order the receiver uses to rebuild the string; the result must
		// not depend on the map's iteration order.
		List<String> keys = new ArrayList<String>(mapResult.keySet());
		Collections.sort(keys);
		
		StringBuffer sBuffer = new StringBuffer();
		for(int i=0;i<keys.size();i++) {
			String key = keys.get(i);
			String value = (String)mapResult.get(key);
			
			// Skipping "sign" keeps a stored signature out of its own input; blank values are
			// skipped as well.
			if(StringUtils.isNotBlank(value) && !"sign".equals(key)) {
				sBuffer.append(key + "=" + value + "&");
			}
			
		}
		
		sBuffer.append("key=" + partnerKey);
		String sign = MD5Util.MD5Encode(sBuffer.toString(), character).toUpperCase();
		jResult.put("paySign", sign);
	}
	
}
