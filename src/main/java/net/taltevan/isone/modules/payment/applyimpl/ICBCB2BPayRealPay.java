/*
 * Builds a signed HTML payment form for the ICBC B2B gateway, and checks the bank's signed payment
 * notification before marking the local payment record as paid. getPayHTML first calls
 * checkPaymentParam, which copies the merchant settings for the paymentId into instance fields;
 * the signing string and the form both read those fields, so the check must run before them. The
 * order fields are signed with the merchant private key, and the signature and merchant
 * certificate are embedded as base64 hidden inputs. getFromBank rebuilds the notification string
 * from the request, verifies it against the ICBC certificate, checks the status and order number,
 * and then updates the record. Failures come back as message strings, not exceptions.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import cn.com.infosec.icbc.ReturnValue;

import java.io.FileInputStream;
import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Apart from the constants, the fields hold per-merchant settings that checkPaymentParam
 * overwrites on each call, so one instance carries the last merchant's values between calls.
 */
public class ICBCB2BPayRealPay extends AbstractPayInterface {
	/**
	 * 支付接口地址
	 */ 
	private String payGateWay = "";
	/**
	 * 接口名称
	 */
	private String APIName = "B2B";
	/**
	 * 版本号
	 */
	private String APIVersion = "001.001.001.001";
	/**
	 * 商店号
	 */
	private String Shop_code = "";
	/**
	 * 商店返回结果URL
	 */
	private String MerchantURL = "";
	/**
	 * 结算币种：001:人民币
	 */
	private String Account_cur = "001";
	/**
	 * 入驻类别
	 */
	private String JoinFlag = "2";
	/**
	 * 通知方式
	 */
	private String SendType = "1";
	/**
	 * 商户账号
	 */
	private String Shop_acc_num = "";
	/**
	 * 收款账号
	 */
	private String PayeeAcct = "";
	/**
	 *分账备注
	 */
	private String ShopRemark = "";
	
	/**
	 * File path of the merchant certificate; its bytes are base64-encoded into the Cert form
	 * field.
	 */
	private String signerCrtPath = "";
	
	/**
	 * File path of the merchant private key; its raw bytes go to ReturnValue.sign.
	 */
	private String signerKeyPath = "";
	/**
	 * 私钥保护口令
	 */
	private String keyPassword = "";
	/**
	 * 工行公钥回调验签用
	 */
	private String publicICBCCrtPath = "";
	/**
	 * Returns the form markup on success and a plain message on any failure, so the caller gets a
	 * String either way; the finally block writes the payment log on every path, early returns
	 * included.
	 */
	@Override
	public  String getPayHTML(JSONObject jRealPayRec) throws Exception {
		String msg = "";
		StringBuffer html = new StringBuffer();
		StringBuffer bufferLogs = new StringBuffer("【^-^】工行商银行支付接口开始:\n");;
		
		try {
			String paymentId = jRealPayRec.optString("paymentId");
			
			msg = checkPaymentParam(paymentId);
			
			if(StringUtils.isNotBlank(msg)){
				bufferLogs.append(msg + "\n");
				return msg;
			}
			
			String ContractNo = jRealPayRec.optString("outerId");//订单号
			// The same ContractAmt string is both signed and sent in the form, so the two cannot
			// differ.
			String ContractAmt = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));//订单金额
			String Mer_Icbc20_signstr = ""; //签名字段
			
			String Cert = "";//证书
			
			// TranTime is taken once and used in both the signed string and the form field; taking
			// the time twice could make them disagree.
			String TranTime = DateUtil.getStringDate(System.currentTimeMillis(),"yyyyMMddHHmmss");//提交订单日期时间
			
			String GoodsCode = "";//商品代码 非必填
			
			String GoodsName = jRealPayRec.optString("orderAliasCodes");//商品名称
			
			String Amount = "1";//数量
			
			String TransFee = ""; //运费
			
			// ShopRem carries the order ids and, like GoodsCode, GoodsName, Amount and TransFee,
			// is sent in the form but left out of the signed string built next, which joins twelve
			// fields in send order.
			String ShopRem = jRealPayRec.optString("orderIds");//商店备注
			
			//签名串按参数发送次序拼接，空值字段不参与签名
			String signData = "APIName="+APIName+"&APIVersion="+APIVersion+"&Shop_code="+Shop_code+"&MerchantURL="+MerchantURL+
					"&ContractNo="+ContractNo+"&ContractAmt="+ContractAmt+"&Account_cur="+Account_cur+"&JoinFlag="+JoinFlag+
					"&SendType="+SendType+"&TranTime="+TranTime+"&Shop_acc_num="+Shop_acc_num+"&PayeeAcct="+PayeeAcct;
			
