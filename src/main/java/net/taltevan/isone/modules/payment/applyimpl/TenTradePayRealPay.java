/*
 * Implements one payment interface: it builds an HTML form that posts to the gateway request URL
 * for paying an order, and checks a payment notification, confirming it by a notify-id query
 * before marking the pay record paid. It also sends refund requests over HTTP POST and queues
 * status queries. Each entry point reads merchant settings from the parameter map stored for a
 * payment id, and several of them are written into instance fields. Key, partner and the charset
 * and signing settings are therefore state shared across calls on the same object, and query
 * reuses whatever key and partner an earlier call left there. Failures come back as text:
 * getPayHTML and getFromBank return a message string instead of throwing, and refund returns a
 * success and msg JSON pair.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.MD5Util;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.RequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.ResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.TenTradePayUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.client.ClientResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil.client.TenpayHttpClient;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.TenPayQueryTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TenTradePayRealPay extends AbstractPayInterface{
	/**
	 * Defaults used when the parameter map lacks these keys; getPayHTML and refund overwrite them
	 * from the map, and the new values stay on this instance for later calls.
	 */
	private String sign_type="MD5",service_version="1.0",input_charset="GBK",sign_key_index="1";
	/**
	 * Filled from the parameter map by getPayHTML, and partner also by getFromBank and refund;
	 * each stays null until one of these sets it.
	 */
	private String paygateway,bank_type,return_url,notify_url,partner;
	private String trade_mode="1";
	private String trans_type="1";
	private String agent_id="";
	private String agent_type="";
	private String seller_id="";
	/**
	 * Merchant signing key, set by getPayHTML and refund and read by query; getFromBank works with
	 * a local variable of the same name instead.
	 */
	private String key="";
	private String refund_url="";
	private String password="";
	private String refund_notiry_url = "";


	/**
	 * Returns either the form HTML or a plain message, so callers can tell them apart only by
	 * content. The required keys paygateway, partner, trade_mode and key are checked in that
	 * order, and the first missing one decides the message.
	 */
	@Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
		StringBuffer html  = new StringBuffer();
		String msg = "";
		try {
			String orderId = jRealPayRec.optString("orderIds");
			String paymentId = jRealPayRec.optString("paymentId");
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			
			// An unknown order id stops here, before any configuration is read.
			if(jOrder == null){
				msg = "参数传递有误，缺少orderId,请与管理员联系!";
				return msg;
			}
			
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// An empty map means nothing is configured for this payment id, which is reported
			// before the per-key checks.
			if(hm.size() <= 0){
				msg = "支付接口参数没有配置，请与管理员联系";
				return msg;
			}else{
				if(!hm.containsKey("paygateway")){
					msg = "参数paygateway没有配置，请与管理员联系！";
					return msg;
				}else{
					this.paygateway = (String)hm.get("paygateway");
				}
				if(!hm.containsKey("partner")){
					msg = "参数partner没有配置，请与管理员联系！";
					return msg;
				}else{
					this.partner = (String)hm.get("partner");
				}
				if(!hm.containsKey("trade_mode")){
					msg = "参数trade_mode没有配置，请与管理员联系！";
					return msg;
				}else{
					this.trade_mode = (String)hm.get("trade_mode");
				}
				if(!hm.containsKey("key")){
					msg = "参数key没有配置，请与管理员联系！";
					return msg;
				}else{
					this.key = (String)hm.get("key");
				} 
				// return_url is optional in the map; when absent the field keeps its earlier value
				// (null on a fresh instance), and the value is rejected only if getHttpUrl yields
				// a blank string.
				if(hm.containsKey("return_url")){
					this.return_url = (String)hm.get("return_url");
				}
				return_url = PaymentUtil.getHttpUrl(return_url, "/payment");
				if(StringUtils.isBlank(return_url)){
					msg = "参数return_url配置不正确，请与管理员联系！";
					return msg;
				}
				if(hm.containsKey("notify_url")){
					this.notify_url = (String)hm.get("notify_url");
				}
				// Same handling as return_url: a missing key is allowed, a blank result from
				// getHttpUrl is not.
				notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");
				if(StringUtils.isBlank(notify_url)){
					msg = "参数notify_url配置不正确，请与管理员联系！";
					return msg;
				}
				// These keys are optional; missing ones keep the field defaults or values left by
				// an earlier call on this instance.
				if(hm.containsKey("sign_type")){
					this.sign_type = (String)hm.get("sign_type");
				}
				if(hm.containsKey("input_charset")){
					this.input_charset = (String)hm.get("input_charset");
				}
				if(hm.containsKey("bank_type")){
					this.bank_type = (String)hm.get("bank_type");
				}
				if(hm.containsKey("trans_type")){
					this.trans_type = (String)hm.get("trans_type");
				}
				if(hm.containsKey("agent_id")){
					this.agent_id = (String)hm.get("agent_id");
				}
				if(hm.containsKey("agent_type")){
					this.agent_type = (String)hm.get("agent_type");
				}
				if(hm.containsKey("seller_id")){
					this.seller_id = (String)hm.get("seller_id");
				}
			}
			String attach = "";
			String buyer_id = "";
			String out_trade_no = "";
			String total_fee = "";
			String fee_type="1"; 
			String time_start = "";
			String time_expire = "";
			String transport_fee = "";
			String transport_desc = "";
			String product_fee = "";
			String goods_tag = "";
			
			out_trade_no = jRealPayRec.optString("outerId");//内部网络交易号
			// 商品名称
			StringBuffer productNameBuffer = new StringBuffer() ;
			// 订单中的所有商品信息
			JSONArray productItems = OrderUtil.getItems(jOrder);
			String itemName = "";
			// Item names are joined with a full-width bar, so items A and B give "A｜B" once the
			// trailing bar is removed below.
			for (int i = 0,length = productItems.length(); i <length; i++) {
				itemName = OrderItemUtil.getItemName(productItems.optJSONObject(i));
				productNameBuffer.append(itemName).append("｜");
	        }
			// Drops the bar after the last name; with no items the buffer is empty, deleteCharAt
			// throws, and the catch returns the generic parameter message.
			productNameBuffer.deleteCharAt(productNameBuffer.length()-1);
			String body = productNameBuffer.toString();//商品名称
			
			String subject =  "订单号："+jOrder.optString("aliasCode");//订单名称=订单号
			
			// optLong yields 0 when needPayMoneyAmount is absent; the same field is what
			// getFromBank later compares the notified amount against.
			long payMoneyAmount = jRealPayRec.optLong("needPayMoneyAmount");
			
			total_fee = String.valueOf(payMoneyAmount);//支付金额
			
			time_start = TenTradePayUtil.getCurrTime();
			
			JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);//价格列表
			long totalDeliveryPrice = Math.min(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice), payMoneyAmount);//运费
			// The product fee is the amount to pay minus delivery. For example, 12000 - 1000 gives
			// product_fee 11000 and transport_fee 1000. A delivery price above the amount to pay
			// is cut to that amount, so product_fee is never negative.
			long product_price = payMoneyAmount-totalDeliveryPrice;//商品总额
			product_fee = String.valueOf(product_price);//商品总额
			transport_fee = String.valueOf(totalDeliveryPrice);//运费
			
			RequestHandler reqHandler = new RequestHandler(null, null);
	        // The handler gets charset, key and gateway before any parameter. getRequestURL at the
	        // end turns all of them into the form action URL.
	        reqHandler.init();
	        reqHandler.setInput_charset(input_charset);
			reqHandler.setKey(key);
	        reqHandler.setGateUrl(paygateway);
	        
	        reqHandler.setParameter("partner", partner);
	        reqHandler.setParameter("out_trade_no", out_trade_no);
	        reqHandler.setParameter("total_fee", total_fee);
	        reqHandler.setParameter("return_url", return_url);
	        reqHandler.setParameter("notify_url", notify_url);
	        
	        reqHandler.setParameter("body", body);
	        reqHandler.setParameter("bank_type", bank_type);
	        reqHandler.setParameter("spbill_create_ip", jRealPayRec.optString("ip"));
	        reqHandler.setParameter("fee_type", fee_type);
	        reqHandler.setParameter("subject", subject);
	        
	        reqHandler.setParameter("sign_type",    sign_type);
	        reqHandler.setParameter("service_version", service_version);
	        reqHandler.setParameter("input_charset", input_charset);
	        reqHandler.setParameter("sign_key_index",   sign_key_index);
	        reqHandler.setParameter("attach", attach);
	        reqHandler.setParameter("product_fee", product_fee);
	        reqHandler.setParameter("transport_fee", transport_fee);
	        reqHandler.setParameter("time_start", time_start);
			reqHandler.setParameter("time_expire", time_expire);
			reqHandler.setParameter("buyer_id", buyer_id);
	        reqHandler.setParameter("goods_tag", goods_tag);
			reqHandler.setParameter("trade_mode", trade_mode);
			reqHandler.setParameter("transport_desc", transport_desc); //物流说明
			reqHandler.setParameter("trans_type", trans_type); //交易说明1:实物交易
			reqHandler.setParameter("agent_id", agent_id); //平台ID
			reqHandler.setParameter("agent_type", agent_type); //代理模式
			reqHandler.setParameter("seller_id", seller_id); //商户号
			String requestUrl = reqHandler.getRequestURL();
			
			// 使用form提交
			html.append("<form name='payOrderForm' id='payOrderForm' target='_top' method='post' action='"+requestUrl+"'>");
			// append returns the same buffer, so html is still the same object; the form has a
			// single submit button with an empty label and targets the top window.
			html = html.append("<input type='submit'  value='' style='cursor:pointer;'>");
			html.append("</form>");
		} catch (Exception e) {
			// Any exception while building, including from the order and config services, becomes
			// this generic message, with the stack trace printed to stderr.
			msg = "支付接口参数有误，请与管理员联系";
			e.printStackTrace();
			return msg;
		}
        return html.toString();
    }
	
	/**
	 * Handles a payment notification whose parsed parameters are expected in the request attribute
	 * responseHandler; strMs and signMs are not read. Returns an empty string when the record was
	 * marked paid, a message prefixed succ_ for intermediate guarantee-mode states, and error text
	 * otherwise.
	 */
	@Override
    public String getFromBank(HttpServletRequest request,JSONObject jRealPayRec,String strMs,String signMs) throws Exception {

		String errorMsg = "";

		try {
			ResponseHandler resHandler = (ResponseHandler) request.getAttribute("responseHandler");
			if(resHandler!=null){
				// getString throws when id is missing, which lands in the catch at the end.
				String realPayRecId = jRealPayRec.getString("id");
				RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
				if(rpr!=null){
					ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jRealPayRec.optString("paymentId"));
					// These locals shadow the fields, so this method leaves the instance key
					// unchanged, while partner below is written to the field.
					String key = "",input_charset = "";
					// Default query address, replaced when the map provides query_url.
					String queryNotifyIdUrl = "https://gw.tenpay.com/gateway/verifynotifyid.xml";
					if(hm.containsKey("key")){
						key =  (String)hm.get("key");
					} 
					if(hm.containsKey("input_charset")){
						input_charset =  (String)hm.get("input_charset");
					} 
					if(hm.containsKey("query_url")){
						queryNotifyIdUrl = (String)hm.get("query_url");//查询地址
					}
					if(hm.containsKey("partner")){
						partner = (String)hm.get("partner"); //商户号
					}
					
					resHandler.setKey(key);
					resHandler.setInput_charset(input_charset);
			
					//判断签名
					if(resHandler.isTenpaySign()) {
						// The notification signature passed, but its notify_id is still sent back
						// to the gateway and the answer checked before any update.
						String notify_id = resHandler.getParameter("notify_id");
						
						//创建请求对象
						RequestHandler queryReq = new RequestHandler(null, null);
						//通信对象
						TenpayHttpClient httpClient = new TenpayHttpClient();
						//应答对象
						ClientResponseHandler queryRes = new ClientResponseHandler();
						
						//通过通知ID查询，确保通知来至财付通
						queryReq.init();
						// The query is signed with the same key and partner used for the
						// notification.
						queryReq.setKey(key);
						queryReq.setGateUrl(queryNotifyIdUrl);
						queryReq.setParameter("partner", partner);
						queryReq.setParameter("notify_id", notify_id);
						
						//通信对象
						httpClient.setTimeOut(5);
						//设置请求内容
						httpClient.setReqContent(queryReq.getRequestURL());
						//后台调用
						if(httpClient.call()) {
							//设置结果参数
							queryRes.setContent(httpClient.getResContent());
							// retcode is read here, but the signature of the query answer is only
							// checked further down.
							queryRes.setKey(key);
							String retcode = queryRes.getParameter("retcode");
							
							//取结果参数做业务处理 交易单号
							String out_trade_no = resHandler.getParameter("out_trade_no");
							//财付通订单号 
							String transaction_id = resHandler.getParameter("transaction_id");
							//金额,以分为单位
							String total_fee = resHandler.getParameter("total_fee");
							//如果有使用折扣券，discount有值，total_fee+discount=原请求的total_fee
							String discount = resHandler.getParameter("discount");
							//支付结果
							String trade_state = resHandler.getParameter("trade_state");
							
							//交易模式,1即时到账 2中介担保
							String trade_mode = resHandler.getParameter("trade_mode");
							// The discount is added back so the amount matches the original
							// request: total_fee 9500 with discount 500 gives 10000, which must
							// equal needPayMoneyAmount. longValue drops any fractional part.
							long totalFee = 0;//金额
							if(StringUtils.isNotBlank(total_fee)){
								BigDecimal bigDecTotalFee = new BigDecimal(total_fee);
								if(StringUtils.isNotBlank(discount)){
									bigDecTotalFee = bigDecTotalFee.add(new BigDecimal(discount));	
								}
								totalFee = bigDecTotalFee.longValue();
							}
							// Checks run in this order: query signature, retcode 0, matching
							// outerId and amount, and only then the trade state decides whether
							// the record is updated.
							if(queryRes.isTenpaySign()) {
								if(!"0".equals(retcode)) {
									//返回状态码错误处理
									errorMsg = "查询验证签名失败或id验证失败"+",retcode:"+queryRes.getParameter("retcode");
								} else if(!jRealPayRec.optString("outerId").equals(out_trade_no) || totalFee != jRealPayRec.optLong("needPayMoneyAmount")) {
									//交易单号或金额与支付记录不一致
									errorMsg = "通知交易单号或金额与支付记录不一致";
								} else { 
									// In instant mode only trade_state 0 updates the record. A
									// trade_mode other than 1 or 2 leaves errorMsg empty without
									// any update.
									if("1".equals(trade_mode)) { //即时到账
										if("0".equals(trade_state)) {
											errorMsg = updateOrderHandler(rpr,transaction_id,totalFee);
										}else{
											//当做不成功处理
											errorMsg = "即时到账支付失败";
										}
									} else if("2".equals(trade_mode)) { //中介担保
										// In guarantee mode only state 0 updates the record;
										// states 1, 2 and 4 to 10 return their labels prefixed
										// with succ_, and 3 or any other value falls to the
										// default failure text.
										int iStatus = TenTradePayUtil.toInt(trade_state);
										switch(iStatus){
										case 0://支付完成
											errorMsg = updateOrderHandler(rpr,transaction_id,totalFee);
											break;
										case 1://交易创建 
											errorMsg = "succ_交易创建";
											break;
										case 2://接收地址填写完毕
											errorMsg = "succ_收获地址填写完毕";
											break;
										case 4://卖家发货成功
											errorMsg = "succ_卖家发货成功";
											break;
										case 5://买家收货确认，交易成功
											errorMsg = "succ_买家收货确认，交易成功";
											break;
										case 6://交易关闭，未完成超时关闭
											errorMsg = "succ_交易关闭，未完成超时关闭";
											break;
										case 7://修改交易价格成功
											errorMsg = "succ_修改交易价格成功";
											break;
										case 8://买家发起退款
											errorMsg = "succ_买家发起退款";
											break;
										case 9://退款成功
											errorMsg = "succ_退款成功";
											break;
										case 10://退款关闭
											errorMsg = "succ_退款关闭";
											break;
										default:
											errorMsg = "支付失败";
											break;
										}
									}
								}
							}else{
								//查询签名验证失败
								errorMsg = "查询验证签名失败或id验证失败"+",retcode:"+queryRes.getParameter("retcode");
							}
						}else{
							//通信失败
							errorMsg ="后台调用通信失败,原因为:"+httpClient.getResponseCode()+","+httpClient.getErrInfo();
						}
					}else{
						errorMsg = "通知签名验证失败";
					}
				}else{
					errorMsg = "支付记录不存在，请与管理员联系！";
				}
			}else{
				errorMsg = "获取对象错误（responseHandler），请与管理员联系！";
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as a missing id or a total_fee that BigDecimal cannot parse,
			// ends here with the exception text appended.
			errorMsg = "数据通知处理失败，请与管理员联系"+e.getMessage();
		}
        return errorMsg;
    }
	/**
	 * 退款功能
	 */
	@Override
	public JSONObject refund(JSONObject jRefundRec) throws Exception{
		// Every return, early or late, passes through the finally block, so bufferLogs is written
		// to the refund log for each call.
		JSONObject jResult = new JSONObject(); 
		Map<String,String> params = null;
		
		StringBuffer bufferLogs = new StringBuffer(" 财付通退款接口开始:\n");
		try {
			String realPayRecId = jRefundRec.optString("realPayRecId");
			// Some early checks append to bufferLogs before returning; the configuration checks
			// below return without appending, so their log holds only the start and end lines.
			if(StringUtils.isBlank(realPayRecId)){//退款支付记录id
				bufferLogs.append("退款信息缺少参数 realPayRecId ，请与管理员联系！\n");
				return getReturnInfo(Boolean.FALSE,"退款信息缺少参数 realPayRecId ，请与管理员联系！");
			}
			// The id returned by the order service, not realPayRecId itself, is the key used for
			// the pay record lookup.
			String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
			if(StringUtils.isBlank(realPayRecInnerId)){//退款支付记录id
				bufferLogs.append("找不到 realPayRecId:"+realPayRecId+"对应的支付记录，请与管理员联系！\n");
				return getReturnInfo(Boolean.FALSE,"找不到 realPayRecId:"+realPayRecId+"对应的支付记录，请与管理员联系！");
			}
			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
			if(rpr == null){//退款支付记录对象
				bufferLogs.append("找不到 realPayRecId:"+realPayRecId+"对应的支付记录对象，请与管理员联系！\n");
				return getReturnInfo(Boolean.FALSE,"找不到 realPayRecId:"+realPayRecId+"对应的支付记录对象，请与管理员联系！");
			}
			String paymentId = jRefundRec.optString("paymentId");//支付方式id
			if(StringUtils.isBlank(paymentId)){
				bufferLogs.append("退款信息中缺少 paymentId 参数\n");
				return getReturnInfo(Boolean.FALSE,"退款信息中缺少 paymentId 参数，请与管理员联系！");
			}
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			if(hm.size() <= 0){
				
				return getReturnInfo(Boolean.FALSE,"支付接口参数没有配置，请与管理员联系");
			}
			if(!hm.containsKey("key")){
				return getReturnInfo(Boolean.FALSE,"支付网关地址参数 key 没有配置，请与管理员联系！");
			}
			// Values are read with toString here, and key, refund_url and partner are written to
			// the instance fields for later calls.
			this.key = hm.get("key").toString();
			
			if(!hm.containsKey("refund_url")){
				return getReturnInfo(Boolean.FALSE,"支付网关地址参数 refund_url 没有配置，请与管理员联系！");
			}
			this.refund_url = hm.get("refund_url").toString();
			
			if(!hm.containsKey("partner")){
				return getReturnInfo(Boolean.FALSE,"支付网关地址参数 partner 没有配置，请与管理员联系！");
			}
			this.partner = hm.get("partner").toString();
			if(hm.containsKey("service_version")){
				this.service_version = hm.get("service_version").toString();
			}
			if(hm.containsKey("sign_key_index")){
				this.sign_key_index = hm.get("sign_key_index").toString();
			}
			if(hm.containsKey("sign_type")){
				this.sign_type = hm.get("sign_type").toString();
			}
			if(hm.containsKey("input_charset")){
				this.input_charset = hm.get("input_charset").toString();
			}
			// password is optional; without it the field keeps its earlier value on this instance.
			if(hm.containsKey("password")){
				this.password = hm.get("password").toString();
			}

			// Ids and amounts are passed on as the strings found in the refund record, without
			// parsing.
			String payRecId = jRefundRec.optString("payRecId");
			String bankSN = jRefundRec.optString("bankSN");
			String refundRecId = jRefundRec.optString("refundRecId");
			String payMoneyAmount = jRefundRec.optString("payMoneyAmount");
			String money = jRefundRec.optString("money");
			
			RequestHandler reqHandler = new RequestHandler(null, null);
			TenpayHttpClient httpClient = new TenpayHttpClient();
			ClientResponseHandler resHandler = new ClientResponseHandler();
			//设置请求参数
			reqHandler.init();
			reqHandler.setKey(key);
			reqHandler.setGateUrl(refund_url);
		
			reqHandler.setParameter("service_version", service_version);
			reqHandler.setParameter("partner", partner);
			reqHandler.setParameter("out_trade_no", payRecId);//商户支付单号
			reqHandler.setParameter("transaction_id", bankSN);
			reqHandler.setParameter("out_refund_no", refundRecId);//商户退款单号
			reqHandler.setParameter("total_fee", payMoneyAmount);//订单金额
			reqHandler.setParameter("refund_fee", money);//退款金额
			// The merchant partner id also fills the operator user id.
			reqHandler.setParameter("op_user_id", partner);//暂用商家ID
			reqHandler.setParameter("notify_url", refund_notiry_url);
			// The password is hashed with the GBK charset whatever input_charset is configured.
			reqHandler.setParameter("op_user_passwd",MD5Util.MD5Encode(password,"GBK"));

			reqHandler.setParameter("recv_user_id", "");
			reqHandler.setParameter("reccv_user_name", "");
			//通信对象
			httpClient.setTimeOut(5);
			// Unlike the notify-id query in getFromBank, the refund call uses POST; both pass 5 to
			// setTimeOut.
			httpClient.setMethod("POST");
			//设置请求内容
			String requestUrl = reqHandler.getRequestURL();
			httpClient.setReqContent(requestUrl);
			//后台调用
			String rescontent = "null";
			if(httpClient.call()) {
				//获取结果内容
				rescontent = httpClient.getResContent();
				resHandler.setContent(rescontent);
				
				//设置密钥
				resHandler.setKey(key);
		
				//判断签名及结果
				String retcode = resHandler.getParameter("retcode");
				// A failed call, a failed signature or a non-zero retcode is written to the log and
				// returned as a failed success and msg pair.
				if(resHandler.isTenpaySign()) {
					// Success means the gateway accepted the refund request: a valid signature and
					// retcode 0.
					if("0".equals(retcode)){
						String refund_status = resHandler.getParameter("refund_status");//处理状态
						
						String out_refund_no = resHandler.getParameter("out_refund_no");//商家退款单号
						jResult = getReturnInfo(Boolean.TRUE,"退款申请成功");
					}else{
						bufferLogs.append("返回状态码错误,状态码:"+retcode+",错误信息:"+resHandler.getParameter("retmsg")+"\n");
						jResult = getReturnInfo(Boolean.FALSE,"返回状态码错误,状态码:"+retcode+",错误信息:"+resHandler.getParameter("retmsg"));
					}
				} else {
					bufferLogs.append("验证签名失败,状态码:"+retcode+",错误信息:"+resHandler.getParameter("retmsg")+"\n");
					jResult = getReturnInfo(Boolean.FALSE,"验证签名失败,状态码:"+retcode+",错误信息:"+resHandler.getParameter("retmsg"));
					System.out.println("验证签名失败");
					System.out.println("retcode:"+resHandler.getParameter("retcode")+" retmsg:"+resHandler.getParameter("retmsg"));
				}
			}else{
				// The response code and error info from the HTTP client make up both the log line
				// and the returned msg.
				String error = "后台调用通信失败,原因为:"+httpClient.getResponseCode()+","+httpClient.getErrInfo();
				bufferLogs.append(error+"\n");
				jResult = getReturnInfo(Boolean.FALSE,error);
			}
		} catch (Exception e) {
			// The exception path returns directly, and the finally block still logs, including
			// this error line.
			e.printStackTrace();
			String error = "请求退款异常,请与管理员联系,原因为："+e.getMessage();
			bufferLogs.append(error+"\n");
			e.printStackTrace();
			return getReturnInfo(false,error);
		} finally{
			//记录日志
			try {
				bufferLogs.append("^_^：系统处理数据结束\n");
				// A logging failure is only printed, so it does not replace the refund result.
				PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		// On paths that reach this line jResult holds the success and msg pair of the gateway call.
		return jResult;
	}
	/**
	 * Queues a background query job instead of querying now, and always returns null. key and
	 * partner come from the instance fields, holding whatever getPayHTML, getFromBank or refund
	 * last set on this object.
	 */
	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		//构造参数
		JSONObject jParam = new JSONObject(); 
		jParam.put("payRecId", jPayRec.optString("outerId"));
		jParam.put("key", this.key);
		
		jParam.put("partner", this.partner);
		jParam.put("query_url", this.query_url);
		jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));//支付方式id
		TenPayQueryTask.addTaskQueue(jParam.toString());
		return null;
	}
	/**
	 * Marks the record paid, with the gateway transaction id as bank serial number, the notified
	 * amount and the current time, then saves it through the record service. The empty return is
	 * what getFromBank passes back as success.
	 */
	public String updateOrderHandler(RealPayRecord rpr,String transaction_id,long totalFee) throws Exception{
		rpr.setBankSN(transaction_id);
		rpr.setPaidMoneyAmount(new BigDecimal(totalFee));
		rpr.setPayState("paid");
		rpr.setPaidTime(System.currentTimeMillis());
		IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
		return "";
	}
	
	/**
	 * Builds the success and msg result that refund returns.
	 */
	private JSONObject getReturnInfo(boolean success,String msg) throws Exception{
		JSONObject jResult = new JSONObject(); 
		jResult.put("success", success);
		jResult.put("msg", msg);
		return jResult;
	}

}
