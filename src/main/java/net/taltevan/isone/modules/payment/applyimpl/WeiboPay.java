/*
 * Connects orders to the Weibo payment gateway in both directions. getPayHTML reads the merchant
 * settings for the pay record's paymentId. It then returns either a signed GET URL built by
 * createUrl_Get or a hidden POST form signed by getSign. Both signatures come from getContent,
 * which sorts the parameters and appends the secret key before the MD5 digest. getFromBank handles
 * the gateway's asynchronous notice: it re-signs the request parameters with the stored key, and
 * on a match and a success status it marks the pay record paid, moves the amount from the order's
 * outstanding total to its paid total, saves the order and, once nothing is left to pay, calls
 * paySuccess.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Settings are held in mutable instance fields rather than locals. getPayHTML and getFromBank
 * assign them from the merchant configuration at the start of each call and then read them, so
 * values assigned by one call stay visible to the next call on the same instance.
 */
public class WeiboPay extends AbstractPayInterface {
	/**
	 * 请求的网关地址
	 */
	private String gateWay = "http://api.sc.weibo.com/v2/pay/pay";
	/**
	 * 在微博开放平台申请得到的应用ID
	 */
	private String source = "";
	/**
	 * 即商户方与微博方完成签约后，微博方为商户方在微博传播平台的唯一标识
	 */
	private String seller_id = "";
	/**
	 * 签名方式
	 */
	private String sign_type = "md5";
	/**
	 * 业务分配给商户的渠道号
	 */
	private String pay_channel = "102";
	/**
	 * 支付类型
	 */
	private String pay_type = "1";
	
	/**
	 * 交易有效期
	 */
	private String it_b_pay = "";
	/**	如果在微博平台完成支付，需微博用户 id */
	private String uid = "";
	/**	支付成功后的回调地址，用于告知支付结果和开发者进行业务处理	*/
	private String notify_url = "";
	/**	支付成功后引导用户自动跳转的页面地址	*/
	private String show_url = "";
	/**	密钥*/
	private String key = "";
	/**	字符集*/
	private String input_charset = "utf-8";
	
