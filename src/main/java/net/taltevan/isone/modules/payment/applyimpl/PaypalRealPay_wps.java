/*
 * Builds a PayPal Website Payments Standard checkout form for a payment record, and later confirms
 * PayPal's callback before marking that record paid. getPayHTML loads the merchant's parameters
 * for the paymentId into the instance fields. It then emits either a plain hidden-field HTML form
 * or, when isSecret is "Y", a button encrypted by EWPServices with the configured certificates.
 * getFromBank locks on the record id, reloads the parameters and confirms the callback with PayPal
 * through execute, using IPN when the record JSON has IPN "Y" and PDT otherwise. It then checks
 * status, currency, amount and receiver email before updating the record; both methods write the
 * shared configuration fields.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.paypalutil.EWPServices;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PaypalRealPay_wps extends AbstractPayInterface {

	/**
	 * Default gateway, replaced by the configured formAction in both methods; getFromBank also
	 * posts its verification request to this same address.
	 */
	private String formAction = "https://www.paypal.com/cgi-bin/webscr";
	/**
	 * getFromBank compares this value with the callback's receiver_email before it marks the
	 * record paid.
	 */
	private String business="";//商铺账号email
	/**
	 * Compared by exact, case-sensitive equality with the callback's mc_currency.
	 */
	private String currency_code="";
	
	/**
	 * Only the plain form uses this value; the encrypted button always sends _xclick.
	 */
	private String cmd = "_xclick";	//cmd的值
	private String returnURL = "";//返回url
	private String notifyURL = "";//通知url
	private String cancelURL = "";//取消url

	private String lc = "";
	private String cert_id = "";//paypal Certificate ID 证书编号

	private String privateKeyPWD = "";

	private String paypalCertPath = "";

	private String ewpCertPath = "";
	
	/**
	 * Loaded only by getFromBank; when it is blank, PDT mode sends no verification request at all.
	 */
	private String identityToken = "";//付款通知返回验证密钥
	
	/**
	 * Only the exact value "Y" selects the encrypted button. The field is overwritten only when
	 * the configuration contains the key.
	 */
	private String isSecret = "N";

	/**
	 * 返回支付接口的form
	 */
	@Override
	public String getPayHTML(JSONObject jRealPayRec) throws Exception {
		StringBuffer html = new StringBuffer();
		// Every failure returns a message string instead of HTML, so callers get either a form or
		// an error text through the same return value.
		String ms="";
		String outerId = "";
		String payAmount="";
		String realPayRecId = "";
		RealPayRecord rpr;
		try {
			outerId = jRealPayRec.optString("outerId");
			String paymentId = jRealPayRec.optString("paymentId");
			ConcurrentHashMapExt hm=IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// An empty map means nothing is configured for this paymentId.
			if (hm.size() <= 0) {
				ms = "支付接口参数没有配置，请与管理员联系";
				return ms;
			}
			if (!hm.containsKey("formAction")) {
				ms = "支付网关参数没有配置，请与管理员联系";
				return ms;
			}
			formAction = (String) hm.get("formAction");

			if (!hm.containsKey("business")) {
				ms = "商户帐户email参数没有配置，请与管理员联系";
				return ms;
			}
			business = (String) hm.get("business");
			
			if (!hm.containsKey("currency_code")) {
				ms = "货币种类参数没有配置，请与管理员联系";
				return ms;
			}
			currency_code=(String)hm.get("currency_code");
			
			if (hm.containsKey("returnURL")) {
				returnURL=(String)hm.get("returnURL");
			}
			if (hm.containsKey("notifyURL")) {
				notifyURL=(String)hm.get("notifyURL");
			}
			// Neither URL is required alone, but at least one must be set.
			if(StringUtils.isBlank(returnURL) && StringUtils.isBlank(notifyURL)){
				ms = "返回url和通知url至少要配置一个，请与管理员联系";
				return ms;
			}
			if(StringUtils.isNotBlank(returnURL)){//进行处理
				// A blank result from getHttpUrl is treated as an invalid setting rather than as
				// an absent one.
				returnURL=PaymentUtil.getHttpUrl(returnURL,"/payment");				
				if(StringUtils.isBlank(returnURL)){
					ms = "参数returnURL配置不正确，请与管理员联系！";
					return ms;
				}
			} 
			
			if(StringUtils.isNotBlank(notifyURL)){//进行处理
				notifyURL=PaymentUtil.getHttpUrl(notifyURL,"/payment");		
				if(StringUtils.isBlank(notifyURL)){
					ms = "参数notifyURL配置不正确，请与管理员联系！";
					return ms;
				}
			} 
			
			// Unlike the return and notify URLs, the cancel URL is mandatory and is resolved
			// against "/" instead of "/payment".
			if (!hm.containsKey("cancelURL")) {
				ms = "取消url参数没有配置，请与管理员联系";
				return ms;
			}
			cancelURL=(String)hm.get("cancelURL");
			cancelURL=PaymentUtil.getHttpUrl(cancelURL, "/");
			if(StringUtils.isBlank(cancelURL)){
				ms = "参数cancelURL配置不正确，请与管理员联系！";
				return ms;
			}
			
			if (!hm.containsKey("lc")) {
				ms = "所在国家编号参数没有配置，请与管理员联系";
				return ms;
			}
			lc = (String) hm.get("lc");
			
			if (hm.containsKey("cmd")) {
				cmd = (String) hm.get("cmd");
			}
			
			if (hm.containsKey("isSecret")) {
				isSecret = (String) hm.get("isSecret");
			}
			
			boolean isSetCert = StringUtils.equals("Y", isSecret);
			// The four certificate settings are required only in encrypted mode.
			if(isSetCert) {
				if (!hm.containsKey("cert_id")) {
					ms = "证书编号参数没有配置，请与管理员联系";
					return ms;
				}
				cert_id = (String) hm.get("cert_id");
				
				if (!hm.containsKey("privateKeyPWD")) {
					ms = "私钥密码参数没有配置，请与管理员联系";
					return ms;
				}
				privateKeyPWD = (String) hm.get("privateKeyPWD");
				
				if (!hm.containsKey("paypalCertPath")) {
					ms = "paypal公钥路径参数没有配置，请与管理员联系";
					return ms;
				}
				paypalCertPath = (String) hm.get("paypalCertPath");
				
				if (!hm.containsKey("ewpCertPath")) {
					ms = "ewp私钥路径参数没有配置，请与管理员联系";
					return ms;
				}
				ewpCertPath = (String) hm.get("ewpCertPath");
			}

			//金额处理
			payAmount = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));
			
			// The id found for outerId loads the RealPayRecord whose order alias codes become
			// item_name. A missing record makes rpr null, and the exception that follows ends in
			// the generic catch below.
			realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(outerId);
			rpr =  IsoneModulesEngine.realPayRecordService.get(realPayRecId);
			
			if(isSetCert) {
				// Newline-separated key=value pairs are encrypted as UTF-8 bytes. Unlike the plain
				// form, this list has no upload or handling fields.
				StringBuffer buffer = new StringBuffer("cmd=_xclick\n");
				
				buffer.append("business=" + business + "\n");
				buffer.append("cert_id=" + cert_id + "\n");
				buffer.append("charset=UTF-8\n");
				buffer.append("item_name=" + rpr.getOrderAliasCodes() + "\n");
				buffer.append("amount=" + payAmount + "\n");
				// outerId goes out as both custom and invoice.
				buffer.append("custom=" +  outerId + "\n");
				buffer.append("invoice=" + outerId + "\n");
				buffer.append("no_shipping=1\n");
				buffer.append("lc=" + lc + "\n");
				buffer.append("currency_code=" + currency_code + "\n");
				buffer.append("cancel_return=" + cancelURL + "\n");
				
				if (StringUtils.isNotBlank(returnURL)) {
					buffer.append( "return=" + returnURL + "\n");
				}
				if (StringUtils.isNotBlank(notifyURL)) {
					buffer.append("notify_url=" + notifyURL + "\n");
				}

				String buttonStr=buffer.toString();
				EWPServices ewp = new EWPServices();
				// encryptButton receives the gateway URL and returns the complete form markup,
				// which is appended unchanged.
				String formStr=ewp.encryptButton(buttonStr.getBytes("UTF-8"),ewpCertPath, privateKeyPWD, paypalCertPath, formAction);
				html.append(formStr);
			} else {
				html.append("<form name='payOrderForm' id='payOrderForm' method='post' action='"+formAction+"'>");
				html.append("<input type='hidden' name='cmd' value='"+cmd+"'>");		
				html.append("<input type='hidden' name='business' value='"+business+"'>");
				html.append("<input type='hidden' name='custom' value='"+outerId+"'>");
				html.append("<input type='hidden' name='invoice' value='"+outerId+"'>");
				html.append("<input type='hidden' name='upload' value='1'>");
				html.append("<input type='hidden' name='item_name' value='"+rpr.getOrderAliasCodes()+"'>");		
				html.append("<input type='hidden' name='lc' value='"+lc+"'>");//所在国家编号
				html.append("<input type='hidden' name='no_shipping' value='1'>");//用户收货地址 1不要求收货
				html.append("<input type='hidden' name='amount' value='"+payAmount+"'>");
				html.append("<input type='hidden' name='handling' value='0'>");	
				html.append("<input type='hidden' name='currency_code' value='"+currency_code+"'>");	//结算币种
				html.append("<input type='hidden' name='cancel_return' value='"+cancelURL+"'>");
				html.append("<input type='hidden' name='charset' value='UTF-8'>");
				if(StringUtils.isNotBlank(returnURL)){
					html.append("<input type='hidden' name='return' value='"+returnURL+"'>");
				}
				if(StringUtils.isNotBlank(notifyURL)){
					html.append("<input type='hidden' name='notify_url' value='"+notifyURL+"'>");
				}	
				html = html.append("<input type='submit'  value='' style='cursor:pointer;'>");
				html.append("</form>");
			}		
				
			
		} catch (Exception e) {
			// Any exception, such as a missing record, yields this generic message after the stack
			// trace is printed.
			ms = "支付接口参数有误，请与管理员联系";
			e.printStackTrace();
			return ms;
		}
		return html.toString();
	}

	/**
	 * 接受后续处理
	 */
	@Override
	public String getFromBank(HttpServletRequest request,
			JSONObject jRealPayRec, String strMs, String signMs)
			throws Exception {
		// An empty string means success; any other return value is an error message.
		String errorMsg = "";
		String realPayRecId="";
		String isVERIFIED = "";
		
		try {			
			realPayRecId=jRealPayRec.getString("id");
			// Locking on the record id makes callbacks for the same record run one at a time;
			// finally releases the lock. If getString throws, the id is still "" and the unlock
			// failure is ignored.
			StaticPigeonEngine.pigeon.getLock().Lock(realPayRecId);//加锁

			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
			if (rpr == null) {
				errorMsg = "支付记录不存在，请与管理员联系！";
				return errorMsg;
			}
			
			//赋值
			String paymentId = jRealPayRec.optString("paymentId");
			// No presence checks are made here; missing keys leave these fields null.
			ConcurrentHashMapExt hm=IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			formAction = (String) hm.get("formAction");
			business = (String) hm.get("business");
			currency_code = (String) hm.get("currency_code");
			identityToken = (String) hm.get("identityToken");
			
			Properties props = new Properties();
			PostMethod post= new PostMethod(formAction);
			
			// The mode comes from the record JSON's IPN flag, not from the incoming request.
			String isIPN = jRealPayRec.optString("IPN");
			boolean booIsIPN = StringUtils.equals("Y", isIPN);
			try {
				if (booIsIPN) {  //IPN方式
				// IPN validation posts every received parameter back with cmd=_notify-validate,
				// and PayPal answers with a single word.
				post.addParameter("cmd", "_notify-validate");
			
				StringBuffer sb = new StringBuffer();
		
				for (Enumeration e = request.getParameterNames(); e.hasMoreElements();)
				{
					String pName = (String) e.nextElement();
					String pValue = request.getParameter(pName);
					sb.append(pName).append("=").append(pValue).append(";");
					post.addParameter(pName, pValue);
				}
				
					
				props= execute(post);
				
				// Properties.load turns a body of "VERIFIED" into a key with an empty value, so
				// the first property name is the verdict. An empty body throws
				// NoSuchElementException, which the catch below turns into a failure message.
				isVERIFIED = (String) props.propertyNames().nextElement();
				} else {  // PDT方式
					// PDT mode uses the tx transaction id from the return request.
					String transactionID = request.getParameter("tx");
					
					if (StringUtils.isNotBlank(identityToken)) { //token存在
						post.addParameter("cmd", "_notify-synch");
						post.addParameter("tx", transactionID);
						post.addParameter("at", identityToken);

						props = execute(post);
						
						// A failure body line such as "Error: 4003" loads as key Error, because
						// ':' is also a Properties separator.
						String error = props.getProperty("Error");
						
						if(StringUtils.isNotBlank(error)){
							return "返回数据验证不通过";
						}
						
					}
				}
			} catch (Exception e) {
				// Non-2xx responses from execute end here as well.
				return "返回数据验证失败，请与管理员联系";
			}

			
			String req_amount = "";
			String payment_status = "";
			String receiver_email = "";
			String mc_currency = "";
			String txn_id = "";
			// IPN reads the payment fields from the original request once PayPal has verified it.
			// PDT reads them from PayPal's response, whose values are URL-encoded.
			if(booIsIPN) {
				if(!"VERIFIED".equals(isVERIFIED)) {
					return "返回数据验证不通过，请与管理员联系";
				}
				req_amount = request.getParameter("mc_gross");
			    payment_status = request.getParameter("payment_status");
			    receiver_email = request.getParameter("receiver_email");
			    mc_currency = request.getParameter("mc_currency");
			    txn_id=request.getParameter("txn_id");
			    System.out.println("txnId IPN=" + txn_id);
			} else {
				// For example, "%40" decodes to "@". When no token was configured, props is empty,
				// so decode gets null and throws, and the outer catch handles it.
				req_amount = URLDecoder.decode(props.getProperty("mc_gross"),"UTF-8");
			    payment_status = URLDecoder.decode(props.getProperty("payment_status"),"UTF-8");
			    receiver_email = URLDecoder.decode(props.getProperty("receiver_email"),"UTF-8");
			    mc_currency = URLDecoder.decode(props.getProperty("mc_currency"),"UTF-8");
			    txn_id = URLDecoder.decode(props.getProperty("txn_id"),"UTF-8");
				System.out.println("txnId PDT=" + txn_id);
			}
			
			// Any status other than Completed, such as Pending, stops here without changing the
			// record.
			if ("Completed".equals(payment_status)) {
				// 检查货币种类        
				if (!this.currency_code.equals(mc_currency)) {  
					errorMsg = "返回的货币类型不正确，请与管理员联系"; 
					return errorMsg;
				}
				
				long payMoneyAmount=PriceUtil.multiply100(req_amount);
				//检查付款金额
				if (payMoneyAmount < jRealPayRec.optLong("needPayMoneyAmount")) {
					errorMsg = "返回的付款金额不正确，请与管理员联系";
					return errorMsg;
				}
				//检查商铺邮箱
				if (StringUtils.equals(this.business, receiver_email)) {			
					// The stored paid amount is the converted callback amount, not
					// needPayMoneyAmount.
					rpr.setBankSN(txn_id);					
					rpr.setPaidMoneyAmount(new BigDecimal(payMoneyAmount));
					rpr.setPayState("paid");
					rpr.setPaidTime(System.currentTimeMillis());
					IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
				} else {
					errorMsg = "返回的商户账号不正确，请与管理员联系";
					return errorMsg;
				}
					
			} else {
				errorMsg = "付款未处理，请与管理员联系";
				return errorMsg;
			}		
			
		}catch (Exception e) {
			// The returned message includes the stack text of the exception.
			errorMsg = "数据通知处理失败，请与管理员联系：" + ExceptionUtil.getStackMsg(e);
			return errorMsg;
		} finally {
			try {
				// Unlock errors are swallowed so they cannot replace the method's return value.
				StaticPigeonEngine.pigeon.getLock().Unlock(realPayRecId);//解锁
			} catch (Exception e) {
			}
		}
		// Reached only after the record was updated, so errorMsg is still "".
		return errorMsg;
	}
	
	/**
	 * Sends the prepared POST and accepts only 2xx statuses. The response body is parsed as
	 * Properties while the connection is open, and finally releases the connection on success and
	 * on failure.
	 */
	private final Properties execute(PostMethod post) throws Exception {
		try {
			Properties props = new Properties();
			HttpClient client = new HttpClient();
			
			int statusCode = client.executeMethod(post);
			if (statusCode >= 200 && statusCode < 300) {
				props.load(post.getResponseBodyAsStream());
			} else {
				throw new Exception("HTTP request failed: response status code '" + statusCode + "' received where 2xx expected");
			}
			return props;
		} finally {
			post.releaseConnection();
		}
	}
	
	
}
