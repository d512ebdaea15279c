/*
 * Runs a WeChat in-browser (JSAPI) payment channel from checkout to refund. getPayHTML sends the
 * buyer to the OAuth authorize page, carrying the encrypted pay record as param and an HMAC-SHA256
 * signature of it as state. toWeChatPay handles the callback: it checks the signature, trades the
 * code for an openid, places a unified order and returns signed JS payment parameters. getFromBank
 * applies a signed notification to the order, refund submits a certificate-backed refund, and
 * query and downloadAccountFile queue background tasks. Merchant settings are read from the
 * payment configuration into instance fields that several methods overwrite. Real-pay records go
 * to WeiXinJsPayRealPay instead.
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
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client.WxRefundHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.MD5Util;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.WXUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHttpClient;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayReturnHelper;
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

public class WeiXinJsPay extends AbstractPayInterface {
	/**
	 * Key for Md5Service.encString in getPayHTML and Md5Service.decString in toWeChatPay; both
	 * ends must use the same value or the callback cannot rebuild the pay record.
	 */
	private String key = "CHANGE_ME_PARAM_ENCRYPTION_KEY";


	/**
	 * Empty until a method copies the matching entry from the merchant payment parameters, so each
	 * value reflects the most recent load.
	 */
	private String appId = "";

	private String appSecret = "";

	private String partner = "";

	private String partnerKey = "";

	private String notify_url = "";

	/**
	 * Charset for response validation, createSign and the refund XML bytes; replaced when the
	 * configuration has a "character" entry.
	 */
	private String character = "utf-8";

	/**
	 * Unified-order endpoint used by toWeChatPay; a "gateWay" configuration entry replaces it.
	 */
	private String gateWay = "https://api.mch.weixin.qq.com/pay/unifiedorder";

	/**
	 * Returns either a Chinese error message naming the first missing or invalid parameter, or an
	 * HTML form whose action is the OAuth authorize URL. Real-pay records are built entirely by
	 * WeiXinJsPayRealPay.
	 */
	@Override
	public String getPayHTML(JSONObject jPayRec) throws Exception {
		boolean isRealPay = RealPayRecordUtil.isRealPayRec(jPayRec);
		if (isRealPay) {
			WeiXinJsPayRealPay pay = new WeiXinJsPayRealPay();
			return pay.getPayHTML(jPayRec);
		}
		String msg = "";
		String redirect_uri = "";
		// Default OAuth scope, used unless the configuration supplies "scope".
		String scope = "snsapi_base";
		StringBuffer html = new StringBuffer();
		try {
			String paymentId = jPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine
					.merchantPaymentService.getParameterByPaymentId(
							paymentId);
			if (hm.size() <= 0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}
			if (hm.size() <= 0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}
			// Required keys are checked one at a time, and the first one missing ends the method
			// with its message. Each value found is stored in the matching field.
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
			// The configured notify_url goes through PaymentUtil.getHttpUrl with the /payment
			// path, and a blank result counts as misconfiguration.
			notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
			if (StringUtils.isBlank(notify_url)) {
				msg = "参数notify_url没有配置正确，请与管理员联系！";
				return msg;
			}
			if (hm.containsKey("scope")) {
				scope = (String) hm.get("scope");
			}
			if (hm.containsKey("gateWay")) {
				gateWay = (String) hm.get("gateWay");
			}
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
			String param = Md5Service.encString(jPayRec.toString(), key);
			redirect_uri = redirect_uri + "?param=" + param;
			redirect_uri = URLEncoder.encode(redirect_uri, "utf-8");
			// 生成校验码
			String sign = signParam(param, partnerKey);
			// The form has no fields: appid, redirect, scope and state all travel in the action
			// URL, which ends with the #wechat_redirect fragment.
			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer
					.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
					.append("appid=").append(appId)
					.append("&redirect_uri=").append(redirect_uri)
					.append("&response_type=code")
					.append("&scope=" + scope).append("&state=").append(sign)
					.append("#wechat_redirect");
			// 需授权回调
			html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"post\" action=\""
					+ urlBuffer.toString() + "\">");
			html.append("</form>");
		} catch (Exception e) {
			// Any exception, including a non-string configuration value, becomes a message string
			// instead of propagating.
			e.printStackTrace();
			msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
			return msg;
		}
		return html.toString();
	}

	/**
	 * Handles the OAuth redirect, which carries param, code and state. Returns "ERR_" plus a
	 * reason, or "SUCC_" plus JSON holding the signed JS payment fields together with aliasCode
	 * and payRecId.
	 */
	public String toWeChatPay(HttpServletRequest request) throws Exception {
		try {
			String param = request.getParameter("param");
			String code = request.getParameter("code");
			String sign = request.getParameter("state");
			// 参数校验
			if (StringUtils.isBlank(param) || StringUtils.isBlank(code)
					|| StringUtils.isBlank(sign)) {
				return "ERR_参数有误";
			}
			// The encrypted form is kept because the state signature was computed over it.
			String encParam = param;
			param = Md5Service.decString(param, key);
			JSONObject jPayRec = new JSONObject(param);
			// Real-pay records are checked against the configured partnerKey before the request is
			// handed to WeiXinJsPayRealPay, which reads the request again itself.
			boolean isRealPay = RealPayRecordUtil.isRealPayRec(jPayRec);
			if (isRealPay) {
				String mySign = signParam(encParam, (String) IsoneModulesEngine
						.merchantPaymentService.getParameterByPaymentId(
								jPayRec.optString("paymentId")).get("partnerKey"));
				if (!StringUtils.equals(mySign, sign)) {
					return "ERR_参数校验不通过";
				}
				WeiXinJsPayRealPay pay = new WeiXinJsPayRealPay();
				return pay.toWeChatPay(request);
			}
			String paymentId = jPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine
					.merchantPaymentService.getParameterByPaymentId(
							paymentId);
			appId = (String) hm.get("appId");
			partner = (String) hm.get("partner");
			partnerKey = (String) hm.get("partnerKey");
			// Rejected early because signParam cannot build an HMAC key from a null or empty
			// partnerKey.
			if (StringUtils.isBlank(partnerKey)) {
				return "ERR_参数校验不通过";
			}
			// The signature is recomputed over the encrypted param and compared byte for byte, so
			// any change to param or state fails here.
			String mySign = signParam(encParam, partnerKey);
			if (!MessageDigest.isEqual(mySign.getBytes("utf-8"),
					sign.getBytes("utf-8"))) {
				return "ERR_参数校验不通过";
			}
			appSecret = (String) hm.get("appSecret");
			notify_url = (String) hm.get("notify_url");
			if (hm.containsKey("gateWay")) {
				gateWay = (String) hm.get("gateWay");
			}
			if (hm.containsKey("character")) {
				character = (String) hm.get("character");
			}
			notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
			// 获取openid 序列化参数
			String openId = getOpenId(appId, appSecret, code);
			// Also catches getOpenId returning an empty string when the response has no openid
			// field.
			if (StringUtils.isBlank(openId)) {
				return "ERR_openId参数获取失败";
			}
			// payRecId serves as both the order description and the merchant trade number; query
			// later uses the same value as out_trade_no.
			String body = jPayRec.optString("payRecId");

			String out_trade_no = jPayRec.optString("payRecId");
			// total_fee is the record's needPayMoneyAmount sent as a plain integer string, for
			// example 1250 becomes "1250"; a missing amount becomes "0".
			String fee = String
					.valueOf(jPayRec.optLong("needPayMoneyAmount"));
			String nonce_str = WXUtil.getNonceStr();
			String customerIp = Util.getClientIP(request);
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
			// Order matters: every parameter is set, then createSign runs, then parametersToXml
			// builds the request body.
			nativePayHelper.createSign();
			String paramXml = nativePayHelper.parametersToXml();
            Map resultMap = WxNativePayHttpClient.callHttpPost(gateWay, paramXml);
            if (resultMap == null) {
				return "ERR_提交统一下单失败";
			}

			// Three gates apply in turn. An explicit FAIL return_code is a communication error,
			// and an explicit FAIL result_code is a business error. Otherwise both codes must
			// equal SUCCESS, so a response with a missing result_code is still rejected as bad
			// data.
			String return_code = (String) resultMap.get("return_code");
			if (StringUtils.isNotBlank(return_code)) {
				if (StringUtils.equals(return_code, "FAIL")) {
					String return_msg = (String) resultMap.get("return_msg");
					return "ERR_通信出错,原因为:" + return_msg;
				}
			}
			String result_code = (String) resultMap.get("result_code");
			if (StringUtils.isNotBlank(result_code)) {
				if (StringUtils.equals(result_code, "FAIL")) {
					String err_code = (String) resultMap.get("err_code");
					String err_code_des = (String) resultMap
							.get("err_code_des");
					return "ERR_业务出错,错误代码为:" + err_code + "，原因为:"
							+ err_code_des;
				}
			}
			if (!StringUtils.equals("SUCCESS", return_code)
					|| !StringUtils.equals("SUCCESS", result_code)) {
				return "ERR_接口返回数据有误";
			}
			// The response's own signature is checked with partnerKey before prepay_id is trusted.
			boolean isCheck = WXUtil.validate(resultMap, partnerKey, character);
			if (!isCheck) {
				return "ERR_返回数据校验不通过";
			}
			// The JS payment parameters get a fresh timestamp and nonce, and package is built as
			// "prepay_id=" plus the returned id.
			String prePayId = (String) resultMap.get("prepay_id");
			JSONObject jResult = new JSONObject();
			jResult.put("appId", appId);
			jResult.put("timeStamp", WXUtil.getTimeStamp());
			jResult.put("nonceStr", WXUtil.getNonceStr());
			jResult.put("signType", "MD5");
			jResult.put("package", "prepay_id=" + prePayId);
			// paySign covers only the five fields present at this point; aliasCode and payRecId
			// are added afterwards, so they stay outside the signature.
			createSign(jResult, partnerKey, character);
			jResult.put("aliasCode", jPayRec.optString("aliasCode"));
			jResult.put("payRecId", out_trade_no);
			// Queues a status query for this record; the returned JSON is ignored, and query
			// catches its own exceptions.
			query(jPayRec);
			return "SUCC_" + jResult.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "ERR_支付异常,原因为:" + e.getMessage();
		}
	}

	/**
	 * Computes HMAC-SHA256 over the UTF-8 bytes of param, keyed by signKey, as 64 lowercase hex
	 * characters. getPayHTML and toWeChatPay both depend on it producing the same output for the
	 * same inputs.
	 */
	private String signParam(String param, String signKey) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(signKey.getBytes("utf-8"), "HmacSHA256"));
		return new String(Hex.encodeHex(mac.doFinal(param.getBytes("utf-8"))));
	}

	/**
	 * Exchanges the OAuth code for the user's openid through the access_token endpoint. Returns
	 * null for a blank response, otherwise the openid field, or an empty string when that field is
	 * absent. A non-JSON body throws.
	 */
	private String getOpenId(String appId, String appSecret, String code)
			throws Exception {
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append("https://api.weixin.qq.com/sns/oauth2/access_token?")
				.append("appid=").append(appId).append("&secret=")
				.append(appSecret).append("&code=").append(code)
				.append("&grant_type=authorization_code");
		HttpGet httpget = new HttpGet(urlBuffer.toString());
		String responseResult = HttpUtil.doGet(httpget);
		if (StringUtils.isBlank(responseResult)) {
			return null;
		}
		JSONObject jResult = new JSONObject(responseResult);
		return jResult.optString("openid");
	}

	/**
	 * Applies an asynchronous payment notification to the order. Returns an empty string on
	 * success, otherwise a message. The notification must already be parsed into the request
	 * attribute notifyMsgMap.
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject jPayRec,
			String strMs, String signMs) throws Exception {
		String errorMsg = "";
		try {
			String paymentId = jPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine
					.merchantPaymentService.getParameterByPaymentId(
							paymentId);
			if (hm.size() > 0) {
				// 获取参数
				if (!hm.containsKey("partnerKey")) {
					errorMsg = "参数partnerKey没有配置，请与管理员联系！";
					return errorMsg;
				}
				partnerKey = (String) hm.get("partnerKey");
				if (hm.containsKey("character")) {
					character = (String) hm.get("character");
				}

				// Without the pre-parsed map there is nothing to verify, so processing stops.
				Map<String, String> msgMap = (Map<String, String>) request
						.getAttribute("notifyMsgMap");
				if (msgMap == null) {
					errorMsg = "获取参数错误（notifyMsgMap），请与管理员联系！";
					return errorMsg;
				}
				// 校验数据签名是否正确
				String sign = msgMap.get("sign");
				// checkSign recomputes the signature from the notified fields with partnerKey; a
				// missing or different sign field fails.
				String mySign = WxNativePayReturnHelper.checkSign(msgMap,
						partnerKey, character);
				if (!StringUtils.equals(sign, mySign)) {
					errorMsg = "返回参数验签不通过，请与管理员联系！";
					return errorMsg;
				}
				if (!StringUtils.equals("SUCCESS", msgMap.get("return_code"))
						|| !StringUtils.equals("SUCCESS",
								msgMap.get("result_code"))) {
					errorMsg = "支付结果返回失败，请与管理员联系！";
					return errorMsg;
				}
				// 获取userId
				String orderId = jPayRec.getString("orderId");
				// The buyer's userId is used as the actor for the order update and the payment
				// details.
				JSONObject order = IsoneOrderEngine.orderService.getOrder(
						orderId);
				JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
				String userId = jBuyInfo.optString("userId");
				// 获取交易流水号tranSerialNo
				String tranSerialNo = msgMap.get("transaction_id");
				// 获取本次支付总金额
				String total_fee = msgMap.get("total_fee");
				// total_fee is parsed with BigDecimal and truncated to a long, so "1250" gives
				// 1250. A missing value throws, and the catch turns that into the exception
				// message.
				long LAmount = new BigDecimal(total_fee).longValue();
				// 修改支付记录状态
				JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
				// The record is marked paid with the notified total, its still-due amount set to
				// 0, and state "1".
				JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec
						.optString("payRecId"));

				OrderPriceUtil.setPriceLongValue(newPayRec,
						OrderPayPriceKey.payMoneyAmount, LAmount);

				OrderPriceUtil.setPriceLongValue(newPayRec,
						OrderPayPriceKey.needPayMoneyAmount, 0L);

				newPayRec.put("tranSerialNo", tranSerialNo);
				newPayRec.put("state", "1");
				newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

				// A payment-detail entry repeats the paid amount, serial number and state, with
				// createTime and payTime set to one shared current timestamp.
				JSONObject jPayDetails = new JSONObject();
				jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
				jPayDetails.put("paymentName",
						newPayRec.optString("paymentName"));
				jPayDetails.put("payInterfaceId",
						newPayRec.optString("payInterfaceId"));

				OrderPriceUtil.setPriceLongValue(jPayDetails,
						OrderPayPriceKey.payMoneyAmount, LAmount);
				jPayDetails.put("tranSerialNo", tranSerialNo);
				jPayDetails.put("state", "1");
				jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
				String curTime = String.valueOf(System.currentTimeMillis());
				jPayDetails.put("createTime", curTime);
				jPayDetails.put("payTime", curTime);
				OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
				// 计算订单应支付总额和订单已支付总额
				JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
				long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(
						jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);

				long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(
						jPriceInfo, OrderPriceKey.totalOrderPayPrice);
				// Order totals move by the notified amount, and the still-due total is clamped at
				// zero. With 5000 due and 0 paid, a notice of 3000 gives 2000 due and 3000 paid; a
				// notice of 6000 gives 0 due and 6000 paid.
				totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
				if (totalOrderNeedPayPrice < 0) {
					totalOrderNeedPayPrice = 0L;
				}
				totalOrderPayPrice += LAmount;
				OrderPriceUtil.setPriceLongValue(jPriceInfo,
						OrderPriceKey.totalOrderNeedPayPrice,
						totalOrderNeedPayPrice);

				OrderPriceUtil.setPriceLongValue(jPriceInfo,
						OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
				// The order is saved before paySuccess runs, so the success handling sees the
				// updated totals.
				IsoneOrderEngine.orderService.updateOrder(orderId, order,
						userId);
				// 如果订单已全部支付或已取消支付
				if (totalOrderNeedPayPrice == 0
						|| PaymentUtil.checkCancelPay(orderId)) {
					// 执行支付成功后的操作
					Boolean isOk = paySuccess(request, orderId, userId);
					// Reached only when nothing is left due or PaymentUtil.checkCancelPay reports
					// the order's payment as cancelled.
					if (!isOk) {
						errorMsg = "修改订单状态失败，请与管理员联系！";
						return errorMsg;
					}
				}
			} else {
				// An empty configuration map yields this message, which is returned after the
				// if/else.
				errorMsg = "支付接口参数没有配置，请与管理员联系";
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "数据通知处理异常,请与管理员联系,原因为：" + e.getMessage();
		}
		return errorMsg;
	}

	@Override
	public JSONObject refund(JSONObject jRefundRec) throws Exception {
		// Real-pay refunds are delegated before any logging starts, so they never enter this
		// method's refund log.
		String realPayRecId = jRefundRec.optString("realPayRecId");
		boolean isRealPay = RealPayRecordUtil.isRealPayRec(realPayRecId);
		if (isRealPay) {
			WeiXinJsPayRealPay weiXinJsPayRealPay = new WeiXinJsPayRealPay();
			return weiXinJsPayRealPay.refund(jRefundRec);
		}

		// Every step after this point adds to bufferLogs, and the finally block writes the log for
		// all outcomes, early returns included.
		StringBuffer bufferLogs = new StringBuffer();
		JSONObject jResult = new JSONObject();
		try {
			long currTime = System.currentTimeMillis();
			String payRecId = jRefundRec.optString("payRecId");
			bufferLogs.append("【^-^】")
					.append(DateUtil.getLongDate(currTime))
					.append(" 微信H5支付退款开始,支付Id为" + payRecId + "\n");
			// Each lookup below must succeed in turn: pay record id, order id, order, pay record,
			// and its transaction serial number. The first failure returns a failed result.
			if (StringUtils.isBlank(payRecId)) {
				bufferLogs.append("【^-^】退款信息参数payRecId不存在\n");
				return QueryHelper.getReturnInfo(false,
						"退款信息缺少参数 payRecId ，请与管理员联系！");
			}
			String orgOrderId = IsoneOrderEngine.orderService
					.getOrderIdByOrderPayRecId(payRecId);
			if (StringUtils.isBlank(orgOrderId)) {
				bufferLogs.append("【^-^】订单内部Id orderId不存在\n");
				return QueryHelper.getReturnInfo(false, "找不到payRecId:"
						+ payRecId + "对应的订单，请与管理员联系！");
			}
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(
					orgOrderId);
			if (jOrder == null) {
				bufferLogs.append("【^-^】订单不存在\n");
				return QueryHelper.getReturnInfo(false, "找不到订单ID是:"
						+ orgOrderId + "对应的订单，请与管理员联系！");
			}
			JSONObject jPayRec = OrderPayRecUtil.getPayRecInfoByPayRecId(
					jOrder, payRecId);
			if (jPayRec == null) {
				bufferLogs.append("【^-^】订单PayRec不存在\n");
				return QueryHelper.getReturnInfo(false, "找不到payRecId:"
						+ payRecId + "的支付信息，请与管理员联系！");
			}
			String tranSerialNo = jPayRec.optString("tranSerialNo");
			if (StringUtils.isBlank(tranSerialNo)) {
				bufferLogs.append("【^-^】订单支付的jPayRec的交易流水号不存在\n");
				return QueryHelper.getReturnInfo(false, "订单支付的交易流水号不存在，请与管理员联系！");
			}
			// A zero or missing money field also ends here, because optLong returns 0 for it.
			long refundMoney = jRefundRec.optLong("money");
			if (refundMoney <= 0) {
				bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
				return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
			}
			// The refund record is loaded again from its stored refund document, so the state
			// check below uses the persisted record rather than the caller's copy.
			String refundRecId = jRefundRec.optString("id");
			String refundDocId = RefundRecUtil
					.getRefundDocIdByRefundRecId(refundRecId);
			bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
			bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");
			bufferLogs.append("【^-^】退款订单号为"
					+ OrderUtil.getOrderAliasCode(jOrder) + "\n");
			JSONObject jRefundDoc = IsoneModulesEngine.refundService
					.getRefund(refundDocId);
			if (jRefundDoc == null) {
				bufferLogs.append("【^-^】退款单不存在\n");
				return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:"
						+ refundDocId + "的退款单");
			}
			JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
			jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
			if (jRefundRec == null) {
				bufferLogs.append("【^-^】退款记录不存在\n");
				return QueryHelper
						.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
			}
			// A record already in state "1" is reported as successful without contacting WeChat.
			String state = jRefundRec.optString("state");
			if (StringUtils.equals("1", state)) {
				bufferLogs.append("【^-^】已退款成功过\n");
				return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
			}
			// 获取微信退款所需要的参数
			String paymentId = OrderPayRecUtil.getPayRecPaymentId(jPayRec);
			// Credentials come from the payment method on the original pay record.
			ConcurrentHashMapExt hm = IsoneModulesEngine
					.merchantPaymentService.getParameterByPaymentId(
							paymentId);
			appId = (String) hm.get("appId");
			partner = (String) hm.get("partner");
			partnerKey = (String) hm.get("partnerKey");
			// certPath is handed to WxRefundHelper for the HTTPS refund call, and without it no
			// request is sent.
			String certPath = (String) hm.get("certPath");
			if (StringUtils.isBlank(certPath)) {
				bufferLogs.append("【^-^】退款证书未配置\n");
				return QueryHelper.getReturnInfo(false, "支付失败,原因为退款证书未配置");
			}
			// The refund and refund-query endpoints have defaults that configuration entries can
			// replace.
			String wxRefundUrl = "https://api.mch.weixin.qq.com/secapi/pay/refund";
			if (hm.containsKey("wxRefundUrl")) {
				wxRefundUrl = (String) hm.get("wxRefundUrl");
			}
			String wxRefundQueryUrl = "https://api.mch.weixin.qq.com/pay/refundquery";
			if (hm.containsKey("wxRefundQueryUrl")) {
				wxRefundQueryUrl = (String) hm.get("wxRefundQueryUrl");
			}
			if (hm.containsKey("character")) {
				character = (String) hm.get("character");
			}
			// total_fee is the amount actually paid on this record and refund_fee is the requested
			// money. Paid 5000 with money 2000 submits a partial refund of 2000.
			long totalPayAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);

			String currDate = DateUtil.getStringDate(
					System.currentTimeMillis(), "yyyyMMddHHmmss");
			// The refund number is a 14-digit yyyyMMddHHmmss timestamp followed by 4 random
			// digits, 18 characters in all.
			String out_refund_no = currDate + RandomStringUtils.randomNumeric(4);
			WxNativePayHelper nativePayHelper = new WxNativePayHelper();
			nativePayHelper.setAppKey(partnerKey);
			nativePayHelper.setParameter("appid", appId);
			nativePayHelper.setParameter("mch_id", partner);
			nativePayHelper.setParameter("nonce_str", WXUtil.getNonceStr());
			// out_trade_no is sent empty, and the original payment is identified by
			// transaction_id.
			nativePayHelper.setParameter("out_trade_no", "");
			nativePayHelper.setParameter("transaction_id", tranSerialNo);
			nativePayHelper.setParameter("out_refund_no", out_refund_no);
			nativePayHelper
					.setParameter("total_fee", String.valueOf(totalPayAmount));
			nativePayHelper.setParameter("refund_fee",
					String.valueOf(refundMoney));
			nativePayHelper.setParameter("op_user_id", partner);
			nativePayHelper.createSign();
			String paramXml = nativePayHelper.parametersToXml();

			bufferLogs.append("【^-^】提交的报文为:" + paramXml + "\n");

			// WxRefundHelper is configured through static setters before the POST, and the
			// response code and body are read from it afterwards, so this call order must be kept.
			WxRefundHelper.setMch_id(partner);
			WxRefundHelper.setCertPath(certPath);
			WxRefundHelper.httpsPostMethod(wxRefundUrl,
					paramXml.getBytes(character));

			int responseCode = WxRefundHelper.getResponseCode();
			String resultXml = WxRefundHelper.getResContent();
			if (responseCode != 200) {
				bufferLogs.append("【^-^】通信请求响应失败,响应码为:"
						+ responseCode + "\n");
				return QueryHelper.getReturnInfo(false, "支付失败,通信请求响应失败");
			}

			bufferLogs.append("【^-^】请求返回报文为:" + resultXml + "\n");
			// The reply must parse, carry SUCCESS in both return_code and result_code, and pass
			// signature validation before refund_id is recorded.
			Map mapResult = WxNativePayHttpClient.doXMLParse(resultXml);
			if (mapResult == null) {
				bufferLogs.append("【^-^】返回数据有误\n");
				return QueryHelper.getReturnInfo(false, "支付失败,返回数据有误");
			}
			String return_code = (String) mapResult.get("return_code");
			if (!StringUtils.equals(return_code, "SUCCESS")) {
				String return_msg = (String) mapResult.get("return_msg");
				bufferLogs.append("【^-^】支付通信出错,返回状态码为:" + return_code
						+ " 原因为:" + return_msg + "\n");
				return QueryHelper.getReturnInfo(false, "支付通信出错,原因为:"
						+ return_msg);
			}
			String result_code = (String) mapResult.get("result_code");
			if (!StringUtils.equals("SUCCESS", result_code)) {
				String err_code = (String) mapResult.get("err_code");
				String err_code_des = (String) mapResult.get("err_code_des");
				bufferLogs.append("【^-^】返回业务结果失败,错误代码为:" + err_code
						+ " 错误信息为:" + err_code_des + "\n");
				return QueryHelper.getReturnInfo(false, "返回业务结果失败,原因为:"
						+ err_code_des);
			}
			boolean isCheck = WXUtil.validate(mapResult, partnerKey, character);
			if (!isCheck) {
				bufferLogs.append("【^-^】返回数据校验不通过\n");
				return QueryHelper.getReturnInfo(false, "返回数据校验不通过");
			}
			// The record is set to state "2" with WeChat's refund_id. An empty refund info array
			// gets the record appended so that the document still holds it.
			String refund_id = (String) mapResult.get("refund_id");
			jRefundRec.put("refund_id", refund_id);
			jRefundRec.put("state", "2");
			if (jRefundInfo.length() == 0) {
				jRefundInfo.put(jRefundRec);
			}
			jRefundDoc.put("refundInfo", jRefundInfo);
			// 记录退款信息
			RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
			// The refund state is recomputed on the document, and the document is saved as u_sys.
			IsoneModulesEngine.refundService.updateRefundOrder(
					jRefundDoc.optString("id"), jRefundDoc, "u_sys");
			// 建立退款记录id与微信退款单号的关系
			RelationUtil.saveRefundRecIdRelation(
					RelationIdPrefix.relWXJsPay.name(), out_refund_no,
					refundRecId);
			// Links out_refund_no to the refund record under the relWXJsPay prefix.
			String payInterfaceId = OrderPayRecUtil
					.getPayRecPayInterfaceId(jPayRec);
			// 提交查询任务队列去查询微信退款结果
			JSONObject jParam = new JSONObject();
			// The final refund outcome is left to WeiXinJsPayRefundQueryTask, so the success
			// returned below means the refund was accepted for processing.
			jParam.put("partner", partner);
			jParam.put("partnerKey", partnerKey);
			jParam.put("appId", appId);
			jParam.put("refundDocId", refundDocId);
			jParam.put("refund_id", refund_id);
			jParam.put("wxRefundQueryUrl", wxRefundQueryUrl);
			jParam.put("character", character);
			jParam.put("refundRecId", refundRecId);
			jParam.put("payInterfaceId", payInterfaceId);
			jParam.put("payRecId", payRecId);
			WeiXinJsPayRefundQueryTask.addTaskQueue(jParam.toString());
			jResult.put("success", true);
			jResult.put("msg", "退款成功");
			bufferLogs.append("【^-^】退款处理成功, 微信退款单号为" + refund_id + "\n");
		} catch (Exception e) {
			// Exceptions become a failed result carrying the message, and the log is still written
			// by the finally block.
			String error = "请求退款异常,原因为：" + e.getMessage();
			bufferLogs.append("【^-^】" + error + "\n");
			e.printStackTrace();
			return QueryHelper.getReturnInfo(false, error);
		} finally {
			// Logging errors are only printed, so they never change the refund result.
			try {
				bufferLogs.append("【^-^】系统处理数据结束\n");
				IsoneModulesEngine.logService.log(null, "u_sys",
						"LogAction_payments_refundLog", bufferLogs.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return jResult;
	}

	/**
	 * Queues an order-status query for WeiXinJsPayQueryTask and does no network call itself. The
	 * success result means only that the task was enqueued.
	 */
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		try {
			String paymentId = jPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine
					.merchantPaymentService.getParameterByPaymentId(
							paymentId);
			appId = (String) hm.get("appId");
			partner = (String) hm.get("partner");
			partnerKey = (String) hm.get("partnerKey");
			if (hm.containsKey("character")) {
				character = (String) hm.get("character");
			}
			// The default order-query endpoint is replaced when "queryGateWay" is configured.
			String queryGateWay = "https://api.mch.weixin.qq.com/pay/orderquery";
			if (hm.containsKey("queryGateWay")) {
				queryGateWay = (String) hm.get("queryGateWay");
			}
			JSONObject jParam = new JSONObject();
			jParam.put("appId", appId);
			jParam.put("partnerId", partner);
			jParam.put("character", character);
			jParam.put("queryGateWay", queryGateWay);
			jParam.put("key", partnerKey);
			jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
			jParam.put("payRecId", jPayRec.optString("payRecId"));
			// The merchant trade number is the payRecId, the same value toWeChatPay sent as
			// out_trade_no.
			jParam.put("out_trade_no", jPayRec.optString("payRecId"));
			WeiXinJsPayQueryTask.addTaskQueue(jParam.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return QueryHelper.getReturnInfo(false,
					"出现异常,请联系管理员.异常信息:" + e.getMessage());
		}
		return QueryHelper.getReturnInfo(true, "加入查询队列成功");
	}

	@Override
	public void downloadAccountFile(String paymentId, String date)
			throws Exception {
		// A blank paymentId or date means nothing is queued and nothing is reported.
		if (StringUtils.isNotBlank(paymentId) && StringUtils.isNotBlank(date)) {
			JSONObject jParam = new JSONObject();
			jParam.put("date", date);
			jParam.put("paymentId", paymentId);
			WeiXinJsPayAccountFileDownloadTask.addTaskQueue(jParam.toString());
		}

	}

	@Override
	public List<String> getAccountFileContent(String payInterfaceId,
			String date, String type, String merchantId, String encoding) throws Exception {
		// Returns null when there is no account-file record, its fileId is blank, or the stored
		// bytes are missing or empty. Otherwise it returns the file's text read with the given
		// encoding.
		JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId,
				date, type, merchantId);
		if (jAccountFile == null) {
			return null;
		}
		String fileId = jAccountFile.optString("fileId");
		if (StringUtils.isBlank(fileId)) {
			return null;
		}
		// The file content is fetched by fileId from the pigeon flex object store.
		byte[] bytes = StaticPigeonEngine.pigeon.getFlexObjectFactory()
				.getBytes(fileId);
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		InputStream inputStream = new ByteArrayInputStream(bytes);
		return FileReaderUtil.readTextFromStream(inputStream, encoding);

	}

	/**
	 * 生成校验码
	 */
	private void createSign(JSONObject jResult, String key, String character)
			throws Exception {
		// The key parameter here is the partner key passed in, not the field used for param
		// encryption.
		Map mapResult = jResult.getObjectMap();
		// 获取所有 key
		List keys = new ArrayList(mapResult.keySet());
		// 排序
		Collections.sort(keys);
		// 拼接自动生成MD5的字符串
		StringBuffer sBuffer = new StringBuffer();
		// Keys are sorted in String order, so for the JS fields the string reads appId, nonceStr,
		// package, signType, timeStamp, for example
		// "appId=A&nonceStr=N&package=prepay_id=P&signType=MD5&timeStamp=T&".
		for (int i = 0; i < keys.size(); i++) {
			String key2 = (String) keys.get(i);
			String value = (String) mapResult.get(key2);
			// Blank values are left out of the signed string, and so is any "sign" entry.
			if (StringUtils.isNotBlank(value)) {
				if (!"sign".equals(key2)) {
					sBuffer.append(key2 + "=" + value + "&");
				}
			}
		}
		// 拼接支付密钥
		sBuffer.append("key=" + key);
		// "key=" plus the partner key is appended last, and the MD5 hex digest in upper case is
		// stored as paySign.
		String sign = MD5Util.MD5Encode(sBuffer.toString(), character)
				.toUpperCase();
		jResult.put("paySign", sign);

	}
}
