/*
 * Implements a card-payment gateway plug-in that signs outgoing messages and checks incoming
 * signatures with the chinapay library's PrivateKey and SecureLink. getPayHTML builds an
 * auto-postable HTML form for a payment, and getFromBank verifies the gateway's payment notice
 * before updating the order's pay record and totals. refund and query send signed key=value
 * requests over HTTP(S) and parse the reply's body text. refundNotify feeds a refund notice into
 * the same refund-document update. Every entry point first loads the merchant settings for a
 * paymentId into the instance fields, which later steps in the same call read, so one instance
 * holds per-call state. Records that RealPayRecordUtil marks as real-pay are handed to
 * ChinaPayRealPay instead.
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
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.util.FileReaderUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.CPHttpConnection;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.ChinaPayUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.Http;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay.HttpSSL;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance fields are overwritten by each call from that payment's configuration, so signing in
 * refund and query depends on judgePaymentParam having already filled merId and merKeyFile during
 * the same call.
 */
public class ChinaPay extends AbstractPayInterface {
	private String merId = "";
	
	/**
	 * Sixteen-character order number sent to the gateway, built from the pay or refund record id
	 * by getNumberString.
	 */
	private String ordId = "";
	private String curyId = "156"; // 币种
	private String transDate = ""; // 系统对应年月日 格式 yyyyMMdd
	private String transType = "0001"; //交易类型
	private String version = "20100304"; // 版本
	private String refund_version = "20070129"; //退款版本
	private String bgRetUrl = ""; // 后台支付结果 根据传入的paymentId 获取数据库配置的参数
	private String pageRetUrl = ""; // 前台支付结果 根据传入的paymentId 获取数据库配置的参数
	private String gateId = ""; // 网关号，默认为空
	private String priv1 = ""; // 商户私有域
	private String chkValue = ""; // 校验
	/**
	 * Passed unchanged to every PrivateKey.buildKey call, both for the merchant signing key and
	 * for the public verification key.
	 */
	private int keyUsage = 0; // 默认用签名密钥
	private String merKeyFile = ""; // 交易商户签名的证书路径
	private String pubKeyFile = ""; // 公钥证书路径
	private String actionUrl = ""; // 支付Url
	private String clientIp = ""; // 客户端ip
	private String refund_url = ""; //退款地址
	private String refund_return_url = ""; //退款通知地址
	/**
	 * Returns either the form HTML or a plain error message as a String, so callers cannot tell
	 * the two apart by type. Each missing required setting (actionUrl, merId, version, bgRetUrl,
	 * pageRetUrl, merKeyFile) stops the method at the first gap with its own message.
	 */
	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {
		// Real-pay records skip all of the checks below and use the separate implementation.
		if (RealPayRecordUtil.isRealPayRec(payRec)) {
			ChinaPayRealPay p = new ChinaPayRealPay();
			return p.getPayHTML(payRec);
		}
		StringBuffer html = new StringBuffer();
		String msg = "";
		try {
			String paymentId = payRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
					.getParameterByPaymentId(paymentId);
			// An empty configuration map means no parameters are stored for this paymentId.
			if (hm.size() <= 0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}

			// 获取服务地址
			if (!hm.containsKey("actionUrl")) {
				msg = "支付网关地址参数actionUrl没有配置，请与管理员联系！";
				return msg;
			}
			actionUrl = (String) hm.get("actionUrl");
			if (!hm.containsKey("merId")) {
				msg = "服务类型参数merId没有配置，请与管理员联系！";
				return msg;
			}
			merId = (String) hm.get("merId");
			if (hm.containsKey("curyId")) {
				curyId = (String) hm.get("curyId");
			}
			if (hm.containsKey("transType")) {
				transType = (String) hm.get("transType");
			}
			if (!hm.containsKey("version")) {
				msg = "服务类型参数version没有配置，请与管理员联系！";
				return msg;
			}
			version = (String) hm.get("version");

			// The field is cleared first so that a value from an earlier call is not left behind
			// when this call returns early.
			bgRetUrl = "";
			if (!hm.containsKey("bgRetUrl")) {
				msg = "支付完成通知接收URL参数bgRetUrl没有配置，请与管理员联系！";
				return msg;
			}
			bgRetUrl = (String) hm.get("bgRetUrl");
			// The configured value is passed through PaymentUtil.getHttpUrl with "/payment". A
			// blank result counts as a bad setting, not a missing one.
			bgRetUrl = PaymentUtil.getHttpUrl(bgRetUrl, "/payment");
			if(StringUtils.isBlank(bgRetUrl)){
				msg = "参数bgRetUrl配置不正确，请与管理员联系！";
				return msg;
			}
			pageRetUrl = "";
			if (!hm.containsKey("pageRetUrl")) {
				msg = "支付完成后跳转返回的网址URL参数pageRetUrl没有配置，请与管理员联系！";
				return msg;
			}
			pageRetUrl = (String) hm.get("pageRetUrl");
			pageRetUrl = PaymentUtil.getHttpUrl(pageRetUrl, "/payment");
			if(StringUtils.isBlank(pageRetUrl)){
				msg = "参数pageRetUrl配置不正确，请与管理员联系！";
				return msg;
			}
			// 网关参数可传入也可以不传入
			if (StringUtils.isNotBlank(payRec.optString("bankCode"))) {
				// A bank code on the pay record takes priority over the configured gateId. When
				// neither is present, the field keeps whatever it already held, which starts out
				// empty.
				gateId = payRec.optString("bankCode");
			} else if (hm.containsKey("gateId")) {
				gateId = (String) hm.get("gateId");
			}
			if(!hm.containsKey("merKeyFile")){
				msg = "签名证书没配置，请与管理员联系！";
				return msg;
			}
			merKeyFile = (String) hm.get("merKeyFile");
			clientIp = payRec.optString("ip");

			String payRecId = payRec.optString("payRecId");
			priv1 = payRecId;
			
			// The first six characters of payRecId are dropped. For example, "ABCDEF1234" gives
			// alias "1234", which becomes ordId "0000000000001234". An id shorter than six
			// characters throws, and the catch below turns that into the generic parameter error.
			int length =  payRecId.length();
			String alias = payRecId.substring(6, length);
			ordId = getNumberString(alias, 16); // 补足16位作为订单号
			transDate = DateUtil.getStringDate(System.currentTimeMillis(),
					"yyyyMMdd");
			String transAmt = "";
			// The amount is left-padded to twelve digits, for example "2500" becomes
			// "000000002500". Only the last twelve characters of a longer value are kept.
			transAmt = getNumberString(payRec
					.optString("needPayMoneyAmount"), 12);

			PrivateKey key = new PrivateKey();
			// The merchant's private key is built from the configured certificate path. A false
			// result stops the method before anything is signed.
			boolean validKey = key.buildKey(merId, keyUsage, merKeyFile);// 商户签名证书配置方法
			if (!validKey) {
				msg = "无效的私钥证书，请与管理员联系";
				return msg;
			}

			// step2. 建立 SecureLink 实例
			SecureLink secureLink = new SecureLink(key);

			// step3. 计算 Chkvalue 值
			StringBuffer origMsg = new StringBuffer();
			// The signed string is a plain concatenation without separators, so the field order
			// here must match the order the gateway uses to recompute it.
			origMsg.append(merId);
			origMsg.append(ordId);
			origMsg.append(transAmt);
			origMsg.append(curyId);
			origMsg.append(transDate);
			origMsg.append(transType);
			// Only version "20141120" signs version, both return URLs and gateId.
			if (StringUtils.equals("20141120", version)) {
				origMsg.append(version);
				origMsg.append(bgRetUrl);
				origMsg.append(pageRetUrl);
				origMsg.append(gateId);
			}
			origMsg.append(priv1);
			// Only version "20100304" appends the client IP after priv1, and the form below adds a
			// ClientIp input under the same condition. Any other version signs neither block.
			if ("20100304".equals(version)) {
				origMsg.append(clientIp);
			}

			// Every form field must carry exactly the value that went into origMsg, or the
			// gateway's check of ChkValue fails.
			chkValue = secureLink.Sign(origMsg.toString());
			// 拼装支付提交表单
			html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='"
					+ actionUrl + "'>");
			html.append("<input name='MerId' type='hidden' value='" + merId
					+ "'>");
			html.append("<input name='OrdId' type='hidden' value='" + ordId
					+ "'>");
			html.append("<input name='TransAmt' type='hidden' value='"
					+ transAmt + "'>");
			html.append("<input name='CuryId' type='hidden' value='" + curyId
					+ "'>");
			html.append("<input name='TransDate' type='hidden' value='"
					+ transDate + "'>");
			html.append("<input name='TransType' type='hidden' value='"
					+ transType + "'>");
			html.append("<input name='Version' type='hidden' value='" + version
					+ "'>");
			html.append("<input name='BgRetUrl' type='hidden' value='"
					+ bgRetUrl + "'>");
			html.append("<input name='PageRetUrl' type='hidden' value='"
					+ pageRetUrl + "'>");
			html.append("<input name='GateId' type='hidden' value='" + gateId
					+ "'>");
			html.append("<input name='Priv1' type='hidden' value='" + priv1
					+ "'>");
			// Mirrors the signing rule above, so the ClientIp input is posted only when it was
			// part of the signed text.
			if ("20100304".equals(version)) {
				html.append("<input name='ClientIp' type='hidden' value='"
						+ clientIp + "'>");
			}
			html.append("<input name='ChkValue' type='hidden' value='"
					+ chkValue + "'>");
			html.append("<input type='submit' id='chinaPayButton' name='submitBtn' style='cursor:pointer;'>");
			html.append("</form>");

		} catch (Exception e) {
			// Any exception, including a bad substring or a signing failure, is reported with this
			// single generic message after its stack trace is printed.
			msg = "支付接口参数有误，请与管理员联系";
			e.printStackTrace();
			return msg;
		}
		return html.toString();
	}

	/**
	 * Handles the gateway's payment notification. An empty return string means it was accepted,
	 * whether or not the order is now fully paid. Any non-empty string is an error message.
	 * Real-pay records go to ChinaPayRealPay.
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject payRec,
			String strMs, String signMs) throws Exception {
		if (RealPayRecordUtil.isRealPayRec(payRec)) {
			return new ChinaPayRealPay().getFromBank(request, payRec, strMs, signMs);
		}
		String errorMsg = "";
		try {
			// getString throws when orderId is absent. The outer catch turns that into the generic
			// notification failure message.
			String orderId = payRec.getString("orderId");
			JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
			if (null == order) {
				errorMsg = "订单不存在，请与管理员联系";
				return errorMsg;
			}
			String paymentId = payRec.optString("paymentId");

			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
					.getParameterByPaymentId(paymentId);

			if (hm.size() <= 0) {
				errorMsg = "支付接口参数没有配置，请与管理员联系";
				return errorMsg;
			}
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
			// The verification key is loaded from pubKeyFile, using a fixed id string in place of
			// the merchant id.
			boolean isValidKey = key.buildKey("999999999999999", keyUsage,
					pubKeyFile);
			if (!isValidKey) {
				errorMsg = "无效的公钥证书，请与管理员联系";
				return errorMsg;
			}
			SecureLink secureLink = new SecureLink(key);
			// Checks the gateway's checkvalue against the posted order number, amount, currency,
			// date, type and status, together with the configured merId.
			boolean isValidRespon = secureLink.verifyTransResponse(merId,
					orderno, amt, curyId, transDate, transType,
					status, chkValue);

			if (isValidRespon) {
				// A correctly signed notice is still rejected unless status is exactly "1001". The
				// error message names the order's aliasCode.
				if (!"1001".equals(status)) {
					errorMsg = "返回状态(" + status
							+ ")检验不通过！订单号为："
							+ order.optString("aliasCode");
					return errorMsg;
				}
				JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
				String userId = jBuyInfo.optString("userId");
				String tranSerialNo = orderno;

				// The posted amount must be a plain integer string. Anything else throws and ends
				// in the generic failure message.
				long LAmount = Long.parseLong(amt);
				JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
				// The pay record is looked up inside the order's own pay-record info by payRecId,
				// then changed in place before the whole order is saved below.
				JSONObject newPayRec = jPayInfo.optJSONObject(payRec
						.optString("payRecId"));
				OrderPriceUtil.setPriceLongValue(newPayRec,
						OrderPayPriceKey.payMoneyAmount, LAmount);
				OrderPriceUtil.setPriceLongValue(newPayRec,
						OrderPayPriceKey.needPayMoneyAmount, 0);
				newPayRec.put("tranSerialNo", tranSerialNo);
				newPayRec.put("state", "1");
				newPayRec.put("stateName", OrderHelper
						.getPayRecStateName("1"));

				JSONObject jPayDetails = new JSONObject();
				jPayDetails.put("paymentId", newPayRec
						.optString("paymentId"));
				jPayDetails.put("paymentName", newPayRec
						.optString("paymentName"));
				jPayDetails.put("payInterfaceId", newPayRec
						.optString("payInterfaceId"));
				OrderPriceUtil.setPriceLongValue(jPayDetails,
						OrderPayPriceKey.payMoneyAmount, LAmount);
				jPayDetails.put("tranSerialNo", tranSerialNo);
				jPayDetails.put("state", "1");
				jPayDetails.put("stateName", OrderHelper
						.getPayRecStateName("1"));

				String curTime = String.valueOf(System.currentTimeMillis());
				jPayDetails.put("createTime", curTime);
				jPayDetails.put("payTime", curTime);

				// Records one paid detail entry on the pay record for the buyer's userId, with
				// creation and pay time both set to now.
				OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

				JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
				long totalOrderNeedPayPrice = OrderPriceUtil
						.getPriceLongValue(jPriceInfo,
								OrderPriceKey.totalOrderNeedPayPrice);
				long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(
						jPriceInfo, OrderPriceKey.totalOrderPayPrice);
				// Worked example: if 10000 is still due, 0 has been paid and 6000 arrives, the
				// order stores 4000 due and 6000 paid. Had 12000 arrived, the amount due would be
				// clamped to 0.
				totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
				if (totalOrderNeedPayPrice < 0) {
					totalOrderNeedPayPrice = 0;
				}
				totalOrderPayPrice = totalOrderPayPrice + LAmount;
				OrderPriceUtil.setPriceLongValue(jPriceInfo,
						OrderPriceKey.totalOrderNeedPayPrice,
						totalOrderNeedPayPrice);
				OrderPriceUtil.setPriceLongValue(jPriceInfo,
						OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
				// The order is saved before the completion check, so a partial payment is stored
				// even when paySuccess is not called.
				IsoneOrderEngine.orderService.updateOrder(orderId, order,
						userId);
				// The order is completed when nothing is left to pay or PaymentUtil.checkCancelPay
				// allows it. Otherwise an empty string still acknowledges a valid partial payment.
				if (totalOrderNeedPayPrice == 0
						|| PaymentUtil.checkCancelPay(orderId)) {
					Boolean isOk = paySuccess(request, orderId, userId);
					if (isOk) {
						return errorMsg;
					} else {
						errorMsg = "修改订单状态失败，请与管理员联系！";
						return errorMsg;
					}
				} else {
					return errorMsg;
				}
			} else {
				errorMsg = "签名失败，请与管理员联系";
				return errorMsg;
			}

		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "数据通知处理失败，请与管理员联系";
			return errorMsg;
		}
	}

	/**
	 * Returns a JSON object with success and msg. The text collected in bufferLogs is written to
	 * the log service in the finally block, on every return inside the try, including early ones
	 * that added nothing to the buffer.
	 */
	@Override
	public JSONObject refund(JSONObject jRefundRec) throws Exception {
		StringBuffer bufferLogs = new StringBuffer(" 中国电子银联退款接口开始:\n");
		String realPayRecId = jRefundRec.optString("realPayRecId");
		// Unlike the payment methods, this check uses the realPayRecId string from the refund
		// record rather than a pay record object.
		if (RealPayRecordUtil.isRealPayRec(realPayRecId)) {
			ChinaPayRealPay chinaPayRealPay = new ChinaPayRealPay();
			return chinaPayRealPay.refund(jRefundRec);
		}
		JSONObject jResult = new JSONObject();
		try {
			String payRecId = jRefundRec.optString("payRecId");
			if (StringUtils.isBlank(payRecId)) {
				bufferLogs.append("退款信息缺少参数 payRecId ，请与管理员联系！\n");
				return getReturnInfo(false,
						"退款信息缺少参数 payRecId ，请与管理员联系！");
			}
			// The refund record carries only payRecId, so the order and its pay record are
			// resolved through the order service before any configuration is read.
			String orderId = IsoneOrderEngine.orderService
					.getOrderIdByOrderPayRecId(payRecId);
			if (StringUtils.isBlank(orderId)) {
				bufferLogs.append("找不到 payRecId:" + payRecId
						+ "对应的订单，请与管理员联系！\n");
				return getReturnInfo(false, "找不到payRecId:" + payRecId
						+ "对应的订单，请与管理员联系！");
			}
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			if (jOrder == null) {
				return getReturnInfo(false, "找不到订单ID是:" + orderId
						+ "对应的订单，请与管理员联系！");
			}
			JSONObject jPayRec = OrderPayRecUtil.getPayRecInfoByPayRecId(
					jOrder, payRecId);
			if (jPayRec == null) {
				bufferLogs.append("找不到 payRecId:" + payRecId
						+ "的支付信息，请与管理员联系！\n");
				return getReturnInfo(false, "找不到payRecId:" + payRecId
						+ "的支付信息，请与管理员联系！");
			}

			String paymentId = OrderPayRecUtil.getPayRecPaymentId(jPayRec);
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
					.getParameterByPaymentId(paymentId);
			// Loads every required setting into the fields, including merId, merKeyFile and
			// refund_version, which the signing step below relies on.
			jResult = judgePaymentParam(hm);
			if (!jResult.optBoolean("success")) {
				return jResult;
			}
			// 退款地址
			if (hm.containsKey("refund_url")) {
				refund_url = (String) hm.get("refund_url");
			} else {
				bufferLogs.append("退款地址没配置，请与管理员联系！\n");
				return getReturnInfo(false, "退款地址没配置，请与管理员联系！");
			}
			// 退款通知地址
			if (hm.containsKey("refund_return_url")) {
				refund_return_url = (String) hm.get("refund_return_url");
				// The notify address is passed through getHttpUrl. Unlike bgRetUrl, a blank result
				// here is not rejected.
				refund_return_url = PaymentUtil.getHttpUrl(refund_return_url, "/payment");
			} else {
				bufferLogs.append("退款通知地址没配置，请与管理员联系！\n");
				return getReturnInfo(false, "退款通知地址没配置，请与管理员联系！");
			}
			String refundRecId = jRefundRec.optString("id");
			String refundDocId = RefundRecUtil
					.getRefundDocIdByRefundRecId(refundRecId);
			String refundAmount = jRefundRec.optString("money");
			long payTime = OrderPayRecUtil.getPayRecPayTime(jPayRec);

			bufferLogs.append("退款记录ID:" + refundRecId + "\n");
			bufferLogs.append("退款单ID:" + refundDocId + "\n");
			bufferLogs.append("realPayRecId:" + realPayRecId + "\n");

			// The refund amount is padded to twelve digits like the payment amount. transDate then
			// comes from the original payment time rather than from today.
			refundAmount = getNumberString(refundAmount, 12);// 交易金额
			// 系统对应年月日
			transDate = DateUtil.getStringDate(payTime, "yyyyMMdd");
			// 退款记录ID作为私有域
			priv1 = refundRecId;
			
			// Same derivation of the sixteen-character order number as getPayHTML, so the refund
			// refers to the order number that was paid. A payRecId shorter than six characters
			// throws here and is caught by the outer handler.
			int length =  payRecId.length();
			String alias = payRecId.substring(6, length);
			ordId = getNumberString(alias, 16); // 补足16位作为订单号
			

			String ChkValue = null;
			boolean buildOK = false;
			// step 1. 建立私钥对象
			PrivateKey key = new PrivateKey();
			try {
				// A buildKey exception is only printed, which leaves buildOK false and produces
				// the invalid-key result.
				buildOK = key.buildKey(merId, keyUsage, merKeyFile); // 商户签名证书配置方法
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!buildOK) {
				bufferLogs.append("无效的私钥证书，请与管理员联系！\n");
				return getReturnInfo(false, "无效的私钥证书，请与管理员联系！");
			} else {
				String transType = "0002";
				// step 2. 建立 SecureLink 实例
				SecureLink sl = new SecureLink(key);
				// The refund signature covers merId, transDate, transType "0002", ordId, the
				// padded amount and priv1, in that order. The query string lists the same values
				// plus Version and ReturnURL.
				ChkValue = sl.Sign(merId + transDate + transType + ordId
						+ refundAmount + priv1);
				StringBuffer query = new StringBuffer();
				query.append("MerID=").append(merId).append("&OrderId=")
						.append(ordId).append("&RefundAmount=")
						.append(refundAmount).append("&TransDate=")
						.append(transDate).append("&TransType=")
						.append(transType).append("&Version=")
						.append(refund_version).append("&ReturnURL=")
						.append(refund_return_url).append("&Priv1=")
						.append(priv1).append("&ChkValue=").append(ChkValue);
				// Always sends over SSL with a timeout of "60000", passed as a string to the
				// connection class.
				String httpType = "SSL";
				String timeOut = "60000";
				try {
					String res = sendHttpMsg(refund_url, query.toString(),
							httpType, timeOut);
					bufferLogs.append("请求报文是:" + query + "\n");
					bufferLogs.append("返回报文是:" + res + "\n");
					// sendHttpMsg returns an error text instead of throwing when sending fails.
					// That text has no body tags, so it becomes the parse error reported here.
					String retParams = getReturnParams(res);
					if (StringUtils.isBlank(retParams)) {
						bufferLogs.append("解析返回数据有问题,返回数据是:" + res + "\n");
						return getReturnInfo(false, "解析返回数据有问题,返回数据是:" + res);
					}
					// Each "&" part is split on "=". Only the text between the first and second
					// "=" is kept, and a part such as "Status=" has no value piece, so it is
					// stored with an empty value.
					String[] result = retParams.split("&");
					Map<String, String> params = new HashMap<String, String>();
					for (String param : result) {
						String[] values = param.split("=");
						if (values.length > 1) {
							params.put(values[0].trim(), values[1].trim());
						} else {
							params.put(values[0], "");
						}
					}
					// The synchronous reply goes through the same signature check and
					// refund-document update as an asynchronous notice in refundNotify.
					jResult = updateRefundDoc(jRefundRec, params);
				} catch (Exception e) {
					e.printStackTrace();
					String error = "请求退款异常,请与管理员联系,原因为：" + e.getMessage();
					bufferLogs.append(error + "\n");
					return getReturnInfo(false, error);
				}
				return jResult;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String error = "请求退款异常,请与管理员联系,原因为：" + e.getMessage();
			bufferLogs.append(error + "\n");
			return getReturnInfo(false, error);
		} finally {
			// A failure while logging is printed and swallowed, so it never replaces the refund
			// result.
			try {
				bufferLogs.append("^_^：系统处理数据结束\n");
				IsoneModulesEngine.logService.log(null, "u_sys",
						"LogAction_payments_refundLog", bufferLogs.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the gateway for a payment's status. When the gateway confirms it, the method applies
	 * the same pay-record and total updates as getFromBank. Unlike getPayHTML, exceptions from
	 * parsing or sending are not caught here and reach the caller.
	 */
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		JSONObject jResult = new JSONObject();
		String paymentId = jPayRec.optString("paymentId");
		ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
				.getParameterByPaymentId(paymentId);
		// 检查参数
		jResult = judgePaymentParam(hm);
		if (!jResult.optBoolean("success")) {
			return jResult;
		}
		// query_url is assigned here but is not declared among this class's own fields.
		if (hm.containsKey("query_url")) {
			query_url = (String) hm.get("query_url");
		} else {
			return getReturnInfo(false, "查询地址没配置，请与管理员联系！");
		}

		// A bank code on the pay record replaces the configured gateId, although gateId is not
		// part of the query request or its signature.
		if (StringUtils.isNotBlank(jPayRec.optString("bankCode"))) {
			gateId = jPayRec.optString("bankCode");
		}
		long payTime = OrderPayRecUtil.getPayRecPayTime(jPayRec);
		String payRecId = jPayRec.optString("payRecId");
		// The query is keyed by the date of the original payment, so the date must match the one
		// signed in the payment form.
		this.transDate = DateUtil.getStringDate(payTime, "yyyyMMdd");
		// 支付记录ID作为私有域
		priv1 = payRecId;
		
		int length =  payRecId.length();
		String alias = payRecId.substring(6, length);
		ordId = getNumberString(alias, 16); // 补足16位作为订单号
		String ChkValue = null;
		boolean buildOK = false;
		// step 1. 建立私钥对象
		PrivateKey key = new PrivateKey();
		try {
			buildOK = key.buildKey(merId, keyUsage, merKeyFile); // 商户签名证书配置方法
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!buildOK) {
			return getReturnInfo(false, "无效的私钥证书，请与管理员联系！");
		}
		String transType = "0001";
		// step 2. 建立 SecureLink 实例
		SecureLink sl = new SecureLink(key);
		// The query signature order is merId, date, ordId and then transType, which differs from
		// the order used in the payment and refund signatures.
		ChkValue = sl.Sign(merId + this.transDate + ordId + transType);
		StringBuilder query = new StringBuilder();
		query.append("MerId=").append(merId).append("&OrdId=").append(ordId)
				.append("&TransDate=").append(this.transDate)
				.append("&TransType=").append(transType).append("&Version=")
				.append(version).append("&Resv=").append(priv1)
				.append("&ChkValue=").append(ChkValue);
		String httpType = "SSL";
		String timeOut = "60000";
		String res = sendHttpMsg(query_url, query.toString(), httpType, timeOut);
		// The reply's fields are read from the text between the body tags and then split the same
		// way as in refund.
		String retParams = getReturnParams(res);
		if (StringUtils.isBlank(retParams)) {
			return getReturnInfo(false, "解析返回数据有问题,返回数据是:" + res);
		}
		String[] result = retParams.split("&");
		Map<String, String> params = new HashMap<String, String>();
		for (String param : result) {
			String[] values = param.split("=");
			if (values.length > 1) {
				params.put(values[0].trim(), values[1].trim());
			} else {
				params.put(values[0].trim(), "");
			}
		}
		// The reply key is read exactly as "ResponeseCode". Any value other than "0", including a
		// missing key, fails before signature verification.
		String responeseCode = params.get("ResponeseCode");
		String merid = params.get("merid");
		String orderno = params.get("orderno");
		String amount = params.get("amount");
		String curyId = params.get("currencycode");
		String transDate = params.get("transdate");
		String retTransType = params.get("transtype");
		String status = params.get("status");
		String chkValue = params.get("checkvalue");
		String GateId = params.get("GateId");
		String Priv1 = params.get("Priv1");
		String message = params.get("Message");
		if (!"0".equals(responeseCode)) {
			return getReturnInfo(Boolean.FALSE, "返回状态不成功,状态码:"
					+ responeseCode + ",失败信息:" + message);
		}
		// ordId is checked against the signature in place of the returned orderno. The returned
		// merid, amount, currency, date, type and status are checked as sent.
		boolean isOK = sl.verifyTransResponse(merid, ordId, amount, curyId,
				transDate, retTransType, status, chkValue);
		if (!isOK) {
			return getReturnInfo(Boolean.FALSE, "返回数据验证失败，请与管理员联系！");
		}
		String orderId = jPayRec.optString("orderId");
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
		JSONObject states = OrderUtil.getStates(jOrder);
		OrderState jPayState = OrderUtil.getPayStateValue(states);
		// When the order's pay state is OrderState.p201, the method reports success without
		// changing any amounts, so repeating the query does not add the payment twice.
		if (OrderState.p201.equals(jPayState)) {
			return getReturnInfo(Boolean.TRUE, "订单已支付,不需要修改支付信息！");
		}
		JSONObject jBuyInfo = OrderUtil.getBuyerInfo(jOrder);
		String userId = jBuyInfo.optString("userId");
		// The transaction serial number stored here is the order's own id, not a value returned by
		// the gateway.
		String tranSerialNo = jOrder.optString("id");

		long LAmount = Long.parseLong(amount);
		JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
		JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec
				.optString("payRecId"));
		OrderPriceUtil.setPriceLongValue(newPayRec,
				OrderPayPriceKey.payMoneyAmount, LAmount);
		OrderPriceUtil.setPriceLongValue(newPayRec,
				OrderPayPriceKey.needPayMoneyAmount, 0);
		newPayRec.put("tranSerialNo", tranSerialNo);
		newPayRec.put("state", "1");
		newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

		JSONObject jPayDetails = new JSONObject();
		jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
		jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
		OrderPriceUtil.setPriceLongValue(jPayDetails,
				OrderPayPriceKey.payMoneyAmount, LAmount);
		jPayDetails.put("tranSerialNo", tranSerialNo);
		jPayDetails.put("state", "1");
		jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));

		String curTime = String.valueOf(System.currentTimeMillis());
		jPayDetails.put("createTime", curTime);
		jPayDetails.put("payTime", curTime);

		OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

		JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
		long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(
				jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
		long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
				OrderPriceKey.totalOrderPayPrice);
		// Same clamp as in getFromBank: the amount due never drops below zero, and the amount paid
		// always grows by the full returned amount.
		totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
		if (totalOrderNeedPayPrice < 0) {
			totalOrderNeedPayPrice = 0;
		}
		totalOrderPayPrice = totalOrderPayPrice + LAmount;
		OrderPriceUtil.setPriceLongValue(jPriceInfo,
				OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
		OrderPriceUtil.setPriceLongValue(jPriceInfo,
				OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
		IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

		// When paySuccess succeeds, or when the completion condition is not met, the method falls
		// through and reports success.
		if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
			Boolean isOk = paySuccess(null, orderId, userId);
			if (!isOk) {
				return getReturnInfo(Boolean.FALSE, "修改订单状态失败,请联系管理.");
			}
		}
		jResult.put("success", Boolean.TRUE);
		jResult.put("msg", "修改订单状态成功");
		return jResult;
	}

	// 检查支付接口参数并写入字段
	private JSONObject judgePaymentParam(ConcurrentHashMapExt hm)
			throws Exception {
		// The checks run in a fixed order and return the first failure as a success=false object.
		// Settings read before the failure are already written to the fields.
		if (hm.size() <= 0) {
			return getReturnInfo(false, "支付接口参数没有配置，请与管理员联系");
		}
		if (hm.containsKey("actionUrl")) {
			actionUrl = (String) hm.get("actionUrl");
		} else {
			return getReturnInfo(false, "支付网关地址参数actionUrl没有配置，请与管理员联系！");
		}
		if (hm.containsKey("merId")) {
			merId = (String) hm.get("merId");
		} else {
			return getReturnInfo(false, "服务类型参数merId没有配置，请与管理员联系！");
		}
		if (hm.containsKey("curyId")) {
			curyId = (String) hm.get("curyId");
		}
		if (hm.containsKey("transType")) {
			transType = (String) hm.get("transType");
		}
		if (hm.containsKey("version")) {
			version = (String) hm.get("version");
		} else {
			return getReturnInfo(false, "服务类型参数version没有配置，请与管理员联系！");
		}
		// Although refund_version has a default, a missing setting still fails the check, so
		// refund and query always sign with a configured value.
		if (hm.containsKey("refund_version")) {
			refund_version = (String) hm.get("refund_version");
		} else {
			return getReturnInfo(false, "服务类型参数refund_version没有配置，请与管理员联系！");
		}
		bgRetUrl = "";
		if (hm.containsKey("bgRetUrl")) {
			bgRetUrl = (String) hm.get("bgRetUrl");
			bgRetUrl = PaymentUtil.getHttpUrl(bgRetUrl, "/payment");
			if(StringUtils.isBlank(bgRetUrl)){
				return getReturnInfo(false, "参数bgRetUrl配置不正确，请与管理员联系！");
			}
		} else {
			return getReturnInfo(false, "支付完成通知接收URL参数bgRetUrl没有配置，请与管理员联系！");
		}
		pageRetUrl = "";
		if (hm.containsKey("pageRetUrl")) {
			pageRetUrl = (String) hm.get("pageRetUrl");
			pageRetUrl = PaymentUtil.getHttpUrl(pageRetUrl, "/payment");
			if(StringUtils.isBlank(pageRetUrl)){
				return getReturnInfo(false, "参数pageRetUrl配置不正确，请与管理员联系！");
			}
		} else {
			return getReturnInfo(false, "支付完成后跳转返回的网址URL参数pageRetUrl没有配置，请与管理员联系！");
		}
		if (hm.containsKey("gateId")) {
			gateId = (String) hm.get("gateId");
		}
		if (hm.containsKey("merKeyFile")) {
			merKeyFile = (String) hm.get("merKeyFile");
		} else {
			return getReturnInfo(false, "签名证书没配置，请与管理员联系！");
		}
		// 公钥验证地址
		if (hm.containsKey("pubKeyFile")) {
			pubKeyFile = (String) hm.get("pubKeyFile");
		} else {
			return getReturnInfo(false, "公钥证书没配置，请与管理员联系！");
		}
		JSONObject jResult = new JSONObject();
		jResult.put("success", Boolean.TRUE);
		jResult.put("msg", "检查通过");
		return jResult;
	}

	/**
	 * Handles the gateway's asynchronous refund notice. merId and pubKeyFile are loaded into the
	 * fields first, because updateRefundDoc builds its verification key from pubKeyFile.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public JSONObject refundNotify(HttpServletRequest request,
			JSONObject jRefundRec) throws Exception {
		if (jRefundRec == null) {
			return getReturnInfo(Boolean.FALSE, "jRefundRec 退款记录为空，请与管理员联系");
		}
		String paymentId = jRefundRec.optString("paymentId");
		if (StringUtils.isBlank(paymentId)) {
			return getReturnInfo(Boolean.FALSE, "退款记录中没有paymentId，请与管理员联系");
		}
		ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
				.getParameterByPaymentId(paymentId);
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
		// Every request parameter is copied under its own name. An exception part way through is
		// only printed, so updateRefundDoc may see a partial map.
		Enumeration enumeration = request.getParameterNames();
		if (enumeration != null) {
			String keyName = null;
			try {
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
	 * Shared by refund (reply parameters) and refundNotify (request parameters). The parameter
	 * names are case-sensitive and must match the gateway's, including the spelling "RefundAmout".
	 */
	private JSONObject updateRefundDoc(JSONObject jRefundRec,
			Map<String, String> params) throws Exception {
		JSONObject jResult = new JSONObject();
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

		// A missing parameter is appended as the text "null", so the signature check then fails
		// instead of throwing.
		StringBuffer origMsg = new StringBuffer();
		origMsg.append(retMerid);
		origMsg.append(retProcessDate);
		origMsg.append(retTransType);
		origMsg.append(retOrderId);
		origMsg.append(retRefundAmout);
		origMsg.append(retStatus);
		origMsg.append(retPriv1);

		// A non-"0" ResponseCode is returned as a failure before the key is loaded or the
		// signature is checked.
		if (!"0".equals(responseCode)) {
			jResult.put("success", Boolean.FALSE);
			jResult.put("msg", "返回状态不成功,状态码:" + responseCode + ",失败信息:"
					+ message);
			return jResult;
		}
		PrivateKey key = new PrivateKey();
		// pubKeyFile must already have been set in the fields by the calling entry point during
		// the same call.
		boolean isValidKey = key.buildKey("999999999999999", keyUsage,
				pubKeyFile);
		if (!isValidKey) {
			return getReturnInfo(false, "无效的公钥证书，请与管理员联系！");
		}
		SecureLink sl = new SecureLink(key);
		boolean isOK = sl.verifyAuthToken(origMsg.toString(), retCheckValue);
		if (!isOK) {
			return getReturnInfo(false, "返回数据验证失败，请与管理员联系！");
		} else {
			// BigDecimal.longValue drops any fraction, so "1250.75" is stored as 1250.
			long lAmount = new BigDecimal(retRefundAmout).longValue();
			String refundRecId = jRefundRec.optString("id");
			String refundDocId = RefundRecUtil
					.getRefundDocIdByRefundRecId(refundRecId);
			long refundTime = System.currentTimeMillis();
			JSONObject jRefundDoc = IsoneModulesEngine.refundService
					.getRefund(refundDocId);
			if (jRefundDoc == null) {
				return getReturnInfo(false, "退款失败，找不到退款单ID是:" + refundDocId
						+ "的退款单！");
			}
			JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
			JSONObject newRefundRec = RefundUtil.getRefundRecById(jRefundInfo,
					refundRecId);
			// 如果退款信息里没有此退款记录，则按传入的退款记录新建
			if (newRefundRec == null) {
				// When the refund document has no entry with this id, a new entry is built from
				// the incoming record's fields and added to the document's refund info before its
				// state is checked.
				newRefundRec = new JSONObject();
				newRefundRec.put("refundInterfaceId",
						jRefundRec.optString("refundInterfaceId"));
				newRefundRec
						.put("refundWayId", jRefundRec.optString("refundWayId"));
				newRefundRec.put("id", jRefundRec.optString("id"));
				newRefundRec.put("refundRecId",
						jRefundRec.optString("refundRecId"));
				newRefundRec.put("operatorName",
						jRefundRec.optString("operatorName"));
				newRefundRec.put("refundWay", jRefundRec.optString("refundWay"));
				newRefundRec.put("openBank", jRefundRec.optString("openBank"));
				newRefundRec.put("operatorId",
						jRefundRec.optString("operatorId"));
				newRefundRec.put("remarks", jRefundRec.optString("remarks"));
				newRefundRec.put("operator", jRefundRec.optString("operator"));
				newRefundRec.put("accountName",
						jRefundRec.optString("accountName"));
				newRefundRec.put("operatorName",
						jRefundRec.optString("operatorName"));
				newRefundRec.put("money", jRefundRec.optString("money"));
				newRefundRec.put("state", jRefundRec.optString("state"));
				jRefundInfo.put(newRefundRec);
			}
			// Stored state "1" marks a completed refund, so a repeated notice or refund request
			// for the same record is rejected rather than applied twice.
			String state = newRefundRec.optString("state");
			if ("1".equals(state)) {
				return getReturnInfo(false, "退款失败，该退款记录" + refundRecId
						+ "已退款成功,不需要再次发起退款请求");
			}
			// 根据返回的Status更新退款记录状态
			if ("1".equals(retStatus)) {
				// Returned Status "1" sets stored state "2", "3" sets "1" with the actual amount
				// and time, and "8" sets "3". Any other status returns an error and saves nothing.
				newRefundRec.put("state", "2");
			} else if ("3".equals(retStatus)) {
				newRefundRec.put("state", "1");
				newRefundRec.put("factRefundPrice", lAmount);
				newRefundRec.put("refundOrderTime", refundTime);
			} else if ("8".equals(retStatus)) {
				newRefundRec.put("state", "3");
			} else {
				return getReturnInfo(false, "退款失败，返回状态值非法,状态值是:" + retStatus);
			}
			// The document's overall refund state is recalculated from its records before the
			// document is saved as user "u_sys".
			RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
			IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc
					.optString("id"), jRefundDoc, "u_sys");
			jResult.put("success", Boolean.TRUE);
			jResult.put("msg", "修改退款单状态成功");
			return jResult;
		}
	}

	// 以GBK编码发送报文并返回应答内容
	private String sendHttpMsg(String URL, String strMsg, String httpType,
			String timeOut) {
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
		// The reply is decoded as GBK and trimmed. A decoding failure or a non-success return code
		// is returned as an explanatory text rather than thrown.
		if (returnCode == CPHttpConnection.SUCCESS) {
			try {
				returnMsg = new String(httpSend.getReceiveData(), "GBK")
						.trim();

			} catch (UnsupportedEncodingException e) {
				System.out.println("[getReceiveData Error!]");
				e.printStackTrace();
				returnMsg = "接收返回数据出现异常,异常信息是:" + e.getMessage();
			}

		} else {
			System.out.println(new StringBuffer("报文处理失败,失败代码=[")
					.append(returnCode));

			returnMsg = "报文处理失败,失败代码:" + returnCode;
		}
		return returnMsg;
	}

	/**
	 * Left-pads with zeros to exactly digit characters, or keeps only the last digit characters.
	 * For example, ("42", 5) gives "00042" and ("1234567", 4) gives "4567".
	 */
	private String getNumberString(String number, int digit) {
		StringBuffer result = new StringBuffer();
		String origNumberString = String.valueOf(number);
		int len = origNumberString.length();
		if (len < digit) {
			for (int i = 0; i < digit - len; i++) {
				result.append("0");
			}
		} else {
			origNumberString = origNumberString.substring(len - digit);
		}
		result.append(origNumberString);
		return result.toString();
	}

	private JSONObject getReturnInfo(boolean success, String msg)
			throws Exception {
		JSONObject jResult = new JSONObject();
		jResult.put("success", success);
		jResult.put("msg", msg);
		return jResult;
	}

	/**
	 * Returns the trimmed text between the first "<body>" and the last "</body>". For example,
	 * "<html><body> A=1&B=2 </body></html>" yields "A=1&B=2". A blank reply, or one missing either
	 * tag, returns an empty string.
	 */
	private String getReturnParams(String res) throws Exception {
		if (StringUtils.isBlank(res) || res.indexOf("<body>") == -1
				|| res.indexOf("</body>") == -1) {
			return "";
		}
		// 截取body信息
		res = res.substring(res.indexOf("<body>") + 6, res.lastIndexOf("</body>"));
		return res.trim();
	}

	/**
	 * The check is delegated entirely to ChinaPayUtil, using the paymentId to select the settings.
	 */
	@Override
	public boolean verifyAuthToken(String paymentId, String plainData,
			String checkValue) throws Exception {
		return ChinaPayUtil.verifyAuthToken(paymentId, plainData, checkValue);
	}

	/**
	 * Returns null when there is no account-file record, when that record has no fileId, or when
	 * the file service gives no internal path. Otherwise it returns the file's text read with the
	 * given encoding.
	 */
	@Override
	public List<String> getAccountFileContent(String payInterfaceId,
			String date, String type, String merchantId, String encoding)
			throws Exception {
		JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId,
				date, type, merchantId);
		if (jAccountFile == null) {
			return null;
		}
		String fileId = jAccountFile.optString("fileId");
		if (StringUtils.isBlank(fileId)) {
			return null;
		}
		String fileUrl = IsoneBaseEngine.fileService.getInternalPath(fileId);
		if (StringUtils.isBlank(fileUrl)) {
			return null;
		}
		return FileReaderUtil.readTextFromUrl(fileUrl, encoding);
	}

}
