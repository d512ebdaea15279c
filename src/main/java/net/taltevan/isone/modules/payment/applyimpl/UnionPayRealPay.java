/*
 * Builds the payment form HTML for an order and handles the bank's notification for the same
 * payment channel. getPayHTML reads the merchant's parameter map for the record's paymentId and
 * copies required and optional settings into instance fields. It then packs those fields, with
 * order data from the JSON record, into a fixed-order array that UnionPayUtils turns into signed
 * HTML. getFromBank reads the fields named in UnionPayUtils.notifyVo, verifies the signature with
 * the configured key, and on success with a matching amount marks the stored record as paid. Both
 * methods report problems by returning a message string; refund and query return null.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.unionpayutil.UnionPayUtils;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Fields hold defaults that getPayHTML overwrites from configuration on each call, so values read
 * in one call stay on the instance for the next.
 */
public class UnionPayRealPay extends AbstractPayInterface {
		
	private String version="1.0.0";  //版本号
	public final static String charset="UTF-8";// 编码格式
	private String gateWay="https://www.epay.lxdns.com/UpopWeb/api/Pay.action"; //前台网关地址
	private String backStagegateWay="https://www.epay.lxdns.com/UpopWeb/api/BSPay.action "; //后台网关地址
	private String queryUrl="https://www.epay.lxdns.com/UpopWeb/api/Query.action"; //查询地址
	private String merId="";  //商户代码
	private String merAbbr="";  //商户简称
	private String merFrontEndUrl="";  //商户返回页面地址
	private String merBackEndUrl="";  //商户接收支付业务后台请求
	public final static String signType="MD5";// 签名方式
	private String securityKey="";// key 
	private String signature="signature"; // 签名验证
	private String signMethod="signMethod";// 签名方法
	private String transType="01"; // 交易类型
	private String origQid="";  //原始交易流水
	private String acqCode="";  //收单机构代码
	private String merCode="";  //商户类别
	private String commodityUrl="";  // 商品URL
	private String commodityName="";  // 商品名称
	private String commodityUnitPrice="";  // 商品单价
	private String commodityQuantity="";  // 商品数量
	private String commodityDiscount="";  // 商品折扣
	private String transferFee="";  //运输费用
	
	private String orderNumber="";  //订单号
	private String orderAmount="";  //订单金额
	private String orderCurrency="156";  //交易币种
	private String orderTime="";  //交易时间
	private String customerIp="";  //IP地址
	private String customerName="";  //用户名称
	private String defaultPayType="";  //默认支付方式
	private String defaultBankNumber="";  //默认银行卡支付  
	private String transTimeout="";  //交易超时时间
	private String merReserved="";  //保留字段
	
	/**
	 * Button image defaults, used when no positive width or height is configured.
	 */
	private String icon="images/btn_pay.gif";  //支付方式的选择按扭图标
	private int icon_width=162;  //支付方式的选择按扭图标宽度
	private int icon_height=36;  //支付方式的选择按扭图标高度

