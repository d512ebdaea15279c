/*
 * Builds signed payment forms for a bank gateway, turns the bank's payment notifications into
 * updates of the order's pay record and totals, sends signed XML refund requests, and queues
 * status queries and reconciliation-file downloads. Each public entry point reloads the merchant
 * settings for the relevant paymentId into the instance fields and uses them for signing or
 * verification in the same call, so the fields hold whatever the most recent call loaded. Payment
 * records that RealPayRecordUtil flags as real, and refunds whose realPayRecId starts with "990",
 * are handed to HuaRunEPayRealPay instead. getPayHTML ends by queuing a status query for the same
 * record, and refund falls back to a refund-query task when the bank reports a non-terminal error.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.crbank.netpay.query.XmlSignSecurity;
import com.crbank.netpay.sign.NetpaySignature;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.IsoneBaseEngine;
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
import net.taltevan.isone.modules.payment.tradequerytask.HuaRunEPayAccountFileDownloadTask;
import net.taltevan.isone.modules.payment.tradequerytask.HuaRunEPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.HuaRunERefundQueryTask;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Payment-interface implementation whose fields are only defaults or caches; they are overwritten
 * from the per-payment configuration map at the start of getPayHTML, getFromBank, refund and
 * query.
 */
public class HuaRunEPay extends AbstractPayInterface {

	/**
	 * Form action URL that the browser posts the payment to; getPayHTML requires it.
	 */
	private String gateWay;
	/**
	 * Merchant code: the first field of the signed payment string, the prefix of logonId, and the
	 * merCode element of the refund XML.
	 */
	private String merCode;

	/**
	 * traderType, charge and channel are used only when the configuration lacks the matching key;
	 * they are sent both as form fields and inside the signed string, in that order.
	 */
	private String traderType = "0";
	private String charge = "01";
	private String channel = "0";
	//CNY：人民币；USD：美元
	private String currency = "CNY";

	/**
	 * Notification URL, expanded by PaymentUtil.getHttpUrl with "/payment" before use; a blank
	 * result stops the payment.
	 */
	private String backUrl;
	/**
	 * Private key file and its password sign outgoing data; the XML refund and notification checks
	 * also pass them as a PKCS12 keystore.
	 */
	private String privateKeyPath;
	private String privateKeyPwd;
	/**
	 * Public key used to verify the bank's signatures.
	 */
	private String publicKeyPath;

	/**
	 * Signature algorithm passed to NetpaySignature for both signing the form and verifying
	 * plain-parameter notifications.
	 */
	private String algorithm = "SHA1withRSA";

	/**
	 * Default sub-merchant name placed in the Base64 sub-order JSON when the configuration has no
	 * subMerName.
	 */
	private String subMerName = "示例商户";

	/**
	 * Endpoint that refund posts its SOAP request to; it is also handed to the query tasks.
	 */
	private String queryUrl = "";

