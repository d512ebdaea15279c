/*
 * Builds a signed HTML form that posts a payment request to the bank gateway, and processes the
 * bank's notification by checking its signature and recording the payment on the order. Both flows
 * load the merchant's payment parameters by paymentId into instance fields and share the signing
 * algorithm. getPayHTML signs eleven '#'-joined fields with the private key. getFromBank rebuilds
 * twelve returned fields and verifies them with the public key before updating the pay record and
 * order totals. Errors come back as message strings through the same return value; refund and
 * query return null.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.crbank.netpay.sign.NetpaySignature;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * @description:华润银行
 */
public class HuaRunBankPay extends AbstractPayInterface {
	/**
	 * Overwritten from the merchant parameters on every getPayHTML call; only publicKeyPath is
	 * reloaded by getFromBank.
	 */
	private String gateWay;
	private String mercode;
	/**
	 * Default used unless the parameters contain traderType; an override persists on this instance
	 * for later calls that lack the key.
	 */
	private String traderType = "01"; //商户类型
	private String channel = "0";	//业务渠道编号
	private String currency = "CNY";//币种
	private String backurl;
	private String privateKeyPath;
	private String privateKeyPwd;
	private String publicKeyPath;
	/**
	 * Used both to sign the outgoing request and to verify the notification, so both sides must
	 * agree on it.
	 */
	private String algorithm = "SHA1withRSA";

	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {
		// Returned only when every required parameter is present and signing succeeds; otherwise a
		// message string is returned instead of HTML.
		StringBuffer html = new StringBuffer();
		String msg = "";
		try {
			String paymentId = payRec.optString("paymentId");
			// 获取支付接口参数
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// An empty parameter map stops the call before any field is assigned.
			if(hm.size()<=0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}
			if(!hm.containsKey("gateWay")){
	        		msg = "参数gateWay没有配置，请与管理员联系";
	        		return msg;
	        	} else {
	        		gateWay = (String)hm.get("gateWay");
	        	}
		        if(!hm.containsKey("mercode")){
		        		msg = "参数mercode没有配置，请与管理员联系";
		        		return msg;
		        	} else {
		        		mercode = (String)hm.get("mercode");
		        	}
		        if(!hm.containsKey("backurl")){
		        		msg = "参数backurl没有配置，请与管理员联系";
		        		return msg;
		        	} else {
		        		backurl = (String)hm.get("backurl");
		        		// The configured value is rewritten by PaymentUtil.getHttpUrl with
		        		// "/payment"; the blank check below runs on the rewritten result, so an
		        		// empty configured value or an empty rewrite both fail.
		        		backurl = PaymentUtil.getHttpUrl(backurl, "/payment");
		        	}
		        	if (StringUtils.isBlank(backurl)) {
	        		msg = "参数backUrl没有配置，请与管理员联系！";
	        		return msg;
		        	}
		        if(!hm.containsKey("privateKeyPath")){
		        		msg = "参数privateKeyPath没有配置，请与管理员联系";
		        		return msg;
		        	} else {
		        		privateKeyPath = (String)hm.get("privateKeyPath");
		        	}
		        if(!hm.containsKey("privateKeyPwd")){
		        		msg = "参数privateKeyPwd没有配置，请与管理员联系";
		        		return msg;
		        	} else {
		        		privateKeyPwd = (String)hm.get("privateKeyPwd");
		        	}
		        if(!hm.containsKey("publicKeyPath")){
		        		msg = "参数publicKeyPath没有配置，请与管理员联系";
		        		return msg;
		        	} else {
		        		publicKeyPath= (String)hm.get("publicKeyPath");
		        	}
		        
 		        // Optional keys: when absent, the field keeps its current value rather than being
 		        // reset to the default.
 		        if (hm.containsKey("traderType")) {
 		        		traderType = (String)hm.get("traderType");
 		        }
 		        if (hm.containsKey("channel")) {
 		        		channel = (String)hm.get("channel");
 		        }
			// 获取订单信息
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
			String goodsName = OrderUtil.getOrderAliasCode(jOrder);
			String goodsnum = "1";
			// The pay record id, not the order id, is sent to the bank as orderId; getFromBank
			// requires the returned orderId to equal payRecId.
			String orderId = payRec.optString("payRecId");
			// The stored long amount is formatted by PriceUtil.getMoneyValue; the notification
			// converts the returned string back with PriceUtil.multiply100.
			String amount = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));
			long currTime = System.currentTimeMillis();
			String orderDate = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
			String remark = "";
			// Field order here must match the hidden inputs below, because the bank checks the
			// signature over these values; an empty remark yields two adjacent '#' separators.
			String strData = mercode + "#" + traderType + "#" + channel + "#" + goodsName + "#" + goodsnum + "#" +
					currency + "#" + orderId + "#" + amount + "#" + orderDate + "#" + remark + "#" + backurl;
			NetpaySignature nps = new NetpaySignature();  
			String signedData = nps.sign(algorithm, strData,privateKeyPath,privateKeyPwd); 
			html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" +
					gateWay + "\"/>");
			html.append("<input type = \"hidden\" name = \"mercode\" value = \"" + mercode + "\"/>");
			html.append("<input type = \"hidden\" name = \"traderType\" value = \"" + traderType + "\"/>");
			html.append("<input type = \"hidden\" name = \"channel\" value = \"" + channel + "\"/>");
			html.append("<input type = \"hidden\" name = \"goodsName\" value = \"" + goodsName + "\"/>");
			html.append("<input type = \"hidden\" name = \"goodsnum\" value = \"" + goodsnum + "\"/>");
			html.append("<input type = \"hidden\" name = \"currency\" value = \"" + currency + "\"/>");
			html.append("<input type = \"hidden\" name = \"orderId\" value = \"" + orderId + "\"/>");
			html.append("<input type = \"hidden\" name = \"amount\" value = \"" + amount + "\"/>");
			html.append("<input type = \"hidden\" name = \"orderDate\" value = \"" + orderDate + "\"/>");
			html.append("<input type = \"hidden\" name = \"remark\" value = \"" + remark + "\"/>");
			html.append("<input type = \"hidden\" name = \"backurl\" value = \"" + backurl + "\"/>");
			// The signature travels with the plain fields so the gateway can verify them.
			html.append("<input type = \"hidden\" name = \"signData\" value = \"" + signedData + "\"/>");
			html.append("<input type=\"submit\" value=\"提交付款\"/>");
			html.append("</form>");
		} catch (Exception e) {
		   e.printStackTrace();
		   // Any failure, including a missing order or a signing error, is turned into a message
		   // string rather than rethrown.
		   msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
		   return msg;
		}
		return html.toString();
	}

	@Override
	public String getFromBank(HttpServletRequest request,JSONObject payRec,String strMs, String signMs) throws Exception {
		String errorMsg = "";
		try {
			String paymentId = payRec.optString("paymentId");
			// 获取支付接口参数
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// Verification only needs publicKeyPath, so the other parameters are not reloaded
			// here.
			if(hm.size()>0) {
				if(hm.containsKey("publicKeyPath")){publicKeyPath= (String)hm.get("publicKeyPath");} else {
					 errorMsg = "参数publicKeyPath没有配置，请与管理员联系！";
				        return errorMsg;
				}
			} else {
				errorMsg = "支付接口参数没有配置，请与管理员联系";
		        return errorMsg;
			}
			String bankId = request.getParameter("bankId");
			String tranCode = request.getParameter("tranCode");
			String serialNo = request.getParameter("serialNo");
			String orderIdStr = request.getParameter("orderId");
			String amount = request.getParameter("amount");
			String currency = request.getParameter("currency");
			String transferState = request.getParameter("transferState");
			String transferTime = request.getParameter("transferTime");
			String accType = request.getParameter("accType");
			String hostDate = request.getParameter("hostDate");
			String errorCode = request.getParameter("ErrorCode");
			String remark1 = request.getParameter("remark1");
			String signData = request.getParameter("signData");
			// The notification's twelve fields are joined in a fixed order; a missing request
			// parameter is concatenated as the text "null", which makes the signature check fail
			// unless the bank signed that same text.
			String strData = bankId + "#" + tranCode + "#" + serialNo + "#" + orderIdStr + "#" + amount + "#" + 
					currency + "#" + transferState + "#" + transferTime + "#" + accType + "#" + hostDate + 
					"#" + errorCode + "#" + remark1;
			NetpaySignature nps = new NetpaySignature();  
			boolean attestation = nps.verify(algorithm, strData, signData, publicKeyPath);  
			if (attestation) {
				// Rejects a correctly signed notification that belongs to a different pay record.
				if (!payRec.optString("payRecId").equals(orderIdStr)) {
					errorMsg = "返回订单号与支付记录不符，请与管理员联系！";
					return errorMsg;
				}
				// A failed (99) or still pending (50) transfer credits nothing.
				if (StringUtils.equals("99", transferState) || StringUtils.equals("50", transferState)) {
					errorMsg = "支付未成功，状态码为:" + transferState;
					return errorMsg;
				}
				String orderId = payRec.optString("orderId");
				JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
				JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
				String userId = jBuyInfo.optString("userId");
				// Converts the bank's amount string back to the long unit used by the price keys.
				long LAmount = PriceUtil.multiply100(amount);
				// 更新支付记录信息
				JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
				JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
				// A pay record already in state "1" returns an empty string, so a repeated
				// notification reports success without crediting the amount twice.
				if ("1".equals(newPayRec.optString("state"))) {
					return errorMsg;
				}
				// The record is marked fully paid with the amount the bank reported, not the
				// amount originally requested.
				OrderPriceUtil.setPriceLongValue(newPayRec,OrderPayPriceKey.payMoneyAmount, LAmount);
				OrderPriceUtil.setPriceLongValue(newPayRec,OrderPayPriceKey.needPayMoneyAmount, 0L);
				newPayRec.put("tranSerialNo", serialNo);
				newPayRec.put("state", "1");
				newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
				// 设置结算明细信息
				JSONObject jPayDetails = new JSONObject();
				jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
				jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
				jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
				OrderPriceUtil.setPriceLongValue(jPayDetails,OrderPayPriceKey.payMoneyAmount, LAmount);
				jPayDetails.put("tranSerialNo", serialNo);
				jPayDetails.put("state", "1");
				jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
				String curTime = String.valueOf(System.currentTimeMillis());
				jPayDetails.put("createTime", curTime);
				jPayDetails.put("payTime", curTime);
				OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
				// 更新订单价格信息
				JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
				long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
						OrderPriceKey.totalOrderNeedPayPrice);
				long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
						OrderPriceKey.totalOrderPayPrice);
				// Example: needPay 10000 and paid 0 with LAmount 10000 give needPay 0 and paid
				// 10000; an overpayment of 6000 against needPay 5000 clamps needPay to 0 while
				// paid still grows by 6000.
				totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
				if (totalOrderNeedPayPrice < 0)
					totalOrderNeedPayPrice = 0;
				totalOrderPayPrice += LAmount;
				OrderPriceUtil.setPriceLongValue(jPriceInfo,
						OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
				OrderPriceUtil.setPriceLongValue(jPriceInfo,
						OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
				// The order is saved with the updated record and totals before paySuccess runs, so
				// a status-change failure below still leaves the payment recorded.
				IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
				// Status changes only when nothing remains to pay or PaymentUtil.checkCancelPay
				// reports true; a partial payment just updates the totals.
				if(totalOrderNeedPayPrice==0 || PaymentUtil.checkCancelPay(orderId)){ //是否支付完成或者有取消支付的记录
					// 修改订单状态
					Boolean isOk = paySuccess(request, orderId, userId);
					if (!isOk) {
						errorMsg = "修改订单状态失败，请与管理员联系！";
						return errorMsg;
					}
				}
			} else {
				// An unverified notification changes nothing and returns an error message.
				errorMsg = "返回参数验签不通过，请与管理员联系！";
		        return errorMsg;
			}
		} catch(Exception e) {
		   e.printStackTrace();
		   errorMsg = "数据通知处理异常,请与管理员联系,原因为："+e.getMessage();
		   return errorMsg;
		}
		// An empty string signals successful handling to the caller.
		return errorMsg;
	}

	@Override
	public JSONObject refund(JSONObject jPayRec) throws Exception {
		// Always returns null for any pay record.
		return null;
	}

	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		// Always returns null for any pay record.
		return null;
	}
}
