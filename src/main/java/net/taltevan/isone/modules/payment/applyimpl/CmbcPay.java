/*
 * Builds a bank payment form for an order's pay record and handles the bank's signed callback by
 * marking that record paid and updating the order totals. getPayHTML hands real-pay records to
 * CmbcRealPay. Otherwise it loads the merchant settings for the paymentId into instance fields,
 * signs a parameter map with SignHelper and the configured key, and returns a form whose action
 * URL carries the encoded parameters. A pay record id already seen by the static set is first
 * swapped for a fresh one by resetPayRecId, which rewrites and saves the order. getFromBank
 * rebuilds the request parameters, checks the signature, records the payment, and calls paySuccess
 * when nothing is left to pay or when PaymentUtil.checkCancelPay allows it.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PayRecKeyGeneratorUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.cmbcUtil.SignHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Description: 银行直连支付接口，生成提交付款的表单Html<br>
 */

public class CmbcPay extends AbstractPayInterface {
	/**
	 * Static flag that getPayHTML sets to 1 once it has passed the duplicate pay-record-id check.
	 */
	private static int isInitialize = 0;

	/**
	 * Process-wide, thread-safe set of pay record ids already turned into forms; add returning
	 * false is how a resubmission is detected.
	 */
	private static final Set<String> submittedPayRecIds = Collections
			.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Gateway base URL, reloaded from merchant settings on each getPayHTML call; the signed query
	 * string is appended after '?'.
	 */
	private String paygateway = "";

	private String service = "create_direct_pay_by_user";

	private String partner_id;

	private String input_charset = "utf-8";

	private String sign_type = "MD5";

	private String notify_url;

	/**
	 * Set to the payRecId after any reset, so the gateway receives the new id.
	 */
	private String out_trade_no;

	private String subject = "";

	private String buyer_email = "";

	private String seller_email;

	/**
	 * Money string from PriceUtil.getMoneyValue; getFromBank turns the bank's total_fee back into
	 * a long with PriceUtil.multiply100.
	 */
	private String amount;

	private String body = "";

	private String show_url = "";

	/**
	 * Default used unless the merchant settings contain payMethod.
	 */
	private String payMethod = "bankPay";
	// 银行类型
	private String default_bank = "";
	// 分润参数
	private String royalty_parameters = "";

	private String return_url;

	/**
	 * Signing key; it is used only to compute the signature and is never put into the parameter
	 * map.
	 */
	private String key = "";

