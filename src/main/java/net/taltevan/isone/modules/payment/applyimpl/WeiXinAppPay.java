/*
 * Requests WeChat Pay APP-type payments, handles their asynchronous payment notifications, and
 * submits refunds, using merchant parameters looked up by paymentId. getPayHTML and getAppPayData
 * share one path: load the parameters, post a signed unified-order XML to the gateway, check
 * return_code, result_code and the response signature, then sign a client payment object with
 * createSign and enqueue a status query through query. getFromBank verifies a parsed notification,
 * writes the paid amount into the order, and calls paySuccess once nothing is left to pay or
 * PaymentUtil.checkCancelPay reports true. refund posts a certificate-backed refund and enqueues a
 * refund-query task. The configuration values are held in instance fields that each call
 * overwrites before it signs, so they keep the last loaded values between calls.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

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
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeiXinAppPay extends AbstractPayInterface{
	
	/**
	 * Default unified-order endpoint, replaced when the merchant parameters contain "gateWay";
	 * being a field, an override stays on this instance for later calls.
	 */
	private String gateWay="https://api.mch.weixin.qq.com/pay/unifiedorder";
	
	//设备号
	private String device_info;
	
	//绑定支付的APPID
	private String appId;

	//商户号
	private String mch_id;
	
	//支付完成后的回调处理页面
	private String notify_url;
	
	/**
	 * Merchant key: appended as "key=" when signing requests and the client payload, and used to
	 * validate responses and to recompute notification signatures.
	 */
	private String partnerKey;
	
	/**
	 * Charset used for signing and validation and for encoding the refund XML into bytes; replaced
	 * by the "character" parameter when configured.
	 */
	private String character = "utf-8";
	
	/**
	 * 用于实现支付接口
	 * @param payRec 支付信息
	 */
	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {
		//是否是真实支付信息，是的话，用真实支付信息的形式
		if (RealPayRecordUtil.isRealPayRec(payRec)) {
			// Records that RealPayRecordUtil identifies as real pay records are handled entirely
			// by WeiXinAppPayRealPay, and none of the code below runs.
			WeiXinAppPayRealPay pay = new WeiXinAppPayRealPay();
			return pay.getPayHTML(payRec);
		}
		
		// Failures are reported by returning this message text in place of the HTML; exceptions
		// thrown below are also caught and turned into such a message.
		String msg = "";
		StringBuffer html = new StringBuffer();
		try{
			String paymentId = payRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// An empty parameter map means the payment has no configuration, so no request is
			// sent.
			if (hm.size() <= 0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}
			//支付网关
			if (hm.containsKey("gateWay")) {
				// Optional: without it the default endpoint in the field is used.
				gateWay = (String) hm.get("gateWay");
			}
			//设备号
			if (hm.containsKey("device_info")) {
				device_info = (String) hm.get("device_info");
			}
			//绑定支付的APPID（必须配置）
			if (hm.containsKey("appId")) {
				// appId, partner, partnerKey and notify_url are each required; a missing key stops
				// the call with its own message before any network traffic.
				appId =(String) hm.get("appId");
			}else{
				msg = "参数appid没有配置，请与管理员联系";
				return msg;
			}
			//商户号
			if (hm.containsKey("partner")) {
				// The merchant number is stored under the parameter name "partner" but sent to
				// WeChat as mch_id.
				mch_id =(String) hm.get("partner");
			}else{
				msg = "参数mch_id没有配置，请与管理员联系";
				return msg;
			}
			//partnerKey
			if (hm.containsKey("partnerKey")) {
				partnerKey =(String) hm.get("partnerKey");
			}else{
				msg = "参数partnerKey没有配置，请与管理员联系";
				return msg;
			}
			//公用回调地址
			if (hm.containsKey("notify_url")) {
				notify_url = (String) hm.get("notify_url");
				// The blank check right after covers both an empty configured value and an empty
				// result from PaymentUtil.getHttpUrl.
				notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
			}else{
				msg = "参数notify_url没有配置，请与管理员联系";
				return msg;
			}
			if (StringUtils.isBlank(notify_url)) {
				msg = "参数notify_url没有配置，请与管理员联系！";
				return msg;
			}
			
			//字符集编码格式
			if (hm.containsKey("character")) {
				// Must be set before signing below, since createSign and WXUtil.validate run with
				// this charset.
				character = (String) hm.get("character");
			}
			//订单
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
			
			
			//商品描述
			String body = jOrder.optString("aliasCode");
			//商户订单号
			String out_trade_no = payRec.optString("payRecId");
			//标价金额
			String fee = String.valueOf(payRec.optLong("needPayMoneyAmount"));
			//随机字符串
			String nonce_str = WXUtil.getNonceStr();
			//客户端Ip
			String customerIp = payRec.optString("ip");
			// 告诉微信服务器参数
			WxNativePayHelper nativePayHelper = new WxNativePayHelper();
			// Request fields: out_trade_no is the payRecId, so query and the notification can be
			// matched back to this pay record; total_fee is needPayMoneyAmount as a whole number,
			// e.g. 1999 is sent as "1999" and a missing amount as "0"; body is the order's
			// aliasCode.
			nativePayHelper.setAppKey(partnerKey);
			nativePayHelper.setParameter("appid", appId); 
			nativePayHelper.setParameter("mch_id", mch_id);
			nativePayHelper.setParameter("out_trade_no", out_trade_no);
			nativePayHelper.setParameter("total_fee",fee);
			// Fixed trade type, which distinguishes this class's orders from other WeChat trade
			// types at the same gateway.
			nativePayHelper.setParameter("trade_type", "APP");
			nativePayHelper.setParameter("notify_url", notify_url);
			nativePayHelper.setParameter("body", body);
			nativePayHelper.setParameter("nonce_str", nonce_str); 		//随机数
			nativePayHelper.setParameter("spbill_create_ip", customerIp);	//客户端ip
			// device_info is optional and left out of the request, and so out of the signature,
			// when blank.
			if (StringUtils.isNotBlank(device_info)) {
				nativePayHelper.setParameter("device_info", device_info);
			}
			// All parameters must be set before createSign, because a parameter added after
			// signing would not be covered by the sign.
			nativePayHelper.setCharacter(character);
			
			//生成签名---按照微信的规则生成
			nativePayHelper.createSign();
			
			//Map对象转换成xml字符串
			String paramXml = nativePayHelper.parametersToXml();
			
			//请求微信服务平台返回数据--Map
			Map resultMap = WxNativePayHttpClient.callHttpPost(gateWay, paramXml);
			
			//请求提交返回结果为空
			if (resultMap==null) {
				// A null map from callHttpPost is treated as a failed submission.
				msg = "请求提交失败,请与管理员联系！";
				return msg;
			}
			
			//本次请求returnCode
			String return_code = (String)resultMap.get("return_code");
			//请求提交返回结果状态码不为空--判定通信出错或成功
			if (StringUtils.isNotBlank(return_code) && StringUtils.equals(return_code, "FAIL")) {
				//返回错误信息
				String return_msg = (String)resultMap.get("return_msg");
				// return_code FAIL is a communication-level error whose reason is in return_msg.
				msg = "通信出错,原因为:"+return_msg;
				return msg;
			}
			
			//业务结果
			String result_code = (String)resultMap.get("result_code");
			// result_code FAIL is a business error; err_code and err_code_des describe it.
			if (StringUtils.isNotBlank(result_code) && StringUtils.equals(result_code, "FAIL")) {
				//错误代码
				String err_code =(String)resultMap.get("err_code");
				//错误描述
				String err_code_des = (String)resultMap.get("err_code_des");
				msg = "业务出错,错误代码为:"+err_code+"，原因为:"+err_code_des;
				return msg;
			}
			
			//通信和业务结果都必须为SUCCESS
			if (!StringUtils.equals("SUCCESS", return_code)
						|| !StringUtils.equals("SUCCESS", result_code)) {
				// Catches every remaining non-SUCCESS case, e.g. a missing return_code passes both
				// FAIL checks above but stops here.
				msg = "接口返回数据有误，请与管理联系";
				return msg;
			}
			
			//验证返回的数据
			boolean isCheck = WXUtil.validate(resultMap, partnerKey, character);
			// The response signature is checked with the merchant key before prepay_id is trusted
			// for use.
			if (!isCheck) {
				return "返回数据校验不通过";
			}
			
			//预支付Id
			String prePayId = (String)resultMap.get("prepay_id");
			// Payload the app needs to open WeChat: a fresh nonce, separate from the request's
			// nonce_str, and the fixed package value "Sign=WXPay"; createSign then adds a "sign"
			// entry computed over these six keys.
			JSONObject jPayInfo = new JSONObject();
			jPayInfo.put("appid", appId);
			jPayInfo.put("partnerid", mch_id);
			jPayInfo.put("timestamp", WXUtil.getTimeStamp());
			jPayInfo.put("noncestr", WXUtil.getNonceStr());
			jPayInfo.put("package", "Sign=WXPay");
			jPayInfo.put("prepayid", prePayId);
			createSign(jPayInfo,partnerKey,character);
			
			// The script hands the signed payload JSON and out_trade_no to infoscape.goWxAppPay in
			// the page.
			html.append("<script src='/resources/mobilePay/infoscape.js'></script>");
			html.append("<script>");
			html.append("infoscape.goWxAppPay('"+jPayInfo.toString()+"','"+out_trade_no+"')");
			html.append("</script>");
			
			// Enqueues a status query for this pay record; its result is ignored, and query
			// catches its own exceptions.
			this.query(payRec);
		}catch(Exception e){
			// Any exception, including from getOrder or the HTTP call, ends in an error message
			// rather than propagating.
			e.printStackTrace();
			msg = "支付接口参数有误:"+e.getMessage() + "请与管理员联系";
			return msg;
		}
		// Reached only when every check passed; the StringBuffer is otherwise never filled.
		return html.toString();
	}
	
	
	
	/**
	 * 用于实现支付接口
	 * @param payRec 支付信息
	 */
	public String getAppPayData(JSONObject payRec) throws Exception {
		//是否是真实支付信息，是的话，用真实支付信息的形式
		if (RealPayRecordUtil.isRealPayRec(payRec)) {
			// Same delegation rule as getPayHTML.
			WeiXinAppPayRealPay pay = new WeiXinAppPayRealPay();
			return pay.getAppPayData(payRec);
		}
		
		String msg = "";
		// Every outcome is returned as this JSON in string form: "state" is "error" with a "msg",
		// or "ok" with the payment data.
		JSONObject ret = new JSONObject();
		try{
			String paymentId = payRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// Validation and gateway steps below match getPayHTML step for step; only the form of
			// the failure result differs.
			if (hm.size() <= 0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				ret.put("state", "error");
				ret.put("msg", msg);
				return ret.toString();
			}
			//支付网关
			if (hm.containsKey("gateWay")) {
				gateWay = (String) hm.get("gateWay");
			}
			//设备号
			if (hm.containsKey("device_info")) {
				device_info = (String) hm.get("device_info");
			}
			//绑定支付的APPID（必须配置）
			if (hm.containsKey("appId")) {
				appId =(String) hm.get("appId");
			}else{
				msg = "参数appid没有配置，请与管理员联系";
				ret.put("state", "error");
				ret.put("msg", msg);
				return ret.toString();
			}
			//商户号
			if (hm.containsKey("partner")) {
				mch_id =(String) hm.get("partner");
			}else{
				msg = "参数mch_id没有配置，请与管理员联系";
				ret.put("state", "error");
				ret.put("msg", msg);
				return ret.toString();
			}
			//partnerKey
			if (hm.containsKey("partnerKey")) {
				partnerKey =(String) hm.get("partnerKey");
			}else{
				msg = "参数partnerKey没有配置，请与管理员联系";
				ret.put("state", "error");
				ret.put("msg", msg);
				return ret.toString();
			}
			//公用回调地址
			if (hm.containsKey("notify_url")) {
				notify_url = (String) hm.get("notify_url");
				notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
			}else{
				msg = "参数notify_url没有配置，请与管理员联系";
				ret.put("state", "error");
				ret.put("msg", msg);
				return ret.toString();
			}
			if (StringUtils.isBlank(notify_url)) {
				msg = "参数notify_url没有配置，请与管理员联系！";
				ret.put("state", "error");
				ret.put("msg", msg);
				return ret.toString();
			}
			
			//字符集编码格式
			if (hm.containsKey("character")) {
				character = (String) hm.get("character");
			}
			//订单
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
			
			
			//商品描述
			String body = jOrder.optString("aliasCode");
			//商户订单号
			String out_trade_no = payRec.optString("payRecId");
			//标价金额
			String fee = String.valueOf(payRec.optLong("needPayMoneyAmount"));
			//随机字符串
			String nonce_str = WXUtil.getNonceStr();
			//客户端Ip
			String customerIp = payRec.optString("ip");
			// 告诉微信服务器参数
			WxNativePayHelper nativePayHelper = new WxNativePayHelper();
			// Same unified-order request as getPayHTML, with trade_type APP and out_trade_no set
			// to the payRecId.
			nativePayHelper.setAppKey(partnerKey);
			nativePayHelper.setParameter("appid", appId); 
			nativePayHelper.setParameter("mch_id", mch_id);
			nativePayHelper.setParameter("out_trade_no", out_trade_no);
			nativePayHelper.setParameter("total_fee",fee);
			nativePayHelper.setParameter("trade_type", "APP");
			nativePayHelper.setParameter("notify_url", notify_url);
			nativePayHelper.setParameter("body", body);
			nativePayHelper.setParameter("nonce_str", nonce_str); 		//随机数
			nativePayHelper.setParameter("spbill_create_ip", customerIp);	//客户端ip
			if (StringUtils.isNotBlank(device_info)) {
				nativePayHelper.setParameter("device_info", device_info);
			}
			nativePayHelper.setCharacter(character);
			
			//生成签名---按照微信的规则生成
			nativePayHelper.createSign();
			
			//Map对象转换成xml字符串
			String paramXml = nativePayHelper.parametersToXml();
			
			//请求微信服务平台返回数据--Map
			Map resultMap = WxNativePayHttpClient.callHttpPost(gateWay, paramXml);
			
			//请求提交返回结果为空
			if (resultMap==null) {
				msg = "请求提交失败,请与管理员联系！";
				ret.put("state", "error");
				ret.put("msg", msg);
				return ret.toString();
			}
			
			//本次请求returnCode
			String return_code = (String)resultMap.get("return_code");
			//请求提交返回结果状态码不为空--判定通信出错或成功
			if (StringUtils.isNotBlank(return_code) && StringUtils.equals(return_code, "FAIL")) {
				//返回错误信息
				String return_msg = (String)resultMap.get("return_msg");
				msg = "通信出错,原因为:"+return_msg;
				ret.put("state", "error");
				ret.put("msg", msg);
				return ret.toString();
			}
			
			//业务结果
			String result_code = (String)resultMap.get("result_code");
			if (StringUtils.isNotBlank(result_code) && StringUtils.equals(result_code, "FAIL")) {
				//错误代码
				String err_code =(String)resultMap.get("err_code");
				//错误描述
				String err_code_des = (String)resultMap.get("err_code_des");
				msg = "业务出错,错误代码为:"+err_code+"，原因为:"+err_code_des;
				ret.put("state", "error");
				ret.put("msg", msg);
				return ret.toString();
			}
			
			//通信和业务结果都必须为SUCCESS
			if (!StringUtils.equals("SUCCESS", return_code)
						|| !StringUtils.equals("SUCCESS", result_code)) {
				msg = "接口返回数据有误，请与管理联系";
				ret.put("state", "error");
				ret.put("msg", msg);
				return ret.toString();
			}
			
			//验证返回的数据
			boolean isCheck = WXUtil.validate(resultMap, partnerKey, character);
			// Unlike getPayHTML, a failed signature check here is also wrapped in the error JSON.
			if (!isCheck) {
				msg = "返回数据校验不通过";
				ret.put("state", "error");
				ret.put("msg", msg);
				return ret.toString();
			}
			
			//预支付Id
			String prePayId = (String)resultMap.get("prepay_id");
			JSONObject jPayInfo = new JSONObject();
			jPayInfo.put("appid", appId);
			jPayInfo.put("partnerid", mch_id);
			jPayInfo.put("timestamp", WXUtil.getTimeStamp());
			jPayInfo.put("noncestr", WXUtil.getNonceStr());
			jPayInfo.put("package", "Sign=WXPay");
			jPayInfo.put("prepayid", prePayId);
			createSign(jPayInfo,partnerKey,character);
			
			// The signed payload is returned twice: as a nested object under jPayInfo and as a
			// JSON string under androidPayInfo.
			ret.put("state", "ok");
			ret.put("jPayInfo", jPayInfo);
			ret.put("androidPayInfo", jPayInfo.toString());
			// Enqueues the status query only after the successful result has been built.
			this.query(payRec);
		}catch(Exception e){
			// The exception message is folded into the error JSON, so callers always get a JSON
			// string back.
			e.printStackTrace();
			msg = "支付接口参数有误:"+e.getMessage() + "请与管理员联系";
			ret.put("state", "error");
			ret.put("msg", msg);
			return ret.toString();
		}
		return ret.toString();
	}
	


	/**
	 * 微信支付成功后数据通知处理
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
		// An empty return means the notification was fully processed; any other value is an error
		// message.
		String errorMsg = "";		//错误信息
		try{
			String paymentId = payRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// Only partnerKey is needed from the configuration here, to verify the notification
			// signature.
			if (hm.size() > 0) {
				if (hm.containsKey("partnerKey")) {
					partnerKey =(String) hm.get("partnerKey");
				}else{
					errorMsg = "参数key没有配置，请与管理员联系！";
					return errorMsg;
				}
				
				if (hm.containsKey("character")) {
					character = (String) hm.get("character");
				}
				// The notification must already be parsed into a map and stored under the request
				// attribute "notifyMsgMap" before this method is called.
				Map<String,String> msgMap = (Map<String,String>) request.getAttribute("notifyMsgMap");
				if (msgMap != null) {
					String sign = msgMap.get("sign");
					// The signature is recomputed from the notification fields with the merchant
					// key and compared with the "sign" the notification carried.
					String mySign = WxNativePayReturnHelper.checkSign(msgMap, partnerKey, character);
					
					if (StringUtils.equals(sign, mySign)) {
						// A correctly signed notification is still rejected unless both
						// return_code and result_code are SUCCESS, and then nothing in the order
						// is changed.
						if (!StringUtils.equals("SUCCESS", msgMap.get("return_code")) || !StringUtils.equals("SUCCESS", msgMap.get("result_code"))) {
							return "支付结果不成功，请与管理员联系！";
						}
						String orderId = payRec.getString("orderId");
						JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
						JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
						
						String userId = jBuyInfo.optString("userId");
						String tranSerialNo = msgMap.get("transaction_id");
						
						String total_fee = msgMap.get("total_fee");
						// total_fee is parsed through BigDecimal to a long, e.g. "1999" becomes
						// 1999; a non-numeric value throws and is reported by the catch below.
						long LAmount = new BigDecimal(total_fee).longValue();
						
						// newPayRec, jPayDetails and jPriceInfo are all read from order, and
						// updateOrder below saves order.
						JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
						JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
						// The pay record takes the notified amount as paid, has its need-to-pay
						// amount set to zero and gets state "1".
						OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount,LAmount);
						OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
						newPayRec.put("tranSerialNo", tranSerialNo);
						newPayRec.put("state", "1");
						newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
						
						// Detail entry for this payment, with the same amount, serial number and
						// state as the pay record.
						JSONObject jPayDetails = new JSONObject();
						jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
						jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
						jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
						OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
						jPayDetails.put("tranSerialNo", tranSerialNo);
						jPayDetails.put("state", "1");
						jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
						
						// createTime and payTime share one timestamp taken at processing time.
						String curTime = String.valueOf(System.currentTimeMillis());
						jPayDetails.put("createTime", curTime);
						jPayDetails.put("payTime", curTime);
						OrderUtil.setPayDetails(newPayRec,jPayDetails,userId);
						
						JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
						long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
						long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
						// Order totals: with 5000 still due and a 3000 notification, 2000 stays
						// due and the paid total grows by 3000; a 6000 notification would give
						// -1000, clamped to 0.
						totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
						if(totalOrderNeedPayPrice < 0){
							totalOrderNeedPayPrice = 0;
						}
						totalOrderPayPrice = totalOrderPayPrice + LAmount;
						OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
						OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
						
						// The order is saved before the fully-paid check, so a partial payment is
						// still recorded.
						IsoneOrderEngine.orderService.updateOrder(orderId,order, userId);
						
						//订单未付清且未取消支付时直接返回
						if (!(totalOrderNeedPayPrice == 0 || (PaymentUtil.checkCancelPay(orderId)))) {
							return errorMsg;
						}
						
						//设置订单表中的支付信息完成后调用回调接口
						Boolean isOk = this.paySuccess(request,orderId,userId);
						if(isOk){
							//调用回调接口成功
						}else{
							errorMsg = "修改订单状态失败，请与管理员联系！";
						}
					}else{
						errorMsg = "返回参数验签不通过，请与管理员联系！";
					}
				}else{
					errorMsg = "获取参数错误（notifyMsgMap），请与管理员联系！";
				}
				
			}else{
				errorMsg = "支付接口参数没有配置，请与管理员联系";
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any failure, including a missing orderId or bad total_fee, is returned as a message
			// instead of being thrown.
			errorMsg = "数据通知处理异常,请与管理员联系,原因为："+e.getMessage();
		}
		return errorMsg;
	}


	/**
	 * 支付接口-退款
	 */
	@Override
	public JSONObject refund(JSONObject jRefundRec) throws Exception {
		
		//是否真实支付信息，是的话，用真实支付信息的形式
		String realPayRecId = jRefundRec.optString("realPayRecId");
		// Delegation is decided by realPayRecId here, not by the whole record as in the payment
		// methods.
		if (RealPayRecordUtil.isRealPayRec(realPayRecId)) {
			WeiXinAppPayRealPay appPayRealPay = new WeiXinAppPayRealPay();
			return appPayRealPay.refund(jRefundRec);
		}
		
		// Log lines are collected for every outcome and written once in the finally block.
		StringBuffer bufferLogs = new StringBuffer();
		JSONObject jResult = new JSONObject();
		try{
			//当前时间
			long currTime = System.currentTimeMillis();
			String payRecId = jRefundRec.optString("payRecId");
			bufferLogs.append("【^-^】").append(DateUtil.getLongDate(currTime)).append(" 微信App支付退款开始,支付Id为"+payRecId+"\n");
			// Each lookup below returns a failure result and stops at the first missing piece:
			// payRecId, order, pay record, serial number, amount, refund doc, refund record.
			if(StringUtils.isBlank(payRecId)){
				bufferLogs.append("【^-^】退款信息参数payRecId不存在\n");
				return QueryHelper.getReturnInfo(false, "退款信息缺少参数 payRecId ，请与管理员联系！");
			}
			
			//根据支付Id找到订单
			String orgOrderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
			if (StringUtils.isBlank(orgOrderId)) {
				bufferLogs.append("【^-^】订单内部Id orderId不存在\n");
				return QueryHelper.getReturnInfo(false, "找不到payRecId:"+payRecId+"对应的订单，请与管理员联系！");
			}
			
			//找到orgOrder订单
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orgOrderId);
			if(jOrder == null){
				bufferLogs.append("【^-^】订单不存在\n");
				return QueryHelper.getReturnInfo(false, "找不到订单ID是:"+orgOrderId+"对应的订单，请与管理员联系！");
			}
			//找到订单的支付记录
			JSONObject jPayRec = OrderPayRecUtil.getPayRecInfoByPayRecId(jOrder, payRecId);
			if(jPayRec == null){
				bufferLogs.append("【^-^】订单PayRec不存在\n");
				return QueryHelper.getReturnInfo(false, "找不到payRecId:"+payRecId+"的支付信息，请与管理员联系！");
			}
			//微信使用的交易流水号
			String tranSerialNo = jPayRec.optString("tranSerialNo");
			// The refund is addressed by WeChat's transaction id, so a pay record without
			// tranSerialNo cannot be refunded.
			if(StringUtils.isBlank(tranSerialNo)){
				bufferLogs.append("【^-^】订单支付的jPayRec的交易流水号不存在\n");
				return QueryHelper.getReturnInfo(false,"订单支付的交易流水号不存在，请与管理员联系！");
			}
			
			//退款的money
			long refundMoney = jRefundRec.optLong("money");
			// Zero or negative amounts are rejected; a missing "money" reads as 0 and is rejected
			// too.
			if(refundMoney <= 0){
				bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
				return QueryHelper.getReturnInfo(false,"退款金额不能小于或等于零！");
			}
			
			//退款refundRecordId
			String refundRecId = jRefundRec.optString("id");
			//退款refundDocId
			String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
			bufferLogs.append("【^-^】退款记录refundRecId为"+refundRecId+"\n");
			bufferLogs.append("【^-^】退款单refundDocId为"+refundDocId+"\n");
			bufferLogs.append("【^-^】退款订单号为"+OrderUtil.getOrderAliasCode(jOrder)+"\n");
			
			//获取退款单
			JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
			if(jRefundDoc == null){
				bufferLogs.append("【^-^】退款单不存在\n");
				return QueryHelper.getReturnInfo(false,"退款失败,找不到退款单ID是:"+refundDocId+"的退款单");
			}
			
			//获取退款信息RefundInfo
			JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
			//根据退款记录id获取退款记录
			jRefundRec = RefundUtil.getRefundRecById(jRefundInfo,refundRecId);
			// jRefundRec is replaced by the stored record from the refund doc, so the state
			// changes below are made on that stored record.
			if(jRefundRec == null){
				bufferLogs.append("【^-^】退款记录不存在\n");
				return QueryHelper.getReturnInfo(false,"退款记录不存在，id为"+refundRecId);
			}
			
			//退款接口状态
			String state = jRefundRec.optString("state");
			// A record already in state "1" returns success without contacting WeChat.
			if (StringUtils.equals("1", state)) {
				bufferLogs.append("【^-^】已退款成功过\n");
				return QueryHelper.getReturnInfo(true,"已退款成功，不需要再次发起退款请求");
			}
			//获取支付信息
			String paymentId = OrderPayRecUtil.getPayRecPaymentId(jPayRec);
			// These parameters come from the pay record's paymentId; only certPath is checked for
			// presence.
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			appId = (String) hm.get("appId");
			partner = (String) hm.get("partner");
			partnerKey = (String) hm.get("partnerKey");
			String certPath = (String) hm.get("certPath");
			if(StringUtils.isBlank(certPath)){
				bufferLogs.append("【^-^】退款证书未配置\n");
				return QueryHelper.getReturnInfo(false,"支付失败,原因为退款证书未配置");
			}
			
			// Default refund and refund-query endpoints, each replaceable by its own parameter.
			String wxRefundUrl = "https://api.mch.weixin.qq.com/secapi/pay/refund";
			if(hm.containsKey("wxRefundUrl")){
				wxRefundUrl = (String) hm.get("wxRefundUrl");
			}
			
			String wxRefundQueryUrl = "https://api.mch.weixin.qq.com/pay/refundquery";
			if(hm.containsKey("wxRefundQueryUrl")){
				wxRefundQueryUrl = (String) hm.get("wxRefundQueryUrl");
			}
			
			if(hm.containsKey("character")){
				character = (String) hm.get("character");
			}
			
			//获取本次退款对应支付记录已支付的金额
			long totalPayAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
			//生成商户退款单号
			String currDate = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
			// Merchant refund number: the 14-digit yyyyMMddHHmmss time plus 4 random digits, 18
			// characters in all.
			String out_refund_no = currDate + RandomStringUtils.randomNumeric(4);
			
			// 告诉微信支付服务器进行退款请求
			WxNativePayHelper nativePayHelper = new WxNativePayHelper();
			nativePayHelper.setAppKey(partnerKey);
			nativePayHelper.setParameter("appid", appId);	//公众账号ID
			nativePayHelper.setParameter("mch_id", partner);//商户号
			nativePayHelper.setParameter("nonce_str",WXUtil.getNonceStr());//随机字符串
			// out_trade_no is sent empty and the refund relies on transaction_id.
			nativePayHelper.setParameter("out_trade_no", "");//商户订单号	 out_trade_no、transaction_id至少填一个
			nativePayHelper.setParameter("transaction_id",tranSerialNo);//微信订单号
			nativePayHelper.setParameter("out_refund_no",out_refund_no);//商户退款单号
			nativePayHelper.setParameter("total_fee",String.valueOf(totalPayAmount));//总金额
			nativePayHelper.setParameter("refund_fee", String.valueOf(refundMoney));//退款金额
			// The merchant number doubles as the operator id.
			nativePayHelper.setParameter("op_user_id", partner);//操作员Id,使用商户号
			//生成签名---按照微信的规则生成
			nativePayHelper.createSign();
			//Map对象转换成xml字符串
			String paramXml = nativePayHelper.parametersToXml();
			bufferLogs.append("【^-^】提交的报文为:"+paramXml+"\n");
			
			//请求微信服务器平台的退款申请--需要证书
			WxRefundHelper.setMch_id(partner);
			WxRefundHelper.setCertPath(certPath);
			// The XML is encoded with the configured charset, which is the one used for signing.
			WxRefundHelper.httpsPostMethod(wxRefundUrl, paramXml.getBytes(character));
			
			//请求成功之后返回
			int responseCode = WxRefundHelper.getResponseCode();	//状态码
			String resultXml = WxRefundHelper.getResContent();		//内容			
			// Any HTTP status other than 200 stops before the body is parsed.
			if(responseCode != 200){
				bufferLogs.append("【^-^】通信请求响应失败,响应码为:"+responseCode +"\n");
				return QueryHelper.getReturnInfo(false,"支付失败,通信请求响应失败");
			}
			
			bufferLogs.append("【^-^】请求返回报文为:"+resultXml+"\n");
			Map mapResult = WxNativePayHttpClient.doXMLParse(resultXml);
			if(mapResult == null){
				bufferLogs.append("【^-^】返回数据有误\n");
				return QueryHelper.getReturnInfo(false,"支付失败,返回数据有误");
			}
			//通信是否有误
			String return_code = (String)mapResult.get("return_code");
			//通信有误
			if (!StringUtils.equals(return_code, "SUCCESS")) {
				String return_msg = (String)mapResult.get("return_msg");
				bufferLogs.append("【^-^】支付通信出错,返回状态码为:" + return_code + " 原因为:" + return_msg +"\n");
				return QueryHelper.getReturnInfo(false,"支付通信出错,原因为:"+return_msg);
			}
			String result_code = (String)mapResult.get("result_code");
			//业务结果失败
			if (!StringUtils.equals("SUCCESS", result_code)) {
				String err_code = (String)mapResult.get("err_code");
				String err_code_des = (String)mapResult.get("err_code_des");
				bufferLogs.append("【^-^】返回业务结果失败,错误代码为:" + err_code + " 错误信息为:" + err_code_des +"\n");
				return QueryHelper.getReturnInfo(false,"返回业务结果失败,原因为:"+err_code_des);
			}

			//校验返回数据
			boolean isCheck = WXUtil.validate(mapResult,partnerKey,character);
			if(!isCheck){
				bufferLogs.append("【^-^】返回数据校验不通过\n");
				return QueryHelper.getReturnInfo(false,"返回数据校验不通过");
			}
			String refund_id = (String) mapResult.get("refund_id");
			//设置退款记录状态
			jRefundRec.put("state", "2");
			//微信退款单号
			jRefundRec.put("refund_id", refund_id);
			//退款信息为空时加入退款记录
			if(jRefundInfo.length() == 0) {
				jRefundInfo.put(jRefundRec);
			}
			// The updated refund list is written back onto the doc before its state is set and the
			// doc is saved as "u_sys".
			jRefundDoc.put("refundInfo", jRefundInfo);
			//设置退款单的状态
			RefundOrderUpdateUtil.setRefundState(jRefundDoc,"u_sys");
			//保存退款单
			IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
			//保存商户退款单号 out_refund_no 与退款记录的关系
			RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relWXJsPay.name(),out_refund_no,refundRecId);
			
			String payInterfaceId = OrderPayRecUtil.getPayRecPayInterfaceId(jPayRec);
			//加入退款查询队列
			JSONObject jParam = new JSONObject();
			jParam.put("partner",partner);
			jParam.put("partnerKey",partnerKey);
			jParam.put("appId",appId);
			jParam.put("refundDocId",refundDocId);			//退款单refundDocId
			jParam.put("refund_id",refund_id);				//微信退款单号
			jParam.put("wxRefundQueryUrl",wxRefundQueryUrl);	//微信退款查询Url
			jParam.put("character",character);
			jParam.put("refundRecId",refundRecId);
			jParam.put("payInterfaceId",payInterfaceId);
			jParam.put("payRecId",payRecId);
			WeiXinJsPayRefundQueryTask.addTaskQueue(jParam.toString());
			
			//退款信息
			jResult.put("success", true);
			jResult.put("msg", "退款成功");
			bufferLogs.append("【^-^】退款处理成功, 微信退款单号为"+refund_id+"\n");
		}catch(Exception e){
			String error = "请求退款异常,原因为："+e.getMessage();
			bufferLogs.append("【^-^】" + error +"\n");
			e.printStackTrace();
			// Exceptions produce a failure result; the finally block still writes the log.
			return QueryHelper.getReturnInfo(false, error);
		}finally{
			// A failure while writing the log is caught so that it does not replace the refund
			// result.
			try {		//存储退款日志
				bufferLogs.append("【^-^】系统处理数据结束\n");
				IsoneModulesEngine.logService.log(null,"u_sys","LogAction_payments_refundLog",bufferLogs.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jResult;
	}

	/**
	 * 支付接口查询
	 * 用于实现查询支付接口
	 */
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		// Only enqueues a query task and does not contact WeChat itself; the success result means
		// the task was queued.
		try{
			String paymentId = jPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			appId = (String) hm.get("appId");
			partner = (String) hm.get("partner");
			partnerKey = (String) hm.get("partnerKey");
			if(hm.containsKey("character")){
				character = (String) hm.get("character");
			}
			// Default order-query endpoint, replaced by the "queryGateWay" parameter when
			// configured.
			String queryGateWay="https://api.mch.weixin.qq.com/pay/orderquery";
			if(hm.containsKey("queryGateWay")){
				queryGateWay = (String) hm.get("queryGateWay");
			}
			JSONObject jParam = new JSONObject();
			jParam.put("appId",appId);
			jParam.put("partnerId",partner);
			jParam.put("character",character);
			jParam.put("queryGateWay",queryGateWay);
			jParam.put("key",partnerKey);
			jParam.put("payInterfaceId",jPayRec.optString("payInterfaceId"));//payInterfaceId
			jParam.put("payRecId",jPayRec.optString("payRecId"));//支付记录Id
			// out_trade_no is the payRecId, the same value sent as out_trade_no in the unified
			// order.
			jParam.put("out_trade_no",jPayRec.optString("payRecId"));//支付记录id
			
			//加入查询队列
			WeiXinJsPayQueryTask.addTaskQueue(jParam.toString());
		}catch(Exception e){
			e.printStackTrace();
			// Failures come back as a result object rather than being thrown.
			return QueryHelper.getReturnInfo(false, "出现异常,请联系管理员.异常信息:" + e.getMessage());
		}
		return QueryHelper.getReturnInfo(true,"加入查询队列成功");
	}



	/**
	 * 支付接口下载某一天的对账文件
	 * 用于实现下载某一天的对账文件
	 */
	@Override
	public void downloadAccountFile(String paymentId, String date)throws Exception {
		// A blank paymentId or date is ignored without queuing anything.
		if(StringUtils.isBlank(paymentId) || StringUtils.isBlank(date)){
			return;
		}
		JSONObject jParam = new JSONObject();
		jParam.put("date", date);
		jParam.put("paymentId", paymentId);
		// The download itself runs in WeiXinJsPayAccountFileDownloadTask; this only enqueues the
		// date and paymentId.
		WeiXinJsPayAccountFileDownloadTask.addTaskQueue(jParam.toString());
	}

	/**
	 * 支付接口获取某一天的对账内容
	 */
	@Override
	public List<String> getAccountFileContent(String payInterfaceId,String date,String type,String merchantId,String encoding)throws Exception {
		// Returns null at each step that finds nothing: no file record, blank fileId, or no stored
		// bytes.
		JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId, date, type, merchantId);
		if (jAccountFile == null) {
			return null;
		}
		String fileId = jAccountFile.optString("fileId");
		if(StringUtils.isBlank(fileId)){
			return null;
		}
		// The file content is fetched by fileId from the pigeon flex object store.
		byte[] bytes = StaticPigeonEngine.pigeon.getFlexObjectFactory().getBytes(fileId);
		if(bytes == null || bytes.length == 0){
			return null;
		}
		InputStream inputStream = new ByteArrayInputStream(bytes);
		// The bytes are decoded with the caller's encoding and returned as the list FileReaderUtil
		// produces.
		return FileReaderUtil.readTextFromStream(inputStream, encoding);
	}
	
	
	
	
	/**
	 * 生成签名
	 * @param jResult 参与签名的数据，签名结果写入sign
	 * @param partnerKey 秘钥
	 * @param character 编码
	 * @throws Exception 
	 */
	private void createSign(JSONObject jResult,String partnerKey,String character) throws Exception {
		//先将所有的参数参与签名，然后排序组装成字符串
		Map mapResult = jResult.getObjectMap();
		//key排序
		List<String> keys=new ArrayList<String>(mapResult.keySet());
		// Keys are sorted in natural String order, so the string is built in ascending key order.
		Collections.sort(keys);
		StringBuffer sBuffer = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			// Every value is cast to String, so a non-String value in jResult would throw
			// ClassCastException.
			String value = (String) mapResult.get(key);
			// Blank values and any existing "sign" are skipped, so signing an object that already
			// holds a sign gives the same result.
			if(StringUtils.isNotBlank(value)&&!"sign".equals(key)){
				sBuffer.append(key+"="+value +"&");
			}
		}
		// The key comes last and has no trailing "&"; every earlier pair ends with one.
		sBuffer.append("key=" + partnerKey);
		// Example: the keys appid, noncestr, package, partnerid, prepayid and timestamp sort to
		// "appid=..&noncestr=..&package=Sign=WXPay&partnerid=..&prepayid=..&timestamp=..&key=<partnerKey>".
		// That string is MD5-hashed in the given charset and upper-cased.
		String sign = MD5Util.MD5Encode(sBuffer.toString(), character).toUpperCase();
		// The signature is written back into the caller's JSONObject, which is how the payload
		// gains its "sign".
		jResult.put("sign",sign);
	}
}
