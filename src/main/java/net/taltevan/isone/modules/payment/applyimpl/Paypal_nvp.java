/*
 * Implements a PayPal payment interface in two stages that share the instance fields below.
 * getPayHTML reads the merchant parameters for the pay record's paymentId and checks the required
 * keys. It returns either a hidden-field POST form for the order or a Chinese error message.
 * getFromBank handles the return: it verifies an IPN notification through execute, or reads values
 * already set as request attributes. It then checks status, currency, receiver and amount, marks
 * the pay record paid, updates the order totals and calls paySuccess.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.util.Enumeration;
import java.util.Properties;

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
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are filled from the merchant parameters on each call. Because they live on the instance,
 * an optional key that is absent (noshipping, localecode, icon size) keeps whatever value an
 * earlier call on the same instance left, starting from the defaults given here.
 */
public class Paypal_nvp extends AbstractPayInterface {

	/** 收款方的paypal账号-邮箱*/
	String business = "";
	/** IPN返回的地址*/
	String actionIPNUrl = "";
	/** 支付环境：支持sandbox(测试环境)、live(正式环境)*/
	String environment = "";
	/** 支付类型*/
	String paymentType = "";
	/** 货币类型: 人民币CNY 美元USD*/
	String currencyCodeType = "";
	/** 交易完成返回地址*/
	String returnUrl = "";

	/** 取消返回url*/
	String cancelUrl = "";
	/** 支付处理url*/
	String actionUrl = "";
	
	/** 附加语言包*/
	String localecode = "CN";
	/** 无需填写运送地址 */
	String noshipping = "0";

	/**
	 * Default pixel size of the pay button, replaced only when the configured value parses to a
	 * positive number.
	 */
	int icon_width = 162;

	int icon_height = 36;

	/**
	 * Default button image, though getPayHTML overwrites it and returns an error message when the
	 * icon key is missing.
	 */
	String icon = "images/btn_pay.gif";
	
	public Paypal_nvp() {
	}
	
	/**
	 * 返回支付接口页面
	 */
	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {

		StringBuffer html = new StringBuffer();
		String ms = "";
		try {

			// An empty map means nothing is configured for this payment. Each required key is then
			// checked in turn, and the first missing one ends the method with its message, so
			// later keys are not read.
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));

			if (hm.size() <= 0) {

				ms = "支付接口参数没有配置，请与管理员联系";
				return ms;
			}

			// 支付类型
			if (!hm.containsKey("paymentType")) {
				ms = "支付类型没有配置，请与管理员联系";
				return ms;
			}
			paymentType = (String) hm.get("paymentType");
			
			// 货币类型
			if (!hm.containsKey("currencyCodeType")) {
				ms = "货币类型参数没有配置，请与管理员联系";
				return ms;
			}
			currencyCodeType = (String) hm.get("currencyCodeType");


			// 交易完成返回地址
			if (!hm.containsKey("returnUrl")) {
				ms = "返回url参数没有配置，请与管理员联系";
				return ms;
			}
			returnUrl = (String) hm.get("returnUrl");
			// returnUrl is passed through PaymentUtil.getHttpUrl with "/payment", and cancelUrl
			// below with "/". A blank result is reported as a misconfigured parameter instead of
			// being written into the form.
			returnUrl = PaymentUtil.getHttpUrl(returnUrl,"/payment");
			if (StringUtils.isBlank(returnUrl)) {
				ms = "参数return_url配置不正确，请与管理员联系！";
				return ms;
			}
			
			// 取消时返回到的url
			if (!hm.containsKey("cancelUrl")) {
				ms = "取消url参数没有配置，请与管理员联系";
				return ms;
			}
			cancelUrl = (String) hm.get("cancelUrl");
			cancelUrl = PaymentUtil.getHttpUrl(cancelUrl,"/");
			if (StringUtils.isBlank(cancelUrl)) {
				ms = "参数cancelUrl配置不正确，请与管理员联系！";
				return ms;
			}
			
			
			// 无需填写运送地址
			if(hm.containsKey("noshipping"))
			{
				// Optional keys: when absent, the current field value is kept instead of failing.
				noshipping = (String)hm.get("noshipping");
			}
			
