/*
 * Builds an HTML form that posts a signed create_trade_payment request to the configured
 * paygateway, and handles the gateway's returned result by marking the pay record paid. getPayHTML
 * loads the merchant's payment parameters by paymentId and returns a message string as soon as a
 * required key is missing. It then fills the instance fields from that config and from the order's
 * price info and items. It signs the filtered field map with security_key through
 * PartnerHelperBase and writes each field as a hidden input. The fields are state shared across
 * calls on one instance: each call overwrites most of them, but icon_width, icon_height and
 * direct_pay_bank keep an earlier call's value when the config gives no usable one. getFromBank
 * reads the gateway's request parameters and, on pay_status "2", updates the pay record, its pay
 * details and the order totals, saves the order and calls paySuccess.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.zqpayutil.PartnerHelperBase;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZqPay extends AbstractPayInterface {

	/**
	 * Fixed service name; it is both signed and posted.
	 */
	private String service_name = "create_trade_payment";
	private String partner_id = "";
	private String charset = "UTF-8";//商城端编码
	private String sign_type = "MD5";
	private String sign = "";

	/**
	 * Signing secret from the config; it feeds buildPartnersign only and is never written into the
	 * form.
	 */
	private String security_key ="";	
	private String callback_url = "";
	private String order_date ="";
	private String order_id = "";
	private String subject = "";
	/**
	 * price, transport_fee and balance are set from the order's price info through
	 * PriceUtil.getMoneyValue.
	 */
	private String price = "";
	private String amount = "1";
	private String transport_fee = "0";
	private String balance = "";
	private String seller_id = "";
	private String payment_method = "directPay";
	private String direct_pay_bank ="";
	private String paygateway = "";
	private String goods_details = "";

	private String icon = "images/btn_pay.gif";//支付按钮图标
	private int icon_width = 162;
	private int icon_height = 36;

	/**
	 * Returns the form HTML, or a message in Chinese when configuration or data is missing; both
	 * come back as a plain String.
	 */
	public String getPayHTML(JSONObject payRec) throws Exception {
		//组建表单
		StringBuffer html=new StringBuffer();
		String msg = "";
		try {
			// getString throws if orderId is absent, and the catch below turns that into the
			// generic parameter-error message.
			JSONObject order = IsoneOrderEngine.orderService.getOrder(payRec.getString("orderId"));
			ConcurrentHashMapExt hm = new ConcurrentHashMapExt();
			hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.getString("paymentId"));

			if (hm.size() < 0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}
			if(!hm.containsKey("icon")){
				msg = "支付按扭图标url没有配置，请与管理员联系";
				return msg;
			}else{
				icon = (String) hm.get("icon");
			}

			// Only a positive parsed width replaces the current one; otherwise the default of 162,
			// or a value from an earlier call, stays.
			if(hm.containsKey("icon_width")){
				String strIcon_width = (String) hm.get("icon_width");
				int icon_widthTmp = Util.parseInt(strIcon_width);
				if(icon_widthTmp > 0){
					icon_width = icon_widthTmp;
				}
			}

			if(hm.containsKey("icon_height")){
				String strIcon_height = (String) hm.get("icon_height");
				int icon_heightTmp = Util.parseInt(strIcon_height);
				if(icon_heightTmp > 0){
					icon_height = icon_heightTmp;
				}
			}

			if(!hm.containsKey("callback_url")){
				msg = "支付完成通知接收URL参数callback_url没有配置，请与管理员联系！";
				return msg;
			}else {
				callback_url = (String) hm.get("callback_url");
			}

			if(!hm.containsKey("partner_id")){
				msg =  "由证券支付平台分配的商城ID没有设置，请与管理员联系";
				return msg;
			}else{
				partner_id = (String) hm.get("partner_id");
			}

			if(!hm.containsKey("security_key")){
				msg = "安全校检码security_key没有设置，请与管理员联系";
				return msg;
			}else{
				security_key = (String) hm.get("security_key");
			}
			if(!hm.containsKey("paygateway")){
				msg = "支付接口paygateway没有配置，请与管理员联系";
				return msg;
			}else{
				paygateway = (String) hm.get("paygateway");
			}

			if(!hm.containsKey("payment_method")){
				msg = "支付接口payment_method没有配置，请与管理员联系";
				return msg;
			}else{
				payment_method = (String) hm.get("payment_method");
			}

			if(hm.containsKey("direct_pay_bank")){
				direct_pay_bank = (String) hm.get("direct_pay_bank");
			}

			// Checked before bankCode is read, so directBankPay needs direct_pay_bank in the
			// config even when the pay record carries a bank code.
			if(payment_method.equals("directBankPay")){
				if(StringUtils.isBlank(direct_pay_bank)){
					msg = "支付接口payment_method的值为直连方式，direct_pay_bank不能为空";
					return msg;
				}
			}

			// A non-blank bankCode on the pay record overrides the configured bank.
			String bankCode = payRec.optString("bankCode");
			if(StringUtils.isNotBlank(bankCode)){
				direct_pay_bank = bankCode;
			}

			// The seller is always the partner itself.
			seller_id = partner_id;
			//组织订单参数
			order_id = order.optString("aliasCode");
			goods_details = String.valueOf(order.optString("id"));
			// The order date is the time the form is built, not the time the order was created.
			order_date =DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()),"yyyy-MM-dd HH:mm:ss");

			JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
			transport_fee = PriceUtil.getMoneyValue(jPriceInfo.optLong("totalDeliveryPrice"));
			price = PriceUtil.getMoneyValue(jPriceInfo.optLong("totalProductPrice"));
			balance = PriceUtil.getMoneyValue(jPriceInfo.optLong("totalOrderRealPrice"));

			JSONArray items = OrderUtil.getItems(order);
			// getJSONObject(0) throws on an order with no items, which ends in the generic
			// message. With three items named "A", "B", "C", the subject becomes "A等商品".
			JSONObject jProduct = items.getJSONObject(0);
			if(items.length() > 1){
				subject = jProduct.optString("name") + "等商品";
			}else{
				subject = jProduct.optString("name");
			}

			//组织参与签名的参数
			Map<String, String> map = new HashMap<String, String>();
			map.put("amount", amount); //数量
			map.put("balance", balance); //购买金额
			map.put("callback_url", callback_url); //服务器返回结果接收地址
			map.put("charset", charset); //商城编码
			map.put("direct_pay_bank", direct_pay_bank); //直连银行编码
			map.put("goods_details", goods_details); //商品详细信息
			map.put("order_date", order_date); //下单日期
			map.put("order_id", order_id); //订单编号
			map.put("partner_id", partner_id); //商城ID
			map.put("payment_method", payment_method); //支付方式标识
			map.put("price", price);  //购买单价
			map.put("seller_id", seller_id);//卖家ID
			map.put("service_name", service_name); //服务器方法名,create_trade_payment
			map.put("subject", subject); //订单主题
			map.put("transport_fee", transport_fee); //物流费用

			Map fiterMap = PartnerHelperBase.paramFilter(map); //过滤
			// This local sign shadows the sign field, which stays empty.
			String sign = PartnerHelperBase.buildPartnersign(fiterMap, this.security_key, this.charset);//签名
			html.append("<form name='payOrderForm' id='payOrderForm' method='post' action='" + paygateway + "'>");
			html.append("<input type='hidden' name='amount' value='" + amount + "'>");
			html.append("<input type='hidden' name='balance' value='" + balance + "'>");
			html.append("<input type='hidden' name='callback_url' value='" + callback_url + "'>");
			html.append("<input type='hidden' name='charset' value='" + charset + "'>");
			html.append("<input type='hidden' name='direct_pay_bank' value='" + direct_pay_bank + "'>");
			html.append("<input type='hidden' name='goods_details' value='" + goods_details + "'>");
			html.append("<input type='hidden' name='order_date' value='" + order_date + "'>");
			html.append("<input type='hidden' name='order_id' value='" + order_id + "'>");
			html.append("<input type='hidden' name='partner_id' value='" + partner_id + "'>");
			html.append("<input type='hidden' name='payment_method' value='" + payment_method + "'>");
			html.append("<input type='hidden' name='price' value='" + price + "'>");
			html.append("<input type='hidden' name='seller_id' value='" + seller_id + "'>");
			html.append("<input type='hidden' name='service_name' value='" + service_name + "'>");
			// The subject holds free-text product names, so it is HTML-escaped and wrapped in
			// double quotes.
			html.append("<input type='hidden' name='subject' value=");
			html.append('"');
			html.append(StringEscapeUtils.escapeHtml(subject));
			html.append('"');
			html.append(">");
			html.append("<input type='hidden' name='transport_fee' value='" + transport_fee + "'>");
			html.append("<input type='hidden' name='sign' value='" + sign + "'>");
			html.append("<input type='hidden' name='sign_type' value='" + sign_type + "'>");
			// The icon path is resolved one directory above the page, and its size comes from
			// icon_width and icon_height.
			html = html.append("<input type='submit' id='zqPayButton' class='zqPayButton' value='' style='border:0px;background:url(../" + icon + "); width:"+icon_width+"px;height:"+icon_height+"px;cursor:pointer;'>");
			html.append("</form>");
		} catch (Exception e) {
			msg = "支付接口参数有误，请与管理员联系";
			e.printStackTrace();
			return msg;
		}

		return html.toString();
	}

	/**
	 * Returns "" when the result is handled or the record is already paid, and a message
	 * otherwise.
	 */
	public String getFromBank(HttpServletRequest request,JSONObject payRec, String strMs,
	                          String signMs) throws Exception {
		//修改实际支付金额
		//修改支付状态
		String errorMsg = "";
		try {
			String orderId = payRec.getString("orderId");
			JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
			if(order == null){
				errorMsg = "订单不存在，请与管理员联系";
				return errorMsg;
			}

			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.getString("paymentId"));
			if(hm.size() < 0){
				errorMsg = "支付接口参数没有配置，请与管理员联系";
				return errorMsg;
			}

			String createDate = String.valueOf(request.getParameter("create_date"));
			String consume_no = String.valueOf(request.getParameter("consume_no")); //交易流水号
			String balance2 = request.getParameter("balance");
			String balance = request.getParameter("balance"); //消费金额
			String pay_status = request.getParameter("pay_status");
			String pay_no = request.getParameter("pay_no");
			String pay_date = request.getParameter("pay_date");
			String buyer_id = request.getParameter("buyer_id");

			// A request without pay_status throws here, and the catch reports it along with the
			// exception text.
			if(pay_status.equals("2")){
				//修改支付状态为成功，准备实际支付金额
				JSONObject jBuyInfo =OrderUtil.getBuyerInfo(order);
				String userId = jBuyInfo.optString("userId");
				String tranSerialNo = consume_no;
				// The paid amount comes from the request's balance, converted by
				// PriceUtil.multiply100.
				long payMoneyAmount = PriceUtil.multiply100(balance2);

				JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
				JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
				// A pay record already in state "1" returns at once, so a repeated notification
				// does not add the amount twice.
				if ("1".equals(newPayRec.optString("state"))) {
					return errorMsg;
				}
				// Marks the record fully paid: the amount paid is set and the amount still needed
				// is set to zero.
				OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
				OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
				newPayRec.put("tranSerialNo", tranSerialNo);
				newPayRec.put("state", "1");
				newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

				// Detail entry for this payment; createTime and payTime both take the same current
				// time.
				JSONObject jPayDetails = new JSONObject();
				jPayDetails.put("paymentId", payRec.optString("paymentId"));
				jPayDetails.put("paymentName", payRec.optString("paymentName"));
				jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
				OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
				jPayDetails.put("tranSerialNo", tranSerialNo);
				jPayDetails.put("state", "1");
				jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));

				String curTime = String.valueOf(System.currentTimeMillis());
				jPayDetails.put("createTime", curTime);	//创建时间=支付完成时间
				jPayDetails.put("payTime", curTime);		//支付完成时间

				OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

				JSONObject jNewOrder = IsoneOrderEngine.orderService.getOrder(orderId);

				// The totals are read from order, not jNewOrder. Example: need-to-pay 5000, paid
				// 0, payment 6000 gives need-to-pay 0 after the clamp and paid 6000.
				JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
				long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
				long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);

				totalOrderNeedPayPrice -= payMoneyAmount;
				if (totalOrderNeedPayPrice < 0) {
					totalOrderNeedPayPrice = 0;
				}
				totalOrderPayPrice += payMoneyAmount;
				OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
				OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

				// Saves order, whose price info was changed above.
				IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

				// The result of paySuccess decides between "" and the status-update failure
				// message.
				boolean isOk = this.paySuccess(request, orderId, userId);

				if(isOk){
					return errorMsg;
				}else{
					errorMsg = "修改订单状态失败，请与管理员查正!";
					return errorMsg;
				}
			}else if(pay_status.equals("0")){
				errorMsg = "交易正在处理中，请等待！";
				return errorMsg;
			}else if(pay_status.equals("1")){
				errorMsg = "支付失败！，请与管理员联系！";
				return errorMsg;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "返回支付结果错误，请与管理员联系!" + e.getMessage();
			return errorMsg;
		}
		return errorMsg;
	}

	/**
	 * Returns null; refunds are not made through this gateway.
	 */
	public JSONObject refund(JSONObject jPayRec) throws Exception {
		//退货，退款
		return null;
	}

	/**
	 * Returns null; payment status is not queried from this gateway.
	 */
	public JSONObject query(JSONObject jPayRec) throws Exception{
		//查询订单支付状态
		return null;
	}

	/**
	 * 比较支付记录金额与银行返回金额是否一致
	 */
	public boolean checkAmountEqual(JSONObject payRec, String bankAmount) throws Exception {
		boolean isEqual = false;

		if ((payRec != null) && (bankAmount != null)) {
			// Lets ".5" parse as "0.5".
			if (bankAmount != null && bankAmount.startsWith(".")) {
				bankAmount = "0" + bankAmount;
			}

			long intBankAmount = 0;
			long amount = 0;

			try {
				// Both amounts are scaled by 1000 and truncated before the compare. Bank "12.50"
				// gives 12500, and a pay record formatted as "12.50" gives 12500 too, so they
				// match.
				Double totalPrice = Double.parseDouble(bankAmount) * 1000;
				intBankAmount = totalPrice.longValue();

				Double payAmount = Double.parseDouble(PriceUtil.getMoneyValue(payRec.optLong("amount"))) * 1000;
				amount = payAmount.longValue();

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (amount == intBankAmount) {
				isEqual = true;
			}

			return isEqual;
		}

		return false;
	}
}
