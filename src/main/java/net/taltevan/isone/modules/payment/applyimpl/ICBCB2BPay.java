/*
 * Builds a signed ICBC B2B payment form for a payment record and processes the bank's payment
 * notification for it. getPayHTML passes real-pay records to ICBCB2BPayRealPay. Otherwise it runs
 * checkPaymentParam, which copies the merchant configuration for the payment id into instance
 * fields, then signs a fixed parameter string with the merchant private key and returns the HTML
 * form or an error text. getFromBank verifies the notification signature with the bank certificate
 * and checks the contract number, shop code and status. It then books the paid amount on the
 * payment record and the order totals, and calls paySuccess once the order is settled.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import cn.com.infosec.icbc.ReturnValue;

import java.io.FileInputStream;
import java.math.BigDecimal;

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
 * 工商企业网上支付(B2B)
 */
public class ICBCB2BPay extends AbstractPayInterface {
	
	/**
	 * This and the other empty-string fields below are filled by checkPaymentParam on each
	 * getPayHTML call, so they are only valid after that method has returned an empty message.
	 */
	private String payGateWay = "";		// ：必填付款类网关地址(正式提交)
	private String APIName = "B2B";		// ：必填接口名称
	private String APIVersion = "001.001.001.001";		// 必 填接口版本号
	private String Shop_code = "";		// 必 填附录A-1各商户信息列表中的商家代码(集团账号)大中小业务支付网关使用相同的商家代码(集团账号)，本商户编码在注册商
											// 户时获取，请妥善保管！
	private String MerchantURL = "";	// 必 填商户接收工行支付结果的URL，由工行支付系统主动通知给商户；
	/**
	 * checkPaymentParam never overwrites this, JoinFlag, APIName or APIVersion, so every request
	 * signs and sends these defaults.
	 */
	private String Account_cur = "001";	// 后期必填
										// 账户币种
										// 001-人民币,002-美元,012-欧元,013-日元,014-港币,028-英镑,038-加元,027-澳元,021-瑞士法郎,029-新加坡元，默认
											// 001
	private String JoinFlag = "2";		// 商户支付类业务中，商户要求在支付时必须是关联客户需要先输入付款帐号 FromAcc，此处标记为 1；成员 Token
											// 支付商户或集团商户站点经过成员企业直接认证的帐号支付，不需要再输入付款帐号 FromAcc，此处标记为 2，默认为 2
	private String SendType = "1";		// 必 填填 1：表示通知到商户服务器；填 3：表示通知到 MerchantURL 指定的 IP 地址；其他数字工
										// 行站点收不到交易成功结果通知；发送交易成功结果通知到商户服务器，建议商户做处理，如结果数据发送商户没有
											// 收到，交易成功信息也可以通过查询功能获得，建议商户程序实现时两种方法并用。默认 1
	private String Shop_acc_num = "";	// 必 填附录A-2各商户信息列表中的商家收款账户;商户收款账号，由我行在确认商户协议信息后根据业务需求提供。
	private String PayeeAcct = "";		// 备金账号，由我行在确认商户协议信息后根据业务需求提供。
	/**
	 * Optional setting: it is posted in the form but is not part of the signed string built in
	 * getPayHTML.
	 */
	private String ShopRemark = "";

	/**
	 * Both paths are read as raw bytes by getSignerCrt and getSignerKey; publicICBCCrtPath is also
	 * reloaded in getFromBank because that method does not run checkPaymentParam.
	 */
	private String signerCrtPath = "";//商家证书路径
	private String signerKeyPath = "";//商家秘钥路径
	private String keyPassword = "";//商家秘钥保护口令
	private String publicICBCCrtPath= ""; // 工行公钥证书路径
	