			//附加语言包
			if(hm.containsKey("localecode"))
			{
				localecode = (String) hm.get("localecode");
			}
			
			// 请求环境
			if (!hm.containsKey("environment")) {
				ms = "请求环境参数没有配置，请与管理员联系";
				return ms;
			}
			environment = (String) hm.get("environment");

			// 请求处理url
			if (!hm.containsKey("actionUrl")) {
				ms = "请求处理url没有配置，请与管理员联系";
				return ms;
			}
			actionUrl = (String) hm.get("actionUrl");

			if (!hm.containsKey("icon")) {
				ms = "支付按钮图标没有配置，请与管理联系";
				return ms;
			}
			icon = (String) hm.get("icon");

			if (hm.containsKey("icon_width")) {
				String strIcon_width = (String) hm.get("icon_width");
				// A parsed value of 0 or below is ignored, so a zero width from the configuration
				// leaves the current width (162 by default) in place.
				int icon_widthTmp = Util.parseInt(strIcon_width);
				if (icon_widthTmp > 0) {
					icon_width = icon_widthTmp;
				}
			}

			if (hm.containsKey("icon_height")) {
				String strIcon_height = (String) hm.get("icon_height");
				int icon_heightTmp = Util.parseInt(strIcon_height);
				if (icon_heightTmp > 0) {
					icon_height = icon_heightTmp;
				}
			}
			

			String custom = payRec.optString("payRecId");
			
			// The order's items are read here and each is later looked up in productService by
			// productId and productVersionId, giving one hidden itemName field per item, so
			// several fields share the same name.
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
			JSONArray jItems = OrderUtil.getItems(jOrder);

			//页面上的form表单
			html.append("<form name='payOrderForm' id='payOrderForm' method='post' action='" + actionUrl + "'>");
			html.append("<input type='hidden' name='paymentType' value='" + paymentType + "'>");
			html.append("<input type='hidden' name='returnUrl' value='" + returnUrl + "'>");
			html.append("<input type='hidden' name='cancelUrl' value='" + cancelUrl + "'>");
			html.append("<input type='hidden' name='custom' value='" + custom + "'>");
			html.append("<input type='hidden' name='noshipping' value='" + noshipping + "'>");
			html.append("<input type='hidden' name='localecode' value='" + localecode + "'>");
			html.append("<input type='hidden' name='currencyCodeType' value='" + currencyCodeType + "'>");
			