	/**
	 * 获得支付参数
	 *
	 * @param payRec 支付记录
	 * @return 支付参数html
	 * @throws Exception 抛出的异常
	 */
	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {
		// Real payment records skip everything below, including the configuration checks.
		if (RealPayRecordUtil.isRealPayRec(payRec)) {
			HuaRunEPayRealPay p = new HuaRunEPayRealPay();
			return p.getPayHTML(payRec);
		}
		StringBuffer html = new StringBuffer();
		String msg = "";
		try {
			String paymentId = payRec.optString("paymentId");
			ConcurrentHashMapExt hm =
			        IsoneModulesEngine.merchantPaymentService
			                .getParameterByPaymentId(paymentId);
			// Required keys are checked in a fixed order, and the first missing one ends the
			// method with a message string instead of form HTML, so callers receive text in both
			// cases.
			if (hm.size() <= 0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}
			if (!hm.containsKey("gateWay")) {
				msg = "参数gateWay没有配置，请与管理员联系";
				return msg;
			}
			gateWay = (String) hm.get("gateWay");
			if (!hm.containsKey("merCode")) {
				msg = "参数merCode没有配置，请与管理员联系";
				return msg;
			}
			merCode = (String) hm.get("merCode");
			if (!hm.containsKey("backUrl")) {
				msg = "参数backUrl没有配置，请与管理员联系";
				return msg;
			}
			backUrl = (String) hm.get("backUrl");
			// A key can be present but empty, so the blank check runs on the expanded URL rather
			// than relying on containsKey.
			backUrl = PaymentUtil.getHttpUrl(backUrl, "/payment");
			if (StringUtils.isBlank(backUrl)) {
				msg = "参数backUrl没有配置，请与管理员联系！";
				return msg;
			}
			if (!hm.containsKey("privateKeyPath")) {
				msg = "参数privateKeyPath没有配置，请与管理员联系";
				return msg;
			}
			privateKeyPath = (String) hm.get("privateKeyPath");
			if (!hm.containsKey("privateKeyPwd")) {
				msg = "参数privateKeyPwd没有配置，请与管理员联系";
				return msg;
			}
			privateKeyPwd = (String) hm.get("privateKeyPwd");
			if (!hm.containsKey("publicKeyPath")) {
				msg = "参数publicKeyPath没有配置，请与管理员联系";
				return msg;
			}
			publicKeyPath = (String) hm.get("publicKeyPath");

			if (!hm.containsKey("queryUrl")) {
				msg = "参数queryUrl没有配置，请与管理员联系";
				return msg;
			}
			queryUrl = (String) hm.get("queryUrl");

			// Optional keys: when absent, the field keeps its default or the value left by an
			// earlier call on this instance.
			if (hm.containsKey("traderType")) {
				traderType = (String) hm.get("traderType");
			}
			if (hm.containsKey("channel")) {
				channel = (String) hm.get("channel");
			}
			if (hm.containsKey("charge")) {
				charge = (String) hm.get("charge");
			}
			if (hm.containsKey("subMerName")) {
				subMerName = (String) hm.get("subMerName");
			}

			// "u_0" is the user code when the order has no buyer info.
			String userCode = "u_0";
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
			JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
			if (jBuyerInfo != null) {
				userCode = jBuyerInfo.optString("userId");
			}

			long currTime = System.currentTimeMillis();
			String currTimeStr = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
			// The login id joins merCode, userCode, a 14-digit timestamp and three random digits;
			// for example, merCode "M1", user "u_5", timestamp T and random "042" give "M1u_5" + T
			// + "042".
			String logonId = merCode + userCode + currTimeStr + RandomStringUtils.randomNumeric(3);

			// orderDate is the order's creation time, not the current time; refund sends the same
			// value so both requests describe one order.
			long createTime = OrderUtil.getOrderCreateTimeMilli(jOrder);
			String orderDate = DateUtil.getStringDate(createTime, "yyyyMMddHHmmss");

			// The pay record id is what the bank sees as orderId, which lets later notifications
			// and refunds be tied back to this record.
			String orderId = payRec.optString("payRecId");

			// The stored amount is formatted by PriceUtil.getMoneyValue; getFromBank converts the
			// bank's amount back with PriceUtil.multiply100.
			String allAmount = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));

			String goodsRess = "";
			JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
			if (jDeliveryInfo != null) {
				goodsRess = jDeliveryInfo.optString("regionPath") + jDeliveryInfo.optString("address");
			}

			String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
			String remark = orderAliasCode;

			String merchantId = OrderUtil.getSellerId(jOrder);

			// The order is described as one sub-order for the seller, carrying the full payment
			// amount and a single item named after the order alias code.
			JSONObject subOrderInfo = new JSONObject();
			subOrderInfo.put("submerCode", merchantId);
			subOrderInfo.put("submerName", subMerName);
			subOrderInfo.put("orderNo", orderId);
			subOrderInfo.put("amount", allAmount);
			subOrderInfo.put("remark", remark);

			JSONObject jItem = new JSONObject();
			jItem.put("goodsName", orderAliasCode);
			jItem.put("goodsType", "订单");
			JSONArray jItemArray = new JSONArray();
			jItemArray.put(jItem);
			subOrderInfo.put("items", jItemArray);

			JSONArray subOrderInfoArray = new JSONArray();
			subOrderInfoArray.put(subOrderInfo);
			// The sub-order array is encoded as UTF-8 and then Base64 for the orderNo field;
			// orderNo is not part of the signed string.
			byte[] subOrderInfoByte = subOrderInfoArray.toString().getBytes("utf-8");
			String orderNo = Base64.encodeBase64String(subOrderInfoByte);

			// Thirteen values are joined with '#' in this exact order and signed; changing the
			// order, the separator or any value without the bank doing the same would make the
			// signature fail. goodsRess and remark are signed raw, while the form carries them
			// HTML-escaped, which the browser decodes back to the same text on submit.
			String strData =
			        merCode + "#" +
			                userCode + "#" +
			                logonId + "#" +
			                traderType + "#" +
			                charge + "#" +
			                channel + "#" +
			                currency + "#" +
			                orderId + "#" +
			                allAmount + "#" + orderDate + "#" + goodsRess + "#" + backUrl + "#" +
			                remark;

			NetpaySignature nps = new NetpaySignature();
			String signedData = nps.sign(algorithm, strData, privateKeyPath, privateKeyPwd);

