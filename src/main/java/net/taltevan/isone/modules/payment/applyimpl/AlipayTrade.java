/*
 * Builds the Alipay trade_create_by_buyer payment form for a payment record and handles Alipay's
 * returned notification for it. getPayHTML reads the merchant's settings for the record's
 * paymentId and rejects missing required keys. It splits the amount owed into goods price and
 * freight, signs the parameter map through the static AlipaySubmit settings and returns the form
 * HTML. getFromBank reloads the settings and verifies the request through AlipayNotify. It then
 * checks status, trade number and amount, marks the record paid, updates the order totals, saves
 * the order and may call paySuccess. Both methods hold the class lock because they write instance
 * fields and static signer settings.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.AlipayNotify;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.AlipaySubmit;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AlipayTrade extends AbstractPayInterface {
	/**
	 * Defaults for every field below; getPayHTML and getFromBank overwrite them from the merchant
	 * settings, and a value set by one call stays in the field for the next.
	 */
	private String paygateway = "https://mapi.alipay.com/gateway.do?";
	private String service = "trade_create_by_buyer";

	private String partner = "";
	private String _input_charse = "utf-8";
	private String sign_type = "MD5";
	@SuppressWarnings("unused")
	private String sign = "";
	private String notify_url = "";
	private String return_url = "";
	private String key = "";

	private String seller_email = "";
	private String out_trade_no = "";
	private String subject = "";
	
	/**
	 * Never read from the settings, so every request sends this fixed payment type.
	 */
	private String payment_type = "1";
	
	private String logistics_type = "EXPRESS";
	private String logistics_payment = "BUYER_PAY";
	private String show_url = "";
	private String icon = "images/btn_pay.gif";
	private int icon_width = 162;
	private int icon_height = 36;
	

	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {
		// The lock spans assigning the fields and the static AlipaySubmit settings and using them,
		// so a concurrent call cannot swap key or charset between the two steps.
		synchronized (AlipayTrade.class) {
		StringBuffer html = new StringBuffer();
		String msg = "";
		try {
			
			// The order is loaded first because its aliasCode becomes the subject and its price
			// and delivery info fill the amount and receiver fields.
			JSONObject order = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
					.getParameterByPaymentId(payRec.optString("paymentId"));
			// Each missing required key ends the method with a message string in place of HTML,
			// and the caller gets that text as the result.
			if (!hm.containsKey("paygateway")) {
				msg = "支付宝网关参数paygateway没有配置，请与管理员联系！";
				return msg;
			}
			paygateway = (String) hm.get("paygateway");
			if (!hm.containsKey("service")) {
				msg = "支付宝服务类型参数service没有配置，请与管理员联系！";
				return msg;
			}
			service = (String) hm.get("service");
			if (!hm.containsKey("partner")) {
				msg = "支付宝合作伙伴id参数partner没有配置，请与管理员联系！";
				return msg;
			}
			partner = (String) hm.get("partner");
			// Optional; when absent the current charset, initially utf-8, is used.
			if (hm.containsKey("input_charset")) {
				_input_charse = (String) hm.get("input_charset");
			}

			if (!hm.containsKey("sign_type")) {
				msg = "支付宝签名方式参数sign_type没有配置，请与管理员联系！";
				return msg;
			}
			sign_type = (String) hm.get("sign_type");
			if (!hm.containsKey("key")) {
				msg = "支付宝交易安全检验码key没有配置，请与管理员联系！";
				return msg;
			}
			key = (String) hm.get("key");

			if (hm.containsKey("notify_url")) {
				notify_url = (String) hm.get("notify_url");
			}
			if (hm.containsKey("return_url")) {
				return_url = (String) hm.get("return_url");
			}
			// Only one of the two URLs must be configured, but both then pass through getHttpUrl
			// and each result must be non-blank, or a message is returned.
			if (StringUtils.isBlank(notify_url)
					&& StringUtils.isBlank(return_url)) {
				msg = "支付完成返回URL参数return_url或notify_url没有配置，请与管理员联系！";
				return msg;
			}
			return_url = PaymentUtil.getHttpUrl(return_url, "/payment");
			if (StringUtils.isBlank(return_url) ) {
				msg = "参数return_url配置不正确，请与管理员联系！";
				return msg;
			}
			
			notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
			if (StringUtils.isBlank(notify_url) ) {
				msg = "参数notify_url配置不正确，请与管理员联系！";
				return msg;
			}

			if (!hm.containsKey("seller_email")) {
				msg = "卖家支付宝帐户参数seller_email没有配置，请与管理员联系！";
				return msg;
			}
			seller_email = (String) hm.get("seller_email");

			if (hm.containsKey("logistics_type")) {
				logistics_type = (String) hm.get("logistics_type");
			}
			if (hm.containsKey("logistics_payment")) {
				logistics_payment = (String) hm.get("logistics_payment");
			}
			if (hm.containsKey("show_url")) {
				show_url = (String) hm.get("show_url");
			}
			// Required even though the field has a default image path.
			if (!hm.containsKey("icon")) {
				msg = "支付按扭图标url没有配置，请与管理员联系";
				return msg;
			}
			icon = (String) hm.get("icon");
			
			if (hm.containsKey("icon_width")) {
				String strIcon_width = (String) hm.get("icon_width");
				// Only a parsed value above zero replaces the width, so zero or negative input
				// keeps the current one; the height below follows the same rule.
				int icon_widthTmp = Util.parseInt(strIcon_width);
				if(icon_widthTmp>0){
					icon_width = icon_widthTmp;
				}
			}
			if (hm.containsKey("icon_height")) {
				String strIcon_height = (String) hm.get("icon_height");
				int icon_heightTmp = Util.parseInt(strIcon_height);
				if(icon_heightTmp>0){
					icon_height = icon_heightTmp;
				}
			}
			/**** 设置参数值 *****/
			out_trade_no = payRec.optString("payRecId");
			String body = "请查看订单详情";
			// For an order whose aliasCode is A100 the subject becomes 订单号:A100.
			StringBuffer subjectBuffer = new StringBuffer();
			subjectBuffer.append("订单号:");
			subjectBuffer.append(order.optString("aliasCode"));
			subject = subjectBuffer.toString();

			JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(order);
			JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
			long totalDeliveryPrice = jPriceInfo
					.optLong("totalDeliveryPrice");//运费 
			// With 5000 owed and 800 freight the price is 4200 and logistics_fee is 800, and with
			// quantity 1 they add up to the amount owed.
			long payPrice = payRec.optLong("needPayMoneyAmount") - totalDeliveryPrice;//付款金额减去运费
			// 商品价格为0时，从运费中移出1分作为商品价格
			if(payPrice<=0){
				// Worked example: owing 1000 with freight 1000 gives price 1 and logistics_fee
				// 999, and the total stays 1000. A zero or negative price is adjusted this way.
				totalDeliveryPrice = totalDeliveryPrice + payPrice - 1;
				payPrice = 1;
			}
			String price = PriceUtil.getMoneyValue(payPrice);
			String quantity = "1";
			String logistics_fee = PriceUtil
					.getMoneyValue(totalDeliveryPrice);

			String receive_name = "";
			String receive_address = "";
			String receive_zip = "";
			String receive_phone = "";
			String receive_mobile = "";
			// Without delivery info the five receiver fields are sent as empty strings.
			if (jDeliveryInfo != null) {
				receive_name = jDeliveryInfo.optString("userName");
				receive_address = jDeliveryInfo.optString("address");
				receive_zip = jDeliveryInfo.optString("postalCode");
				receive_phone = jDeliveryInfo.optString("phone");
				receive_mobile = jDeliveryInfo.optString("mobile");
			}

			// 把请求参数打包成Map
			Map<String, String> sParaTemp = new HashMap<String, String>();
			sParaTemp.put("service", service);
			sParaTemp.put("partner", partner);
			sParaTemp.put("return_url", return_url);
			sParaTemp.put("notify_url", notify_url);
			sParaTemp.put("seller_email", seller_email);
			sParaTemp.put("_input_charset", _input_charse);
			sParaTemp.put("payment_type", payment_type);
			sParaTemp.put("show_url", show_url);
			sParaTemp.put("out_trade_no", out_trade_no);
			sParaTemp.put("subject", subject);
			sParaTemp.put("body", body);
			
			sParaTemp.put("price", price);
			sParaTemp.put("logistics_fee", logistics_fee);
			sParaTemp.put("logistics_type", logistics_type);
			sParaTemp.put("logistics_payment", logistics_payment);
			sParaTemp.put("quantity", quantity);
			sParaTemp.put("receive_name", receive_name);
			sParaTemp.put("receive_address", receive_address);
			sParaTemp.put("receive_zip", receive_zip);
			sParaTemp.put("receive_phone", receive_phone);
			sParaTemp.put("receive_mobile", receive_mobile);

			// These static settings must be set before buildForm, which signs the map with them.
			// The class lock keeps another call from replacing them in between.
			AlipaySubmit.setInput_charset(_input_charse);
			AlipaySubmit.setSign_type(sign_type);
			AlipaySubmit.setKey(key);
			// 建立请求
			String sHtmlText = AlipaySubmit.buildForm(sParaTemp, paygateway,
					"get", icon, String.valueOf(icon_width), String.valueOf(icon_height));
			html.append(sHtmlText);

		} catch (Exception e) {
			// Any exception, including a null order or settings map, yields this generic message
			// after printing the stack trace.
			msg = "创建支付接口异常，请与管理员联系";
			e.printStackTrace();
			return msg;
		}

		return html.toString();
		}
	}

	@Override
	public String getFromBank(HttpServletRequest request, JSONObject payRec,
			String strMs, String signMs) throws Exception {
		synchronized (AlipayTrade.class) {

		String errorMsg = "";
		try {
			// getString throws when paymentId is absent, and the outer catch turns that into the
			// generic failure message.
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
					.getParameterByPaymentId(payRec.getString("paymentId"));

			if (!hm.containsKey("paygateway")) {
				errorMsg = "支付宝网关参数paygateway没有配置，请与管理员联系！";
				return errorMsg;
			}
			paygateway = (String) hm.get("paygateway");

			if (!hm.containsKey("partner")) {
				errorMsg = "支付宝合作伙伴id参数partner没有配置，请与管理员联系！";
				return errorMsg;
			}
			partner = (String) hm.get("partner");

			if (!hm.containsKey("key")) {
				errorMsg = "支付宝交易安全检验码key没有配置，请与管理员联系！";
				return errorMsg;
			}
			key = (String) hm.get("key");

			Map<String, String> params = new HashMap<String, String>();
			Map requestParams = request.getParameterMap();
			// Multi-valued parameters are joined with commas, so values a and b become "a,b", and
			// a single value is kept as is.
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

			// The verification URL comes from the same paygateway setting used to build the form.
			AlipayNotify.setKey(key);
			AlipayNotify.setPartner(partner);
			AlipayNotify.setVerify_url(paygateway);
			
			if (AlipayNotify.verify(params)) {
				// 支付宝交易号
				String trade_no = request.getParameter("trade_no");
				// 交易金额
				String total_fee = request.getParameter("total_fee");
				// 交易状态
				String trade_status = request.getParameter("trade_status");
				String tradeMode = "";
				// The two waiting states count as escrow payment and TRADE_FINISHED as direct
				// payment. Any other status returns an error before the order is touched.
				if ("WAIT_SELLER_SEND_GOODS".equals(trade_status)
				|| "WAIT_BUYER_CONFIRM_GOODS".equals(trade_status)) {
					tradeMode = "(担保支付)";
				} else if ("TRADE_FINISHED".equals(trade_status)) {
					tradeMode = "(即时到帐支付)";
				}else{
					errorMsg = "交易状态验证不能过";
					return errorMsg;
				}

				// 商户订单号与交易金额须与本支付记录一致
				String notify_out_trade_no = request.getParameter("out_trade_no");
				// The notification must name this record's payRecId and report a total_fee that
				// multiply100 turns into exactly needPayMoneyAmount.
				if (StringUtils.isBlank(notify_out_trade_no)
						|| !notify_out_trade_no.equals(payRec.optString("payRecId"))) {
					errorMsg = "支付返回参数验证不通过";
					return errorMsg;
				}
				if (StringUtils.isBlank(total_fee)
						|| PriceUtil.multiply100(total_fee) != payRec.optLong("needPayMoneyAmount")) {
					errorMsg = "支付返回参数验证不通过";
					return errorMsg;
				}
				
				String orderId = payRec.getString("orderId");
				JSONObject order = IsoneOrderEngine.orderService
						.getOrder(orderId);
				JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
				String userId = jBuyInfo.optString("userId");
				String tranSerialNo = trade_no;
				long payMoneyAmount = PriceUtil.multiply100(total_fee);

				JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);

				// The record is looked up in the order's pay records by payRecId. If none exists,
				// the put below throws and the catch returns the failure message.
				JSONObject newPayRec = jPayInfo.optJSONObject(payRec
						.optString("payRecId"));
				OrderPriceUtil.setPriceLongValue(newPayRec,
						OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
				OrderPriceUtil.setPriceLongValue(newPayRec,
						OrderPayPriceKey.needPayMoneyAmount, 0L);

				newPayRec.put("tranSerialNo", tranSerialNo);
				newPayRec.put("state", "1");
				newPayRec.put("stateName",
						OrderHelper.getPayRecStateName("1"));
				// 设置payDetails

				JSONObject jPayDetails = new JSONObject();
				// One timestamp serves as both createTime and payTime of the pay detail.
				String curTime = String.valueOf(System.currentTimeMillis());
				OrderPriceUtil.setPriceLongValue(jPayDetails,
						OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
				jPayDetails.put("paymentId",
						newPayRec.optString("paymentId"));
				jPayDetails.put("paymentName",
						newPayRec.optString("paymentName") + tradeMode);
				jPayDetails.put("payInterfaceId",
						newPayRec.optString("payInterfaceId"));
				jPayDetails.put("tranSerialNo", tranSerialNo);
				jPayDetails.put("state", "1");
				jPayDetails.put("stateName",
						OrderHelper.getPayRecStateName("1"));
				jPayDetails.put("createTime", curTime);
				jPayDetails.put("payTime", curTime);

				OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

				JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
				long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(
						jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
				long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(
						jPriceInfo, OrderPriceKey.totalOrderPayPrice);
				// The remaining amount is clamped at zero, so 500 outstanding and 600 paid leaves
				// 0 outstanding while the paid total still grows by 600.
				totalOrderNeedPayPrice -= payMoneyAmount;
				if (totalOrderNeedPayPrice < 0)
					totalOrderNeedPayPrice = 0;
				totalOrderPayPrice += payMoneyAmount;

				OrderPriceUtil.setPriceLongValue(jPriceInfo,
						OrderPriceKey.totalOrderNeedPayPrice,
						totalOrderNeedPayPrice);
				OrderPriceUtil.setPriceLongValue(jPriceInfo,
						OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

				// The order is saved before paySuccess runs, so the recorded payment stays even if
				// the later status change fails.
				IsoneOrderEngine.orderService.updateOrder(orderId, order,
						userId);

				
				//订单仍有未付金额且checkCancelPay不通过时，不执行paySuccess
				if (totalOrderNeedPayPrice != 0){
					if (!PaymentUtil.checkCancelPay(orderId)) {
						return errorMsg;
					}

				}
				boolean isOk = paySuccess(request,orderId, userId);
				if (!isOk) {
					errorMsg = "修改订单状态失败，请与管理员查正!";
				}

			} else {
				errorMsg = "支付返回参数验证不通过";
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			errorMsg = "支付宝通知处理失败，请与管理员联系";
		}
		// An empty string means the notification was handled; any text is an error message.
		return errorMsg;
		}
	}

	@Override
	public JSONObject refund(JSONObject jPayRec) throws Exception {
		// Refunds are not handled by this interface and always yield null; query below does the
		// same.
		return null;
	}

	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		return null;
	}

}