			//支付商品的名称
			for(int i = 0; i< jItems.length();i++)
			{
				//得到商品
				JSONObject item = (JSONObject)jItems.get(i);
				String productId = item.optString("productId");
				String productVersionId = item.optString("productVersionId");
				// Names are HTML-escaped and single quotes replaced with &#39;, because the
				// attribute value is delimited by single quotes; for example O'Neil becomes
				// O&#39;Neil.
				JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId, productVersionId);
				//商品名称
				html.append("<input type='hidden' name='itemName' value='" + StringEscapeUtils.escapeHtml(jProduct.optString("name")).replace("'", "&#39;") + "'>");
			}
			
			//支付按钮
			html.append("<input type='submit' id='nvpPayButton' class='nvpPayButton' value='' style='border:0px;background:url(" + icon + "); width:" + icon_width
					+ "px;height:" + icon_height + "px;cursor:pointer;'>");

			html.append("</form>");

		} catch (Exception e) {
			// Any exception while reading the configuration, order or products is printed and
			// reported as a generic parameter error instead of propagating.
			e.printStackTrace();
			ms = "支付接口参数有误，请与管理员联系";
			return ms;
		}

		return html.toString();
	}
	
	/**
	 * 获取支付返回数据
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs,
			String signMs) throws Exception {
		
		// The empty string doubles as the success result; every failure path returns a non-empty
		// message.
		String errorMsg = "";
		try {

			String orderId = payRec.optString("orderId");
			// If the order is missing, control skips to the final "order does not exist" message.
			JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
			if (order != null) {
				ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
				if(hm.size()<=0){
					errorMsg = "支付接口参数没有配置，请与管理员联系";
					return errorMsg;
				}

				// actionIPNUrl, currencyCodeType and business are required even when the request
				// is not an IPN.
				if(!hm.containsKey("actionIPNUrl"))
				{
					errorMsg = "即时通知网关参数没有配置，请与管理员联系";
					return errorMsg;
				}else{
				//IPN返回的地址
					actionIPNUrl = (String)hm.get("actionIPNUrl");
				}
				
				if(!hm.containsKey("currencyCodeType"))
				{
					errorMsg = "货币类型参数没有配置，请与管理员联系";
					return errorMsg;
				}else{
					//币种
					currencyCodeType = (String)hm.get("currencyCodeType");
				}
				
				if(!hm.containsKey("business"))
				{
					errorMsg = "商户帐户email参数没有配置，请与管理员联系";
					return errorMsg;
				}else{
					//收款方的paypal账号-邮箱
					business = (String)hm.get("business");
				}
				
				String isVERIFIED = "";
				String isIPN ="";
				Properties props = new Properties();
				
				// 创建Post对象
				PostMethod post = new PostMethod(actionIPNUrl);
				try {
					// payRec's IPN flag selects the mode: "Y" means the request parameters are a
					// notification to verify; anything else means the values come from request
					// attributes.
					isIPN = payRec.optString("IPN");
					if("Y".equals(isIPN))
					{
						 // The validation command is added first, then every incoming parameter is
						 // copied back unchanged.
						 post.addParameter("cmd", "_notify-validate"); // 增加一个验证命令
						 StringBuffer sb = new StringBuffer();
						 Enumeration e = request.getParameterNames();
						 while (e.hasMoreElements()) {
							 String name = (String) e.nextElement();
							 String value = request.getParameter(name);
							 sb.append(name).append("=").append(value).append(";");
							 post.addParameter(name, value);
						 }
						 // 获取返回结果
						 props = execute(post);
						 // The response body is parsed as Properties, so a body of VERIFIED
						 // becomes a key with an empty value, and a key name from the set is taken
						 // as the verdict. An empty body makes nextElement throw, which the catch
						 // below turns into an IPN verification error.
						 isVERIFIED = (String) props.propertyNames().nextElement();
					}
				} catch (Exception e) {
					errorMsg = "IPN返回数据验证失败，请与管理员联系";
					return errorMsg;
				}
				
				String req_amount = "";
				String payment_status = "";
				String receiver_email = "";
				String mc_currency = "";
				String txn_id = "";
					
				if ("Y".equals(isIPN)) {
					// Only the exact text VERIFIED passes; INVALID or any other key fails.
					if (!"VERIFIED".equals(isVERIFIED)) {
						errorMsg = "返回数据验证不通过，请与管理员联系";
						return errorMsg;
					}
					req_amount = request.getParameter("mc_gross");
					payment_status = request.getParameter("payment_status");
					receiver_email = request.getParameter("receiver_email");
					mc_currency = request.getParameter("mc_currency");
					txn_id = request.getParameter("txn_id");
					System.out.println("txnId IPN=" + txn_id);
				}else {
					// Outside IPN the values are read with getAttribute, so they must be set on
					// the request before this call, under names that differ from the IPN fields.
					req_amount = (String) request.getAttribute("amt");
					payment_status = (String) request.getAttribute("paymentStatus");
					receiver_email = (String) request.getAttribute("receiver_email");
					mc_currency = (String) request.getAttribute("currencyCode");
					txn_id  = (String) request.getAttribute("transactionID");						
					System.out.println("txnId PDT=" + txn_id);
				}

				// Anything other than Completed, including a null status, is reported as
				// unprocessed. The currency must then match the configured code exactly, and the
				// receiver must equal the business account or the literal "doPayment".
				if ("Completed".equals(payment_status)) {
					if (!currencyCodeType.equals(mc_currency)) { // 货币类型检验
						errorMsg = "返回的货币类型不正确，请与管理员联系";
						return errorMsg;
					}
					
					// 收款人的电子邮件地址
					if ((business.equals(receiver_email)) || ("doPayment".equals(receiver_email))) {
						
						//买家信息
						JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
						String userId = jBuyInfo.optString("userId");
						
						String tranSerialNo = txn_id;
						// The returned amount is converted by PriceUtil.multiply100 and must be at
						// least needPayMoneyAmount. With needPayMoneyAmount 1000, a converted 999
						// is rejected while 1200 is accepted and recorded in full.
						long payMoneyAmount = PriceUtil.multiply100(req_amount);
						if (payMoneyAmount < payRec.optLong("needPayMoneyAmount")) {
							errorMsg = "返回的支付金额不正确，请与管理员联系";
							return errorMsg;
						}
						
						JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
						// The record changed is the one inside the order's pay-record info, looked
						// up by payRecId, rather than the payRec argument.
						JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
						
						OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
						// The outstanding amount is cleared to 0 and state "1" is set, whatever
						// was paid above the minimum.
						OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
						newPayRec.put("tranSerialNo", tranSerialNo);
						newPayRec.put("state", "1");
						newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
						
						//支付信息
						JSONObject jPayDetails = new JSONObject();
						jPayDetails.put("paymentId", payRec.optString("paymentId"));
						jPayDetails.put("paymentName", payRec.optString("paymentName"));
						jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
						
						OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
						jPayDetails.put("tranSerialNo", tranSerialNo);
						
						jPayDetails.put("state", "1");
						jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
						
						// createTime and payTime share one millisecond timestamp string.
						String curTime = String.valueOf(System.currentTimeMillis());
						jPayDetails.put("createTime", curTime);
						jPayDetails.put("payTime", curTime);
						
						OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
						
						JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
						long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
						long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
						
						// Order totals move by the paid amount. With totalOrderNeedPayPrice 500
						// and a payment of 800, the need-to-pay becomes 0 rather than -300, while
						// totalOrderPayPrice still grows by the full 800.
						totalOrderNeedPayPrice -= payMoneyAmount;
						if(totalOrderNeedPayPrice < 0){
							totalOrderNeedPayPrice = 0;
						}
						totalOrderPayPrice += payMoneyAmount;
						OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
						OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
						
						// The order is saved before paySuccess runs, so if paySuccess returns
						// false the payment stays recorded and only the returned message reports
						// the failure.
						IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
						
						boolean isOk = paySuccess(request,orderId,userId);
						if(isOk){
							return errorMsg;
						}
						else{
							errorMsg="修改订单状态失败，请与管理员查正!";
							return errorMsg;
						}
					} else {
						errorMsg = "收款账号不正确，请与管理员联系";
						return errorMsg;
					}
				} else {
					errorMsg = "付款未处理，请与管理员联系";
					return errorMsg;
				}
			}
		} catch (Exception e) {
			// Any exception during verification or update lands here, including ones thrown after
			// updateOrder; nothing already saved is rolled back.
			errorMsg = "校验安全码失败！";
			return errorMsg;
		}
		errorMsg = "订单不存在，请与管理员联系";
		return errorMsg;

	}

	/**
	 * 订单退款
	 */
	@Override
	public JSONObject refund(JSONObject jPayRec) throws Exception {
		
		// Refund does nothing; callers always receive null.
		return null;
	}
	
	/**
	 * 后台轮询更新订单状态
	 */
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		
		// Polling does nothing; callers always receive null.
		return null;
	}

	/**
	 * Execute the HTTP Method 返回处理结果
	 * 
	 * @param method
	 *            The HTTP Method
	 * @return The response
	 * @throws Exception
	 *             If an error occurs
	 */
	public final Properties execute(final PostMethod method) throws Exception {
		// A status outside 200–299 becomes an exception carrying the code. The body is loaded
		// inside try, before the finally block releases the connection, which runs on success and
		// on failure alike.
		try {
			Properties props = new Properties();
			HttpClient client = new HttpClient();
			int statusCode = client.executeMethod(method);
			if (statusCode >= 200 && statusCode < 300) {
				props.load(method.getResponseBodyAsStream());
				return props;
			} else
				throw new Exception("HTTP request failed: response status code '" + statusCode + "' received where 2xx expected");
		} finally {
			// Release the connection.
			method.releaseConnection();
		}
	}  

}