	/**
	 * Returns either the form HTML or an error message string; each configuration problem returns
	 * early with a message instead of throwing.
	 */
	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {

		if (RealPayRecordUtil.isRealPayRec(payRec)) {
			CmbcRealPay pay = new CmbcRealPay();
			return pay.getPayHTML(payRec);
		}

		StringBuffer html = new StringBuffer();
		String msg = "";

		try {

			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec
					.optString("orderId"));

			// Settings come from the payment id, and an empty map means nothing is configured for
			// it.
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
					.getParameterByPaymentId(payRec.optString("paymentId"));
			if (hm.size() <= 0) {
				msg = "参数没有配置，请与管理员联系";
				return msg;
			}
			// paygateway, partner_id, key and seller_email are mandatory and are checked in this
			// order, so only the first missing one is reported.
			if (!hm.containsKey("paygateway")) {
				msg = "参数paygateway没有配置，请与管理员联系！";
				return msg;
			}
			this.paygateway = (String) hm.get("paygateway");

			if (!hm.containsKey("partner_id")) {
				msg = "参数partner_id没有配置，请与管理员联系！";
				return msg;
			}
			this.partner_id = (String) hm.get("partner_id");

			if (!hm.containsKey("key")) {
				msg = "安全校验码参数key没有配置，请与管理员联系！";
				return msg;
			}
			this.key = (String) hm.get("key");

			if (!hm.containsKey("seller_email")) {
				msg = "帐户参数seller_email没有配置，请与管理员联系！";
				return msg;
			}
			this.seller_email = (String) hm.get("seller_email");

			if (hm.containsKey("notify_url")) {
				this.notify_url = (String) hm.get("notify_url");
			}
			if (hm.containsKey("return_url")) {
				this.return_url = (String) hm.get("return_url");
			}
			// Either callback URL is enough; the request is refused only when both are blank.
			if (StringUtils.isBlank(this.notify_url)
					&& StringUtils.isBlank(this.return_url)) {
				msg = "支付完成返回URL参数return_url或notify_url没有配置，请与管理员联系！";
				return msg;
			}

			// getHttpUrl can return a blank value, which is reported as a misconfigured URL.
			if (StringUtils.isNotBlank(this.return_url)) {
				this.return_url = PaymentUtil.getHttpUrl(this.return_url,
						"/payment");
				if (StringUtils.isBlank(this.return_url)) {
					msg = "参数return_url配置不正确，请与管理员联系！";
					return msg;
				}
			}

			if (StringUtils.isNotBlank(this.notify_url)) {
				this.notify_url = PaymentUtil.getHttpUrl(this.notify_url,
						"/payment");
				if (StringUtils.isBlank(this.notify_url)) {
					msg = "参数notify_url配置不正确，请与管理员联系！";
					return msg;
				}
			}

			if (hm.containsKey("payMethod")) {
				this.payMethod = (String) hm.get("payMethod");
			}
			if (hm.containsKey("default_bank")) {
				this.default_bank = (String) hm.get("default_bank");
			}
			if (hm.containsKey("show_url")) {
				this.show_url = (String) hm.get("show_url");
			}

			// Example: a second request for record P1 finds P1 already in the set, gets new id P2
			// from resetPayRecId, and P2 is recorded so a later repeat on P2 is renewed as well.
			String oldPayRecId = payRec.optString("payRecId");
			if (!submittedPayRecIds.add(oldPayRecId)) {
				// 重新设置交易号ID
				payRec = resetPayRecId(jOrder, oldPayRecId);
				submittedPayRecIds.add(payRec.optString("payRecId"));
			}
			CmbcPay.isInitialize = 1;

			this.out_trade_no = payRec.optString("payRecId");
			this.subject = jOrder.optString("aliasCode");
			this.amount = PriceUtil.getMoneyValue(payRec
					.optLong("needPayMoneyAmount"));
			this.body = "请查看订单详情";

			@SuppressWarnings("unchecked")
			Map<String, String> params = new ConcurrentHashMapExt();
			// All fields go into the map, empty strings included, before signing, so the signature
			// covers exactly these entries.
			params.put("service", this.service);
			params.put("partner_id", this.partner_id);
			params.put("sign_type", this.sign_type);
			params.put("out_trade_no", this.out_trade_no);
			params.put("amount", this.amount);
			params.put("payMethod", this.payMethod);
			params.put("seller_email", this.seller_email);
			params.put("notify_url", this.notify_url);
			params.put("subject", this.subject);
			params.put("buyer_email", this.buyer_email);
			params.put("body", this.body);
			params.put("show_url", this.show_url);
			params.put("default_bank", this.default_bank);
			params.put("royalty_parameters", this.royalty_parameters);

			params.put("return_url", this.return_url);
			params.put("input_charset", this.input_charset);

			// The signature is computed without the sign entry, and only then is sign added.
			String sign = SignHelper.sign(params, this.key);// 获得签名
			params.put("sign", sign);
			// 将参数以链接的方式跟到程序后面去
			Set entrySet = params.entrySet();
			Iterator it = entrySet.iterator();
			StringBuffer tailString = new StringBuffer();
			while (it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>) it
						.next();
				tailString.append(entry.getKey());
				tailString.append("=");
				tailString.append(URLEncoder.encode(entry.getValue(),
						"utf-8"));
				tailString.append("&");
			}
			// Drops the final '&'; the map always holds entries here, so the buffer is never
			// empty.
			tailString.deleteCharAt(tailString.length() - 1);
			String serviceUrl = this.paygateway + "?" + tailString.toString();

