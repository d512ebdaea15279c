/*
 * Runs a WeChat official-account payment through a payment gateway in two legs. getPayHTML
 * encrypts the pay record into a signed redirect and returns a form aimed at WeChat's OAuth
 * authorize page. When WeChat redirects back with a code, toWeChatPay decrypts and checks that
 * record, exchanges the code for an openid, posts a signed order to the gateway and maps the
 * returned jsApiForm into WeChat JS payment parameters, then queues a status query. getFromBank
 * handles the gateway's notification and marks the stored record paid. Settings are per paymentId
 * and are copied into instance fields, so each entry point reloads them before reading key, appId
 * or the gateway URL.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DESEncryptUtil;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.yijifuutil.YiJiFuUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.YiJiFuPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the settings of the last loaded payment method in mutable fields; getPaymentParam,
 * getFromBank and query overwrite them, and the signing and request code reads whatever was loaded
 * last.
 */
public class YijifuJsRealPay extends AbstractPayInterface {
	
	
	/**
	 * DES key that encrypts the pay record carried through the WeChat redirect; decryption in
	 * toWeChatPay must use the same key.
	 */
	private String desKey = "YOUR_DES_KEY";
	
	private String payGateway ="";
	
	/**
	 * Default gateway service name; getPaymentParam requires a configured value and replaces it.
	 */
	private String service  = "commonWchatPublicPay";	
	
	private String version = "1.0";
	
    private String partnerId = "";

    private String signType = "MD5";

    private String notifyUrl = "";

    /**
     * Merchant key, used both for the gateway's MD5 signatures and as the HMAC key in signParam.
     */
    private String key = "";
    
    private String currency = "CNY";
    
    /**
     * Charset passed to the gateway signing helpers; may be overridden by the "charset" setting.
     */
    private String charset = "utf-8";
    
    private String appId = "";
    
    private String appSecret = "";
    	
    /**
     * Return address for the WeChat authorization; getPayHTML extends it with the encrypted
     * record, so it has to be reloaded from settings before each use.
     */
    private String redirect_uri = "";