	// 真实支付记录交由 ICBCB2BPayRealPay 处理
	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {
		// Real-pay records are handled entirely by the other class and never reach the
		// configuration check, the logging or the signing below.
		if(RealPayRecordUtil.isRealPayRec(payRec)){
			ICBCB2BPayRealPay p = new ICBCB2BPayRealPay();
			return p.getPayHTML(payRec);
		}
		// Every failure path returns a readable message instead of throwing, so the caller gets
		// either HTML or an error text in the same String.
		String msg = "";
		StringBuffer html = new StringBuffer();
		StringBuffer bufferLogs = new StringBuffer("【^-^】工行商银行支付接口开始:\n");
		try{
			String orderId = payRec.optString("orderId");
			String paymentId = payRec.optString("paymentId");
			
			
			// Must run first: it loads payGateWay, Shop_code, the account numbers, MerchantURL and
			// the key paths used by every later step; a non-blank result means some required
			// setting is missing.
			msg = checkPaymentParam(paymentId);
			if(StringUtils.isNotBlank(msg)){
				bufferLogs.append(msg+"\n");
				return msg;
			}
			
			String ContractNo = payRec.optString("payRecId");	// 必 填商户产生的交易订单号，系统唯一
			// The hundredths-based needPayMoneyAmount is sent in yuan, with 0 when the key is absent.
			String ContractAmt = BigDecimal.valueOf(payRec.optLong("needPayMoneyAmount"), 2).toPlainString();	// 必 填交易金额
			String Mer_Icbc20_signstr = ""; // 必 填电子签名，对拼接后的参数串签名后做 BASE64 编码
			String Cert = ""; // 商户证书，BASE64 编码
			String TranTime = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");	// 必 填商户产生的交易时间，格式"YYYYMMDDHHMMSS"
			String GoodsCode = "";	// 交易商品代码
			String GoodsName = payRec.optString("orderAliasCode");	// 交易商品名称
			String Amount = "1";	// 交易商品数量，默认为1
			String TransFee = "";	// 暂时不用
			String ShopRem = orderId;	// 自定义域
			
			// Only these twelve fields, in this order, are signed; GoodsName, Amount, ShopRem,
			// ShopRemark, TransFee and Cert are posted unsigned. Reordering or renaming anything
			// here changes the signature.
			String signData = "APIName=" + APIName + "&APIVersion=" + APIVersion + "&Shop_code=" + Shop_code + "&MerchantURL=" + MerchantURL + 
					"&ContractNo=" + ContractNo + "&ContractAmt=" + ContractAmt + "&Account_cur=" + Account_cur + "&JoinFlag=" + JoinFlag +
					"&SendType=" + SendType + "&TranTime=" + TranTime + "&Shop_acc_num=" + Shop_acc_num + "&PayeeAcct=" + PayeeAcct;
			
			// getBytes() uses the JVM default charset, so the signed bytes depend on that setting
			// when values contain non-ASCII text.
			byte[] byteSrc = signData.getBytes();
			char[] keyPass = keyPassword.toCharArray();
			byte[] signerKey = getSignerKey(signerKeyPath);
			
			// Signs with the private key file bytes and its password; the code treats a null
			// result as a wrong key or password.
			byte[] sign = ReturnValue.sign(byteSrc, byteSrc.length, signerKey, keyPass);
			
			if(sign == null){
				msg = "签名失败,签名返回为空,请检查证书私钥和私钥保护口令是否正确";
				bufferLogs.append(msg+"\n");
				return msg;
			}
			
			//对编码进行base64编码
			byte[] EncSign = ReturnValue.base64enc(sign);
			// The Base64 bytes are turned back into text so they can go into a hidden form field.
			Mer_Icbc20_signstr = new String(EncSign).toString();
			
			//提取证书
			byte[] signerCert = getSignerCrt(signerCrtPath);
			//对编码进行base64编码
			byte[] EncCert = ReturnValue.base64enc(signerCert);
			// The merchant certificate is sent alongside the signature, Base64-encoded the same
			// way.
			Cert = new String(EncCert).toString();
			
			// The form posts to the configured gateway. ContractNo, ContractAmt and TranTime must
			// match the signed values exactly, so they reuse the same variables.
			html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + payGateWay + "\"/>");
			html.append("<input type = \"hidden\" name = \"APIName\" value = \"" + APIName + "\"/>");
			html.append("<input type = \"hidden\" name = \"APIVersion\" value = \"" + APIVersion + "\"/>");
			html.append("<input type = \"hidden\" name = \"Shop_code\" value = \"" + Shop_code + "\"/>");
			html.append("<input type = \"hidden\" name = \"MerchantURL\" value = \"" + MerchantURL + "\"/>");
			html.append("<input type = \"hidden\" name = \"ContractNo\" value = \"" + ContractNo + "\"/>");
			html.append("<input type = \"hidden\" name = \"ContractAmt\" value = \"" + ContractAmt + "\"/>");
			html.append("<input type = \"hidden\" name = \"Account_cur\" value = \"" + Account_cur + "\"/>");
			html.append("<input type = \"hidden\" name = \"JoinFlag\" value = \"" + JoinFlag + "\"/>");
			html.append("<input type = \"hidden\" name = \"Mer_Icbc20_signstr\" value = \"" + Mer_Icbc20_signstr + "\"/>");
			html.append("<input type = \"hidden\" name = \"Cert\" value = \"" + Cert + "\"/>");
			html.append("<input type = \"hidden\" name = \"SendType\" value = \"" + SendType + "\"/>");
			html.append("<input type = \"hidden\" name = \"TranTime\" value = \"" + TranTime + "\"/>");
			html.append("<input type = \"hidden\" name = \"Shop_acc_num\" value = \"" + Shop_acc_num + "\"/>");
			html.append("<input type = \"hidden\" name = \"PayeeAcct\" value = \"" + PayeeAcct + "\"/>");
			html.append("<input type = \"hidden\" name = \"GoodsCode\" value = \"" + GoodsCode + "\"/>");
			html.append("<input type = \"hidden\" name = \"GoodsName\" value = \"" + GoodsName + "\"/>");
			html.append("<input type = \"hidden\" name = \"Amount\" value = \"" + Amount + "\"/>");
			html.append("<input type = \"hidden\" name = \"TransFee\" value = \"" + TransFee + "\"/>");
			html.append("<input type = \"hidden\" name = \"ShopRemark\" value = \"" + ShopRemark + "\"/>");
			html.append("<input type = \"hidden\" name = \"ShopRem\" value = \"" + ShopRem + "\"/>");
			html.append("<input type=\"submit\" value=\"提交付款\"/>");
			html.append("</form>");
			
			bufferLogs.append(html.toString() + "\n");
		} catch (Exception e) {
			// Any exception here, such as a missing key or certificate file, becomes a message
			// that includes the exception text.
			e.printStackTrace();
			msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
			bufferLogs.append(msg+"\n");
			return msg;
		}finally{
			// Runs on every path, including the early returns, so each attempt is logged with
			// either the message or the generated form.
			IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
		}
		return html.toString();
	}

	/**
	 * 验证支付参数
	 * @param paymentId
	 * @return 错误信息，参数齐全时为空串
	 */
	private String checkPaymentParam(String paymentId) throws Exception {
		String msg = "";
		// Per-payment merchant settings; an empty map means nothing was configured for this
		// payment id.
		ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        if (hm.size() <= 0)
            return "支付接口参数没有配置，请与管理员联系";
        
        // Required keys are checked in a fixed order, and the first missing one is reported.
        // Fields assigned before that point keep their new values.
        if(hm.containsKey("payGateWay")){
			payGateWay = (String) hm.get("payGateWay");
		}else{
			return "参数payGateWay没有配置，请与管理员联系！";
		}
        
        if(hm.containsKey("Shop_code")){
        	Shop_code = (String) hm.get("Shop_code");
		}else{
			return "参数Shop_code没有配置，请与管理员联系！";
		}
        
        if(hm.containsKey("Shop_acc_num")){
        	Shop_acc_num = (String) hm.get("Shop_acc_num");
		}else{
			return "参数Shop_acc_num没有配置，请与管理员联系！";
		}
        
        if(hm.containsKey("PayeeAcct")){
        	PayeeAcct = (String) hm.get("PayeeAcct");
		}else{
			return "参数PayeeAcct没有配置，请与管理员联系！";
		}
        
        if(hm.containsKey("signerCrtPath")){
        	signerCrtPath = (String) hm.get("signerCrtPath");
		}else{
			return "参数signerCrtPath没有配置，请与管理员联系！";
		}
        
        if(hm.containsKey("signerKeyPath")){
        	signerKeyPath = (String) hm.get("signerKeyPath");
		}else{
			return "参数signerKeyPath没有配置，请与管理员联系！";
		}
        
        if(hm.containsKey("keyPassword")){
        	keyPassword = (String) hm.get("keyPassword");
		}else{
			return "参数keyPassword没有配置，请与管理员联系！";
		}
        
        if(hm.containsKey("publicICBCCrtPath")){
        	publicICBCCrtPath = (String) hm.get("publicICBCCrtPath");
		}else{
			return "参数publicICBCCrtPath没有配置，请与管理员联系！";
		}
        
        if(hm.containsKey("MerchantURL")){
			MerchantURL = (String) hm.get("MerchantURL");
			MerchantURL = PaymentUtil.getHttpUrl(MerchantURL, "/payment");
			if(StringUtils.isBlank(MerchantURL)){
				return "参数MerchantURL没有配置，请与管理员联系！";
			}else if (!StringUtils.startsWith(MerchantURL, "http://")) {
				MerchantURL = "http://" + MerchantURL;
			}
		}else{
			return "参数MerchantURL没有配置，请与管理员联系！";
		}
        
        // ShopRemark and SendType are optional; when absent, the field keeps its current value
        // (the default on a fresh instance).
        if(hm.containsKey("ShopRemark")){
        	ShopRemark = (String) hm.get("ShopRemark");
		}
        
        if(hm.containsKey("SendType")){
        	SendType = (String) hm.get("SendType");
		}
        
		// An empty string means all required settings were found.
		return msg;
	}

	/**
	 * Handles the bank notification for one payment record. An empty return means it was accepted
	 * or had already been applied; any other text is an error.
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject jPayRec,
			String strMs, String signMs) throws Exception {
		String errorMsg = "";
		try{
			String paymentId = jPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// Only the bank certificate path is needed here, so the full configuration check is
			// skipped.
			publicICBCCrtPath = (String) hm.get("publicICBCCrtPath");

			String aPIName = request.getParameter("APIName"); // 接口名称
			String aPIVersion = request.getParameter("APIVersion"); // 必 填接口版本号
			String shop_code = request.getParameter("Shop_code"); // 必 填工银 e 商通颁发的商家代码
			String merchantURL = request.getParameter("MerchantURL"); // 必 填商户接收工行支付结果的 URL
			String serial_no = request.getParameter("Serial_no"); // 交易流水号，由工行支付系统产生
			String payStatusZHCN = request.getParameter("PayStatusZHCN"); // 交易状态中文信息，0-支付成功；1-支付失败
			String tranErrorCode = request.getParameter("TranErrorCode"); // 交易错误码
			String tranErrorMsg = request.getParameter("TranErrorMsg");
			// 商户发送的原始订单号，系统唯一
			String contractNo = request.getParameter("ContractNo");
			// 交易实际付款金额，金额小于 100 元时，必须是小数形式：如 0.10 代表人民币 1毛钱；
			// 金额大于100元时，必须为整数形式：1000 代表人民币 1000 元
			String contractAmt = request.getParameter("ContractAmt");
			String account_cur = request.getParameter("Account_cur"); // 账户币种
			String joinFlag = request.getParameter("JoinFlag"); // 同请求域
			String shopJoinFlag = request.getParameter("ShopJoinFlag"); // 同请求域
			String custJoinNumber = request.getParameter("CustJoinNumber"); // 同请求域
			String notifySign = request.getParameter("NotifySign"); // 电子签名，采用 RSA 算法对通知 URL 参数串做 BASE64 编码
			String sendType = request.getParameter("SendType"); // 同请求域
			String tranTime = request.getParameter("TranTime"); // 同请求域
			String notifyTime = request.getParameter("NotifyTime"); // 后台通知时间
			String shop_acc_num = request.getParameter("Shop_acc_num"); // 同请求域
			String payeeAcct = request.getParameter("PayeeAcct"); // 同请求域
			String payeeName = request.getParameter("PayeeName");
			// ShopRem is read but not used in verification or booking.
			request.getParameter("ShopRem");

			// 拼接待验签字符串
			// APIName=&APIVersion=&Shop_code=&MerchantURL=&Serial_no=
			// &PayStatusZHCN=&TranErrorCode=&ContractNo=&ContractAmt=
			// &Account_cur=&JoinFlag=&ShopJoinFlag=&CustJoinNumber=
			// &SendType=&TranTime=&NotifyTime=&Shop_acc_num=&PayeeAcct=&PayeeName=
			String notifyDataSrc = "APIName=" + aPIName + "&APIVersion="
					+ aPIVersion + "&Shop_code=" + shop_code + "&MerchantURL="
					+ merchantURL + "&Serial_no=" + serial_no
					+ "&PayStatusZHCN=" + payStatusZHCN + "&TranErrorCode="
					+ tranErrorCode + "&ContractNo=" + contractNo
					+ "&ContractAmt=" + contractAmt + "&Account_cur="
					+ account_cur + "&JoinFlag=" + joinFlag + "&ShopJoinFlag="
					+ shopJoinFlag + "&CustJoinNumber=" + custJoinNumber
					+ "&SendType=" + sendType + "&TranTime=" + tranTime
					+ "&NotifyTime=" + notifyTime + "&Shop_acc_num="
					+ shop_acc_num + "&PayeeAcct=" + payeeAcct
					+ "&PayeeName=" + payeeName;

			// Form-style decoding turns '+' into a space, so spaces are turned back into '+'
			// before Base64-decoding the signature.
			notifySign = notifySign.replace(" ", "+");
			byte[] decNotifySign = ReturnValue.base64dec(notifySign.getBytes());
			byte[] notifyDataByte = notifyDataSrc.getBytes();

			byte[] signerCert = getSignerCrt(publicICBCCrtPath);

			// Verifies the rebuilt string against the decoded signature using the bank's public
			// certificate; this code accepts only a return of 0.
			int state = ReturnValue.verifySign(notifyDataByte,
					notifyDataByte.length, signerCert, decNotifySign);

			if (state != 0) {
				errorMsg = "验签失败，验证返回码为:" + state + "，请与管理员联系！";
				return errorMsg;
			}

			String configShopCode = (String) hm.get("Shop_code");
			// A valid signature is not enough: the notice must name this payment record, and, when
			// a Shop_code is configured, this merchant.
			if (!StringUtils.equals(jPayRec.optString("payRecId"), contractNo)
					|| (StringUtils.isNotBlank(configShopCode) && !StringUtils.equals(configShopCode, shop_code))) {
				errorMsg = "通知数据与支付记录不符，请与管理员联系！";
				return errorMsg;
			}

			// Only status "0" (paid) continues; any other value returns the bank's error message,
			// and nothing is recorded.
			if (!StringUtils.equals("0", payStatusZHCN)) {
				errorMsg = "交易失败，原因为:" + tranErrorMsg;
				return errorMsg;
			}

			String orderId = jPayRec.getString("orderId");
			JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
			JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
			String userId = jBuyInfo.optString("userId");
			// Converts the bank's decimal amount with PriceUtil.multiply100, the reverse of the
			// scale-2 formatting used when the form was built.
			long LAmount = PriceUtil.multiply100(contractAmt);
			long currTime = System.currentTimeMillis();
			//后台通知时间
			long currPayTime = DateUtil.getDateTimeFormatByString(notifyTime,
					"yyyyMMddHHmmss").getTime();

			JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
			JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec
					.optString("payRecId"));
			// A record already in state "1" returns success without booking again, so a repeated
			// notification cannot count the payment twice.
			if ("1".equals(newPayRec.optString("state"))) {
				return errorMsg;
			}

			// The record is marked fully paid with the amount the bank reports, which may differ
			// from the amount requested.
			OrderPriceUtil.setPriceLongValue(newPayRec,
					OrderPayPriceKey.payMoneyAmount, LAmount);
			OrderPriceUtil.setPriceLongValue(newPayRec,
					OrderPayPriceKey.needPayMoneyAmount, 0L);

			newPayRec.put("tranSerialNo", serial_no);
			newPayRec.put("state", "1");
			newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

			// A separate detail entry keeps the serial number, amount, creation time and bank
			// notification time for this payment.
			JSONObject jPayDetails = new JSONObject();
			jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
			jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
			jPayDetails.put("payInterfaceId",
					newPayRec.optString("payInterfaceId"));
			OrderPriceUtil.setPriceLongValue(jPayDetails,
					OrderPayPriceKey.payMoneyAmount, LAmount);
			jPayDetails.put("tranSerialNo", serial_no);
			jPayDetails.put("state", "1");
			jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
			String curTime = String.valueOf(currTime);
			jPayDetails.put("createTime", curTime);
			jPayDetails.put("payTime", currPayTime);

			OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

			// 修改订单价格信息
			JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
			long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(
					jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
			long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(
					jPriceInfo, OrderPriceKey.totalOrderPayPrice);
			// Example: need 10000 and paid 0 with LAmount 12000 gives need 0 (clamped from -2000)
			// and paid 12000.
			totalOrderNeedPayPrice -= LAmount;
			if (totalOrderNeedPayPrice < 0) {
				totalOrderNeedPayPrice = 0;
			}
			totalOrderPayPrice += LAmount;

			OrderPriceUtil.setPriceLongValue(jPriceInfo,
					OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
			OrderPriceUtil.setPriceLongValue(jPriceInfo,
					OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
			
			// 更新订单信息
			IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
			// paySuccess runs when nothing is left to pay, or when PaymentUtil.checkCancelPay is
			// true for the order; a partial payment only updates the totals.
			if(totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)){
				Boolean isOk = paySuccess(request, orderId, userId);
                if (!isOk)
                	errorMsg = "修改订单状态失败，请与管理员联系！";
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as a missing order or an unparseable NotifyTime, returns a
			// generic message after the stack trace is printed.
			errorMsg = "数据通知处理失败，请与管理员联系";
			return errorMsg;
		}
		return errorMsg;
		
	}
	
	/**
	 * 获得证书私钥
	 * @param signerKeyPath
	 * @return
	 * @throws Exception
	 */
	private byte[] getSignerKey(String signerKeyPath) throws Exception{
		// The buffer is sized from available() and filled with a single read; the whole key file
		// is returned as raw bytes for ReturnValue.sign.
		FileInputStream inputStream = new FileInputStream(signerKeyPath);
		byte[] signerKey = new byte[inputStream.available()];
		inputStream.read(signerKey);
		inputStream.close();
		return signerKey;
	}
	
	/**
	 * 获得证书
	 * @param signerCrtPath
	 * @return
	 * @throws Exception
	 */
	private byte[] getSignerCrt(String signerCrtPath) throws Exception{
		// Reads the file the same way as getSignerKey; used for both the merchant certificate and
		// the bank's public certificate.
		FileInputStream inputStream = new FileInputStream(signerCrtPath);
		byte[] signerCrt = new byte[inputStream.available()];
		inputStream.read(signerCrt);
		inputStream.close();
		
		return signerCrt;
	}
}