			// The form has a visible submit button; nothing here submits it automatically.
			html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" +
			        gateWay + "\"/>");
			html.append("<input type = \"hidden\" name = \"merCode\" value = \"" + merCode + "\"/>");
			html.append("<input type = \"hidden\" name = \"userCode\" value = \"" + userCode + "\"/>");
			html.append("<input type = \"hidden\" name = \"logonId\" value = \"" + logonId + "\"/>");
			// Buyer identity fields are sent with empty values.
			html.append("<input type = \"hidden\" name = \"userName\" value =''/>");
			html.append("<input type = \"hidden\" name = \"certType\" value =''/>");
			html.append("<input type = \"hidden\" name = \"certNo\" value =''/>");
			html.append("<input type = \"hidden\" name = \"mobileNo\" value =''/>");
			html.append("<input type = \"hidden\" name = \"mailBox\" value =''/>");
			html.append("<input type = \"hidden\" name = \"staffType\" value =''/>");

			html.append("<input type = \"hidden\" name = \"traderType\" value = \"" +
			        traderType + "\"/>");
			html.append("<input type = \"hidden\" name = \"charge\" value = \"" + charge + "\"/>");
			html.append("<input type = \"hidden\" name = \"channel\" value = \"" + channel + "\"/>");
			html.append("<input type = \"hidden\" name = \"currency\" value = \"" +
			        currency + "\"/>");

			html.append("<input type = \"hidden\" name = \"orderId\" value = \"" + orderId + "\"/>");

			html.append("<input type = \"hidden\" name = \"allAmount\" value = \"" +
			        allAmount + "\"/>");

			html.append("<input type = \"hidden\" name = \"orderNo\" value = \"" +
			        orderNo + "\"/>");

			html.append("<input type = \"hidden\" name = \"orderDate\" value = \"" +
			        orderDate + "\"/>");
			// 地址和备注来自用户数据，需转义后再放入表单
			html.append("<input type = \"hidden\" name = \"goodsRess\" value = \"" +
			        StringEscapeUtils.escapeHtml(goodsRess) + "\"/>");
			html.append("<input type = \"hidden\" name = \"remark1\" value = \"" +
			        StringEscapeUtils.escapeHtml(remark) + "\"/>");
			html.append("<input type = \"hidden\" name = \"backUrl\" value = \"" +
			        backUrl + "\"/>");
			// signData carries the signature of strData built above.
			html.append("<input type = \"hidden\" name = \"signData\" value = \"" +
			        signedData + "\"/>");
			html.append("<input type=\"submit\" value=\"提交付款\"/>");
			// After the form is closed, query(payRec) queues a background status check; its
			// returned JSON is not used, so a queuing failure does not affect the HTML.
			html.append("</form>");

			//查询支付记录
			query(payRec);
		}
		catch (Exception e) {
			// Any exception, including a signing failure, is turned into a message string instead
			// of propagating.
			e.printStackTrace();
			msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
			return msg;
		}
		return html.toString();
	}

	/**
	 * 获得支付信息
	 *
	 * @param request 请求
	 * @param payRec  支付记录
	 * @param strMs   获得支付信息请求
	 * @param signMs  获得支付信息的签名
	 * @return 获得支付信息结果
	 * @throws Exception 抛出的异常
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs)
	        throws Exception {
		// An empty errorMsg is the success result; every non-empty string returned is a failure or
		// pending message for the caller.
		String errorMsg = "";
		try {
			String paymentId = payRec.optString("paymentId");
			ConcurrentHashMapExt hm =
			        IsoneModulesEngine.merchantPaymentService
			                .getParameterByPaymentId(paymentId);
			// An empty configuration skips to the final "not configured" message after the try
			// block.
			if (hm.size() > 0) {
				//初始化publicKeyPath
				if (hm.containsKey("publicKeyPath")) {
					publicKeyPath = (String) hm.get("publicKeyPath");

					long LAmount = 0;
					String serialNo = "";
					String transState = "";
					String transferTime = "";
					String hostDate = "";
					// Two notification formats are handled: an XML payload in a request attribute
					// named returnDataMap, or plain request parameters checked with a '#'-joined
					// signature.
					@SuppressWarnings("unchecked") Map<String, String> returnDataMap =
					        (Map<String, String>) request
					                .getAttribute("returnDataMap");
					if (returnDataMap == null) {
						String bankId = request.getParameter("bankId");
						String tranCode = request.getParameter("tranCode");
						serialNo = request.getParameter("serialNo");
						String orderId = request.getParameter("orderId");
						String allAmount = request.getParameter("allAmount");

						String currency = request.getParameter("currency");
						transState = request.getParameter("transState");

						transferTime = request.getParameter("transferTime");
						String cardType = request.getParameter("cardType");
						hostDate = request.getParameter("hostDate");
						String errorCode = request.getParameter("errorCode");
						String reqErrorMsg = request.getParameter("errorMsg");

						request.getParameter("remark1");
						String signData = request.getParameter("signData");

						// Twelve parameters are joined with '#' in the order the bank signed them;
						// a missing parameter is concatenated as the text "null", so the signature
						// check then fails.
						String strData =
						        bankId + "#" +
						                tranCode + "#" +
						                serialNo + "#" +
						                orderId + "#" +
						                allAmount + "#" +
						                currency + "#" +
						                transState + "#" +
						                transferTime + "#" +
						                cardType + "#" +
						                hostDate + "#" +
						                errorCode + "#" +
						                reqErrorMsg;
						NetpaySignature nps = new NetpaySignature();

						boolean attestation =
						        nps.verify(algorithm, strData, signData, publicKeyPath);

						if (!attestation) {
							errorMsg = "返回参数验签不通过，请与管理员联系！";
							return errorMsg;
						}

						// The credited amount comes from the bank's allAmount, not from the pay
						// record, and drives all the totals below.
						LAmount = PriceUtil.multiply100(allAmount);
					}
					else {
						// The XML branch checks orgData with XmlSignSecurity.BSValidate using the
						// PKCS12 keystore; the private key settings are loaded only on this
						// branch.
						String orgData = returnDataMap.get("orgData");
						privateKeyPath = (String) hm.get("privateKeyPath");
						privateKeyPwd = (String) hm.get("privateKeyPwd");
						XmlSignSecurity xps = new XmlSignSecurity();
						boolean attestation =
						        xps.BSValidate(orgData, "utf-8", "PKCS12", privateKeyPath, privateKeyPwd,
						                publicKeyPath);
						if (!attestation) {
							errorMsg = "返回参数验签不通过，请与管理员联系！";
							return errorMsg;
						}
						// Key names differ from the parameter format: transferState and amount
						// stand in for transState and allAmount.
						transState = returnDataMap.get("transferState");
						serialNo = returnDataMap.get("serialNo");
						hostDate = returnDataMap.get("hostDate");
						transferTime = returnDataMap.get("transferTime");
						String amount = returnDataMap.get("amount");
						LAmount = PriceUtil.multiply100(amount);
					}

					String orderId = payRec.optString("orderId");
					JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);

					JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
					// The buyer's userId is the operator recorded on every order update below.
					String userId = jBuyInfo.optString("userId");

					// state=99支付失败
					if (StringUtils.equals("99", transState)) {
						errorMsg = "支付失败，状态码为:" + transState;
						return errorMsg;
					}

					// state=50支付处理中
					if (StringUtils.equals("50", transState)) {
						// A pending payment marks the pay record state "4" with the bank serial
						// number; errors in this bookkeeping are only printed, so the pending
						// message is still returned.
						try {
							JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
							JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
							newPayRec.put("tranSerialNo", serialNo);
							newPayRec.put("state", "4");
							newPayRec.put("stateName", OrderHelper.getPayRecStateName("4"));

							JSONObject jPayDetails = new JSONObject();
							jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
							jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
							jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
							jPayDetails.put("tranSerialNo", serialNo);
							jPayDetails.put("state", "4");
							jPayDetails.put("stateName", OrderHelper.getPayRecStateName("4"));
							String curTime = String.valueOf(System.currentTimeMillis());
							jPayDetails.put("createTime", curTime);
							// transferTime must be in yyyyMMddHHmmss form; it is stored as epoch
							// milliseconds in payTime.
							long transferTimeL =
							        DateUtil.getDateTimeFormatByString(transferTime, "yyyyMMddHHmmss").getTime();
							jPayDetails.put("payTime", String.valueOf(transferTimeL));
							jPayDetails.put("hostDate", hostDate);
							OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
							IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						errorMsg = "支付处理中，状态码为:" + transState;
						return errorMsg;
					}
					// 其他状态视为支付成功
					JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
					JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));

					// On success the record's paid amount becomes the bank amount and its
					// outstanding amount is set to 0.
					OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
					OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);

					newPayRec.put("tranSerialNo", serialNo);
					newPayRec.put("state", "1");
					newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

					JSONObject jPayDetails = new JSONObject();
					jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
					jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
					OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
					jPayDetails.put("tranSerialNo", serialNo);
					jPayDetails.put("state", "1");
					jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
					String curTime = String.valueOf(System.currentTimeMillis());
					jPayDetails.put("createTime", curTime);
					long transferTimeL =
					        DateUtil.getDateTimeFormatByString(transferTime, "yyyyMMddHHmmss").getTime();
					jPayDetails.put("payTime", String.valueOf(transferTimeL));
					jPayDetails.put("hostDate", hostDate);
					OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

					// Order totals: the outstanding amount drops by the paid amount, never below
					// 0, and the paid total rises. For example, outstanding 10000 and paid 12000
					// give outstanding 0, and 12000 is added to the paid total.
					JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
					long totalOrderNeedPayPrice =
					        OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
					long totalOrderPayPrice =
					        OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
					totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
					if (totalOrderNeedPayPrice < 0) {
						totalOrderNeedPayPrice = 0;
					}
					totalOrderPayPrice = totalOrderPayPrice + LAmount;

					OrderPriceUtil
					        .setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
					OrderPriceUtil
					        .setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

					// The order is saved before the completion check, so the pay record update
					// persists even when a balance remains.
					IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

					// If a balance remains and PaymentUtil.checkCancelPay is false, the payment
					// counts as partial and "" is returned without paySuccess; otherwise
					// paySuccess runs.
					if (totalOrderNeedPayPrice != 0 && !PaymentUtil.checkCancelPay(orderId)) {
						return errorMsg;
					}

					// The paySuccess result decides between the empty success string and the
					// order-status failure message.
					Boolean isOk = paySuccess(request, orderId, userId);
					if (isOk) {
						return errorMsg;
					}

					errorMsg = "修改订单状态失败，请与管理员联系！";
					return errorMsg;
				}
				// Reached when configuration exists but has no publicKeyPath.
				errorMsg = "参数publicKeyPath没有配置，请与管理员联系！";
				return errorMsg;
			}
		}
		catch (Exception e) {
			// Parsing, verification and order-service exceptions become a message that includes
			// the cause.
			e.printStackTrace();
			errorMsg = "数据通知处理异常,请与管理员联系,原因为：" + e.getMessage();
			return errorMsg;
		}
		errorMsg = "支付接口参数没有配置，请与管理员联系";
		return errorMsg;
	}

	/**
	 * 退款
	 *
	 * @param jRefundRec 退款记录
	 *
	 * @return 退款结果
	 *
	 * @throws Exception 抛出的异常
	 */
	@Override
	public JSONObject refund(JSONObject jRefundRec) throws Exception {

		// jResult is used only on the success path; every other result is built by getReturnInfo.
		JSONObject jResult = new JSONObject();
		String payRecId = jRefundRec.optString("payRecId");

		String realPayRecId = jRefundRec.optString("realPayRecId");
		if (StringUtils.isNotBlank(realPayRecId) && realPayRecId.startsWith("990")) {
			HuaRunEPayRealPay huaRunEPayRealPay = new HuaRunEPayRealPay();
			return huaRunEPayRealPay.refund(jRefundRec);
		}
		else {
			// bufferLogs collects each step and is written to the log service in the finally
			// block, so early returns are logged too.
			StringBuffer bufferLogs = new StringBuffer();
			try {
				long currTime = System.currentTimeMillis();
				bufferLogs.append(DateUtil.getLongDate(currTime))
				        .append(" 华润E付退款开始,支付Id为" + payRecId + "\n");
				// 本地id
				if (StringUtils.isBlank(payRecId)) {
					bufferLogs.append("退款信息参数payRecId不存在\n");
					return getReturnInfo(false, "退款信息缺少参数 payRecId ，请与管理员联系！");
				}
				// Lookup chain: payRecId to order id, to order, to pay record, to paymentId, to
				// configuration; each missing link ends with a failure result.
				String orgOrderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
				if (StringUtils.isBlank(orgOrderId)) {
					bufferLogs.append("订单内部Id orderId不存在\n");
					return getReturnInfo(false, "找不到payRecId:" + payRecId + "对应的订单，请与管理员联系！");
				}
				// 根据Id获取该订单
				JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orgOrderId);
				if (jOrder == null) {
					bufferLogs.append("订单不存在\n");
					return getReturnInfo(false, "找不到订单ID是:" + orgOrderId + "对应的订单，请与管理员联系！");
				}
				JSONObject jPayRec = OrderPayRecUtil.getPayRecInfoByPayRecId(jOrder, payRecId);
				if (jPayRec == null) {
					bufferLogs.append("订单PayRec不存在\n");
					return getReturnInfo(false, "找不到payRecId:" + payRecId + "的支付信息，请与管理员联系！");
				}
				String paymentId = OrderPayRecUtil.getPayRecPaymentId(jPayRec);
				ConcurrentHashMapExt hm =
				        IsoneModulesEngine.merchantPaymentService
				                .getParameterByPaymentId(paymentId);
				merCode = (String) hm.get("merCode");
				privateKeyPath = (String) hm.get("privateKeyPath");
				privateKeyPwd = (String) hm.get("privateKeyPwd");
				publicKeyPath = (String) hm.get("publicKeyPath");
				queryUrl = (String) hm.get("queryUrl");

				long createTime = OrderUtil.getOrderCreateTimeMilli(jOrder);
				String currentTime = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
				// The request serial number is the 14-digit current timestamp plus four random
				// digits (18 characters), and date reuses that same timestamp.
				String serialNo = currentTime + RandomStringUtils.randomNumeric(4);
				String date = currentTime;
				// The pay record id fills both orderId and orderNo, matching the orderId that
				// getPayHTML sent when paying.
				String orderId = payRecId; // 用payrecId
				String orderNo = payRecId; // 用payrecId

				// The refund money is converted with PriceUtil.divide100 into the amount string
				// the XML carries.
				String amount = PriceUtil.divide100(jRefundRec.optLong("money"));
				String orderDate = DateUtil.getStringDate(createTime, "yyyyMMddHHmmss");
				jRefundRec.optString("remark");
				// A fresh UUID identifies this message; the response must echo it back or the
				// refund is rejected.
				String messageId = Util.getUUID();
				bufferLogs.append("报文messageId为" + messageId + "\n");

				String refundRecId = jRefundRec.optString("id");
				String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
				bufferLogs.append("退款记录refundRecId为" + refundRecId + "\n");
				bufferLogs.append("退款单refundDocId为" + refundDocId + "\n");
				JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
				if (jRefundDoc == null) {
					bufferLogs.append("退款单不存在\n");
					return getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
				}

				JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
				// jRefundRec is replaced by the record found in the refund document's refund info,
				// and the state changes below are made on that object before the document is
				// saved.
				jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);

				if (jRefundRec == null) {
					bufferLogs.append("退款记录不存在\n");
					return getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
				}
				else {
					String state = jRefundRec.optString("state");
					// A record already in state "1" is reported as success without calling the
					// bank again, so repeated calls do not refund twice.
					if (StringUtils.equals("1", state)) {
						bufferLogs.append("已退款成功过\n");
						return getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
					}
				}

				// Request XML: merchant, serial number, pay record id, amount and order date, with
				// empty remarks.
				StringBuilder srcData = new StringBuilder();

				srcData.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				srcData.append("<CRBank>");
				srcData.append("<Message id=\"" + messageId + "\">");
				srcData.append("<SREpq id=\"SREpq\">");
				srcData.append("<serialNo>" + serialNo + "</serialNo>");
				srcData.append("<date>" + date + "</date>");
				srcData.append("<merCode>" + merCode + "</merCode>");
				srcData.append("<orderId>" + orderId + "</orderId>");
				srcData.append("<orderNo>" + orderNo + "</orderNo>");
				srcData.append("<amount>" + amount + "</amount>");
				srcData.append("<orderDate>" + orderDate + "</orderDate>");
				srcData.append("<remark></remark>");
				srcData.append("<remark1></remark1>");
				srcData.append("</SREpq>");
				srcData.append("</Message>");
				srcData.append("</CRBank>");
				bufferLogs.append("请求报文为：" + srcData.toString() + "\n");

				XmlSignSecurity xmlSign = new XmlSignSecurity();

				// netPaySign signs the whole XML with the PKCS12 keystore, and the signed result
				// is what HttpUtil.soapPost sends to queryUrl.
				String signDataSec =
				        xmlSign.netPaySign(srcData.toString(), "utf-8", "PKCS12", privateKeyPath,
				                privateKeyPwd, publicKeyPath);

				String result = HttpUtil.soapPost(queryUrl, signDataSec);
				if (StringUtils.isBlank(result)) {
					bufferLogs.append("请求返回的数据为空\n");
					return getReturnInfo(false, "退款失败,返回数据为空:");
				}

				bufferLogs.append("请求返回的数据为 ").append(result + "\n");

				try {
					// The response is verified with the same key material before any of it is
					// parsed.
					boolean isOk = xmlSign.netPayValidate(result, "utf-8", "PKCS12", privateKeyPath,
					        privateKeyPwd, publicKeyPath);
					if (!isOk) {
						bufferLogs.append("返回参数验签不通过\n");
						return getReturnInfo(false, "返回参数验签不通过，请与管理员联系！");
					}

					// Newlines and tabs are removed before parsing.
					result = result.replaceAll("\n", "").replaceAll("\t", "");
					// 禁止DOCTYPE，防止外部实体注入
					SAXReader reader = new SAXReader();
					reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					Document doc = reader.read(new StringReader(result));
					Element rootEl = doc.getRootElement();

					Element messageEl = getSubElement(rootEl, "Message");
					if (messageEl == null) {
						bufferLogs.append("返回参数节点Message不存在\n");
						return getReturnInfo(false, "退款失败,Message为空");
					}
					// An Error element under Message is checked before the message id and the
					// response body.
					Element errorEl = getSubElement(messageEl, "Error");
					if (errorEl != null) {
						String errorCode = getSubElementText(errorEl, "errorCode");
						String errorMessage = getSubElementText(errorEl, "errorMessage");
						String msg = "";
						if (!StringUtils.equals("EPPE9999", errorCode)) {
							// 非EPPE9999的错误码视为退款处理中，加入退款查询队列
							msg = "退款处理中,状态码为" + errorCode + ",返回信息为:" + errorMessage;
							// Any other error code marks the refund pending (state "2") and queues
							// a refund query carrying this request's serialNo and date, so the
							// task can ask about the same request.
							jRefundRec.put("state", "2");

							String payInterfaceId = OrderPayRecUtil.getPayRecPayInterfaceId(jPayRec);
							JSONObject jParam = new JSONObject();
							jParam.put("queryUrl", queryUrl);
							jParam.put("payInterfaceId", payInterfaceId);
							jParam.put("payRecId", payRecId);
							jParam.put("merCode", merCode);
							jParam.put("privateKeyPath", privateKeyPath);
							jParam.put("privateKeyPwd", privateKeyPwd);
							jParam.put("publicKeyPath", publicKeyPath);
							jParam.put("refundRec", jRefundRec);
							jParam.put("serialNo", serialNo);
							jParam.put("date", date);
							jParam.put("refundRecId", refundRecId);
							HuaRunERefundQueryTask.addTaskQueue(jParam.toString());
							bufferLogs.append("退款处理中并加入退款查询队列成功\n");

						}
						else {
							// 错误码EPPE9999，则为退款失败
							msg = "退款失败,状态码为" + errorCode + ",错误信息为:" + errorMessage;
							// 更改退款单状态为退款失败
							jRefundRec.put("state", "0");
							bufferLogs.append(msg + "\n");
						}
						// Both error branches recompute the refund document state and save it as
						// "u_sys", but still return success=false, including the pending case.
						RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");

						IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc
						        .optString("id"), jRefundDoc, "u_sys");
						return getReturnInfo(false, msg);
					}

					// An id attribute missing from Message throws here and is handled by the inner
					// catch.
					String retMessageId = messageEl.attribute("id").getValue();
					if (!messageId.equals(retMessageId)) {
						String error =
						        "退款失败,返回数据的messageId:" + retMessageId + "与请求messageId:" + messageId +
						                "不一致.";
						bufferLogs.append(error + "\n");
						return getReturnInfo(false, error);
					}

					Element sreEpsEl = getSubElement(messageEl, "SREps");
					if (sreEpsEl == null) {
						String error = "退款失败,SREps为空";
						bufferLogs.append(error + "\n");
						return getReturnInfo(false, error);
					}

					// These values are read but not used.
					getSubElementText(sreEpsEl, "bankId");
					getSubElementText(sreEpsEl, "tranCode");
					getSubElementText(sreEpsEl, "serialNo");
					getSubElementText(sreEpsEl, "date");
					getSubElementText(sreEpsEl, "merCode");
					getSubElementText(sreEpsEl, "cardType");
					String settleDate = getSubElementText(sreEpsEl, "settleDate");
					String settleCurrency = getSubElementText(sreEpsEl, "settleCurrency");
					String bankSerialNo = getSubElementText(sreEpsEl, "bankSerialNo");
					String bankTime = getSubElementText(sreEpsEl, "bankTime");
					String transState = getSubElementText(sreEpsEl, "transState");
					String errorCode = getSubElementText(sreEpsEl, "errorCode");
					String errorMsg = getSubElementText(sreEpsEl, "errorMsg");
					getSubElementText(sreEpsEl, "remark1");

					// 90:退款成功
					if (StringUtils.equals("90", transState)) {
						jRefundRec.put("serialNo", bankSerialNo);
						jRefundRec.put("settleDate", settleDate);
						jRefundRec.put("settleCurrency", settleCurrency);
						// bankTime must be in yyyyMMddHHmmss form; it becomes refundOrderTime in
						// epoch milliseconds.
						long transferTimeL =
						        DateUtil.getDateTimeFormatByString(bankTime, "yyyyMMddHHmmss").getTime();

						// 退款信息更改状态为成功退款
						jRefundRec.put("state", "1");
						jRefundRec.put("refundOrderTime", transferTimeL);

						// 把退款单的金额存入退款金额对应的字段中
						jRefundRec.put("money", jRefundRec.optLong("money"));
						jRefundRec.put("factRefundPrice", jRefundRec.optLong("money"));

						// When the document's refund info is empty, this record is appended so
						// that the saved document contains it.
						if (jRefundInfo.length() == 0) {
							jRefundInfo.put(jRefundRec);
						}

						jRefundDoc.put("refundInfo", jRefundInfo); // 更新退款信息
						// 根据退款单退款信息改变退款信息的状态
						RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
						IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc
						        .optString("id"), jRefundDoc, "u_sys");

						jResult.put("success", true);
						jResult.put("msg", "退款成功");
						bufferLogs.append("退款成功\n");
						return jResult;
					}
					// Any transState other than "90" is a failure, and the refund document is left
					// unchanged.
					String error =
					        "退款失败,请联系管理员.错误代码:" + errorCode + ",错误信息:" + errorMsg;
					bufferLogs.append(error + "\n");
					return getReturnInfo(false, error);
				}
				catch (Exception e) {
					// The inner catch covers validation and parsing of the response; the outer
					// catch covers lookups, signing and the HTTP call.
					String error = "退款返回数据处理异常,请与管理员联系,原因为：" + e.getMessage();
					bufferLogs.append(error + "\n");
					e.printStackTrace();
					return getReturnInfo(false, error);
				}
			}
			catch (Exception e) {
				String error = "请求退款异常,请与管理员联系,原因为：" + e.getMessage();
				bufferLogs.append(error + "\n");
				e.printStackTrace();
				return getReturnInfo(false, error);
			}
			finally {
				// A failure while logging is caught here so that it cannot replace the result
				// already being returned.
				try {
					bufferLogs.append("^_^：系统处理数据结束\n");
					IsoneModulesEngine.logService.log(null, "u_sys",
					        "LogAction_payments_refundLog", bufferLogs.toString());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reloads the settings for the record's paymentId and queues them, together with the pay
	 * record and interface ids, as JSON for HuaRunEPayQueryTask; the bank is contacted only by
	 * that task, and success here means only that the task was queued.
	 */
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		try {
			String paymentId = jPayRec.optString("paymentId");
			ConcurrentHashMapExt hm =
			        IsoneModulesEngine.merchantPaymentService
			                .getParameterByPaymentId(paymentId);
			queryUrl = (String) hm.get("queryUrl");
			merCode = (String) hm.get("merCode");
			privateKeyPath = (String) hm.get("privateKeyPath");
			privateKeyPwd = (String) hm.get("privateKeyPwd");
			publicKeyPath = (String) hm.get("publicKeyPath");

			JSONObject jParam = new JSONObject();
			jParam.put("queryUrl", queryUrl);
			jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
			jParam.put("payRecId", jPayRec.optString("payRecId"));
			jParam.put("merCode", merCode);
			jParam.put("privateKeyPath", privateKeyPath);
			jParam.put("privateKeyPwd", privateKeyPwd);
			jParam.put("publicKeyPath", publicKeyPath);
			// The task receives the parameters as a JSON string, including the key paths and
			// password it needs to sign its own request.
			HuaRunEPayQueryTask.addTaskQueue(jParam.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
			return getReturnInfo(false, "出现异常,请联系管理员.异常信息:" + e.getMessage());
		}
		return getReturnInfo(true, "加入查询队列成功");
	}

	/**
	 * 下载对账文件
	 *
	 * @param paymentId 支付方式Id
	 * @param date      对账时间
	 *
	 * @throws Exception 抛出的异常
	 */
	@Override
	public void downloadAccountFile(String paymentId, String date) throws Exception {
		// A blank paymentId or date is ignored without any error; otherwise the download is only
		// queued, not performed here.
		if (StringUtils.isNotBlank(paymentId) && StringUtils.isNotBlank(date)) {
			JSONObject jParam = new JSONObject();
			jParam.put("date", date);
			jParam.put("paymentId", paymentId);
			HuaRunEPayAccountFileDownloadTask.addTaskQueue(jParam.toString());
		}
	}

	/**
	 * 获取对账文件内容
	 *
	 * @param payInterfaceId 支付接口Id
	 * @param date           日期
	 * @param type           类型
	 * @param merchantId     商家Id
	 * @param encoding       字符编码
	 *
	 * @return 对账文件内容
	 *
	 * @throws Exception 抛出的异常
	 */
	@Override
	public List<String> getAccountFileContent(String payInterfaceId, String date,
	        String type, String merchantId, String encoding) throws Exception {
		// Returns null when the account file record, its fileId or its internal path is missing;
		// otherwise it reads the file's lines as text in the given encoding.
		JSONObject jAccountFile =
		        PaymentUtil.getAccountFile(payInterfaceId, date, type, merchantId);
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

	/**
	 * Builds the {success, msg} object that refund and query return, the same shape as the success
	 * result built in refund.
	 */
	private JSONObject getReturnInfo(boolean success, String msg) throws Exception {
		JSONObject jResult = new JSONObject();
		jResult.put("success", success);
		jResult.put("msg", msg);
		return jResult;
	}

	/**
	 * Returns null when the child is missing, so callers get null rather than an exception for
	 * absent fields.
	 */
	private String getSubElementText(Element parentEl, String tag) throws Exception {
		Element subEl = getSubElement(parentEl, tag);
		if (subEl == null) {
			return null;
		}
		return subEl.getText();
	}

	/**
	 * Null-safe wrapper around dom4j's element(tag), which returns the first direct child with
	 * that name; a null element or a blank tag gives null.
	 */
	private Element getSubElement(Element element, String tag) throws Exception {
		if (element == null || StringUtils.isBlank(tag)) {
			return null;
		}
		return element.element(tag);
	}
}