	/**
	 * Returns either an error message or the HTML form; the log buffer is saved in the finally
	 * block, so early returns and exceptions are logged too.
	 */
	@Override
	public String getPayHTML(
			JSONObject jRealPayRec) throws Exception
	{
		  String msg = "";
		  
		  StringBuffer html = new StringBuffer();
          StringBuffer bufferLogs = new StringBuffer();
		 
          try 
          {
        	    
        	    String paymentId = jRealPayRec.optString("paymentId");
        		// Must run first: it resets redirect_uri and loads key and appId, which the
        		// signing and URL building below depend on.
        		msg = getPaymentParam(paymentId);
        		if(StringUtils.isNotBlank(msg))
        		{
        			bufferLogs.append("【^-^】易极付微信公众号H5支付授权获取code错误："+msg+"\n");
    				return msg;
        		}
        		
        		// An 8-character IV matches the 8-byte DES block; a fresh one per call means the
        		// same record encrypts differently each time.
        		String iv = RandomStringUtils.randomAlphanumeric(8);        		
        		String param = DESEncryptUtil.encSign(desKey, iv, jRealPayRec.toString());
        		
        		// The HMAC covers both iv and param, so toWeChatPay can reject a callback whose
        		// encrypted record or IV was altered.
        		String sig = signParam(param, iv);
        		redirect_uri = redirect_uri + "?param="+param+"&iv="+iv+"&sig="+sig;
        		//对回调地址进行URL编码
        		redirect_uri = URLEncoder.encode(redirect_uri, "utf-8");
        		        		
        		DigestUtils.md5Hex(param);
        		
        		StringBuffer urlBuffer = new StringBuffer();
        		// scope=snsapi_base asks only for the user's openid, which is all the gateway
        		// request needs.
        		urlBuffer.append("https://open.weixin.qq.com/connect/oauth2/authorize?")
        		.append("appid=").append(appId)
        		.append("&redirect_uri=").append(redirect_uri)
        		.append("&response_type=code")
        		.append("&scope=snsapi_base")
        		.append("&state=").append("#wechat_redirect");

        		html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"post\" action=\""+urlBuffer.toString()+"\">");        				
				html.append("</form>");
				
				bufferLogs.append(html.toString());
			}catch(Exception e){
				e.printStackTrace();
				msg = "易极付微信公众号H5支付授权获取code异常：:"+e.getMessage()+"请与管理员联系";
				bufferLogs.append("【^-^】"+msg+"\n");
				return msg;
			}finally{
			   PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
			} 
		return html.toString();	
	}
	
	
	/**
	 * Handles the redirect back from WeChat; returns the JS payment parameters on success and null
	 * on any failure, with the reason written to bufferLogs.
	 */
	public JSONObject toWeChatPay(HttpServletRequest request,StringBuffer bufferLogs) throws Exception {
		
		try {
				String param = request.getParameter("param");//签名串
			    String code = request.getParameter("code");//微信授权回调返回的code
			    String iv = request.getParameter("iv");//初始化向量
			    String sig = request.getParameter("sig");
			    
			    // sig is not checked here; a missing sig is rejected by the signature check
			    // further down.
			    if(StringUtils.isBlank(param) || StringUtils.isBlank(code) 
			    	|| StringUtils.isBlank(iv))
			    {
			    	bufferLogs.append("【^-^】参数有误\n");
			    	return null;
			    }
			    
			    //解密得到支付流水参数
			    String paramReq = DESEncryptUtil.decSign(desKey, iv, param);
			    JSONObject jRealPayRec = new JSONObject(paramReq);
			    
			    //支付接口的参数
		        String paymentId = jRealPayRec.optString("paymentId");
				// Loads the settings, including key, before signParam below; computing the
				// expected signature earlier would use the previous method's key.
				String msg = getPaymentParam(paymentId);		
				if(StringUtils.isNotBlank(msg))
				{
					bufferLogs.append("【^-^】"+msg+"\n");
					return null;
				}
				
				//校验回调参数签名
				String expectedSig = signParam(param, iv);
				if(StringUtils.isBlank(sig) 
					|| !MessageDigest.isEqual(expectedSig.getBytes("utf-8"), sig.getBytes("utf-8")))
				{
					bufferLogs.append("【^-^】回调参数签名验证失败\n");
					return null;
				}
				
				//获取微信授权获取的openId
			    String openId = getOpenId(appId, appSecret, code);
				// getOpenId returns null for an empty response and "" when the JSON has no openid,
				// and both are caught here.
				if(StringUtils.isBlank(openId)){
					bufferLogs.append("【^-^】openId参数获取失败\n");
					return null;
				}
			    
			    String orderNo = jRealPayRec.optString("outerId");
	        	String tradeAmount = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));
						 
	            String sellerUserId = partnerId;
	            String goodsClausesStr = getOrderItem(jRealPayRec);
	            //产生一个新的订单号
				String orderNoSequence =  RandomStringUtils.randomNumeric(6) + StringUtils.substring(orderNo, 6);
				
				Map<String, String> params = new ConcurrentHashMapExt<String, String>();
				params.put("service", service);
				params.put("version", version);
				params.put("partnerId",partnerId);
				params.put("notifyUrl",notifyUrl);
				params.put("signType",signType);					
				params.put("currency",currency);
				
				params.put("orderNo",orderNoSequence);					
				params.put("outOrderNo",orderNo);	
				params.put("tradeAmount",tradeAmount);			

				params.put("sellerUserId",sellerUserId);
				params.put("goodsClauses",goodsClausesStr);
				
				params.put("openid",openId);				
				params.put("userEndIp",jRealPayRec.optString("ip"));
				
				// The signature is computed over the filtered map and added afterwards, so "sign"
				// itself is never part of the signed string.
				Map<String, String> paraMap = YiJiFuUtil.paraFilter(params);
				String paramStr = YiJiFuUtil.buildPayParams(paraMap, key);
				String sign = YiJiFuUtil.md5Sign(paramStr, charset);
				
				params.put("sign",sign);
				bufferLogs.append("【^-^】请求参数为："+params.toString()+"\n");
				
				//公众号支付接口请求参数:openid、orderNo等
				String result = HttpUtil.post(payGateway, params);
					
				bufferLogs.append("【^-^】返回参数为："+result+"\n");
					
				if(StringUtils.isBlank(result)){
					bufferLogs.append("【^-^】请求返回参数异常,参数为空\n");
					return null;
				}
					
				JSONObject jRetData = new JSONObject(result);
					
				//成功说明请求本身提交成功;但是结果处理不一定成功，需要看resultCode
				if(!StringUtils.equals(jRetData.optString("success"), "true")){
					bufferLogs.append("【^-^】调用接口通信失败\n");
					return null;
				}
					
				//判断业务处理结果
				if(!StringUtils.equals(jRetData.optString("resultCode"), "EXECUTE_SUCCESS")){
					bufferLogs.append("【^-^】支付处理失败,返回信息为"+jRetData.optString("resultMessage")+"\n");
					return null;
				}
				
				//验证返回参数的签名
				boolean checkOk = YiJiFuUtil.checkParam(jRetData.getObjectMap(), key, charset);
				if(!checkOk){
					bufferLogs.append("【^-^】验证签名不通过\n");
					return null;
				}
						
				//公众号支付接口返回参数为:
				JSONObject jsApiForm = new JSONObject(jRetData.optString("jsApiForm"));
				
				JSONObject jFormData = new JSONObject();
				jFormData.put("appId", jsApiForm.optString("jsapi_appid"));
				jFormData.put("timeStamp", jsApiForm.optString("jsapi_timestamp"));
				jFormData.put("nonceStr", jsApiForm.optString("jsapi_noncestr"));
				jFormData.put("package", jsApiForm.optString("jsapi_package"));
				jFormData.put("signType", jsApiForm.optString("jsapi_signtype"));
				jFormData.put("paySign", jsApiForm.optString("jsapi_paysign"));
				//支付回调通知的信息
				jFormData.put("payRecId", orderNo);								
				bufferLogs.append("【^-^】与微信交互参数为"+jFormData.toString()+"\n");
					
				// tradeNo from the gateway is stored on the record so the queued query can look
				// the trade up.
				jRealPayRec.put("tradeNo", jRetData.optString("tradeNo"));
				
				//将查询任务加入查询队列中
				query(jRealPayRec);
							
				return  jFormData;
		} catch (Exception e) {
		  e.printStackTrace();
		  bufferLogs.append("【^-^】提交支付异常："+e.getMessage()+"\n");
		}
		
		return null;
	}
	
	
	/**
	 * Copies one payment method's settings into the fields and returns the message for the first
	 * missing required one, or an empty string when all are present. Fields set before an early
	 * return stay changed. An empty settings map yields the generic "not configured" message.
	 */
	private String getPaymentParam(String paymentId) throws Exception
	{
        //支付参数
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        if (hm.size() > 0)
        {
        	if(!hm.containsKey("payGateway"))
        	{
        		return "参数payGateway没有配置，请与管理员联系！";
        	}
        	payGateway = (String)hm.get("payGateway");
        	
        	if(!hm.containsKey("service"))
        	{
        		return "参数service没有配置，请与管理员联系！";
        	}
        	service = (String)hm.get("service");
        	
        	if(!hm.containsKey("partnerId"))
        	{
        		return "参数partnerId没有配置，请与管理员联系！";
        	}
        	partnerId = (String)hm.get("partnerId");
        	
        	if(!hm.containsKey("key"))
        	{
        		return "参数key没有配置，请与管理员联系！";
        	}
        	key = (String)hm.get("key");        	
        	
        	if(hm.containsKey("notifyUrl"))
            {
        		notifyUrl = (String)hm.get("notifyUrl");
            }
        	// notifyUrl is optional in settings; getHttpUrl combines it with "/payment", and only
        	// a blank result is treated as missing.
        	notifyUrl = PaymentUtil.getHttpUrl(notifyUrl, "/payment");	        	
        	if(StringUtils.isBlank(notifyUrl))
        	{
        		return "参数notifyUrl没有配置，请与管理员联系！";
        	}
        	
        	if(!hm.containsKey("appId"))
        	{
        		return "参数appId没有配置，请与管理员联系！";
        	}
        	appId = (String)hm.get("appId");
        	
        	if(!hm.containsKey("appSecret"))
        	{
        		return "参数appSecret没有配置，请与管理员联系！";
        	}
        	appSecret = (String)hm.get("appSecret");
			
        	if(!hm.containsKey("redirect_uri"))
        	{
        		return "参数redirect_uri没有配置，请与管理员联系";
        	}
        	redirect_uri = (String)hm.get("redirect_uri");	        	
        	redirect_uri = PaymentUtil.getHttpUrl(redirect_uri, "/");        	
        	if(StringUtils.isBlank(redirect_uri))
        	{
        		return "参数redirect_uri没有配置，请与管理员联系！";
        	}
        	
        	// version, signType, currency and charset are optional and keep their current values
        	// when absent.
        	if(hm.containsKey("version"))
            {
        		version = (String)hm.get("version");
            }
        	
        	if(hm.containsKey("signType"))
            {
        		signType = (String)hm.get("signType");
            }
        	
        	if(hm.containsKey("currency"))
            {
        		currency = (String)hm.get("currency");
            }
        	
        	if(hm.containsKey("charset"))
            {
        		charset = (String)hm.get("charset");
            }
        }else{
			return "支付接口参数没有配置，请与管理员联系";
		}
        
		return "";
	}
	
	/**
	 * HMAC-SHA256 over iv + "&" + param with the merchant key, returned as 64 hex characters; both
	 * sides of the redirect must call it with the same key loaded.
	 */
	private String signParam(String param, String iv) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes("utf-8"), "HmacSHA256"));
		byte[] digest = mac.doFinal((iv + "&" + param).getBytes("utf-8"));
		return new String(Hex.encodeHex(digest));
	}
	
	/**
	 * 微信公众号授权获取openId
	 */
	private String getOpenId(String appId,String appSecret,
			 	    String code) throws Exception{
		//发送get请求获取openId
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append("https://api.weixin.qq.com/sns/oauth2/access_token?")
		.append("appid=").append(appId)
		.append("&secret=").append(appSecret)
		.append("&code=").append(code)
		.append("&grant_type=authorization_code");
			
		// Exchanges the one-time authorization code for an openid via WeChat's OAuth access_token
		// endpoint.
		HttpGet httpget = new HttpGet(urlBuffer.toString());
		String responseResult = HttpUtil.doGet(httpget);
		if(StringUtils.isBlank(responseResult)){
			return null;
		}
		
		//返回信息为{"openid":"xxxxxxxxxxxxxxxx"}
		JSONObject jResult = new JSONObject(responseResult);
		
		return jResult.optString("openid");
	}
	
	/**
	 * Builds the gateway's goodsClauses value: one entry per item of every order listed in
	 * orderIds, e.g. a tea item with amount 2 becomes {'outId':'p1','name':'Tea','quantity':'2'}.
	 */
	private String getOrderItem(JSONObject jRealPayRec) throws Exception{
		    
		    String orderIds = jRealPayRec.optString("orderIds");
		    
		    // StringUtils.split drops empty tokens, so "a,,b" yields two ids.
		    String idsArray[] = StringUtils.split(orderIds, ",");
		    
		    List<String> ids = Arrays.asList(idsArray);

            JSONArray goodsClauses = new JSONArray();

	        JSONObject jOrder = null;

	        JSONObject jItem = null;
	        
	        JSONObject jRecord = null;

	        JSONArray jOrderItems = null;

	        // 按支付记录的支付的订单id查询相对应的支付商品详情
	        for (String orderId : ids )
	        {
	            jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
	            jOrderItems = OrderUtil.getItems(jOrder);
	            for (int i = 0; i < jOrderItems.length(); i++)
	            {
	                jItem = jOrderItems.optJSONObject(i);
	                jRecord = new JSONObject();
	                jRecord.put("outId", jItem.optString("productId"));
	                // Single quotes are removed from names because all double quotes are turned
	                // into single quotes below, and a quote inside a name would then clash with
	                // the delimiters.
	                jRecord.put("name", StringUtils.replace(OrderItemUtil.getItemName(jItem), "'", ""));
	                jRecord.put("quantity", jItem.optString("amount"));
	                goodsClauses.put(jRecord);
	            }
	        }

	        String goodsClausesStr = goodsClauses.toString();
	        // Swaps JSON double quotes for single quotes in the whole serialized array before it
	        // is sent.
	        goodsClausesStr = StringUtils.replace(goodsClausesStr, "\"", "'");
	    
	      return goodsClausesStr;   
	}
	
   /**
    * Processes the gateway's payment notification for one pay record; returns an empty message
    * after marking the record paid and an error text in every other case.
    */
   @Override
   public String getFromBank(HttpServletRequest request,
	                          JSONObject jRealPayRec, 
	                          String strMs, 
	                          String signMs) throws Exception
   {
		String errorMsg = "";
		try {
				/*** 验证 ****/
			    String isSuccess = request.getParameter("success");
			    if(!StringUtils.equals("true", isSuccess))
			    {
			    	String resultMessage = request.getParameter("resultMessage");
			    	return "通信通知失败,返回信息为"+URLDecoder.decode(resultMessage,"utf-8");
			    }
			    
			    String resultCode = request.getParameter("resultCode");
			    if(!StringUtils.equals("EXECUTE_SUCCESS", resultCode)){
			    	String resultMessage = request.getParameter("resultMessage");
			    	return "错误代码为"+resultCode+",返回信息为"+URLDecoder.decode(resultMessage,"utf-8");
			    }
			    
			    //支付接口的参数
		        String paymentId = jRealPayRec.optString("paymentId");
		        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
		        // Only the key is reloaded here; charset keeps its current value for the signature
		        // check.
		        key = (String)hm.get("key");
			    
				String realPayRecId = jRealPayRec.getString("id");
				RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
				if(rpr == null)
				{
					return "支付记录不存在，请与管理员联系！";
				}
				
				Map<String, String> paramsMap = new ConcurrentHashMapExt<String, String>();
				Map  requestParams =request.getParameterMap();						
				
				// Flattens each request parameter into one string, joining repeated values with
				// commas, e.g. tradeNo=[a,b] becomes "a,b", before verifying the signature over
				// all of them.
				for(Iterator it = requestParams.keySet().iterator(); it.hasNext();){
					String name = (String)it.next();
					String[] values = (String[])requestParams.get(name);
					String valueStr = "";
					for (int i =0; i < values.length; i++){
						valueStr = (i == values.length - 1)?(valueStr + values[i]):(valueStr + values[i] + ",");				
					}
				    paramsMap.put(name,valueStr);
				}
				
				boolean verifyOk = YiJiFuUtil.checkParam(paramsMap, key, charset);
				if(!verifyOk){
					return "验证签名不通过，请与管理员联系！";
				}

				/**支付成功**/
				String tradeStatus = request.getParameter("tradeStatus");
				// A missing tradeStatus is accepted; only a present status other than
				// TRADE_FINISHED (in any case) is refused.
				if(StringUtils.isNotBlank(tradeStatus))
				{
					if(!StringUtils.equalsIgnoreCase("TRADE_FINISHED",tradeStatus))
					{
						return "支付失败,交易状态错误，请与管理员联系！";
					}
				}
				
				String notifyTime = request.getParameter("notifyTime");
				long currPayTime = DateUtil.getDateTimeFormatByString(notifyTime, "yyyy-MM-dd HH:mm:ss").getTime();
			    String tranSerialNo = request.getParameter("tradeNo");
				// The paid amount is taken from the stored record's amount due, not from the
				// notification.
				BigDecimal LAmount = rpr.getNeedPayMoneyAmount();				
				
				rpr.setBankSN(tranSerialNo);
				rpr.setPaidMoneyAmount(LAmount);
				rpr.setPayState("paid");
				rpr.setPaidTime(currPayTime);			
				IsoneModulesEngine.realPayRecordService.updateRealPayRecord(
																			rpr.getId(), 
																			rpr); 
				return errorMsg;
		  }catch (Exception e) {
			e.printStackTrace();
			errorMsg = "数据通知处理异常："+e.getMessage();
			return errorMsg;
		}
		
	   }
   
   
    /**
     * Refunds are delegated to a new YijifuCommonRealPay instance, which does not share this
     * object's loaded settings.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception{
    	
    	YijifuCommonRealPay commonRealPay = new YijifuCommonRealPay();
    	return commonRealPay.refund(jRefundRec);
    }
    
    /**
     * Builds a tradePolymerQuery task from the record's settings and queues it for
     * YiJiFuPayQueryTask instead of querying now; the reply only reports whether the task was
     * queued.
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception{
    	
    	 try{	 
    		 
    		//支付流水参数
		    String paymentId = jPayRec.optString("paymentId");
		    ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
		    
		    payGateway = (String)hm.get("payGateway");
		    partnerId = (String)hm.get("partnerId");
		    key = (String)hm.get("key");	        	
	        
	        //请求参数
	        JSONObject jParam = new JSONObject();
			jParam.put("service","tradePolymerQuery");
			// version, signType and charset come from the fields as they currently stand, meaning
			// defaults or values from the last getPaymentParam call.
			jParam.put("version", version);
			jParam.put("partnerId", partnerId);
			jParam.put("signType", signType);					
			jParam.put("charset", charset);
			
			// The task carries the merchant key and gateway URL so the queued worker can sign and
			// send the query on its own.
			jParam.put("key", key);
			jParam.put("payGateway", payGateway);						
			jParam.put("payInterfaceId",jPayRec.optString("payInterfaceId"));
			jParam.put("payRecId", jPayRec.optString("outerId"));
			jParam.put("tradeNo", jPayRec.optString("tradeNo"));					
	        
	        //将查询任务加入查询队列中
	        YiJiFuPayQueryTask.addTaskQueue(jParam.toString());
    	}catch (Exception e) {
 		   e.printStackTrace();
 		   return QueryHelper.getReturnInfo(false, "出现异常,请联系管理员.异常信息:"+e.getMessage());
 	    }		

		return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }
	
}
