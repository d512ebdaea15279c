/*
 * Builds a signed payment form for this bank's gateway and handles the gateway's signed return
 * notice. getPayHTML loads the merchant parameters for the payment into instance fields and joins
 * them with "~|~" into a plaintext. It signs that plaintext with CebMerchantSignVerify and embeds
 * the plaintext and signature as hidden fields of a post form. getFromBank verifies the returned
 * Plain/Signature pair and checks the order id against the pay record. It then marks the record
 * paid, updates the order totals, and calls paySuccess once nothing remains owed. exportParam
 * signs a separate reply plaintext, and pay records flagged by RealPayRecordUtil are handed to
 * EverBrightPayRealPay.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.csii.payment.client.core.CebMerchantSignVerify;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 光大
 */
public class EverBrightPay extends AbstractPayInterface {

	/**
	 * Defaults that getPayHTML overwrites from configuration; as instance fields, a value set by
	 * one call stays for later calls on the same object when the next configuration omits that
	 * optional key.
	 */
	private String transId = "IPER";// 交易代码
	private String merchantId = "";// 商户号
	private String currencyType = "01";// 交易币种
	private String merURL = "";// 支付返回地址
	private String merURL1 = "";//通知返回地址
	private String msgExt = "";// 扩展信息，可以为空
	private String paygateway = "";// 支付网关
	private String isOtherBank = "N";// 是否他行支付 Y-是;N-否
	private String payBankNo = "36";// 银行代码	

	/**
	 * 获取支付接口，生成支付表单
	 */
	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {
		// Real-pay records use a separate implementation and skip all of the logic below.
		if (RealPayRecordUtil.isRealPayRec(payRec)) {
			EverBrightPayRealPay p = new EverBrightPayRealPay();
			return p.getPayHTML(payRec);
		}
		StringBuffer html = new StringBuffer();
		String msg = "";
		try {
			JSONObject order = IsoneOrderEngine.orderService.getOrder(payRec
					.optString("orderId"));
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
					.getParameterByPaymentId(payRec.optString("paymentId"));

			// Each missing required key returns an error message string in place of the form HTML,
			// so callers get either markup or a message from the same return value.
			if (!hm.containsKey("paygateway")) {
				msg = "支付网关参数paygateway没有配置，请与管理员联系！";
				return msg;
			}
			paygateway = (String) hm.get("paygateway");

			if (!hm.containsKey("merchantId")) {
				msg = "商户代码参数merchantId没有设置，请与管理员联系！";
				return msg;
			}
			merchantId = (String) hm.get("merchantId");

			if (!hm.containsKey("merURL")) {
				msg = "返回参数merURL没有设置，请与管理员联系！";
				return msg;
			}
			merURL = (String) hm.get("merURL");
			// The configured value is passed through PaymentUtil.getHttpUrl with "/payment", and a
			// blank result is rejected as misconfigured.
			merURL = PaymentUtil.getHttpUrl(merURL, "/payment");
			if (StringUtils.isBlank(merURL)) {
				msg = "参数merURL配置不正确，请与管理员联系！";
				return msg;
			}

			if (!hm.containsKey("merURL1")) {
				msg = "返回参数merURL1没有设置，请与管理员联系！";
				return msg;
			}
			merURL1 = (String) hm.get("merURL1");
			merURL1 = PaymentUtil.getHttpUrl(merURL1, "/member");
			if (StringUtils.isBlank(merURL1)) {
				msg = "参数merURL1配置不正确，请与管理员联系！";
				return msg;
			}
			
			// Optional keys override the field values only when present.
			if (hm.containsKey("transId"))
				transId = (String) hm.get("transId");
			if (hm.containsKey("currencyType"))
				currencyType = (String) hm.get("currencyType");
			if (hm.containsKey("isOtherBank"))
				isOtherBank = (String) hm.get("isOtherBank");
			if (hm.containsKey("payBankNo"))
				payBankNo = (String) hm.get("payBankNo");			
			msgExt = "";
			// The gateway's orderId is the pay record id, not the order id; getFromBank later
			// requires the notice's orderId to equal this payRecId.
			String orderId = payRec.optString("payRecId");// 订单号
			
			StringBuffer subjectBuffer = new StringBuffer();
			subjectBuffer.append("请查看订单详情");
			String productInfo = order.optString("aliasCode");// 商品描述
			// The amount comes from needPayMoneyAmount via PriceUtil.getMoneyValue; getFromBank
			// converts the returned transAmt back with PriceUtil.multiply100.
			String transAmt = PriceUtil.getMoneyValue(payRec
					.optLong("needPayMoneyAmount"));// 支付金额
			String transDateTime = DateUtil.getStringDate(new Date(),
					"yyyyMMddHHmmss");// 交易日期时间

			String customerName = OrderUtil.getBuyerName(order);// 客户姓名
			if (StringUtils.isBlank(customerName))
				customerName = "";

			// A bankCode on the pay record overrides the configured payBankNo, but the code only
			// enters the plaintext when isOtherBank is "Y".
			String bankCode = payRec.optString("bankCode");
			if (StringUtils.isNotBlank(bankCode))
				payBankNo = bankCode;
			String merSecName = "";// 商户分店名称
			String customerEMail = "";
			String payIp = "";			

			// 拼接待签名的明文
			StringBuffer paramBuf = new StringBuffer();
			paramBuf.append("transId=" + transId).append("~|~");

			paramBuf.append("merchantId=" + merchantId).append("~|~");

			paramBuf.append("orderId=" + orderId).append("~|~");

			paramBuf.append("transAmt=" + transAmt).append("~|~");

			paramBuf.append("transDateTime=" + transDateTime).append("~|~");

			paramBuf.append("currencyType=" + currencyType).append("~|~");
									
			// The payBankNo segment appears only for other-bank payments; otherwise the plaintext
			// goes straight from currencyType to customerName.
			if("Y".equals(isOtherBank))
				paramBuf.append("payBankNo=" + payBankNo).append("~|~");
								
			paramBuf.append("customerName=").append("~|~");
					
			paramBuf.append("merSecName=" + merSecName).append("~|~");
			
			paramBuf.append("customerEMail=" + customerEMail).append("~|~");
			
			paramBuf.append("productInfo=" + productInfo).append("~|~");
			
			paramBuf.append("merURL=" + merURL).append("~|~");
			
			paramBuf.append("merURL1=" + merURL1).append("~|~");
			
			paramBuf.append("payIp=" + payIp).append("~|~");
			
			paramBuf.append("msgExt=" + msgExt);
			
			String signature = CebMerchantSignVerify.merchantSignData_ABA(paramBuf.toString());
			
			// The form posts to the configured gateway with target _top and carries the
			// transaction code, the plaintext and its signature.
			html.append("<form name='payOrderForm' id=\"payOrderForm\" target=\'_top\' method='post' action='"
					+ paygateway + "'>");
			html.append("<input name='TransName' type='hidden' value='" + transId + "'>");
			html.append("<input name='Plain' type='hidden' value='" + paramBuf.toString() + "'>");
			html.append("<input name='Signature' type='hidden' value='" + signature + "'>");
			html.append("<input type='submit' value='提交' style='cursor:pointer;'>");
			html.append("</form>");
		} catch (Exception e) {
			// Any exception while building the form yields one generic message instead of HTML.
			msg = "创建支付接口异常，请与管理员联系";
			e.printStackTrace();
			return msg;
		}
		return html.toString();
	}

