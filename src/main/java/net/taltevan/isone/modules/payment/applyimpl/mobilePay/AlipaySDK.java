/*
 * Prepares signed Alipay mobile-payment order strings and records payment notifications against an
 * order's payment record. toPay loads the merchant's parameters for the record's payment id and
 * returns an error message as soon as one is missing. Otherwise it builds the request parameters,
 * signs them with the RSA private key and returns the signed orderInfo. getFromBank marks the
 * payment record paid, adds a payment detail and adjusts the order's price totals, then saves the
 * order. It calls paySuccess only when nothing remains to pay. toPay writes the key and partner
 * into static fields, so every instance shares them, while the trade fields belong to each
 * instance.
 */
package net.taltevan.isone.modules.payment.applyimpl.mobilePay;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.applyimpl.AbstractPayInterface;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaySDKUtil.sign.RSA;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaySDKUtil.util.AlipayCore;
import net.taltevan.isone.modules.price.PriceUtil;

import org.json.JSONObject;

public class AlipaySDK extends AbstractPayInterface {
	String notify_url = "";
	String return_url = "";

	/**
	 * Static fields, overwritten by each toPay call on any instance.
	 */
	public static String RSA_PRIVATE = "";  // 商户私钥
	public static String RSA_ALIPAY_PUBLIC = "";// 支付宝公钥
	public static String sign_type = "RSA" ;
	public static String input_charset = "UTF-8" ;
	public static String partner = "";

	// ** 商品相关参数 **
	String subject = "";  // 交易标题
	String body = ""; // 交易描述
	String out_trade_no = "";// 商家订单号
	String total_fee = ""; // 总金额
	// ** 商品相关参数结束 **

	// ** 付款卖家相关信息 **
	String seller_email = "";// 卖家支付宝帐户

	// ** 卖家相关信息结束 **

	// paymethod(付款方式)
	// 默认值为：bankPay
	String paymethod="bankPay" ;



	public JSONObject toPay(JSONObject payRec,HttpServletRequest request,HttpServletResponse response)
			throws Exception {
		String msg = "";
		JSONObject reslut = new JSONObject();
		// The result starts in the error state, and only the fully successful path switches it to
		// "ok".
		reslut.put("state", "error");
		Map<String, String> signParams = new HashMap<>();
		try {

			JSONObject order = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));

			// 获取支付接口参数
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
			// An empty parameter map for this payment id ends the call at once with a
			// configuration message.
			if(hm.size()<=0){
				msg = "支付接口参数没有配置，请与管理员联系";
				reslut.put("msg", msg);
				return reslut;
			}

			// Clearing partner first means a missing key leaves it empty instead of holding the
			// previous call's value.
			partner = "";
			String partnerId = "";
			if (!hm.containsKey("partner")) {
				msg = "支付宝合作伙伴id参数partner没有配置，请与管理员联系！";
				reslut.put("msg", msg);
				return reslut;
			} else {
				partnerId = (String) hm.get("partner");
				partner = partnerId;
			}

			String privateKey;
			if (!hm.containsKey("RSA_PRIVATE")) {
				msg = "支付宝安全校验码参数RSA_PRIVATE没有配置，请与管理员联系！";
				reslut.put("msg", msg);
				return reslut;
			} else {
				privateKey = (String) hm.get("RSA_PRIVATE");
				RSA_PRIVATE = privateKey;
			}

			RSA_ALIPAY_PUBLIC = "";
			if (!hm.containsKey("RSA_ALIPAY_PUBLIC")) {
				msg = "支付宝安全校验码参数RSA_ALIPAY_PUBLIC没有配置，请与管理员联系！";
				reslut.put("msg", msg);
				return reslut;
			} else {
				RSA_ALIPAY_PUBLIC = (String) hm.get("RSA_ALIPAY_PUBLIC");
			}

			if (!hm.containsKey("seller_email")) {
				msg = "卖家支付宝帐户参数seller_email没有配置，请与管理员联系！";
				reslut.put("msg", msg);
				return reslut;
			} else {
				seller_email = (String) hm.get("seller_email");
			}
			notify_url = "";
			if (!hm.containsKey("notify_url")) {
				msg = "卖家支付宝帐户参数notify_url没有配置，请与管理员联系！";
				reslut.put("msg", msg);
				return reslut;
			} else {
				notify_url = (String) hm.get("notify_url");
			}

			// return_url falls back to notify_url when the key is absent or its value is an empty
			// string.
			return_url = "";
			if (hm.containsKey("return_url")) {
				return_url = (String) hm.get("return_url");
				if("".equals(return_url)){
					return_url = notify_url;
				}
			} else {
				return_url = notify_url;
			}

			// When the key is absent, paymethod keeps its current value, which starts as bankPay.
			if (hm.containsKey("paymethod")) {
				paymethod = (String) hm.get("paymethod");
			}


			// The merchant trade number sent to Alipay is the payment record id, not the order id.
			out_trade_no = payRec.optString("payRecId");

			StringBuffer subjectBuffer = new StringBuffer();
			subjectBuffer.append(order.optString("aliasCode"));
			subject = subjectBuffer.toString();
			// getFromBank turns the same money string back into a long with multiply100.
			total_fee = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount")) ;