	/**
	 * getPayHTML 获取支付网关信息，并生成支付表单，或直接生成支付接口URL。
	 * 
	 * @param payRec
	 *            说明：付款记录对象。
	 * @return 返回URL或HTML。
	 * @throws Exception
	 */
	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {
		// Records flagged as real-pay by RealPayRecordUtil are handled entirely by WeiboRealPay,
		// and none of the configuration below is read for them.
		if (RealPayRecordUtil.isRealPayRec(payRec)) {
			WeiboRealPay weibo = new WeiboRealPay();
			return weibo.getPayHTML(payRec);
		}
		StringBuffer html = new StringBuffer();
		String msg = "";
		try {
			// The configuration map is keyed by the pay record's paymentId. An empty map means
			// there are no settings at all, and that is reported before any single key is checked.
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
			if (hm.size() > 0) {
				if (!hm.containsKey("gateWay")) { 
					msg = "支付网关参数没有配置，请与管理员联系";
					return msg;
				}
				gateWay = (String) hm.get("gateWay");
			} else {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}
			// appkey, seller_id, pay_channel and key are required. They are checked in this order,
			// and the first missing one returns its own message string in place of HTML, so only
			// that key is reported.
			if (hm.containsKey("appkey")) {
				source = ((String) hm.get("appkey"));
			} else {
				msg = "参数appkey没有配置，请与管理员联系";
				return msg;
			}
			if (hm.containsKey("seller_id")) {
				seller_id = ((String) hm.get("seller_id"));
			} else {
				msg = "参数seller_id没有配置，请与管理员联系";
				return msg;
			}
			if (hm.containsKey("pay_channel")) {
				pay_channel = ((String) hm.get("pay_channel"));
			} else {
				msg = "参数pay_channel没有配置，请与管理员联系";
				return msg;
			}
			if (hm.containsKey("key")) {
				key = (String) hm.get("key");
			} else {
				msg = "参数key没有配置，请与管理员联系";
				return msg;
			}
			// notify_url is optional in the map. The blank check runs on what
			// PaymentUtil.getHttpUrl returns for the '/payment' argument, so only a blank result
			// stops the request; show_url below follows the same rule.
			if (hm.containsKey("notify_url")) {
				notify_url = (String) hm.get("notify_url");
			}
			notify_url = PaymentUtil.getHttpUrl(notify_url,
					"/payment");
			if (StringUtils.isBlank(notify_url)) {
				msg = "参数notify_url没有配置，请与管理员联系！";
				return msg;
			}
			if (hm.containsKey("show_url")) {
				show_url = (String) hm.get("show_url");
			}
			show_url = PaymentUtil.getHttpUrl(show_url,
					"/payment");
			if (StringUtils.isBlank(show_url)) {
				msg = "参数show_url没有配置，请与管理员联系！";
				return msg;
			}
			// pay_type, it_b_pay, uid and input_charset are optional. When one is absent the field
			// keeps its current value: the declared default, such as pay_type '1' or input_charset
			// 'utf-8', unless an earlier call on this instance assigned another.
			if (hm.containsKey("pay_type")) {
				pay_type = ((String) hm.get("pay_type"));
			}
			if (hm.containsKey("it_b_pay")) {
				it_b_pay = ((String) hm.get("it_b_pay"));
			}
			if (hm.containsKey("uid")) {
				uid = ((String) hm.get("uid"));
			}
			if (hm.containsKey("input_charset")) {
				input_charset = ((String) hm.get("input_charset"));
			}
			// Runs after uid has been read from the map, so it checks the final channel and uid
			// pair. For example, pay_channel '102' with a blank uid stops here, while any other
			// channel continues without a uid.
			if (StringUtils.equals(pay_channel, "102") && StringUtils.isBlank(uid)) { //渠道102必须要有uid
				msg = "参数uid没有配置，请与管理员联系";
				return msg;
			}
			// subject carries the order's aliasCode and out_trade_no carries payRecId, so the
			// gateway's trade number identifies the pay record, not the order.
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
			String subject = jOrder.optString("aliasCode");// 商户订单号
			String out_trade_no = payRec.optString("payRecId");
			body = "";//商品名称
			String extra = "";//自定义参数
			String royalty = "";//分润规则
			// The amount sent and signed is the record's needPayMoneyAmount long, formatted as
			// text by PriceUtil.getMoneyValue.
			String total_fee = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));//支付金额
			// isUrl selects the output. True gives a GET URL with the signature in its query
			// string; false gives a POST form. Both carry the same signed fields plus sign_type.
			boolean isUrl = payRec.optBoolean("isUrl");
			if (isUrl) {
				String payUrl_Get = createUrl_Get(gateWay, source,
						seller_id, notify_url, show_url, out_trade_no,
						subject, body, pay_channel, pay_type,
						total_fee, it_b_pay, extra, royalty, uid,
						input_charset, key, sign_type);
				html.append(payUrl_Get);
			} else {
				// getSign includes only the optional fields that are not blank. The form below
				// still emits hidden inputs for body, it_b_pay, extra and royalty even when they
				// are empty; only uid is left out when blank.
				String sign = getSign(source, seller_id, notify_url,
						show_url, out_trade_no, subject, body, pay_channel, pay_type,
						total_fee, it_b_pay, extra, royalty, uid, input_charset, key);
				html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"post\" action=\"" + gateWay + "\">");
				html.append("<input name='source' type='hidden' value='" + source + "'>");
				html.append("<input name='seller_id' type='hidden' value='" + seller_id + "'>");
				html.append("<input name='sign_type' type='hidden' value='" + sign_type + "'>");
				html.append("<input name='sign' type='hidden' value='" + sign + "'>");
				html.append("<input name='notify_url' type='hidden' value='" + notify_url + "'>");
				html.append("<input name='show_url' type='hidden' value='" + show_url + "'>");
				html.append("<input name='out_trade_no' type='hidden' value='" + out_trade_no + "'>");
				html.append("<input name='subject' type='hidden' value='" + subject + "'>");
				html.append("<input name='body' type='hidden' value='" + body + "'>");
				html.append("<input name='pay_channel' type='hidden' value='" + pay_channel + "'>");
				html.append("<input name='pay_type' type='hidden' value='" + pay_type + "'>");
				html.append("<input name='total_fee' type='hidden' value='" + total_fee + "'>");
				html.append("<input name='it_b_pay' type='hidden' value='" + it_b_pay + "'>");
				html.append("<input name='extra' type='hidden' value='" + extra + "'>");
				html.append("<input name='royalty' type='hidden' value='" + royalty + "'>");
				if (StringUtils.isNotBlank(uid)) {
					html.append("<input name='uid' type='hidden' value='" + uid + "'>");
				}
				html = html.append("<input type='submit' name='submitForm' value='提交付款'>");
				html.append("</form>");
			}
		} catch (Exception e) {
			// Any exception while loading settings or the order, or while building the signature,
			// becomes a message that embeds the exception text and is returned the same way as the
			// configuration errors above.
			e.printStackTrace();
			msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
			return msg;
		}
		return html.toString();
	}

	/**
	 * getFromBank 支付接口的异步通知处理方法
	 * 
	 * @param request
	 *            说明：通知参数内容(request)。
	 * @param payRec
	 *            说明：付款记录对象(payRec)。
	 * @param strMs
	 *            说明：通知请求参数。
	 * @param signMs
	 *            说明：验证参数。
	 * @return 返回验证结果：错误信息或为空。
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject payRec,
			String strMs, String signMs) throws Exception {
		String errorMsg = "";
		try {
			// Returns an empty string when the notice is accepted and a message otherwise. An
			// empty configuration map skips the whole block and ends at the final message after
			// the try.
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
			if (hm.size() > 0) {
				if (hm.containsKey("key")) {
					key = (String) hm.get("key");
					if (hm.containsKey("input_charset")) {
						input_charset = (String) hm.get("input_charset");
					}
					// Each request parameter is flattened to one string, with repeated values
					// joined by commas. For example, values ['a','b'] become 'a,b' and a single
					// value stays as is; these strings are what Alipay_fuction.sign receives.
					Map params = new ConcurrentHashMapExt();
					Map requestParams = request.getParameterMap();
					for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext();) {
						String name = (String) iter.next();
						String[] values = (String[]) requestParams.get(name);
						String valueStr = "";
						for (int i = 0; i < values.length; i++) {
							valueStr = i == values.length - 1 ? valueStr + values[i]
									: valueStr + values[i] + ",";
						}
						params.put(name, valueStr);
					}
					String sign = request.getParameter("sign");
					String mysign = Alipay_fuction.sign(params, key,
							input_charset);
					// The check needs a non-null local signature and an exact, case-sensitive
					// match with the request's sign, so a notice without a sign parameter fails
					// here.
					if (mysign != null && mysign.equals(sign)) { //md5签名通过
						String trade_status = request
								.getParameter("trade_status");
						// Any other status, including a missing one, returns a failure message
						// that quotes the status, and no order data is changed.
						if(StringUtils.equals(trade_status, "TRADE_SUCCESS") || StringUtils.equals(trade_status, "TRADE_FINISHED")){ //TRADE_SUCCESS或TRADE_FINISHED均算作交易成功
                            // 付款成功，开始进行内部处理
                            String orderId = payRec.getString("orderId");
                            JSONObject jOrder = IsoneOrderEngine.orderService
                                    .getOrder(orderId);
                            JSONObject jBuyInfo = OrderUtil.getBuyerInfo(jOrder); //获取购买者信息
                            String userId = jBuyInfo.optString("userId"); //获取用户Id
                            String tranSerialNo = request
                                    .getParameter("trade_no"); // 获取交易流水号
                            String amt = request
                                    .getParameter("total_fee"); //交易金额
                            // The total_fee in the notice, not the record's needPayMoneyAmount,
                            // decides how much is credited.
                            long payMoneyAmount = PriceUtil.multiply100(amt); //交易金额，单位为分
                            // ====== 保存付款记录
                            JSONObject jPayInfo = OrderUtil
                                    .getPayRecsInfo(jOrder);
                            // The pay record is looked up among the order's pay records by
                            // payRecId. It is marked paid with state '1' and its outstanding
                            // amount is set to zero.
                            JSONObject newPayRec = jPayInfo.optJSONObject(payRec
                                    .optString("payRecId"));
                            OrderPriceUtil.setPriceLongValue(newPayRec,
                                    OrderPayPriceKey.payMoneyAmount,
                                    payMoneyAmount); //支付金额，分为单位
                            OrderPriceUtil
                                    .setPriceLongValue(newPayRec,
                                            OrderPayPriceKey.needPayMoneyAmount,
                                            0l); // 需要支付的金额设为0，单位位分
                            newPayRec.put("tranSerialNo",
                                    tranSerialNo);
                            newPayRec
                                    .put("state",
                                            "1");
                            newPayRec
                                    .put("stateName",
                                            OrderHelper
                                                    .getPayRecStateName("1"));
                            // ======== 保存pay Details.
                            JSONObject jPayDetails = new JSONObject();
                            // A separate payment detail entry repeats the amount, payment
                            // identity, serial number and state. createTime and payTime both
                            // receive this same millisecond timestamp string.
                            String curTime = String.valueOf(System
                                    .currentTimeMillis());
                            OrderPriceUtil.setPriceLongValue(jPayDetails,
                                    OrderPayPriceKey.payMoneyAmount,
                                    payMoneyAmount); // 支付金额
                            jPayDetails
                                    .put("paymentId", newPayRec
                                            .optString("paymentId"));
                            jPayDetails.put("paymentName", newPayRec
                                    .optString("paymentName"));
                            jPayDetails
                                    .put("payInterfaceId", newPayRec
                                            .optString("payInterfaceId"));
                            jPayDetails.put("tranSerialNo",
                                    tranSerialNo);
                            jPayDetails
                                    .put("state",
                                            "1");
                            jPayDetails
                                    .put("stateName",
                                            OrderHelper
                                                    .getPayRecStateName("1"));
                            jPayDetails.put("createTime", curTime);
                            jPayDetails.put("payTime", curTime);
                            // 保存到这笔付款记录
                            OrderUtil.setPayDetails(newPayRec, jPayDetails,
                                    userId);
                            // =========付款金额修改
                            JSONObject jPriceInfo = OrderUtil
                                    .getPriceInfo(jOrder);
                            long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                                    OrderPriceKey.totalOrderNeedPayPrice); // 本单还需要付款多少金额的长整数表示值
                            long totalOrderPayPrice = OrderPriceUtil
                                    .getPriceLongValue(jPriceInfo,
                                            OrderPriceKey.totalOrderPayPrice); // 本单已经付款多少金额的长整数表示值
                            // Moves the credited amount from outstanding to paid. Outstanding is
                            // clamped at zero but paid is not: outstanding 1000, paid 0 and a
                            // credit of 1250 end as outstanding 0 and paid 1250.
                            totalOrderNeedPayPrice = totalOrderNeedPayPrice
                                    - payMoneyAmount;
                            if (totalOrderNeedPayPrice < 0) {
                                totalOrderNeedPayPrice = 0;
                            }
                            totalOrderPayPrice = totalOrderPayPrice
                                    + payMoneyAmount;
                            OrderPriceUtil.setPriceLongValue(jPriceInfo,
                                    OrderPriceKey.totalOrderNeedPayPrice,
                                    totalOrderNeedPayPrice);
                            OrderPriceUtil.setPriceLongValue(jPriceInfo,
                                    OrderPriceKey.totalOrderPayPrice,
                                    totalOrderPayPrice);
                            // ==========更新订单
                            IsoneOrderEngine.orderService.updateOrder(orderId,
                                    jOrder, userId);
                            // The order is saved before this check, so a partial payment is
                            // recorded even when paySuccess is not called. In that case the method
                            // falls through and returns the empty string as accepted.
                            if (totalOrderNeedPayPrice == 0
                                    || PaymentUtil.checkCancelPay(orderId)) {//订单付款金额完成或checkCancelPay成立时更新订单状态
                                // paySuccess runs when outstanding has reached zero or
                                // PaymentUtil.checkCancelPay(orderId) holds. A false result
                                // becomes an error message, although the payment data was already
                                // saved above.
                                boolean isOk = paySuccess(request, orderId, userId);
                                if (isOk) {
                                    return errorMsg;
                                } else {
                                    errorMsg = "修改订单状态失败，请与管理员查正!";
                                    return errorMsg;
                                }
                            }
                            return errorMsg;
						} else {
							errorMsg = "订单支付失败,处理状态为:"+trade_status;
							return errorMsg;
						}
					} else {
						errorMsg = "微博sign验签失败，请与管理员联系！";
						return errorMsg;
					}
				} else { // hm has key
					// Without key no signature can be computed, so the notice is rejected before
					// any request parameter is read.
					errorMsg = "参数key没有配置，请与管理员联系！";
					return errorMsg;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception during verification or the order updates, including a missing orderId
			// read with getString, returns a generic message. Changes saved before the exception
			// are not reverted in this method.
			errorMsg = "数据通知处理失败，请与管理员联系";
			return errorMsg;
		}
		errorMsg = "支付接口参数没有配置，请与管理员联系";
		return errorMsg;
	}
	
	@Override
	public JSONObject refund(JSONObject jPayRec) throws Exception {
		return null;
	}

	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		return null;
	}
	
	/**
	 * getSign 获取字符串的sign值
	 * 
	 * @param source ：微博应用ID
	 * @param seller_id ：卖家UID
	 * @param notify_url ：回调通知
	 * @param show_url ：返回URL
	 * @param out_trade_no ：订单号
	 * @param subject ：商品名称
	 * @param body ：商品描述
	 * @param pay_channel ：渠道号
	 * @param pay_type ：支付类型
	 * @param total_fee ：价格
	 * @param it_b_pay ：交易有限期
	 * @param extra ：备注
	 * @param royalty ：金额分配
	 * @param uid ：付款人ID
	 * @param charset ：签名编码
	 * @param key ：密钥
	 * 
	 */
	private String getSign(String source, String seller_id,
		String notify_url, String show_url, String out_trade_no, String subject,
		String body, String pay_channel, String pay_type, String total_fee,
		String it_b_pay, String extra, String royalty, String uid, String charset, String key) throws Exception {
		// Builds the same parameter set as createUrl_Get: required fields always, optional ones
		// only when not blank, so an empty field never enters the signed text. The result is
		// Md5Encrypt.md5 of getContent's output in the given charset.
		Map<String, String> params = new ConcurrentHashMapExt<String, String>();
		params.put("source", source);
		params.put("seller_id", seller_id);
		params.put("notify_url", notify_url);
		if(StringUtils.isNotBlank(show_url)){
			params.put("show_url", show_url);
		}
		params.put("out_trade_no", out_trade_no);
		params.put("subject", subject);
		if(StringUtils.isNotBlank(body)){
			params.put("body", body);
		}
		params.put("pay_channel", pay_channel);
		if(StringUtils.isNotBlank(pay_type)){
			params.put("pay_type", pay_type);
		}
		params.put("total_fee", total_fee);
		if(StringUtils.isNotBlank(it_b_pay)){
			params.put("it_b_pay", it_b_pay);
		}
		if(StringUtils.isNotBlank(extra)){
			params.put("extra", extra);
		}
		if(StringUtils.isNotBlank(royalty)){
			params.put("royalty", royalty);
		}
		if(StringUtils.isNotBlank(uid)){
			params.put("uid", uid);
		}
		return Md5Encrypt.md5(getContent(params, key), charset);

	}
	
	/**
	 * getContent 生成请求参数的字符串sign
	 * 
	 * @param params
	 *            说明：请求参数。
	 * @param privateKey
	 *            说明：密钥。
	 * @return 返回请求参数的字符串sign。
	 */
	@SuppressWarnings("unchecked")
	private static String getContent(Map params, String privateKey) {
		// Sorting a copy of the keys makes the signed text independent of the map's iteration
		// order. For example, {source=a, seller_id=b} with key K gives 'seller_id=b&source=aK',
		// because 'seller_id' sorts before 'source'. The key is appended with no separator, and an
		// empty map yields the key alone.
		List keys = new ArrayList(params.keySet());
		Collections.sort(keys);

		String prestr = "";

		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.get(i);
			String value = (String) params.get(key);

			if (i == keys.size() - 1) {// 拼接时，不包括最后一个&字符
				prestr = prestr + key + "=" + value;
			} else {
				prestr = prestr + key + "=" + value + "&";
			}
		}
		return prestr + privateKey;
	}
	
	/**
	 * 形成支付网关URL。
	 * 
	 * @param gateWayC ：支付网关地址
	 * @param sourceC ：微博应用ID
	 * @param seller_idC ：卖家UID
	 * @param notify_urlC ：回调通知
	 * @param show_urlC ：返回URL
	 * @param out_trade_noC ：订单号
	 * @param subjectC ：商品名称
	 * @param bodyC ：商品描述
	 * @param pay_channelC ：渠道号
	 * @param pay_typeC ：支付类型
	 * @param total_feeC ：价格
	 * @param it_b_payC ：交易有限期
	 * @param extraC ：备注
	 * @param royaltyC ：金额分配
	 * @param uidC ：付款人ID
	 * @param charset ：签名编码
	 * @param key ：密钥
	 * @param signType : 签名方式
	 * @return 返回支付网关URL。
	 */
	@SuppressWarnings("unchecked")
	private static String createUrl_Get(String gateWayC, String sourceC, String seller_idC, String notify_urlC,
			String show_urlC, String out_trade_noC, String subjectC, String bodyC,
			String pay_channelC, String pay_typeC, String total_feeC, String it_b_payC,
			String extraC, String royaltyC, String uidC, String charset, String key, String signType) throws Exception {
		Map<String, String> params = new ConcurrentHashMapExt<String, String>();
		params.put("source", sourceC);
		params.put("seller_id", seller_idC);
		params.put("notify_url", notify_urlC);
		if(StringUtils.isNotBlank(show_urlC)){
			params.put("show_url", show_urlC);
		}
		params.put("out_trade_no", out_trade_noC);
		params.put("subject", subjectC);
		if(StringUtils.isNotBlank(bodyC)){
			params.put("body", bodyC);
		}
		params.put("pay_channel", pay_channelC);
		if(StringUtils.isNotBlank(pay_typeC)){
			params.put("pay_type", pay_typeC);
		}
		params.put("total_fee", total_feeC);
		if(StringUtils.isNotBlank(it_b_payC)){
			params.put("it_b_pay", it_b_payC);
		}
		if(StringUtils.isNotBlank(extraC)){
			params.put("extra", extraC);
		}
		if(StringUtils.isNotBlank(royaltyC)){
			params.put("royalty", royaltyC);
		}
		if(StringUtils.isNotBlank(uidC)){
			params.put("uid", uidC);
		}
		// The signature is taken over the raw values, before URL encoding, in getContent's sorted
		// order.
		String sign = Md5Encrypt.md5(getContent(params, key), charset);

		String parameter = "";
		parameter = parameter + gateWayC + "?";
		// The query string lists keys in the map's own iteration order, unsorted. That order plays
		// no part in the signature, which getContent sorts on its own.
		List keys = new ArrayList(params.keySet());
		// 每个参数后都跟&字符，最后拼接sign和sign_type
		for (int i = 0; i < keys.size(); i++) {
			try {
				// Every value is URL-encoded in charset and followed by '&'. If the charset is
				// unsupported, that pair is dropped from the URL while its value still counts in
				// the signature.
				parameter = parameter + keys.get(i) + "=" + URLEncoder.encode(params.get(keys.get(i)), charset) + "&";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// sign and sign_type are appended unencoded after the trailing '&'. For a single parameter
		// the result is 'G?source=a&sign=<digest>&sign_type=md5', where G is the gateway.
		parameter = parameter + "sign=" + sign + "&sign_type=" + signType;
		return parameter;
	}

}