			// The parameters travel in the action URL's query string, not as hidden inputs, and
			// the user starts the post with the submit button.
			html.append("<form name='payOrderForm' id=\"payOrderForm\"  method='post' action='"
					+ serviceUrl + "'>");
			html.append("<input type=\"submit\" name=\"submitForm\" value=\"提交付款\">");
			html.append("</form>");

		} catch (Exception e) {
			// Any failure while building the form becomes one generic message, with the stack
			// trace printed.
			msg = "支付接口参数有误，请与管理员联系";
			e.printStackTrace();

			return msg;
		}

		return html.toString();
	}

	/**
	 * Returns an empty string both on success and for an already-paid record; any other return
	 * value is an error message.
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject payRec,
			String strMs, String signMs) throws Exception {
		String errorMsg = "";

		try {

			// 获取签名值
			String md5_sign = request.getParameter("md5_sign");
			if (StringUtils.isBlank(md5_sign)) {
				md5_sign = request.getParameter("sign");
			}

			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
					.getParameterByPaymentId(payRec.optString("paymentId"));
			String key = "";
			if (hm.containsKey("key")) {
				key = (String) hm.get("key");
			}

			@SuppressWarnings("unchecked")
			Map<String, String> params = new ConcurrentHashMapExt();

			Map requestParams = request.getParameterMap();
			// Multi-valued parameters are joined with commas, so values {"a","b"} become "a,b".
			for (Iterator iter = requestParams.keySet().iterator(); iter
					.hasNext();) {
				String name = (String) iter.next();
				String[] values = (String[]) requestParams.get(name);
				String valueStr = "";
				for (int i = 0; i < values.length; i++) {
					valueStr = (i == values.length - 1) ? valueStr + values[i]
							: valueStr + values[i] + ",";
				}
				params.put(name, valueStr);
			}

			boolean isPass = SignHelper.checkSign(params, key, md5_sign);
			// 验证通不通过
			if (isPass) {
				// 交易状态
				String is_success = request.getParameter("is_success");
				String trade_status = request.getParameter("trade_status");
				// The callback is rejected only when is_success is not "T" and trade_status is
				// neither TRADE_PAYED nor TRADE_FINISHED; any one of the three is enough to
				// proceed.
				if (!"T".equals(is_success)
						&& !("TRADE_PAYED").equals(trade_status)
						&& !("TRADE_FINISHED").equals(trade_status)) {
					errorMsg = "交易验证失败";
					return errorMsg;
				}

				String orderId = payRec.getString("orderId");

				JSONObject jOrder = IsoneOrderEngine.orderService
						.getOrder(orderId);

				JSONObject jBuyInfo = OrderUtil.getBuyerInfo(jOrder);
				String userId = jBuyInfo.optString("userId");

				String pay_order_no = request.getParameter("pay_order_no");
				String tranSerialNo = pay_order_no;

				String amt = request.getParameter("total_fee");
				long payMoneyAmount = PriceUtil.multiply100(amt);
				JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
				// The record is read from the order as currently stored, so changes to it end up
				// inside jOrder.
				JSONObject newPayRec = jPayInfo.optJSONObject(payRec
						.optString("payRecId"));
				// State "1" is what this method writes below, so a repeated notification returns
				// success without changing anything again.
				if ("1".equals(newPayRec.optString("state"))) {
					errorMsg = "";
					return errorMsg;
				}

				OrderPriceUtil.setPriceLongValue(newPayRec,
						OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
				OrderPriceUtil.setPriceLongValue(newPayRec,
						OrderPayPriceKey.needPayMoneyAmount, 0L);

				newPayRec.put("tranSerialNo", tranSerialNo);
				newPayRec.put("state", "1");
				newPayRec.put("stateName",
						OrderHelper.getPayRecStateName("1"));

				// The detail entry uses one timestamp for both createTime and payTime.
				JSONObject jPayDetails = new JSONObject();
				String curTime = String.valueOf(System.currentTimeMillis());
				OrderPriceUtil.setPriceLongValue(jPayDetails,
						OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
				jPayDetails.put("paymentId",
						newPayRec.optString("paymentId"));
				jPayDetails.put("paymentName",
						newPayRec.optString("paymentName"));
				jPayDetails.put("payInterfaceId",
						newPayRec.optString("payInterfaceId"));
				jPayDetails.put("tranSerialNo", tranSerialNo);
				jPayDetails.put("state", "1");
				jPayDetails.put("stateName",
						OrderHelper.getPayRecStateName("1"));
				jPayDetails.put("createTime", curTime);
				jPayDetails.put("payTime", curTime);

				OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

				JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
				long totalOrderNeedPayPrice = OrderPriceUtil
						.getPriceLongValue(jPriceInfo,
								OrderPriceKey.totalOrderNeedPayPrice);
				long totalOrderPayPrice = OrderPriceUtil
						.getPriceLongValue(
								jPriceInfo,
								net.taltevan.isone.modules.order.bean.OrderPriceKey.totalOrderPayPrice);
				// Example: needing 5000 and paying 3000 leaves 2000 due and raises the paid total
				// by 3000; paying more than is due sets the amount due to 0.
				totalOrderNeedPayPrice = totalOrderNeedPayPrice - payMoneyAmount;
				if (totalOrderNeedPayPrice < 0) {
					totalOrderNeedPayPrice = 0;
				}
				totalOrderPayPrice = totalOrderPayPrice + payMoneyAmount;
				OrderPriceUtil.setPriceLongValue(jPriceInfo,
						OrderPriceKey.totalOrderNeedPayPrice,
						totalOrderNeedPayPrice);
				OrderPriceUtil
						.setPriceLongValue(jPriceInfo,
								net.taltevan.isone.modules.order.bean.OrderPriceKey.totalOrderPayPrice,
								totalOrderPayPrice);

				// The order, including the pay record and its totals, is saved before any status
				// change is attempted.
				IsoneOrderEngine.orderService.updateOrder(orderId, jOrder,
						userId);

				// A fully paid order goes to paySuccess; a partly paid one goes there only if
				// checkCancelPay returns true, and otherwise returns "" with the order updated.
				if (totalOrderNeedPayPrice == 0) {
					boolean isOk = paySuccess(request, orderId, userId);
					if (!isOk) {
						errorMsg = "修改订单状态失败，请与管理员查正!";
						return errorMsg;
					}
				} else if (PaymentUtil.checkCancelPay(orderId)) {
					boolean isOk = paySuccess(request, orderId, userId);
					if (!isOk) {
						errorMsg = "修改订单状态失败，请与管理员查正!";
						return errorMsg;
					}
				} else {
					errorMsg = "";
					return errorMsg;
				}
			} else {
				// A signature mismatch leaves the order untouched.
				errorMsg = "sign签名失败，请与管理员联系！";
				return errorMsg;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a pay record missing from the order, ends here with a
			// generic message.
			errorMsg = "通知处理失败，请与管理员联系";
			return errorMsg;

		}

		// Reached only after paySuccess has succeeded, with errorMsg still empty.
		return errorMsg;
	}

	/**
	 * Refunds are not supported here; this always returns null.
	 */
	@Override
	public JSONObject refund(JSONObject jpayRec) throws Exception {
		return null;
	}

	/**
	 * Status queries are not supported here; this always returns null.
	 */
	@Override
	public JSONObject query(JSONObject jpayRec) throws Exception {
		return null;
	}

	/**
	 * 将一次性支付信息编号修改掉
	 * 
	 * @param jOrder
	 *            购买订单
	 * @param oldPayRecId
	 *            需要修改的交易号
	 * @return 换上新编号后的支付信息
	 */
	private JSONObject resetPayRecId(JSONObject jOrder, String oldPayRecId)
			throws Exception {

		// Requests exactly one new key for this order.
		List<String> newPayRecIdList = PayRecKeyGeneratorUtil
				.getPayRecKeyListForUpdateOrder(jOrder, 1);
		JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
		// Works on a copy parsed from the stored record's string form.
		JSONObject jOnePayRec = new JSONObject(jPayRecs.optString(oldPayRecId));

		// The old record is saved under its old id before it is removed, so its content can still
		// be looked up by that id.
		IsoneOrderEngine.orderService.getPigeon().getFlexObjectFactory()
				.saveContent(oldPayRecId, jOnePayRec.toString());

		// The record is removed, then reinserted under the new id, so the order never holds both
		// ids.
		jPayRecs.remove(oldPayRecId);
		String userId = OrderUtil.getBuyerId(jOrder);
		String newPayRecId = newPayRecIdList.get(0); // 取一个新的支付信息编号

		OrderUtil.setOrderPayRecId(jOnePayRec, newPayRecId);

		jOnePayRec.put("lastModifyUserId", userId);
		jOnePayRec.put("lastModifyTime",
				String.valueOf(System.currentTimeMillis()));

		jPayRecs.put(newPayRecId, jOnePayRec);
		OrderUtil.setPayRecsInfo(jOrder, jPayRecs);
		// Saved with the buyer as the modifying user.
		IsoneOrderEngine.orderService.updateOrder(jOrder.optString("id"),
				jOrder, userId);

		// Links the new id to the order id.
		OrderPayRecUtil.addOrderPayRecId2OrderId(newPayRecId,
				OrderUtil.getOrderId(jOrder));

		// getPayHTML uses this record as the new payRec.
		return jOnePayRec;
	}

}