			signParams.put("partner", partnerId);
			signParams.put("seller_id", seller_email);
			signParams.put("out_trade_no", out_trade_no);
			signParams.put("subject", subject);
			// body repeats subject, which is the order's aliasCode.
			signParams.put("body", subject);
			signParams.put("total_fee", total_fee);
			signParams.put("notify_url", notify_url);
			signParams.put("return_url", return_url);
			signParams.put("service", "mobile.securitypay.pay");
			signParams.put("_input_charset", "UTF-8");
			signParams.put("payment_type", "1");

			// Only this string is signed; sign and sign_type are appended afterwards, so they are
			// not part of the signed content.
			String preSignStr = AlipayCore.getNewOrderInfo(signParams);


			//仅需对sign 做URL编码
			String sign = RSA.sign(preSignStr, privateKey, "UTF-8");
			sign = URLEncoder.encode(sign, "UTF-8");

			// The sign and sign_type values are wrapped in double quotes inside orderInfo.
			String orderInfo= preSignStr+"&sign=\""+sign+"\"&sign_type=\""+"RSA"+"\"";

			reslut.put("state", "ok");
			reslut.put("orderInfo", orderInfo);
			return reslut;
		} catch (Exception e) {
			// Any failure in the steps above ends here with one generic message. Examples are a
			// null order, which throws at aliasCode, or a parameter that is not a String, which
			// throws on the cast.
			msg = "支付接口参数有误，请与管理员联系";
			e.printStackTrace();
			reslut.put("msg", msg);
			return reslut;
		}

	}

	@Override
	public String getPayHTML(JSONObject payRec) throws Exception{
		// No HTML payment page is produced for this interface.
		return null;
	}

	/**
	 * 	支付结果异步通知
	 * @throws Exception
	 */
	@Override
    public String getFromBank(HttpServletRequest request,JSONObject jPayRec,String strMs,String signMs) throws Exception {
	    // An empty return value means success; any non-empty string is an error message.
	    String errorMsg = "";
	    try{
		    // getString throws when orderId is missing, and that exception leads to the ERROR15
		    // message.
		    String orderId = jPayRec.getString("orderId") ;
		    JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId) ;
		    if(order!=null){

		        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
		        String userId = jBuyInfo.optString("userId");
		        String tranSerialNo =  request.getParameter("trade_no");
		        if (StringUtil.isBlank(tranSerialNo)) {
		            // The Alipay trade number is read from the request parameter first, and from a
		            // request attribute when the parameter is blank.
		            tranSerialNo = (String) request.getAttribute("trade_no");
		        }


			    // The amount credited comes from the record's needPayMoneyAmount, not from the
			    // notification. It is formatted as money and then multiplied back into a long.
			    String amt = PriceUtil.getMoneyValue(jPayRec.optLong("needPayMoneyAmount")) ;

			    long payMoneyAmount = PriceUtil.multiply100(amt) ;
		        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
		        JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
		        // The record is marked paid: payMoneyAmount gets the amount, needPayMoneyAmount
		        // becomes 0 and the state becomes "1".
		        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
		        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);

		        newPayRec.put("tranSerialNo", tranSerialNo);
		        newPayRec.put("state", "1");
		        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

		        /* payDetail begin */
		        JSONObject jPayDetails = new JSONObject();
		        // createTime and payTime share one timestamp.
		        String curTime = String.valueOf(System.currentTimeMillis());
		        OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
		        jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
		        jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
		        jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
		        jPayDetails.put("tranSerialNo", tranSerialNo);
		        jPayDetails.put("state", "1");
		        jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
		        jPayDetails.put("createTime", curTime);
		        jPayDetails.put("payTime", curTime);

		        OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
		        /* payDetail end */

		        /* priceInfo begin */
		        JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
		        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
		        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
		        // Example: with 5000 still needed and 3000 paid, need drops to 2000 and the paid
		        // total rises by 3000. With 6000 paid instead, need would go to -1000 and is
		        // clamped to 0.
		        totalOrderNeedPayPrice -= payMoneyAmount;
		        if(totalOrderNeedPayPrice<0L) {
		            totalOrderNeedPayPrice = 0L;
		        }
		        totalOrderPayPrice += payMoneyAmount;
		        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
		        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
		        /* priceInfo end */




		        IsoneOrderEngine.orderService.updateOrder(orderId,order, userId);


		        // A partial payment is saved and reported as success, but the order is not moved
		        // to paid until the remaining amount reaches 0.
		        if(totalOrderNeedPayPrice!=0) {
		            return errorMsg;
		        }

		        // paySuccess returning false gives an error even though the order update above was
		        // already saved.
		        boolean isOk = paySuccess(request,orderId, userId);
		        if(isOk) {
		            return errorMsg;
		        } else {
		            errorMsg = "修改订单状态失败，请与管理员查正!";
		            return errorMsg;
		        }
		    }else{
		        errorMsg="ERROR1，订单不存在，请与管理员联系";
		        return errorMsg ;
		    }
	    }catch (Exception e) {
	        e.printStackTrace();
	        errorMsg="ERROR15，支付宝通知处理失败，请与管理员联系";
            return errorMsg ;
        }
	}
	/**
	 * 退款申请
	 * @param jPayRec
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONObject refund(JSONObject jPayRec) throws Exception{
		// Refund is not provided here; this always returns null.
		return null;
	}
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception{
		// Query likewise always returns null.
		return null;
	}
}
