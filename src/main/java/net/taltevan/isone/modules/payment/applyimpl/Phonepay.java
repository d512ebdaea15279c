/*
 * Builds the signed checkout form for a mobile payment and handles the gateway's return notice for
 * one payment record of an order. getPayHTML sends real-pay records to PhonepayRealPay. For other
 * records it reads the merchant's payment parameters by paymentId, derives the order fields, signs
 * them through createUrl_Post and returns an HTML form that posts to the configured gateway.
 * getFromBank reloads the same parameters and rebuilds a fixed-order string from the request. It
 * checks that string against SIGN with SignUtil and, on SUCCESS, marks the pay record paid, moves
 * the order totals, saves the order and calls paySuccess. Both methods write the instance fields,
 * so each call overwrites what the previous call left there; createUrl_Get and getContent form a
 * separate MD5-signed GET URL builder.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import com.umpay.mpay.SignEncException;
import com.umpay.mpay.SignUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class Phonepay extends AbstractPayInterface {

    /**
     * Starting value only; getPayHTML always replaces it from the configured mcode, and
     * getFromBank replaces it when the key is present.
     */
    String mcode = "101425";
    String mid = "";
    String strdate = "";
    String strtime = "";
    String merId = "";		
    String orderId = "";
    String amount = "";
    String allowNote    = "";
    String authorizeMode = "";
    String currency    = "";
    String orderDate = "";
    String period   = "";
    String periodUnit   = "";
    String productDesc   = "";
    String productId   = "";
    String productName   = "";
    /**
     * Transaction type sent in both the form and the signed string; getPayHTML never changes it.
     */
    String txntyp = "S";
    String callBack = "";
    String sign = "";
    String input_charset = "";
    /**
     * Starting gateway address; both methods replace it with the configured paygateway value or
     * return an error if that key is missing.
     */
    String paygateway = "http://61.232.8.22:29095/newWpay/pay/uniformPayModSel.pay";

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
    	// Real-pay records are handled entirely by PhonepayRealPay, and nothing below runs for
    	// them.
    	if(RealPayRecordUtil.isRealPayRec(payRec)){	
    		PhonepayRealPay p=new PhonepayRealPay();    		
    		
	    	return p.getPayHTML(payRec);
		}
    	StringBuffer html=new StringBuffer();
    	String msg="";
    	try{
			JSONObject order=IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));	        
			ConcurrentHashMapExt hm=IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
			// Configuration problems are reported by returning a message string in place of the
			// form HTML, not by throwing, so callers get text either way.
			if(hm.size()<=0){
				msg="支付接口参数没有配置，请与管理员联系";
				return msg;
			}    			
    			
			if(!hm.containsKey("mcode")){
				msg="手机支付服务类型参数mcode没有配置，请与管理员联系！";
				return msg;
			}
    			
			mcode=(String)hm.get("mcode");
			
			if(!hm.containsKey("paygateway")){
				msg="手机支付服务类型参数paygateway没有配置，请与管理员联系！";
				return msg;
			}
			paygateway=(String)hm.get("paygateway");
    			
			Date curDate = new Date();    			
			SimpleDateFormat strformat=new SimpleDateFormat("yyyyMMddHHmmss");
			// mid is the request time to the second as a 14-digit yyyyMMddHHmmss string, and it is
			// sent both in the form and in the signed string.
			mid=strformat.format(curDate);
			
			if(!hm.containsKey("merId")){
				msg="手机支付服务类型参数merId没有配置，请与管理员联系！";
				return msg;
			}
			merId = (String)hm.get("merId");    			
    			
			allowNote = "";
			if(!hm.containsKey("allowNote")){
				msg="手机支付服务类型参数allowNote没有配置，请与管理员联系！";
				return msg;
			}
			allowNote = (String)hm.get("allowNote");
    			
    			// input_charset is optional here; unlike the keys above, a missing value is not an
    			// error.
    			input_charset = "";
    			if(hm.containsKey("input_charset"))
    				input_charset = (String)hm.get("input_charset");
    			
    			currency = "";
    			if(!hm.containsKey("currency")){
    				msg="手机支付币种currency没有配置，请与管理员联系！";
    				return msg;
    			}
    			currency = (String)hm.get("currency");
    			
    			period = "";
    			if(!hm.containsKey("period")){
    				msg="手机支付服务类型参数period没有配置，请与管理员联系！";
    				return msg;
    			}
    			period = (String)hm.get("period");
    			
    			periodUnit = "";
    			if(!hm.containsKey("periodUnit")){
    				msg="手机支付服务类型参数periodUnit没有配置，请与管理员联系！";
    				return msg;
    			}
    			periodUnit = (String)hm.get("periodUnit");
    			
    			callBack = "";
    			if(hm.containsKey("return_url"))
    				callBack = (String)hm.get("return_url");
    			// A return_url key that is absent and one that is present but blank are both
    			// rejected with the same message.
    			if(StringUtils.isBlank(callBack)){
                    msg="支付完成返回URL参数return_url没有配置，请与管理员联系！";
                    return msg;
    			}
    			    			    					
    			authorizeMode = "WEB"; 
    			productDesc = "商品信息"; 
        		
    			
    			// The gateway's orderId is the payment record id, not the order id; getFromBank
    			// puts payRecId back into the checked string for the same reason.
    			orderId = payRec.optString("payRecId");
            // The order date sent to the gateway comes from the order's last modification time,
            // not from its creation time.
            long longdate=order.optLong("lastModifyTime");
            Date date = new Date(longdate);
            JSONObject orderItems = order.optJSONObject("items");
			Map<String, JSONObject> jmap = orderItems.getObjectMap();
			// only the first order item goes into the product summary
			Iterator<String> iterator = jmap.keySet().iterator();
			// At most one item is used, and which one depends on the map's key iteration order.
			if (iterator.hasNext()) {
				JSONObject productiTem = jmap.get(iterator.next());
				productId = productId+productiTem.optString("productId")+",";
				productName = productName+productiTem.optString("name")+",";
			}
			// Drops the trailing comma and appends "...": for example, "P100," becomes "P100...".
			productId = productId.substring(0,productId.length()-1)+"...";
			// The 10-character cut counts the appended dots: "Tea," becomes "Tea..." (6 chars) and
			// stays, while "Green tea set," becomes "Green tea " plus "...".
			String descName = TextUtil.cleanHTML(productName.substring(0,productName.length()-1),"")+"...";
			if(descName.length() > 10)
				descName = descName.substring(0,10)+"...";
			// Em dashes and apostrophes are removed; an apostrophe would end the single-quoted
			// value attribute that productName is written into below.
			productName = descName.replaceAll("—", "");
			productName = productName.replaceAll("'", "");
			// The cut works as it does for the name: a longer id keeps its first 10 characters and
			// gets "..." appended.
			if(productId.length() > 10)
				productId = productId.substring(0,10)+"...";
			
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            Date nowdate=new Date();
            orderDate = formatter.format(date);
            strdate = formatter.format(nowdate);
            formatter = new SimpleDateFormat("HHmmss");
            strtime = formatter.format(nowdate);

            StringBuffer subjectBuffer=new StringBuffer();
            subjectBuffer.append("订单号:");
            subjectBuffer.append(order.optString("aliasCode"));

            
            amount = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount") * 100, false);
            // Amounts whose formatted string is longer than 15 characters are rejected before
            // signing.
            if(amount.length() > 15){
	            msg="订单总金额超出了支付平台最大范围";
	            return msg;
            }
			// The signature covers exactly these values, in the order createUrl_Post joins them,
			// so every value posted in the form must match what was signed here.
			String ItemUrl_post = createUrl_Post(mcode,mid,strdate,strtime,merId,orderId,amount,allowNote,authorizeMode,currency,orderDate,period,periodUnit,productDesc,productId,productName,txntyp,callBack);
			
			// A non-blank icon on the pay record replaces the inherited icon field.
			String iconPath = payRec.optString("icon");
			if(StringUtils.isNotBlank(iconPath)){
				icon = iconPath;
			}
			
        // The form targets _top and posts to the configured gateway. Only merId, orderId and
        // amount are visible; the rest sit in the hidden debugInf div.
        html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='" + paygateway + "'>");
        html.append("<tr><td>商 户 号</td><td>");
        html.append("<input name='merId' type='text' value='"+merId+"'>");
        html.append("</td><tr><br/>");
        html.append("<tr><td>订 单 号<td>");
        html.append("<input name='orderId' type='text' value='"+orderId+"'>");
        html.append("</td><tr><br/>");
        html.append("<tr><td>金 额<td>");
        // The field is named amout here and in both signed strings, so the three names must stay
        // the same.
        html.append("<input name='amout' type='text' value='"+amount+"'>");
        html.append("</td><tr><br/>");
        html.append("<div id='debugInf' style='display:none'>");
        html.append("<input name='mcode' type='hidden' value='"+mcode+"'>");
        html.append("<input name='mid' type='hidden' value='"+mid+"'>");
        html.append("交易日期：<input name='date' type='text' value='"+strdate+"'>");
        html.append("交易时间<input name='time' type='text' value='"+strtime+"'>");
        html.append("是否允许评论<input name='allowNote' type='text' value='"+allowNote+"'>");
        html.append("推荐确认方式<input name='authorizeMode' type='text' value='"+authorizeMode+"'>");
        html.append("币种<input name='currency' type='text' value='"+currency+"'>");
        html.append("订单日期<input name='orderDate' type='text' value='"+orderDate+"'>");
        html.append("有效期数量<input name='period' type='text' value='"+period+"'>");
        html.append("有效期单位<input name='periodUnit' type='text' value='"+periodUnit+"'>");
        html.append("商品描述<input name='productDesc' type='text' value='"+productDesc+"'>");
        html.append("商品编号<input name='productId' type='text' value='"+productId+"'>");
        html.append("商品名称<input name='productName' type='text' value='"+productName+"'>");
        html.append("交易类型<input name='txntyp' type='text' value='"+txntyp+"'>");
        html.append("回调<input name='callBack' type='text' value='"+callBack+"'>");
        // SIGN carries the signature string returned by createUrl_Post, not a URL.
        html.append("签名<input name='SIGN' type='text' value='"+ItemUrl_post+"'>");    
        html.append("</div>");
        html.append("<div align='center' style='width:200px'>");
        
        html.append("<input type='image' name='subBtn' style='border:0px;cursor:pointer;'>");
        html.append("</div>");
        html.append("</form>");
        
	    }catch(Exception e){
	    	// Any exception while building the form, such as a failed cast of a configuration
	    	// value, is printed and turned into this generic message.
	    	msg="支付接口参数有误，请与管理员联系";
	    	e.printStackTrace();
	    	return msg;
	    }
        return html.toString();
    }

   

    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        return null;
    }

    /**
     * Returns an empty string when the notice is accepted and the order is updated; every other
     * outcome returns an ERROR-numbered message, and exceptions become ERROR15.
     */
    @Override
    public String getFromBank(HttpServletRequest request,JSONObject jPayRec,String strMs,String signMs)throws Exception {
    	
       String errorMsg="";
       try
       {
    	   String orderId = jPayRec.getString("orderId");
    	   JSONObject order=IsoneOrderEngine.orderService.getOrder(orderId);
    	   if(order!=null){	    
		       ConcurrentHashMapExt hm=IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jPayRec.getString("paymentId"));
		       if(hm.size() > 0){		    	
		           // Unlike in getPayHTML, a missing mcode is tolerated here and the current field
		           // value is kept.
		           if(hm.containsKey("mcode"))
		           {
		        	   mcode = (String)hm.get("mcode");
		           }
		    			
		    	   if(hm.containsKey("paygateway"))
		    		   paygateway = (String)hm.get("paygateway");
		    	   else{
		    		   errorMsg="ERROR3，手机支付服务类型参数paygateway没有配置，请与管理员联系！";
		   				return errorMsg;
		    	   }		    		  
		    	   
		    	   input_charset = "";
		    	   if(hm.containsKey("input_charset"))
		    		   input_charset = (String)hm.get("input_charset");
		    		    			
		    	   if(hm.containsKey("merId"))
		    		   merId = (String)hm.get("merId");
		    	   else{
		    		   errorMsg="ERROR4，手机支付服务类型参数merId没有配置，请与管理员联系！";
		    		   return errorMsg;
		    	   }		    	   
		    		   
		    	   allowNote = "";
		    	   if(hm.containsKey("allowNote"))
		    		   allowNote = (String)hm.get("allowNote");
		    	   else{
		    		   errorMsg="ERROR5，手机支付服务类型参数allowNote没有配置，请与管理员联系！";
		   				return errorMsg;
		    	   }		    		  
		    	   
		    	   currency = "";
		    	   if(hm.containsKey("currency"))
		    		   currency = (String)hm.get("currency");
		    	   else{
		    		   errorMsg="ERROR6，手机支付服务类型参数currency没有配置，请与管理员联系！";
		   				return errorMsg;
		    	   }		    		  
		    	   
		    	   period = "";
		    	   if(hm.containsKey("period"))
		    		   period = (String)hm.get("period");
		    	   else{
		    		   errorMsg="ERROR7，手机支付服务类型参数period没有配置，请与管理员联系！";
		   				return errorMsg;
		    	   }		    		  
		    	   
		    	   periodUnit = "";
		    	   if(hm.containsKey("periodUnit"))
		    		   periodUnit = (String)hm.get("periodUnit");
		    	   else{
		    		   errorMsg="ERROR8，手机支付服务类型参数periodUnit没有配置，请与管理员联系！";
		   				return errorMsg;
		    	   }		    		  
		    	   
		    	   callBack = "";
		    	   if(hm.containsKey("return_url"))
		    		   callBack = (String)hm.get("return_url");
		    	   if(StringUtils.isBlank(callBack)){
		    		   errorMsg="ERROR9，手机支付服务类型参数return_url没有配置，请与管理员联系！";
		   				return errorMsg;
		    	   }	
		    	   // The gateway's signature arrives in the SIGN request parameter; without it
		    	   // nothing can be checked, so processing stops with ERROR10.
		    	   sign = request.getParameter("SIGN");
		    	   if(StringUtils.isBlank(sign)){
		    		   errorMsg="ERROR10，手机支付签名sign返回为空，请与管理员联系！";
		    		   return errorMsg;
		    	   }
		    	   Map params = new ConcurrentHashMapExt();
		    	   Map requestParams = request.getParameterMap();
		    	   // Each request parameter's values are joined with commas, so a parameter sent
		    	   // twice as x and y is stored as "x,y".
		    	   for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext();) {
		    		   String name = (String) iter.next();
		    		   String[] values = (String[]) requestParams.get(name);
		    		   String valueStr = "";
		    		   for (int i = 0; i < values.length; i++) {
		    			   valueStr = (i == values.length - 1) ? valueStr + values[i]
		    			                    	: valueStr + values[i] + ",";
		    		   }
		    		   params.put(name, valueStr);
		    	   }
		    	   
		    	   String payRecId = jPayRec.optString("payRecId");
		    	   amount = request.getParameter("amout");
		    	   orderDate = request.getParameter("orderDate");
		    	   String payDate = request.getParameter("payDate");
		    	   String tranSerialNo = request.getParameter("omid");
		    	   String txntyp = request.getParameter("txnTyp");
		    	   String remark = request.getParameter("remark");
		    	   String trade_status = request.getParameter("status");
		    	   mid = request.getParameter("mid");
		    	   // The checked string is built in a fixed field order that must match the
		    	   // gateway's signing order. Any parameter missing from the request is appended
		    	   // as the text "null".
		    	   String strparms = "";
		    	   strparms+="merId="+merId;
		    	   strparms+="&mid="+mid;
		    	   strparms+="&omid="+tranSerialNo;
		    	   strparms+="&txnTyp="+txntyp;
		    	   strparms+="&amout="+amount;
		    	   strparms+="&orderId="+payRecId;
		    	   strparms+="&orderDate="+orderDate;
		    	   strparms+="&payDate="+payDate;
		    	   strparms+="&remark="+remark;
		    	   strparms+="&status="+trade_status;
		    	   // SignUtil verifies the gateway's SIGN against this rebuilt string; a false
		    	   // result leads to ERROR12.
		    	   boolean hassign = SignUtil.doCheckSign(strparms, sign);
		    	   if(hassign){
		    		   if(hassign){
		    			   // A status other than SUCCESS gives ERROR13. A missing status parameter
		    			   // throws here and ends as ERROR15.
		    			   if(trade_status.equals("SUCCESS")){
		    				   JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
		    				   String userId = jBuyInfo.optString("userId");
		    				   String amt = amount;
		    				   // Integer division by 100 drops any remainder below 100 in the
		    				   // value returned by multiply100.
		    				   long payMoneyAmount = PriceUtil.multiply100(amt)/100;
		    				   JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
		    				   JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
		    				   // A record already in state "1" skips every amount update below, so
		    				   // a repeated notice does not count the payment twice; the order is
		    				   // still saved and paySuccess still runs.
		    				   boolean alreadyPaid = "1".equals(newPayRec.optString("state"));
		    				   if(!alreadyPaid){
		    				   // The record's paid amount becomes the notified amount, and its
		    				   // outstanding amount is set to zero whatever it was before.
		    				   OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
		    				   OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0l);
    						   newPayRec.put("tranSerialNo", tranSerialNo);
    						   newPayRec.put("state", "1");
    						   newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
		    				   	JSONObject jPayDetails = new JSONObject();
		    				   	String curTime=String.valueOf(System.currentTimeMillis());
		    				   	OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
		    				   	jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
		    				   	jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
		    				   	jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
		    				   	jPayDetails.put("tranSerialNo", tranSerialNo);
		    				   	jPayDetails.put("state", "1");
		    				   	jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
		    				   	jPayDetails.put("createTime", curTime);
		    				   	jPayDetails.put("payTime", curTime);
		    				   	// The payment detail is attached to the record together with the
		    				   	// buyer's userId.
		    				   	OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
		    				   JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
		    				   long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
		    				   long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
		    				   // Example: with 3000 still due and a payment of 5000, the due
		    				   // amount would be -2000 and is clamped to 0, while the paid total
		    				   // grows by 5000.
		    				   totalOrderNeedPayPrice=totalOrderNeedPayPrice-payMoneyAmount;
		    				   if(totalOrderNeedPayPrice<0){
		    				    	totalOrderNeedPayPrice=0l;
		    				    }
		    				   totalOrderPayPrice = totalOrderPayPrice + payMoneyAmount;
		    				   OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice,totalOrderNeedPayPrice);//订单应付现金
		    				   OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice,totalOrderPayPrice);//订单已付现金
		    				   }
    						   // The order is saved, and paySuccess called, on every verified
    						   // SUCCESS notice, including repeated ones.
    						   IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);    						   
    						  
    						   // paySuccess comes from the parent class; true yields the empty
    						   // success string, and false yields the order-status message.
    						   boolean isOk=paySuccess(request, orderId, userId);
    						   if(isOk){
    							   return errorMsg;
    						   }else{
    							   errorMsg="修改订单状态失败，请与管理员查正!";
    							   return errorMsg;
    						   }
		    			   }else{
		    				   errorMsg="ERROR13，订单支付失败";
		    				   return errorMsg;
		    			   }			    			   
		    		   }else{
		    			   errorMsg="ERROR14，sign匹配验证失败";
		    			   return errorMsg;
		    		   }
		    	   }else{
		    		   errorMsg="ERROR12，手机支付sign签名失败，请与管理员联系！";
		    		   return errorMsg;
		    	   }	    	   
			} else{
				errorMsg="ERROR2，支付接口参数没有配置，请与管理员联系";
  				return errorMsg;
			}	    	
    	   }else{
    		   errorMsg="ERROR1，订单不存在，请与管理员联系";
    		   return errorMsg;
    	   }
       }catch(Exception e){
       	   e.printStackTrace();
       	   errorMsg="ERROR15，手机支付通知处理失败，请与管理员联系";
		   return errorMsg;
       }
    }

    /**
     * Returns only the signature, not a URL. Values are joined as raw key=value pairs with no
     * encoding, and trim removes only leading and trailing whitespace.
     */
    public static String createUrl_Post(String mcode,String mid,String date,String time,String merId,
                                          String orderId,String amount,String allowNote,String authorizeMode,
                                          String currency,String orderDate,String period,String peroidUnit,
                                          String productDesc,String productId,String productName,String txntyp,
                                          String callBack) throws SignEncException{
    String params = "";

    params+="mcode="+mcode;//手机支付接入代码
    params+="&mid="+mid;//商户交易请求时间
    params+="&date="+date;
    params+="&time="+time;
    params+="&merId="+merId;//商户号
    params+="&orderId="+orderId;//订单号
    params+="&amout="+amount;//交易金额
    params+="&allowNote="+allowNote;//是否允许评论
    params+="&authorizeMode="+authorizeMode;//推荐确认方式
    params+="&currency="+currency;//币种
    params+="&orderDate="+orderDate;//订单日期
    params+="&period="+period;//有效期数量
    params+="&periodUnit="+peroidUnit;//有效期单位
    params+="&productDesc="+productDesc;//商品描述
    params+="&productId="+productId;//商品编号
    params+="&productName="+productName;//商品名称
    params+="&txntyp="+txntyp;//交易类型
    params+="&callBack="+callBack;
    //获得签名
    System.out.println("signStr========================"+params);
    String sign=SignUtil.doGenerateSign(params.trim());
    System.out.println("sign==========================="+sign);
    return sign;
    }
    

    /**
     * Builds a GET URL by appending encoded key=value pairs directly to paygateway. The gateway
     * string must therefore already end in a form where a query can follow, such as with "?".
     * Optional fields are left out when blank.
     */
    public static String createUrl_Get(String paygateway,String service,String sign_type,String out_trade_no,
            String input_charset,String partner,String key,String show_url,String body,
            String total_fee,String payment_type,String seller_email,String subject,
            String notify_url, String return_url, String paymethod, String defaultbank) {

		Map<String, String> params = new ConcurrentHashMapExt<String, String>();
		params.put("service", service);
		params.put("partner", partner);
		params.put("subject", subject);
		if(StringUtils.isNotBlank(body))
			params.put("body", body);
		params.put("out_trade_no", out_trade_no);
		params.put("total_fee", total_fee);
		if(StringUtils.isNotBlank(show_url))
			params.put("show_url", show_url);
		params.put("payment_type", payment_type);
		params.put("seller_email", seller_email);
		if(StringUtils.isNotBlank(return_url))
			params.put("return_url", return_url);
		if(StringUtils.isNotBlank(notify_url))
			params.put("notify_url", notify_url);
		params.put("paymethod", paymethod);
		if(StringUtils.isNotBlank(defaultbank))
			params.put("defaultbank", defaultbank);
		params.put("_input_charset", input_charset);
		// The MD5 is computed over the key-sorted, unencoded values with the key appended, so the
		// unsorted order of the URL pairs below does not affect it.
		String sign = Md5Encrypt.md5(getContent(params, key), input_charset);
		String parameter = "";
		parameter +=paygateway;
		List<String> keys = new ArrayList<String>(params.keySet());
		for (int i = 0; i < keys.size(); i++) {
			try {
				parameter += keys.get(i)
						+ "="
						+ URLEncoder.encode(params.get(keys.get(i)),
								input_charset) + "&";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// sign and sign_type are always the last two pairs, after every parameter pair.
		parameter += "sign="
				+ sign+ "&sign_type="+sign_type;
		return parameter;
	}	
    
    /**
     * Sorts the keys, joins them as key=value with "&", and appends privateKey with no separator.
     * For example, {b=2, a=1} with key K gives "a=1&b=2K", and an empty map gives just the key.
     */
    public static String getContent(Map params, String privateKey) {		
		List keys = new ArrayList(params.keySet());
		Collections.sort(keys);
		String prestr = "";		
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.get(i);
			String value = (String) params.get(key);	
			if(i== keys.size()-1){
				prestr = prestr + key + "=" + value;
			}else{
				prestr = prestr + key + "=" + value + "&";
			}				
		}
		return prestr + privateKey;
	}
}