	/**
	 * 处理银行返回的支付通知
	 * 
	 * @param request
	 * @param payRec
	 *            支付单
	 * @param strMs
	 * @param signMs
	 * @return String ：针对 签名验证是否成功 进行提示
	 * @throws Exception
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject payRec,
			String strMs, String signMs) throws Exception {
		
		String errorMsg = "";
		try {
			// Only the request's Plain and Signature parameters are read; strMs and signMs are not
			// used.
			String plain = request.getParameter("Plain");
			String signature = request.getParameter("Signature");
			boolean isVerify = CebMerchantSignVerify.merchantVerifyPayGate_ABA(signature, plain);
			// An empty errorMsg returned from inside this branch means success; an unverified
			// notice skips the branch and ends with the verification-failure message.
			if(isVerify){
				//验证成功
				Map<String,String> paramMap = new HashMap<String,String>();
				String[] plains = plain.split("~|~");
				for (int i = 0; i < plains.length; i++) {
					// Each segment is split at "="; a key with no value is stored with an empty
					// string.
					String[] params = plains[i].split("=");
					if(params.length > 1)
						paramMap.put(params[0].trim(), params[1].trim());
					else
						paramMap.put(params[0].trim(), "");					
				}
				// The notice must name the same pay record id that getPayHTML sent as orderId.
				if (!payRec.optString("payRecId").equals(paramMap.get("orderId"))) {
					errorMsg = "支付返回参数验证不通过";
					return errorMsg;
				}
				//获取订单及买家
				String orderId = payRec.optString("orderId");
				JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
				JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
				String userId = jBuyInfo.optString("userId");
				// 支付交易序列号
				String tranSerialNo = paramMap.get("transSeqNo");
				long payMoneyAmount = PriceUtil.multiply100(paramMap.get("transAmt"));
				JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
				// The pay record is re-read from the stored order; state "1" means it is already
				// paid, so a repeated notice returns success without changing the order again.
				JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
				if (newPayRec != null && "1".equals(newPayRec.optString("state")))
					return errorMsg;
				// 设置支付单支付的金额
				OrderPriceUtil.setPriceLongValue(newPayRec,
						OrderPayPriceKey.payMoneyAmount, payMoneyAmount);

				OrderPriceUtil.setPriceLongValue(newPayRec,
						OrderPayPriceKey.needPayMoneyAmount, 0);

				newPayRec.put("tranSerialNo", tranSerialNo);// 支付编号
				newPayRec.put("state", "1");
				newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
				// The payment detail has createTime set to the current time and payTime set to the
				// bank's transDateTime, falling back to now when that cannot be parsed.
				JSONObject jPayDetails = new JSONObject();// 支付明细
				String curTime = String.valueOf(System.currentTimeMillis());
				OrderPriceUtil.setPriceLongValue(jPayDetails,
						OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
				jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
				jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
				jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));

				jPayDetails.put("tranSerialNo", tranSerialNo);// 支付编号

				jPayDetails.put("state", "1");
				jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));// 状态名称
				jPayDetails.put("createTime", curTime);// 创建时间
				String transDateTime = paramMap.get("transDateTime");
				long payTime = getTime(transDateTime);
				jPayDetails.put("payTime", String.valueOf(payTime));// 支付时间

				OrderUtil.setPayDetails(newPayRec, jPayDetails,userId);

				// 设置订单支付信息
				JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
				long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(
						jPriceInfo,
						OrderPriceKey.totalOrderNeedPayPrice); // 需要支付的
				long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(
						jPriceInfo, OrderPriceKey.totalOrderPayPrice); // 已经支付

				// Example: 5000 still owed and a payment of 7000 gives -2000, which is clamped to
				// 0, while the paid total rises by the full 7000.
				totalOrderNeedPayPrice = totalOrderNeedPayPrice - payMoneyAmount;
				if (totalOrderNeedPayPrice < 0)
					totalOrderNeedPayPrice = 0;
				totalOrderPayPrice = totalOrderPayPrice + payMoneyAmount;
				OrderPriceUtil.setPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderNeedPayPrice,totalOrderNeedPayPrice);
				OrderPriceUtil.setPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderPayPrice,	totalOrderPayPrice);				
				// The order is saved with the new totals before any status change, so the payment
				// is kept even if paySuccess later fails.
				IsoneOrderEngine.orderService.updateOrder(orderId, order,userId);
				// While money is still owed and PaymentUtil.checkCancelPay is false, the method
				// reports success without calling paySuccess.
				if (totalOrderNeedPayPrice != 0	&& !PaymentUtil.checkCancelPay(orderId))
					return errorMsg;
				// paySuccess is called once the order needs no further payment; a false result
				// becomes an error message after the payment data is already saved.
				boolean isOk = paySuccess(request, orderId,	userId);
				if (isOk)
					return errorMsg;
				else{
					errorMsg = "修改订单状态失败，请与管理员查正!";
					return errorMsg;
				}					
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "支付通知处理失败，请与管理员联系";
			return errorMsg;
		}
		// Reached only when signature verification fails.
		errorMsg = "支付返回参数验证不通过";
		return errorMsg;
	}

	@Override
	public JSONObject refund(JSONObject jPayRec) throws Exception {
		// Refunds are not handled by this interface and always yield null.
		return null;
	}
	
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {	
		// Queries are likewise not handled and always yield null.
		return null;
	}
	
	/**
	 * Signs a reply plaintext built from merchantId, orderId and transDateTime in paramMap, the
	 * given procStatus, and the configured merURL2. It returns a map with "plain" and "sign",
	 * which is left empty when an exception occurs.
	 */
	public static Map<String, String> exportParam(Map<String, String> paramMap,String procStatus,String paymentId){
		Map<String, String> exportMap = new HashMap<String, String>();
		try{				
			String merURL2 = "";
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// merURL2 stays an empty string when the configuration lacks it, and the segment is
			// still signed.
			if(hm != null && hm.size()>0 && hm.containsKey("merURL2")){
				merURL2 = (String) hm.get("merURL2");
				merURL2 = PaymentUtil.getHttpUrl(merURL2,"/member");
			}

			// 拼接待签名的明文
			StringBuffer paramBuf = new StringBuffer();
			paramBuf.append("merchantId=" + paramMap.get("merchantId")).append("~|~");
			
			paramBuf.append("orderId=" + paramMap.get("orderId")).append("~|~");
					
			paramBuf.append("transDateTime=" + paramMap.get("transDateTime")).append("~|~");
						
			paramBuf.append("procStatus=" + procStatus).append("~|~");
						
			paramBuf.append("merURL2=" + merURL2);

			String signature = CebMerchantSignVerify.merchantSignData_ABA(paramBuf.toString());
			
			
			exportMap.put("plain", paramBuf.toString());
			exportMap.put("sign", signature);			
		}catch(Exception e){
			e.printStackTrace();			
		}		
		return exportMap;		
	}
	
	/**
	 * 获取支付时间，解析失败时返回当前时间
	 * @param transDateTime : 时间格式： yyyyMMddHHmmss
	 * @return 毫秒时间戳
	 */
	private long getTime(String transDateTime) {
		try {
			// A new formatter on each call avoids sharing a SimpleDateFormat, which is not
			// thread-safe.
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date d = sf.parse(transDateTime);
			return d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// On a parse failure the current time is returned, so payTime then equals roughly the
			// processing time.
			return System.currentTimeMillis();
		}
	}
}