	@Override
	public String getPayHTML(JSONObject jRealPayRec) throws Exception {
		String html = "";
		String msg = "";
		
		try{
			// getString throws when paymentId is absent, which lands in the catch below and
			// returns the generic parameter message.
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jRealPayRec.getString("paymentId"));
			// An empty map means the channel has no configuration at all, answered by the message
			// in the else branch.
			if(hm.size()>0){
		    	// Each required key is checked in turn and the first missing one returns its own
		    	// message, so later keys are not read.
		    	if(hm.containsKey("gateWay")){
			    	gateWay = (String) hm.get("gateWay");//银联支付网关地址
			    }else{
			    	msg = "支付网关地址参数gateWay没有配置，请与管理员联系！";
			    	return msg;
			    }
		    	
		    	if(hm.containsKey("merId")){
		    		merId = (String) hm.get("merId");
		    	}else{
		    		msg = "服务类型参数merId没有配置，请与管理员联系！";
			    	return msg;
		    	}
		    	
		    	if(hm.containsKey("merFrontEndUrl")){
		    		merFrontEndUrl = (String) hm.get("merFrontEndUrl");
		    	}else{
		    		msg = "服务类型参数merFrontEndUrl没有配置，请与管理员联系！";
			    	return msg;
		    	}
		    	
		    	if(hm.containsKey("merBackEndUrl")){
		    		merBackEndUrl = (String) hm.get("merBackEndUrl");
		    	}else{
		    		msg = "服务类型参数merBackEndUrl没有配置，请与管理员联系！";
			    	return msg;
		    	}
		    	
		    	//对merFrontEndUrl、merBackEndUrl两个路径取正确值
		    	merFrontEndUrl = PaymentUtil.getHttpUrl(merFrontEndUrl,"/payment");
		    	if(StringUtils.isBlank(merFrontEndUrl)){
		    		msg = "参数merFrontEndUrl配置不正确，请与管理员联系！";
			    	return msg;
		    	}
		    	merBackEndUrl = PaymentUtil.getHttpUrl(merBackEndUrl,"/payment");
		    	if(StringUtils.isBlank(merBackEndUrl)){
		    		msg = "参数merBackEndUrl配置不正确，请与管理员联系！";
			    	return msg;
		    	}
		    	
		    	if(hm.containsKey("securityKey")){
		    	    securityKey = (String) hm.get("securityKey");
		    	}else{
		    		msg = "服务类型参数securityKey没有配置，请与管理员联系";
			    	return msg;
			    }
		    	
		    	
		    	if(hm.containsKey("icon")){
		    	    icon = (String) hm.get("icon") ;  //支付方式的选择按扭图标
		       }else{
		    	   msg = "支付按扭图标url没有配置，请与管理员联系";
			       return msg;
			    }
		    	
		    	// Only a parsed value above zero replaces the width, so a configured "0" leaves
		    	// 162 in place.
		    	if(hm.containsKey("icon_width")){
					String strIcon_width = (String) hm.get("icon_width");
					int icon_widthTmp = Util.parseInt(strIcon_width);
					if (icon_widthTmp > 0)
						icon_width = icon_widthTmp;
				}
		    	
		    	if(hm.containsKey("icon_height")){
					String strIcon_height = (String) hm.get("icon_height");
					int icon_heightTmp = Util.parseInt(strIcon_height);
					if (icon_heightTmp > 0)
						icon_height = icon_heightTmp;
				}
		    	
		    	// The keys from here on are optional and only override the field when present.
		    	if(hm.containsKey("productUrl")){
		    		commodityUrl = (String) hm.get("productUrl");//商户实际支付的商品页面URL		
		    	}		    	
		    	if(hm.containsKey("version")){
		    		version = (String) hm.get("version") ; //版本号
		    	}
		    	if(hm.containsKey("merAbbr")){
		    		merAbbr = (String) hm.get("merAbbr");
		    	}
		    	if(hm.containsKey("transType")){
		    		transType = (String) hm.get("transType") ; // 交易类型
		    	}
		    	if(hm.containsKey("transTimeout")){
		    		transTimeout = (String) hm.get("transTimeout");  //交易超时时间
		    	}
		    	if(hm.containsKey("defaultPayType")){
		    		defaultPayType = (String) hm.get("defaultPayType");  //默认支付方式
		    	}
		    	if(hm.containsKey("defaultBankNumber")){
		    		defaultBankNumber = (String) hm.get("defaultBankNumber");  //默认银行卡支付
		    	}
		    	orderNumber = jRealPayRec.optString("outerId");  //订单号
		    	// optLong yields 0 when needPayMoneyAmount is missing, so the amount string
		    	// becomes "0"; the same unit is compared with settleAmount in getFromBank.
		    	orderAmount = String.valueOf(jRealPayRec.optLong("needPayMoneyAmount")); //订单金额
		    	// Timestamp taken at call time as 14 digits, e.g. yyyyMMddHHmmss gives
		    	// 20240101093005 style values.
		    	orderTime = DateUtil.getStringDate(System.currentTimeMillis(),"yyyyMMddHHmmss");  //交易时间
		    	customerIp = jRealPayRec.optString("ip");  //客户IP地址
		    	// optString returns "" for a missing ip, replaced here by the loopback address.
		    	if("".equals(customerIp)){
		    		customerIp = "127.0.0.1";
		    	}
		    	
		    	// Values are passed by position with no names, so inserting or reordering entries
		    	// shifts which value each slot carries.
		    	String valueVo[] = {version,charset,transType,origQid,merId,merAbbr,acqCode,merCode,commodityUrl,
		    			commodityName,commodityUnitPrice,commodityQuantity,commodityDiscount,transferFee,
		    			orderNumber,orderAmount,orderCurrency,orderTime,customerIp,customerName,defaultPayType,
		    			defaultBankNumber,transTimeout,merFrontEndUrl,merBackEndUrl,merReserved};
		    	
			    // The icon path is prefixed with "../" and the width and height go into inline CSS
			    // as pixels.
			    String submitBut = "<input type='submit' id='unionPayButton' class='unionPayButton' value='' style='border:0px;background:url(../"+icon+"); width:"+icon_width+"px;height:"+icon_height+"px;cursor:pointer;'/>";	
				html= new UnionPayUtils().createPayHtml(valueVo,gateWay,securityKey,defaultBankNumber,submitBut);
				
			} else{
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}
		
			
		}catch(Exception e){
			msg = "支付接口参数有误，请与管理员联系";
			e.printStackTrace();
			return msg;
		}
		return html;
	}

	@Override
	public String getFromBank(HttpServletRequest request,JSONObject realPayRec, String strMs, String signMs) throws Exception {
	
	String errorMsg = "";
	try{
		// The key is looked up again per notification because the signature must be checked
		// against the merchant's current securityKey.
		ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(realPayRec.getString("paymentId"));
		if(hm.size()>0){
			if(hm.containsKey("securityKey")){
	    	    securityKey = (String) hm.get("securityKey");
	    	    // resArr mirrors notifyVo index for index; parameters absent from the request stay
	    	    // null.
	    	    String resArr[] = new String[UnionPayUtils.notifyVo.length]; // 要验证的参数
	    		String param_signature = "";// 银联返回签名验证信息
	    		String param_signMethod = ""; // 银联返回签名加密方法
	    		
	    		// 通知返回来的参数数组
		    	for (int i = 0; i < UnionPayUtils.notifyVo.length; i++) {
		    		resArr[i] = request.getParameter(UnionPayUtils.notifyVo[i]);
		    	}
		    	
		    	param_signature = request.getParameter(signature);
		    	param_signMethod = request.getParameter(signMethod);
		    	// The signature and method come from the request itself and are checked against
		    	// the fields collected above.
		    	Boolean signatureCheck = new UnionPayUtils().checkSign(resArr,param_signMethod,param_signature,securityKey);
		    	if(signatureCheck){
		    		// Slot 10 of the notification fields is treated as the response code; only
		    		// "00" leads to updating the record.
		    		if("00".equals(resArr[10])){
		    			String tranSerialNo = request.getParameter("qid");  //获取保存银联返回的流水号
		    			String amt = request.getParameter("settleAmount");  //获取保存银联返回的交易金额
						// A missing or non-numeric settleAmount throws NumberFormatException,
						// which the catch turns into the generic notification message.
						long LAmount = Long.parseLong(amt);  //获取保存银联返回的交易金额
						// Amounts must match exactly, e.g. 1000 against 1000 proceeds while 999
						// against 1000 leaves the record unchanged.
						if(LAmount != realPayRec.optLong("needPayMoneyAmount")){
							errorMsg = "支付金额与订单金额不一致，请与管理员联系";
						}else{
							String id = realPayRec.optString("id");
							// The bank serial number and paid amount are written into the JSON
							// first so the bean built from it carries them.
							realPayRec.put("bankSN",tranSerialNo);
							BigDecimal amountBigDec = new BigDecimal(LAmount);
							realPayRec.put("paidMoneyAmount",amountBigDec);
							
							// The JSON is serialized to UTF-8 bytes and mapped onto RealPayRecord,
							// then state and paid time are set before saving by id.
							RealPayRecord rpr = (RealPayRecord) Util.bytesToBean(realPayRec.toString().getBytes("utf-8"),RealPayRecord.class);
							rpr.setPayState("paid");
							rpr.setPaidTime(System.currentTimeMillis());
							
							IsoneModulesEngine.realPayRecordService.updateRealPayRecord(id, rpr);
						}
		    		}else{
		    			errorMsg = "支付失败，响应码为："+resArr[10];
		    		} 
		    	}else{
		    		// Slot 11 of the notification fields is shown as the failure reason.
		    		errorMsg = "签名不通过，失败原因："+resArr[11];
		    	}
		   
	    	}else{
	    		errorMsg = "服务类型参数securityKey没有配置，请与管理员联系";
	    	}   	
		}
		else{
			errorMsg = "ERROR2，支付接口参数没有配置，请与管理员联系";
		}		
	}catch(Exception e){
		e.printStackTrace();
		errorMsg = "数据通知处理失败，请与管理员联系";
		return errorMsg;
	}
	// An empty string means the notification was accepted and the record updated.
	return errorMsg;
}

	/**
	 * Returns null without building any refund request.
	 */
	@Override
	public JSONObject refund(JSONObject jPayRec)throws Exception {
		
		return null;
	}

	/**
	 * Returns null without contacting the query address.
	 */
	@Override
	public JSONObject query(JSONObject jPayRec)throws Exception {
		
		return null;
	}
}
