/*
 * Builds a signed payment form for a bank gateway and checks the signed notification the gateway
 * sends back. getPayHTML loads the merchant's gateway settings by payment id into instance fields.
 * It joins the order data into a key=value string separated by ~|~, signs it with
 * CebMerchantSignVerify, and embeds the plain text and signature as hidden fields of a form.
 * getFromBank verifies the returned Plain and Signature, matches the order id and amount against
 * the stored record, and then marks the RealPayRecord paid. exportParam signs a shorter
 * acknowledgement string built in the same format.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.csii.payment.client.core.CebMerchantSignVerify;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class EverBrightPayRealPay extends AbstractPayInterface {
	
	/**
	 * These fields hold defaults that getPayHTML overwrites from the payment configuration; they
	 * are instance state, so values set by one call remain on the object for later calls.
	 */
	private String transId = "IPER";																// 交易类型
	private String merchantId = "";																	// 商户代码
	private String currencyType = "01";																// 交易货币
	private String merURL = "";																		// 背景接收返回URL
	private String merURL1 = "";																	// 商户浏览器接收参数
	private String msgExt = "";																		// 备注
	private String paygateway = "";																	// 支付网关
	private String isOtherBank = "N";																// 是否是他行卡支付   Y 是； N 不是
	private String payBankNo = "36" ;																// 行卡支付的银行卡号 
			
	public EverBrightPayRealPay(){
		
	}
	
	@Override
	public String getPayHTML(JSONObject jRealPayRec) throws Exception{
		StringBuffer html = new StringBuffer();
		String msg = "";
		// Each required key missing from the configuration ends the method with a Chinese error
		// message instead of HTML, so callers receive either a form or a message string.
		try{
			String paymentId = jRealPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			if(!hm.containsKey("paygateway")){
				msg = "支付网关参数paygateway没有配置，请与管理员联系！";
				return msg;
			}else{
				paygateway = (String) hm.get("paygateway");
			}
			if(!hm.containsKey("merchantId")){
				msg = "商户代码参数merchantId没有设置，请与管理员联系！";
				return msg;
			}else{
				merchantId = (String) hm.get("merchantId");
			}
			if(!hm.containsKey("merURL")){
				msg = "返回参数merURL没有设置，请与管理员联系！";
				return msg;
			}else{
				merURL = (String) hm.get("merURL");
				// The configured value is passed through PaymentUtil.getHttpUrl with the /payment
				// path, and a blank result is rejected as misconfiguration.
				merURL = PaymentUtil.getHttpUrl(merURL, "/payment");
				if(StringUtils.isBlank(merURL)){
					msg = "参数merURL配置不正确，请与管理员联系！";
					return msg;
				}
			}
			if(!hm.containsKey("merURL1")){
				msg = "返回参数merURL1没有设置，请与管理员联系！";
				return msg;
			}else{
				merURL1 = (String) hm.get("merURL1");
				merURL1 = PaymentUtil.getHttpUrl(merURL1, "/member");
				if(StringUtils.isBlank(merURL1)){
					msg = "参数merURL1配置不正确，请与管理员联系！";
					return msg;
				}
			}
			// Optional keys keep the field defaults when absent, so transId stays IPER and
			// currencyType stays 01 unless configured.
			if(hm.containsKey("transId")){
				transId = (String) hm.get("transId");
			}
			if(hm.containsKey("currencyType")){
				currencyType = (String) hm.get("currencyType");
			}
			if(hm.containsKey("isOtherBank")){
				isOtherBank = (String) hm.get("isOtherBank");
			}
			if(hm.containsKey("payBankNo")){
				payBankNo = (String) hm.get("payBankNo");
			}
			
			msgExt = "";
			String orderId = jRealPayRec.optString("outerId");															// 定单号
			StringBuffer subjectBuffer = new StringBuffer();
			subjectBuffer.append("请查看订单详情");
			String productInfo = jRealPayRec.optString("orderAliasCodes");												// 产品描述
			// needPayMoneyAmount is read as a long and formatted by PriceUtil.getMoneyValue;
			// getFromBank later compares the bank's transAmt back against this same long after
			// PriceUtil.multiply100.
			String transAmt = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));
			String transDateTime = DateUtil.getStringDate(new java.util.Date(), "yyyyMMddHHmmss");						// 交易时间
			String userId = jRealPayRec.optString("userId");
			JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
			String customerName = UserUtil.getLoginId(jUser);															// 客户名称
			if(StringUtils.isBlank(customerName)){
				customerName = "";
			}
			// A bankCode on the payment record overrides the configured payBankNo, which is only
			// added to the request when isOtherBank is Y.
			String bankCode = jRealPayRec.optString("bankCode");
			if(StringUtils.isNotBlank(bankCode)){
				payBankNo = bankCode;
			}
			String merSecName = "";
			String customerEMail = "";
			String payIp = "";
			
			// The key order and the ~|~ separators make up the exact string that is signed and
			// posted as Plain, so changing either alters the signed content.
			StringBuffer paramBuf = new StringBuffer();
			paramBuf.append("transId="+transId).append("~|~");								// 交易类型
			paramBuf.append("merchantId="+merchantId).append("~|~");						// 商户代码
			paramBuf.append("orderId="+orderId).append("~|~");								// 定单号
			paramBuf.append("transAmt="+transAmt).append("~|~");							// 交易金额
			paramBuf.append("transDateTime="+transDateTime).append("~|~");					// 交易时间
			paramBuf.append("currencyType="+currencyType).append("~|~");					// 交易货币
			if("Y".equals(isOtherBank)){
				paramBuf.append("payBankNo="+payBankNo).append("~|~");						// 银行填写36
			}
			paramBuf.append("customerName=").append("~|~");									// 客户名称
			paramBuf.append("merSecName="+merSecName).append("~|~");						// 商户转发地址二级密钥
			paramBuf.append("customerEMail="+customerEMail).append("~|~");					// 客户端EMAIL
			paramBuf.append("productInfo="+productInfo).append("~|~");						// 产品描述
			paramBuf.append("merURL="+merURL).append("~|~");								// 支付网关返回商家接口URL
			paramBuf.append("merURL1="+merURL1).append("~|~");								// 商户浏览器接收URL
			paramBuf.append("payIp="+payIp).append("~|~");									// 支付IP
			paramBuf.append("msgExt="+msgExt);												// 备注
			
			// The signature covers the whole Plain string, and both are placed in the form so the
			// gateway can check them together.
			String signature = CebMerchantSignVerify.merchantSignData_ABA(paramBuf.toString());
			
			// 拼接html
			html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='"+paygateway+"'>");
			html.append("<input name='TransName' type='hidden' value='"+transId+"'>");
			html.append("<input name='Plain' type='hidden' value='"+paramBuf.toString()+"'>");
			html.append("<input name='Signature' type='hidden' value='"+signature+"'>");
			html.append("<input type='submit' value='提交' style='cursor:pointer;'>");
			html.append("</form>");
		}catch(Exception e){
			msg = "创建支付接口异常，请与管理员联系";
			e.printStackTrace();
			return msg;
		}
		return html.toString();
	}

	@Override
	public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec,String strMs,String signMs) throws Exception {
		String errorMsg = "";
		try {
			// getString throws when the record has no id, which lands in the catch block and
			// returns the generic failure message.
			String realPayRecId = jRealPayRec.getString("id");
			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
			if (rpr != null) {
				// 获取支付反馈参数
				String plain = request.getParameter("Plain");					// 支付返回参数
				String signature = request.getParameter("Signature");			// 签名，需要验证
				// Fields are parsed only after the signature over the raw Plain string verifies,
				// so an unverified notification leaves the record untouched.
				boolean isVerify = CebMerchantSignVerify.merchantVerifyPayGate_ABA(signature, plain);
				if(isVerify){
					Map<String, String> paramMap = new HashMap<String, String>();
					String[] plains = plain.split("~|~");
					for(int i = 0 ; i < plains.length ; i++){
						// A part with nothing after = is stored with an empty value; for a part
						// like a=b=c only b is kept as the value.
						String[] params = plains[i].split("=");
						if(params.length > 1){
							paramMap.put(params[0].trim(), params[1].trim());
						}else{
							paramMap.put(params[0].trim(), "");
						}
					}
					String tranSerialNo = paramMap.get("transSeqNo");				// 交易流水号
					String returnOrderId = paramMap.get("orderId");					// 定单号
					// Both the order id and the amount are checked before any update, so a
					// mismatching notification returns a message and the record stays unpaid.
					if(!StringUtils.equals(returnOrderId, jRealPayRec.optString("outerId"))){
						return "支付返回订单号与支付记录不一致";
					}
					long payMoneyAmount = PriceUtil.multiply100(paramMap.get("transAmt"));			// 实付金额
					if(payMoneyAmount != jRealPayRec.optLong("needPayMoneyAmount")){
						return "支付返回金额与支付记录不一致";
					}
					// An empty returned errorMsg means this branch ran and the record was saved as
					// paid with the bank serial number and the current time.
					rpr.setBankSN(tranSerialNo);
					rpr.setPaidMoneyAmount(new BigDecimal(payMoneyAmount));
					rpr.setPayState("paid");
					rpr.setPaidTime(System.currentTimeMillis());
					IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
				}else{
					errorMsg = "支付返回参数验证不通过";
				}
			} else {
				errorMsg = "支付记录不存在，请与管理员联系！";
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "支付通知处理失败，请与管理员联系";
		}
		return errorMsg;
	}
	
	/**
	 * 生成签名后的通知回馈参数
	 */
	public static Map<String, String> exportParam(Map<String, String> paramMap , String procStatus , String paymentId){
		// If the configuration lookup or signing throws, the map is returned without plain and
		// sign entries, because both puts come after signing.
		Map<String, String> exportMap = new HashMap<String, String>();
		try{
			String merURL2 = "";
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// merURL2 stays empty when the configuration is null, empty or lacks the key, and the
			// empty value is still included in the signed string.
			if(hm != null && hm.size() > 0 && hm.containsKey("merURL2")){
				merURL2 = (String) hm.get("merURL2");
				merURL2 = PaymentUtil.getHttpUrl(merURL2, "/member");
			}
			StringBuffer paramBuf = new StringBuffer();
			paramBuf.append("merchantId="+paramMap.get("merchantId")).append("~|~");
			paramBuf.append("orderId=" + paramMap.get("orderId")).append("~|~");
			paramBuf.append("transDateTime=" + paramMap.get("transDateTime")).append("~|~");
			paramBuf.append("procStatus=" + procStatus).append("~|~"); //交易状态
			paramBuf.append("merURL2=" + merURL2); //背景接收返回URL
			String signature = CebMerchantSignVerify.merchantSignData_ABA(paramBuf.toString());
			exportMap.put("plain", paramBuf.toString());
			exportMap.put("sign", signature); 
		}catch(Exception e){
			e.printStackTrace();
		}
		return exportMap;
	}
}
