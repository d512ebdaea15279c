/*
 * Connects orders to an online payment gateway: it builds a signed HTML payment form, checks the
 * bank's payment notification and marks the pay record paid, sends signed XML refund requests and
 * records their outcome, and queues background tasks for status queries and statement downloads.
 * Each entry point reads the merchant's parameters for a payment id into the instance fields
 * (merchant code, key paths, query URL and so on), so those fields carry values from one call to
 * the next on the same object. getPayHTML stores the order date on the pay record and then calls
 * query, which hands that date to the payment query task. A refund the bank reports as still
 * processing is queued for the refund query task.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.crbank.netpay.query.XmlSignSecurity;
import com.crbank.netpay.sign.NetpaySignature;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.util.FileReaderUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.HuaRunEPayAccountFileDownloadTask;
import net.taltevan.isone.modules.payment.tradequerytask.HuaRunEPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.HuaRunERefundQueryTask;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;

public class HuaRunEPayRealPay extends AbstractPayInterface {
	
	
	private String gateWay;//请求地址
	private String merCode;//商户代码
	/**
	 * These defaults are used unless getPayHTML finds an override in the payment parameters.
	 * Because they are instance fields, an override stays in place for later calls on the same
	 * object.
	 */
	private String traderType="0";//交易方式
	private String charge="01";//支付方式
	private String channel="0";//支付渠道
	private String currency="CNY";//币种
	private String backUrl;//商户回调地址
	private String privateKeyPath;//商户私钥
	private String privateKeyPwd;//商户私钥密码
	private String publicKeyPath;//银行公钥
	/**
	 * Never read from configuration; the same algorithm signs the payment form and verifies the
	 * form-style notification in getFromBank.
	 */
	private String algorithm = "SHA1withRSA";//签名算法
	private String subMerName = "示例商户";//二级商户名称

	
	/**
	 * Besides feeding the query tasks, refund also posts its signed XML request to this address.
	 */
	private String queryUrl = "";//查询地址
	

	/**
	 * Returns the form HTML on success, or a plain error message when a required parameter is
	 * missing or an exception is thrown. Both come back as a String, so a caller can only tell
	 * them apart by content. The finally block writes the log for every outcome, early returns
	 * included.
	 */
	@Override
	public String getPayHTML(JSONObject jRealPayRec) throws Exception {
		
		StringBuffer bufferLogs = new StringBuffer(" 华润E付支付接口开始:\n");
		StringBuffer html = new StringBuffer();
		String msg = "";
		try{
			String paymentId = jRealPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// Required keys are checked one at a time, and the first one missing ends the call
			// with its own message. The optional keys further down only override the field
			// defaults.
			if(hm.size()<=0){
				bufferLogs.append("支付接口参数没有配置，请与管理员联系\n");
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}
			
			//请求地址
			if(!hm.containsKey("gateWay")){
				bufferLogs.append("参数gateWay没有配置，请与管理员联系\n");
				msg = "参数gateWay没有配置，请与管理员联系";
				return msg;
			}
			gateWay = (String)hm.get("gateWay");
			
			//商户代码
			if(!hm.containsKey("merCode")){
				bufferLogs.append("参数merCode没有配置，请与管理员联系\n");
				msg = "参数merCode没有配置，请与管理员联系";
				return msg;
			}
			merCode = (String)hm.get("merCode");
			
			//商户回调地址
			if(!hm.containsKey("backUrl")){
				bufferLogs.append("参数backUrl没有配置，请与管理员联系\n");
				msg = "参数backUrl没有配置，请与管理员联系";
				return msg;
			}
			backUrl = (String)hm.get("backUrl");
			
			// The configured value is rewritten with a "/payment" path. The blank check comes
			// after the rewrite so that it judges the URL that is actually signed and posted.
			String httpUrl = PaymentUtil.getHttpUrl(backUrl,"/payment");
			backUrl = httpUrl;
			
			if(StringUtils.isBlank(backUrl)){
				bufferLogs.append("参数backUrl没有配置，请与管理员联系\n");
				msg = "参数backUrl没有配置，请与管理员联系！";
				return msg;
			}
			
			//商户私钥路径
			if(!hm.containsKey("privateKeyPath")){
				bufferLogs.append("参数privateKeyPath没有配置，请与管理员联系\n");
				msg = "参数privateKeyPath没有配置，请与管理员联系";
				return msg;
			}
			privateKeyPath = (String)hm.get("privateKeyPath");
			
			//商户私钥密码
			if(!hm.containsKey("privateKeyPwd")){
				bufferLogs.append("参数privateKeyPwd没有配置，请与管理员联系\n");
				msg = "参数privateKeyPwd没有配置，请与管理员联系";
				return msg;
			}
			privateKeyPwd = (String)hm.get("privateKeyPwd");
			
			//银行公钥路径
			if(!hm.containsKey("publicKeyPath")){
				bufferLogs.append("参数publicKeyPath没有配置，请与管理员联系\n");
				msg = "参数publicKeyPath没有配置，请与管理员联系";
				return msg;
			}
			publicKeyPath = (String)hm.get("publicKeyPath");
			
			//查询地址
			if(!hm.containsKey("queryUrl")){
				bufferLogs.append("参数queryUrl没有配置，请与管理员联系\n");
				msg = "参数queryUrl没有配置，请与管理员联系";
				return msg;
			}
			queryUrl = (String)hm.get("queryUrl");
			
			//交易方式
			if(hm.containsKey("traderType")){
				traderType = (String)hm.get("traderType");
			}
			
			//支付渠道
			if(hm.containsKey("channel")){
				channel = (String)hm.get("channel");
			}
			
			//支付方式
			if(hm.containsKey("charge")){
				charge = (String)hm.get("charge");
			}
			
			//二级商户名称
			if(hm.containsKey("subMerName")){
				subMerName = (String)hm.get("subMerName");
			}
			
			
			JSONObject jOrder = new JSONObject();
			String orderIds = jRealPayRec.optString("orderIds");
			// Only the first id of a comma-separated list is used: "A1,A2" looks up A1. An unknown
			// order becomes an empty JSONObject, so the delivery, alias and seller helpers below
			// get an object rather than null.
			if(StringUtils.isNotBlank(orderIds) && orderIds.split(",").length > 0 ){
				String orderId = orderIds.split(",")[0];
				jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
				if(jOrder == null){
					jOrder = new JSONObject();
				}
			}
			String userCode = jRealPayRec.optString("userId");//商户用户代码
			long currTime = System.currentTimeMillis();
			String currTimeStr = DateUtil.getStringDate(currTime,"yyyyMMddHHmmss");
			// Built from the merchant code, the user code, the 14-digit timestamp and 3 random
			// digits. Two requests from the same user within one second can differ only in the
			// random part.
			String logonId = merCode + userCode + currTimeStr + RandomStringUtils.randomNumeric(3);//商户用户登录名：商户号+商户用户代码+当前时间+3位随机数
			long createTime = jRealPayRec.optLong("createTime");
			String orderDate = DateUtil.getStringDate(createTime,"yyyyMMddHHmmss");
			String orderId = jRealPayRec.optString("outerId");
			// needPayMoneyAmount is held in the record's stored unit, and getFromBank later
			// compares it with the returned amount after multiply100; here it is turned into the
			// money string that the gateway expects.
			String allAmount = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));//交易总金额
			String goodsRess = "";
			JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
			if(jDeliveryInfo!=null){
				goodsRess = jDeliveryInfo.optString("regionPath")+jDeliveryInfo.optString("address");
			}
			
			String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
			String remark = orderAliasCode;
			// The seller id becomes the sub-merchant code of the only sub-order sent.
			String merchantId = OrderUtil.getSellerId(jOrder);
			
			/**
			 * orderNo组装： 
			 * 1、按子订单格式组装JSONArray（含商品items）
			 * 2、使用apache base64编码
			 */
			JSONObject subOrderInfo = new JSONObject();
			// orderNo carries a JSON array with exactly one sub-order and one item, Base64-encoded
			// from its UTF-8 bytes. It is posted in the form but is not part of the signed string
			// below.
			subOrderInfo.put("submerCode", merchantId);
			subOrderInfo.put("submerName", subMerName);
			subOrderInfo.put("orderNo", orderId);
			subOrderInfo.put("amount", allAmount);
			subOrderInfo.put("remark", remark);
			JSONObject jItem = new JSONObject();
			jItem.put("goodsName", orderAliasCode);
			jItem.put("goodsType", "订单");
			JSONArray jItemArray = new JSONArray();
			jItemArray.put(jItem);
			subOrderInfo.put("items", jItemArray);
			JSONArray subOrderInfoArray = new JSONArray();
			subOrderInfoArray.put(subOrderInfo);
			String subPayInfoStr = subOrderInfoArray.toString();
			byte[] subOrderInfoByte = subPayInfoStr.getBytes("utf-8");
			String orderNo = Base64.encodeBase64String(subOrderInfoByte);//总店订单信息
			
			/**
			 * signData: 
			 * 1、用#连接商户代码、商户用户代码、商户用户登录名、交易方式、支付方式、支付渠道、币种、
			 *    订单号、交易总金额、订单时间、物流地址、商户返回地址、备注
			 * 2、使用商户私钥按algorithm签名
			 */
			String strData = merCode + "#" 
					+ userCode + "#" 
					+ logonId + "#" 
					+ traderType + "#"
					+ charge + "#"
					+ channel + "#" 
					+ currency + "#" 
					+ orderId + "#" 
					+ allAmount + "#" 
					+ orderDate + "#" 
					+ goodsRess + "#" 
					+ backUrl + "#" 
					+ remark;
			NetpaySignature nps = new NetpaySignature();
			// Signs with the merchant private key file and its password; an unreadable key throws,
			// and the catch turns that into an error message.
			String signedData = nps.sign(algorithm, strData, privateKeyPath, privateKeyPwd);
			
			// Every value the signature covers is posted under its own name, with the remark sent
			// as remark1. The customer identity fields are posted empty.
			html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" +gateWay+ "\"/>");
			html.append("<input type = \"hidden\" name = \"merCode\" value = \""+merCode+"\"/>");
			html.append("<input type = \"hidden\" name = \"userCode\" value = \""+userCode+"\"/>");
			html.append("<input type = \"hidden\" name = \"logonId\" value = \""+logonId+"\"/>");
			html.append("<input type = \"hidden\" name = \"userName\" value =''/>");
			html.append("<input type = \"hidden\" name = \"certType\" value =''/>");
			html.append("<input type = \"hidden\" name = \"certNo\" value =''/>");
			html.append("<input type = \"hidden\" name = \"mobileNo\" value =''/>");
			html.append("<input type = \"hidden\" name = \"mailBox\" value =''/>");
			html.append("<input type = \"hidden\" name = \"staffType\" value =''/>");
			html.append("<input type = \"hidden\" name = \"traderType\" value = \""+traderType+"\"/>");
			html.append("<input type = \"hidden\" name = \"charge\" value = \""+charge+"\"/>");
			html.append("<input type = \"hidden\" name = \"channel\" value = \""+channel+"\"/>");
			html.append("<input type = \"hidden\" name = \"currency\" value = \""+currency+"\"/>");
			html.append("<input type = \"hidden\" name = \"orderId\" value = \""+orderId+"\"/>");
			html.append("<input type = \"hidden\" name = \"allAmount\" value = \""+allAmount+"\"/>");
			html.append("<input type = \"hidden\" name = \"orderNo\" value = \""+orderNo+"\"/>");
			html.append("<input type = \"hidden\" name = \"orderDate\" value = \""+orderDate+"\"/>");
			html.append("<input type = \"hidden\" name = \"goodsRess\" value = \""+StringEscapeUtils.escapeHtml(goodsRess)+"\"/>");
			html.append("<input type = \"hidden\" name = \"remark1\" value = \""+remark+"\"/>");
			html.append("<input type = \"hidden\" name = \"backUrl\" value = \""+backUrl+"\"/>");
			html.append("<input type = \"hidden\" name = \"signData\" value = \""+signedData+"\"/>");
			html.append("<input type=\"submit\" value=\"提交付款\"/>");
			html.append("</form>");
			
			// Must be set before query runs: query reads orderDate from this record to build the
			// queued query. Its JSON result is ignored here, because query catches its own
			// exceptions and reports them in its return value.
			jRealPayRec.put("orderDate", orderDate);
			query(jRealPayRec);
			
			bufferLogs.append("请求报文是:\n").append(html).append("\n请求结束");
		}catch(Exception e){
			e.printStackTrace();
			msg = "支付接口参数有误:"+e.getMessage()+"请与管理员联系";
			bufferLogs.append("支付接口参数有误:"+e.getMessage()+"请与管理员联系");
			return msg;
		}finally {
			PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
		}
		return html.toString();
	}

	/**
	 * Returns an empty string when the payment is accepted and the record has been updated, and an
	 * error message in every other case. Two notification shapes are handled: form parameters, or
	 * a map already placed on the request as the "returnDataMap" attribute.
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs,String signMs) throws Exception {

		String errorMsg = "";
		try{
			String paymentId = jRealPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			if(hm.size()>0){
				if(hm.containsKey("publicKeyPath")){
					publicKeyPath = (String)hm.get("publicKeyPath");
					
					String bankId ="";
					String tranCode="";
					String serialNo="";
					String orderId="";
					String allAmount="";
					String currency="";
					String transState="";
					String transferTime="";
					String cardType="";
					String hostDate="";
					String errorCode="";
					String reqErrorMsg="";
					String signData="";
					long LAmount = 0 ;
					
					// With no map attribute present, the notification is read from request
					// parameters and verified with NetpaySignature; otherwise the map's orgData
					// XML is verified with XmlSignSecurity.
					Map<String,String> returnDataMap = (Map<String,String>)request.getAttribute("returnDataMap");
					if(returnDataMap==null){
						bankId = request.getParameter("bankId");//银行ID
						tranCode = request.getParameter("tranCode");//交易代码
						serialNo = request.getParameter("serialNo");//通道交易唯一流水号
						orderId = request.getParameter("orderId");//支付网关交易号
						allAmount = request.getParameter("allAmount");//交易金额,单位:元
						currency = request.getParameter("currency");//交易币种
						transState = request.getParameter("transState");//交易状态
						transferTime = request.getParameter("transferTime");//交易时间
						cardType = request.getParameter("cardType");//卡号类型
						hostDate = request.getParameter("hostDate");//主机日期
						errorCode = request.getParameter("errorCode");//错误码
						reqErrorMsg = request.getParameter("errorMsg");//错误信息
						String remark1 = request.getParameter("remark1");//商户自定义信息数据包
						signData = request.getParameter("signData");//签名信息
						// The verification string joins these 12 values with '#' in the gateway's
						// order. remark1 is read but does not take part in the check.
						String strData = bankId + "#" +
								tranCode + "#" +
								serialNo + "#" +
								orderId + "#" +
								allAmount + "#" + 
								currency + "#" +
								transState + "#" +
								transferTime + "#" +
								cardType + "#" + 
								hostDate + "#" +
								errorCode + "#" +
								reqErrorMsg;
						NetpaySignature nps = new NetpaySignature();
						boolean attestation = nps.verify(algorithm, strData, signData, publicKeyPath);
						if(!attestation){
							errorMsg = "返回参数验签不通过，请与管理员联系！";
							return errorMsg;
						}
						// The gateway order id must equal the record's outerId, which getPayHTML
						// sent as orderId.
						if(!StringUtils.equals(orderId, jRealPayRec.optString("outerId"))){
							errorMsg = "返回订单号与支付记录不一致，请与管理员联系！";
							return errorMsg;
						}
						// Converts the returned amount so it can be compared with
						// needPayMoneyAmount; paidMoneyAmount below is noted as being in fen.
						LAmount = PriceUtil.multiply100(allAmount);
					}else{
						String orgData = returnDataMap.get("orgData");
						// The XML check also needs the merchant private key and its password,
						// which the form-style check does not.
						privateKeyPath = (String)hm.get("privateKeyPath");//商户私钥路径
						privateKeyPwd = (String)hm.get("privateKeyPwd");//商户私钥密码
						XmlSignSecurity xps = new XmlSignSecurity();
						boolean attestation = xps.BSValidate(orgData, "utf-8", "PKCS12", privateKeyPath, privateKeyPwd, publicKeyPath);
						if(!attestation){
							errorMsg = "返回参数验签不通过，请与管理员联系！";
							return errorMsg;
						}
						transState = returnDataMap.get("transferState");
						serialNo = returnDataMap.get("serialNo");
						hostDate = returnDataMap.get("hostDate");
						transferTime = returnDataMap.get("transferTime");
						String amount = returnDataMap.get("amount");
						LAmount = PriceUtil.multiply100(amount);
					}
					
					// Only "99" (failed) and "50" (processing) stop here. Every other state value
					// goes on to the amount check and, if the amount matches, is treated as paid.
					if(StringUtils.equals("99", transState)){
						errorMsg = "支付失败，状态码为:"+transState ;
						return errorMsg;
					}else if(StringUtils.equals("50", transState)){
						errorMsg = "支付处理中，状态码为:"+transState ;
						return errorMsg;
					}
					
					if(LAmount != jRealPayRec.optLong("needPayMoneyAmount")){
						errorMsg = "返回金额与支付金额不一致，请与管理员联系！";
						return errorMsg;
					}
					
					String id = jRealPayRec.optString("id");
					String tranSerialNo = serialNo;//通道交易流水号
					
					jRealPayRec.put("bankSN", tranSerialNo);
					BigDecimal amountBigDec = new BigDecimal(LAmount);
					jRealPayRec.put("paidMoneyAmount",amountBigDec);//金额已转换为分
					
					// The updated JSON is turned into a RealPayRecord bean, which is then marked
					// paid with the bank's transfer time, parsed as yyyyMMddHHmmss, before being
					// saved under the record id.
					RealPayRecord rpr = (RealPayRecord) Util.bytesToBean(jRealPayRec.toString().getBytes("utf-8"), RealPayRecord.class);
					long transferTimeL = DateUtil.getDateTimeFormatByString(transferTime, "yyyyMMddHHmmss").getTime();
					rpr.setPayState("paid");
					rpr.setPaidTime(transferTimeL);
				    IsoneModulesEngine.realPayRecordService.updateRealPayRecord(id, rpr);
					return errorMsg;
				}else{
					errorMsg = "参数publicKeyPath没有配置，请与管理员联系！";
					return errorMsg;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			errorMsg = "数据通知处理异常,请与管理员联系,原因为："+e.getMessage();
			return errorMsg;
		}
		// Reached only when no parameters exist for the payment id.
		errorMsg = "支付接口参数没有配置，请与管理员联系";
		return errorMsg;
	}

	
	/**
	 * Always returns a JSON object with success and msg. A refund the bank has already completed,
	 * or one that an earlier call marked state "1", reports success. The bank's error reply and
	 * the final success both update the stored refund document before returning. The finally block
	 * logs against jRefundRec, which is replaced at the refund document lookup, so the log goes to
	 * the stored record or gets null when that record is missing.
	 */
	@Override
	public JSONObject refund(JSONObject jRefundRec) throws Exception {
		
		JSONObject jResult = new JSONObject();
		StringBuffer bufferLogs = new StringBuffer();
		
		try{
			
			long currTime = System.currentTimeMillis();
			String realPayRecId = jRefundRec.optString("realPayRecId");
			
			bufferLogs.append(DateUtil.getLongDate(currTime))
			.append(" 华润E付退款开始,支付Id为"+realPayRecId+"\n");
			
			if(StringUtils.isBlank(realPayRecId)){
				bufferLogs.append("退款信息参数realPayRecId不存在\n");
				return getReturnInfo(false,"退款信息缺少参数 realPayRecId ，请与管理员联系！");
			}
			// The id on the refund request is mapped to the internal pay record id before the
			// record is loaded.
			String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
			if(StringUtils.isBlank(realPayRecInnerId)){
				bufferLogs.append("找不到对应的支付记录ID\n");
				return getReturnInfo(false,"找不到 realPayRecId:"+realPayRecId+"对应的支付记录，请与管理员联系！");
			}
			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
			if(rpr==null){
				bufferLogs.append("支付记录不存在\n");
				return getReturnInfo(false,"找不到支付记录ID是:"+realPayRecInnerId+"对应的支付记录，请与管理员联系！");
			}
			String paymentId = rpr.getPaymentId();
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			
			// Unlike getPayHTML, there are no presence checks here; a missing key leaves the field
			// null, and the failure appears later in signing or posting.
			merCode = (String)hm.get("merCode");//商户代码
			privateKeyPath = (String)hm.get("privateKeyPath");//商户私钥路径
			privateKeyPwd = (String)hm.get("privateKeyPwd");//商户私钥密码
			publicKeyPath = (String)hm.get("publicKeyPath");//银行公钥路径
			queryUrl = (String)hm.get("queryUrl");//查询地址
			
			long createTime = rpr.getCreateTime();//支付记录创建时间
			String currentTime = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
			
			// 14 timestamp digits plus 4 random digits give an 18-character serial number. It is
			// sent with the request, and when the refund is still processing it is also given to
			// the query task together with the date.
			String serialNo = currentTime + RandomStringUtils.randomNumeric(4);//退款请求流水号
			String date = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");//请求日期，精确至秒
			// Both the merchant order id and the head-office order number are the refund's
			// realPayRecId.
			String orderId = realPayRecId;//交易商户订单号
			String orderNo = realPayRecId;//总店订单号
			// Converts the refund money from the record's stored unit to the money string placed
			// in the XML.
			String amount = PriceUtil.divide100(jRefundRec.optLong("money"));//退款金额
			String orderDate = DateUtil.getStringDate(createTime, "yyyyMMddHHmmss");//订单日期时间，精确至秒
			String remark_ = jRefundRec.optString("remark");//退款说明
			
			/**
			 * messageId：
			 * 	退款请求报文唯一标志
			 */
			String messageId = Util.getUUID();
			bufferLogs.append("报文messageId为"+messageId+"\n");
			String refundRecId = jRefundRec.optString("id");//退款记录信息ID
			String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);//退款单Id
			
			bufferLogs.append("退款记录refundRecId为"+refundRecId+"\n");
			bufferLogs.append("退款单refundDocId为"+refundDocId+"\n");
			JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
			if (jRefundDoc == null) {
				bufferLogs.append("退款单不存在\n");
				return getReturnInfo(false,"退款失败,找不到退款单ID是:"+refundDocId+"的退款单");
			}
			
			JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
			// From here on jRefundRec is the entry taken from the refund document's refundInfo,
			// not the object passed in, so the state changes below are made on that entry.
			jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
			if(jRefundRec==null){
				bufferLogs.append("退款记录不存在\n");
				return getReturnInfo(false,"退款记录不存在，id为"+refundRecId);
			}
			
			String state = jRefundRec.optString("state");
			// State "1" means the refund already succeeded. Later code sets "2" for processing and
			// "0" for failure.
			if(StringUtils.equals("1", state)){
				bufferLogs.append("已退款成功过\n");
				return getReturnInfo(true,"已退款成功，不需要再次发起退款请求");
			}
			
			StringBuilder srcData = new StringBuilder();
			srcData.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			srcData.append("<CRBank>");
			srcData.append("<Message id=\"").append(messageId).append("\">");
			srcData.append("<SREpq id=\"SREpq\">");
			srcData.append("<serialNo>").append(serialNo).append("</serialNo>");//退款请求流水号
			srcData.append("<date>").append(date).append("</date>");//请求日期
			srcData.append("<merCode>").append(merCode).append("</merCode>");//商户代码
			srcData.append("<orderId>").append(orderId).append("</orderId>");//交易商户订单号
			srcData.append("<orderNo>").append(orderNo).append("</orderNo>");//总店订单号
			srcData.append("<amount>").append(amount).append("</amount>");//退款金额
			srcData.append("<orderDate>").append(orderDate).append("</orderDate>");//订单日期时间
			srcData.append("<remark></remark>");//退款说明
			srcData.append("<remark1></remark1>");//备注信息
			srcData.append("</SREpq>");
			srcData.append("</Message>");
			srcData.append("</CRBank>");
			
			bufferLogs.append("请求报文为："+srcData.toString()+"\n");
			
			XmlSignSecurity xmlSign = new XmlSignSecurity();
			// netPaySign produces the signed message, which is posted as SOAP to queryUrl. A blank
			// reply fails before any parsing.
			String signDataSec = xmlSign.netPaySign(srcData.toString(), "utf-8", "PKCS12", privateKeyPath, privateKeyPwd, publicKeyPath);
			String result = HttpUtil.soapPost(queryUrl, signDataSec);
			
			if(StringUtils.isBlank(result)){
				bufferLogs.append("请求返回的数据为空\n");
				return getReturnInfo(false,"退款失败,返回数据为空:");
			}
			
			bufferLogs.append("请求返回的数据为 ").append(result+"\n");
			
			try{
				
				// The reply signature is checked before the XML is parsed, so an unverified body
				// is never read for its values.
				boolean isOk = xmlSign.netPayValidate(result, "utf-8", "PKCS12", privateKeyPath, privateKeyPwd, publicKeyPath);
				if (!isOk) {
					bufferLogs.append("返回参数验签不通过\n");
					return getReturnInfo(false,"返回参数验签不通过，请与管理员联系！");
				}
				// Newlines and tabs are removed before parsing so that element text read later
				// carries no layout whitespace.
				result = result.replaceAll("\n", "").replaceAll("\t", "");
				//禁止DOCTYPE，防止外部实体注入
				SAXReader reader = new SAXReader();
				// With this feature set, a reply containing a DOCTYPE declaration makes read
				// throw; the inner catch turns that into a failure result.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document doc = reader.read(new StringReader(result));
				Element rootEl = doc.getRootElement();
				Element messageEl = getSubElement(rootEl, "Message");
				if(messageEl==null){
					bufferLogs.append("返回参数节点Message不存在\n");
					return getReturnInfo(false,"退款失败,Message为空");
				}
				
				// An Error element means the bank did not complete the refund. "EPPE9999" marks it
				// as processing (state "2") and queues a later query; any other code marks it
				// failed (state "0"). Both branches save the refund document and return
				// success=false.
				Element errorEl = getSubElement(messageEl, "Error");//错误信息
				if (errorEl != null) {
					String errorCode = getSubElementText(errorEl, "errorCode");//错误码
					String errorMessage = getSubElementText(errorEl, "errorMessage");//错误信息
					String msg = "";
					if(StringUtils.equals("EPPE9999", errorCode)){
						//退款处理中
						msg = "退款处理中,状态码为" +errorCode +",返回信息为:"+errorMessage;
						jRefundRec.put("state", "2");
						
						//将退款记录加入查询队列
						String payInterfaceId = rpr.getPayInterfaceId();
						JSONObject jParam = new JSONObject();
						jParam.put("queryUrl", queryUrl);
						jParam.put("payInterfaceId", payInterfaceId);
						jParam.put("payRecId", realPayRecId);
						jParam.put("merCode", merCode);
						jParam.put("privateKeyPath", privateKeyPath);
						jParam.put("privateKeyPwd", privateKeyPwd);
						jParam.put("publicKeyPath", publicKeyPath);
						jParam.put("refundRec", jRefundRec);
						jParam.put("serialNo", serialNo);
						jParam.put("date", date);
						jParam.put("refundRecId", refundRecId);
						// The task gets everything it needs to re-sign and resend a query on its
						// own, including the original serialNo and date, and needs no further
						// instance state.
						HuaRunERefundQueryTask.addTaskQueue(jParam.toString());
						bufferLogs.append("退款处理中并加入退款查询队列成功\n");
						
					}else{
						//退款失败
						msg = "退款失败,状态码为" +errorCode +",错误信息为:"+errorMessage;
						jRefundRec.put("state", "0");
						bufferLogs.append(msg + "\n");
					}
					
					RefundOrderUpdateUtil.setRefundState(jRefundDoc,"u_sys");
					IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
					
					return getReturnInfo(false,msg);
				}
				
				// If the reply has no id attribute, attribute returns null and getValue throws;
				// the inner catch reports that as a processing error.
				String retMessageId = messageEl.attribute("id").getValue();
				if(!messageId.equals(retMessageId)){
					String error = "退款失败,返回数据的messageId:"+retMessageId+"与请求messageId:"+messageId+"不一致.";
					bufferLogs.append(error+"\n");
					return getReturnInfo(false,error);
				}
				
				Element sreEpsEl = getSubElement(messageEl, "SREps");
				if(sreEpsEl==null){
					String error = "退款失败,SREps为空";
					bufferLogs.append(error+"\n");
					return getReturnInfo(false,error);
				}
				
				//银行代码
				String bankId = getSubElementText(sreEpsEl, "bankId");
				//交易代码
				String tranCode = getSubElementText(sreEpsEl, "tranCode");
				//退款请求流水号
				String srcSerialNo = getSubElementText(sreEpsEl, "serialNo");
				//请求日期,精确至秒
				String srcDate = getSubElementText(sreEpsEl, "date");
				//商户代码
				String sreMerCode = getSubElementText(sreEpsEl, "merCode");
				//卡类型
				String cardType = getSubElementText(sreEpsEl, "cardType");
				//清算日期
				String settleDate = getSubElementText(sreEpsEl, "settleDate");
				//清算币种
				String settleCurrency = getSubElementText(sreEpsEl, "settleCurrency");
				//银行流水号
				String bankSerialNo = getSubElementText(sreEpsEl, "bankSerialNo");
				//银行返回时间
				String bankTime = getSubElementText(sreEpsEl, "bankTime");
				//交易状态
				String transState = getSubElementText(sreEpsEl, "transState");
				//错误代码
				String errorCode = getSubElementText(sreEpsEl, "errorCode");
				//错误信息
				String errorMsg = getSubElementText(sreEpsEl, "errorMsg");
				//备注信息
				String remark1 = getSubElementText(sreEpsEl, "remark1");
				
				// Only "90" counts as success. The bank serial number, settlement data and bank
				// time (parsed as yyyyMMddHHmmss) are stored, and the refunded amount is set equal
				// to the requested money.
				if(StringUtils.equals("90", transState)){
					jRefundRec.put("serialNo", bankSerialNo);
					jRefundRec.put("settleDate", settleDate);
					jRefundRec.put("settleCurrency", settleCurrency);
					long transferTimeL = DateUtil.getDateTimeFormatByString(bankTime, "yyyyMMddHHmmss").getTime();
					jRefundRec.put("state", "1");
					jRefundRec.put("refundOrderTime", transferTimeL);
					jRefundRec.put("money",jRefundRec.optLong("money"));
					jRefundRec.put("factRefundPrice", jRefundRec.optLong("money"));
					// When refundInfo is empty, the completed record is appended so that the saved
					// document still contains it.
					if(jRefundInfo.length()==0){
						jRefundInfo.put(jRefundRec);
					}
					jRefundDoc.put("refundInfo", jRefundInfo);
					
					RefundOrderUpdateUtil.setRefundState(jRefundDoc,"u_sys");
					IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
				
					jResult.put("success", true);
					jResult.put("msg", "退款成功");
					bufferLogs.append("退款成功\n");
					return jResult;
				}
				
				// Any other state fails without saving the refund document, so the stored record
				// keeps its previous state.
				String error = "退款失败,请联系管理员.错误代码:"+errorCode+",错误信息:"+errorMsg;
				bufferLogs.append(error+"\n");
				return getReturnInfo(false,error);
			}catch(Exception e){
				String error = "退款返回数据处理异常,请与管理员联系,原因为："+e.getMessage();
				bufferLogs.append(error+"\n");
				e.printStackTrace();
				return getReturnInfo(false,error);
			}
		}catch(Exception e){
			String error = "请求退款异常,请与管理员联系,原因为："+e.getMessage();
			bufferLogs.append(error+"\n");
			e.printStackTrace();
			return getReturnInfo(false,error);
		}finally{
			// Logging is wrapped in its own try: an exception thrown from a finally block would
			// replace the value already being returned.
			try{
				bufferLogs.append("^_^：系统处理数据结束\n");
				PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Only queues a status query and does not contact the gateway itself. outerId is sent as both
	 * payRecId and orderNo, and orderDate is whatever the record holds; getPayHTML sets it first.
	 */
	@Override
	public JSONObject query(JSONObject jRealPayRec) throws Exception {
		
		try{
			String paymentId = jRealPayRec.optString("paymentId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			queryUrl = (String)hm.get("queryUrl");
			merCode = (String)hm.get("merCode");//商户代码
			privateKeyPath = (String)hm.get("privateKeyPath");//商户私钥路径
			privateKeyPwd = (String)hm.get("privateKeyPwd");//商户私钥密码
			publicKeyPath = (String)hm.get("publicKeyPath");//银行公钥路径
			JSONObject jParam = new JSONObject();
			jParam.put("queryUrl", queryUrl);
			jParam.put("payInterfaceId", jRealPayRec.optString("payInterfaceId"));
			jParam.put("payRecId",jRealPayRec.optString("outerId"));
			jParam.put("orderNo", jRealPayRec.optString("outerId"));
			jParam.put("merCode", merCode);
			jParam.put("privateKeyPath", privateKeyPath);
			jParam.put("privateKeyPwd", privateKeyPwd);
			jParam.put("publicKeyPath", publicKeyPath);
			jParam.put("orderDate", jRealPayRec.optString("orderDate"));
			HuaRunEPayQueryTask.addTaskQueue(jParam.toString());
		}catch(Exception e){
			e.printStackTrace();
			return getReturnInfo(false,"出现异常,请联系管理员.异常信息:"+e.getMessage());
		}
		return getReturnInfo(true,"加入查询队列成功");
	}

	private JSONObject getReturnInfo(boolean success, String msg) throws Exception{
		JSONObject jResult = new JSONObject();
		jResult.put("success", success);
		jResult.put("msg", msg);
		return jResult;
	}
	
	/**
	 * Returns null when the parent or the child element is absent, so callers get null for a
	 * missing field rather than an exception.
	 */
	private String getSubElementText(Element parentEl,String tag)throws Exception{
		Element subEl = getSubElement(parentEl,tag);
		if(subEl==null){
			return null;
		}
		return subEl.getText();
	}
	
	/**
	 * A null parent is allowed, which lets lookups be chained without checks in between. dom4j's
	 * element(tag) returns the first child with that name, or null.
	 */
	private Element getSubElement(Element element,String tag)throws Exception{
		if(element==null||StringUtils.isBlank(tag)){
			return null;
		}
		return element.element(tag);
	}
	@Override
	public void downloadAccountFile(String paymentId, String date)throws Exception {
		// Nothing is queued, and nothing is reported, when either the payment id or the date is
		// blank.
		if(StringUtils.isNotBlank(paymentId )&& StringUtils.isNotBlank(date)){
			JSONObject jParam = new JSONObject();
			jParam.put("date", date);
			jParam.put("paymentId", paymentId);
			HuaRunEPayAccountFileDownloadTask.addTaskQueue(jParam.toString());
		}
	}
	
	
	@Override
	public List<String> getAccountFileContent(String payInterfaceId, String date,
			String type, String merchantId,
			String encoding) throws Exception {
		// Returns null at the first missing step: no file record, no fileId, or no internal path.
		// Otherwise the text is read from the internal path with the given encoding.
		JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId, date, type, merchantId);
		if(jAccountFile==null){
			return null;
		}
		String fileId = jAccountFile.optString("fileId");
		if(StringUtils.isBlank(fileId)){
			return null;
		}
		String fileUrl = IsoneBaseEngine.fileService.getInternalPath(fileId);
		if(StringUtils.isBlank(fileUrl)){
			return null;
		}
		return FileReaderUtil.readTextFromUrl(fileUrl, encoding);
	
	}
}