			//signer
			byte[] byteSrc = signData.getBytes();
            // String.getBytes() above uses the platform default charset, so the signed bytes
            // depend on the JVM encoding whenever a field holds non-ASCII text.
            char[] keyPass = keyPassword.toCharArray();//私钥保护口令
            byte[] signerKey = getSignerKey(this.signerKeyPath);//获取私钥
            
            byte[] sign = ReturnValue.sign(byteSrc, byteSrc.length, signerKey, keyPass);
        	
            // A null result is the only signing failure this code detects; the message points at
            // the key file and its password.
            if(sign == null){
            	msg = "签名失败,签名返回为空,请检查证书私钥和私钥保护口令是否正确";
            	bufferLogs.append(msg + "\n");
            	return msg;
            }
            // The raw signature is base64-encoded so it can travel as text in the
            // Mer_Icbc20_signstr field.
            byte[] EncSign = ReturnValue.base64enc(sign);
            
            Mer_Icbc20_signstr = new String(EncSign).toString();
            
            //证书
            byte[] signerCert = getSignerCrt(this.signerCrtPath);
        	// The merchant certificate goes with the form so the gateway can check the signature
        	// against it.
        	byte[] EncCert = ReturnValue.base64enc(signerCert);
        	Cert = (new String(EncCert)).toString();
        	
        	
        	//生成表单
			html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \""+payGateWay+"\"/>");
			html.append("<input type = \"hidden\" name = \"APIName\" value = \""+APIName+"\"/>");
			html.append("<input type = \"hidden\" name = \"APIVersion\" value = \""+APIVersion+"\"/>");
			html.append("<input type = \"hidden\" name = \"Shop_code\" value = \""+Shop_code+"\"/>");
			html.append("<input type = \"hidden\" name = \"MerchantURL\" value = \""+MerchantURL+"\"/>");
			html.append("<input type = \"hidden\" name = \"ContractNo\" value = \""+ContractNo+"\"/>");
			html.append("<input type = \"hidden\" name = \"ContractAmt\" value = \""+ContractAmt+"\"/>");
			html.append("<input type = \"hidden\" name = \"Account_cur\" value = \""+Account_cur+"\"/>");
			html.append("<input type = \"hidden\" name = \"JoinFlag\" value = \""+JoinFlag+"\"/>");
			html.append("<input type = \"hidden\" name = \"Mer_Icbc20_signstr\" value = \""+Mer_Icbc20_signstr+"\"/>");
			html.append("<input type = \"hidden\" name = \"Cert\" value = \""+Cert+"\"/>");
			html.append("<input type = \"hidden\" name = \"SendType\" value = \""+SendType+"\"/>");
			html.append("<input type = \"hidden\" name = \"TranTime\" value = \""+TranTime+"\"/>");
			html.append("<input type = \"hidden\" name = \"Shop_acc_num\" value = \""+Shop_acc_num+"\"/>");
			html.append("<input type = \"hidden\" name = \"PayeeAcct\" value = \""+PayeeAcct+"\"/>");
			html.append("<input type = \"hidden\" name = \"GoodsCode\" value = \""+GoodsCode+"\"/>");
			html.append("<input type = \"hidden\" name = \"GoodsName\" value = \""+GoodsName+"\"/>");
			html.append("<input type = \"hidden\" name = \"Amount\" value = \""+Amount+"\"/>");
			html.append("<input type = \"hidden\" name = \"TransFee\" value = \""+TransFee+"\"/>");
			// ShopRemark comes from the merchant settings, while ShopRem below comes from the
			// order.
			html.append("<input type = \"hidden\" name = \"ShopRemark\" value = \""+ShopRemark+"\"/>");
			html.append("<input type = \"hidden\" name = \"ShopRem\" value = \""+ShopRem+"\"/>");
			// The visible submit button lets the user post the form to payGateWay.
			html.append("<input type=\"submit\" value=\"提交付款\"/>");
			html.append("</form>");
			
			bufferLogs.append(html.toString() + "\n");
			
		
		} catch(Exception e){
			e.printStackTrace();
			
			// Any exception, such as an unreadable key or certificate file, becomes a message; the
			// finally block still logs it.
			msg = "支付接口参数有误:"+ e.getMessage() +"请与管理员联系";
			
			bufferLogs.append(msg + "\n");
			return msg;
		}finally {
			//记录支付日志
			PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
		}
		return html.toString();
	}

	/**
	 * Returns an empty string when all required keys exist, otherwise the message for the first
	 * missing key, checked in a fixed order. Fields read before that key stay set. An empty
	 * settings map gives the general not-configured message.
	 */
	private String checkPaymentParam(String paymentId) throws Exception{
		String msg = "";
		ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
		if(hm.size() > 0 ){
			
			if(!hm.containsKey("payGateWay")){
				return "参数payGateWay没有配置，请与管理员联系！";
			}
			payGateWay = (String)hm.get("payGateWay");
			if(!hm.containsKey("Shop_code")){
				return "参数Shop_code没有配置，请与管理员联系！";
			}
			Shop_code = (String)hm.get("Shop_code");
			if(!hm.containsKey("Shop_acc_num")){
				return "参数Shop_acc_num没有配置，请与管理员联系！";
			}
			Shop_acc_num = (String)hm.get("Shop_acc_num");
			if(!hm.containsKey("PayeeAcct")){
				return "参数PayeeAcct没有配置，请与管理员联系！";
			}
			PayeeAcct = (String)hm.get("PayeeAcct");
			if(!hm.containsKey("signerCrtPath")){
				return "参数signerCrtPath没有配置，请与管理员联系！";
			}
			signerCrtPath = (String)hm.get("signerCrtPath");
			
			if(!hm.containsKey("signerKeyPath")){
				return "参数signerKeyPath没有配置，请与管理员联系！";
			}
			signerKeyPath = (String)hm.get("signerKeyPath");
			
			if(!hm.containsKey("keyPassword")){
				return "参数keyPassword没有配置，请与管理员联系！";
			}
			keyPassword = (String)hm.get("keyPassword");
			
			
			if(!hm.containsKey("publicICBCCrtPath")){
				return "参数publicICBCCrtPath没有配置，请与管理员联系！";
			}
			publicICBCCrtPath = (String)hm.get("publicICBCCrtPath");
			
			if(!hm.containsKey("MerchantURL")){
				return "参数MerchantURL没有配置，请与管理员联系！";
			}
			MerchantURL = (String)hm.get("MerchantURL");
			// The value returned by PaymentUtil.getHttpUrl is what gets checked for blank and
			// prefixed below.
			MerchantURL = PaymentUtil.getHttpUrl(MerchantURL,"/payment");
			
			if(StringUtils.isBlank(MerchantURL)){
				return "参数MerchantURL没有配置，请与管理员联系！";
			}
			
			if(!StringUtils.startsWith(MerchantURL, "http://")){
				MerchantURL = "http://"+MerchantURL;
			}
			
			// ShopRemark and SendType are optional. When they are absent, the field keeps its
			// default or the value from an earlier call.
			if(hm.containsKey("ShopRemark")){
				ShopRemark = (String)hm.get("ShopRemark");
			}
			// 获取通知方式参数
			if(hm.containsKey("SendType")){
				SendType = (String)hm.get("SendType");
			}
		} else{
			return "支付接口参数没有配置，请与管理员联系";
		}
		return msg;
	}
	
	/**
	 * Returns an empty string when the notification is verified and the record is updated,
	 * otherwise a message describing the first check that failed.
	 */
	@Override
	public String getFromBank(HttpServletRequest request,
			JSONObject jRealPayRec, String strMs, String signMs)
			throws Exception {
		String errorMsg = "";
		try {
			String paymentId = jRealPayRec.optString("paymentId");
			// Only publicICBCCrtPath is refreshed from the settings; every other value below is a
			// local read from the request, shadowing the field of the same name.
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			
			publicICBCCrtPath = (String)hm.get("publicICBCCrtPath");
			
			String APIName = request.getParameter("APIName");
			String APIVersion = request.getParameter("APIVersion");
			String Shop_code = request.getParameter("Shop_code");
			String MerchantURL = request.getParameter("MerchantURL");
			String Serial_no = request.getParameter("Serial_no");
			String PayStatusZHCN = request.getParameter("PayStatusZHCN");
			String TranErrorCode = request.getParameter("TranErrorCode");
			String TranErrorMsg = request.getParameter("TranErrorMsg");
			String ContractNo = request.getParameter("ContractNo");
			String ContractAmt = request.getParameter("ContractAmt");
			String Account_cur = request.getParameter("Account_cur");
			String JoinFlag = request.getParameter("JoinFlag");
			String ShopJoinFlag = request.getParameter("ShopJoinFlag");
			String CustJoinNumber = request.getParameter("CustJoinNumber");
			String NotifySign = request.getParameter("NotifySign");
			String SendType = request.getParameter("SendType");
			String TranTime = request.getParameter("TranTime");
			String NotifyTime = request.getParameter("NotifyTime");
			String Shop_acc_num = request.getParameter("Shop_acc_num");
			String PayeeAcct = request.getParameter("PayeeAcct");
			String PayeeName = request.getParameter("PayeeName");
			request.getParameter("ShopRem");
			
			//签名字段串 (注意参数字段签名次序、大小写)
			String notifyDataSrc = "APIName="+APIName+"&APIVersion="+APIVersion+"&Shop_code="+Shop_code+"&MerchantURL="+MerchantURL+
					"&Serial_no="+Serial_no+"&PayStatusZHCN="+PayStatusZHCN+"&TranErrorCode="+TranErrorCode+"&ContractNo="+ContractNo+
					"&ContractAmt="+ContractAmt+"&Account_cur="+Account_cur+"&JoinFlag="+JoinFlag+"&ShopJoinFlag="+ShopJoinFlag+
					"&CustJoinNumber="+CustJoinNumber+"&SendType="+SendType+"&TranTime="+TranTime+"&NotifyTime="+NotifyTime+
					"&Shop_acc_num="+Shop_acc_num+"&PayeeAcct="+
					PayeeAcct+"&PayeeName="+PayeeName;
			
			// Form decoding turns a '+' in base64 text into a space, so spaces are turned back
			// into '+' before decoding.
			NotifySign = NotifySign.replace(" ", "+");
			byte[] decNotifySign=ReturnValue.base64dec(NotifySign.getBytes());
			byte[] notifyDataByte = notifyDataSrc.getBytes();
			
			byte[] signerCert = getSignerCrt(this.publicICBCCrtPath);
			
			// The string verified covers the listed parameters in this exact order and case;
			// TranErrorMsg, ShopRem and NotifySign itself are not part of it. A return value of 0
			// counts as verified, and any other code is reported.
			int state = ReturnValue.verifySign(notifyDataByte, notifyDataByte.length, signerCert, decNotifySign);
	        if (0 != state){
	        	errorMsg = "验签失败，验证返回码为:" + state +"，请与管理员联系！";
	        	return errorMsg;
	        }
	        
	        // Only a status of "0" counts as a successful payment; anything else returns the
	        // bank's TranErrorMsg.
	        if(!StringUtils.equals("0", PayStatusZHCN)){
	        	errorMsg = "交易失败，原因为:" + TranErrorMsg;;
	        	return errorMsg;
	        } 
	        
	        // The notification must refer to this record's outerId, the value sent as ContractNo
	        // in the form.
	        if(!StringUtils.equals(jRealPayRec.optString("outerId"), ContractNo)){
	        	errorMsg = "订单号不一致，请与管理员联系！";
	        	return errorMsg;
	        }
			
			// The paid amount stored is the one the bank reports, not needPayMoneyAmount from the
			// record.
			long LAmount = PriceUtil.multiply100(ContractAmt);
			// NotifyTime uses the same yyyyMMddHHmmss pattern as TranTime.
			long currPayTime = DateUtil.getDateTimeFormatByString(NotifyTime, "yyyyMMddHHmmss").getTime();
			String realPayRecId = jRealPayRec.getString("id");
			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
			
			// The bank serial number, amount, "paid" state and notify time are saved together in
			// one update.
			if(rpr != null){
				rpr.setBankSN(Serial_no);
				rpr.setPaidMoneyAmount(new BigDecimal(LAmount));
				rpr.setPayState("paid");
				rpr.setPaidTime(currPayTime);

				IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
			}else{
				errorMsg = "支付记录不存在，请与管理员联系！";
				return errorMsg;
			}
		} catch(Exception e){
			e.printStackTrace();
			// Parse errors in ContractAmt or NotifyTime also end up here as a message.
			errorMsg = "数据通知处理失败,原因为："+e.getMessage();
			return errorMsg;
		}
		return errorMsg;
	} 
	
	
	/**
	 * Reads the whole key file into a buffer sized by available(), in a single read.
	 */
	private byte[] getSignerKey(String signerKeyPath) throws Exception{
		FileInputStream inputStream = new FileInputStream(signerKeyPath);
		byte[] signerKey = new byte[inputStream.available()];
		inputStream.read(signerKey);
		inputStream.close();
		return signerKey;
	}
	
	/**
	 * Used for both the merchant certificate and the ICBC public certificate, reading each file
	 * the same way as getSignerKey.
	 */
	private byte[] getSignerCrt(String signerCrtPath) throws Exception{
		FileInputStream inputStream = new FileInputStream(signerCrtPath);
		byte[] signerCrt = new byte[inputStream.available()];
		inputStream.read(signerCrt);
		inputStream.close();
		return signerCrt;
	}
	

}
