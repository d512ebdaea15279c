/*
 * Calls the accounting side's account interfaces through static methods. Most calls map the local
 * user id to the member's ucOpenId and read ucAppId, ucAppKey and an endpoint URL from system
 * arguments. They then encrypt a JSON request with the key and a fresh 8-character alphanumeric
 * iv, post code, ucAppId and iv, and decrypt the response's result with the iv it returns.
 * Failures mostly yield empty or default values rather than exceptions, apart from what the
 * inherited helpers throw.
 */
package net.taltevan.isone.modules.exchangeapi.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.functions.user.MemberFunction;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 调用会计端账户相关接口
 * */
public class AccountHttpHandler extends BaseHttpHandler{

	/**
	 * 获取用户在会计端的账户id
	 * @param objId 用户对象id
	 * @param merchantId 商家对象id
	 * @param accountType 账户类型
	 * @return 账户id
	 * */
	public static String getAccountId(String objId,String merchantId,String accountType)throws Exception{
        // Any blank argument returns "" before any user lookup or network call.
        if(StringUtils.isBlank(objId) || StringUtils.isBlank(merchantId) || StringUtils.isBlank(accountType))
            return "";
		//1.校验用户的ucOpenId 
		String ucOpenId = "";
		JSONObject jUser = MemberFunction.getUser(objId);
		// A missing user and a user without a ucOpenId are treated alike, and both end in "".
		if(jUser != null && StringUtils.isNotBlank(jUser.optString("ucOpenId")) ){
			ucOpenId = jUser.optString("ucOpenId");
		}
		if(StringUtils.isBlank(ucOpenId) )
			return "";
		//2.帐号分配服务id
	    String ucAppId = getSysArgumentValue("ucAppId");
	    //3.应用密钥
	    String ucAppKey = getSysArgumentValue("ucAppKey");
	    //4.会计端接口url
	    String goUrl = getSysArgumentValue("getAccountIdUrl");
	    //5.构造接口json参数code
	    JSONObject jCode = new JSONObject();
	    // The remote side knows the user by ucOpenId, so that value is sent as objId instead of
	    // the local id.
	    jCode.put("objId", ucOpenId);
	    jCode.put("merchantId", merchantId);
	    jCode.put("accountType", accountType);
	    
	    // A new random iv is made for each request, and the same iv goes in the plain parameters
	    // so the server can decrypt code with the shared ucAppKey.
	    String iv = RandomStringUtils.randomAlphanumeric(8);
	    String code = encSign(ucAppKey, jCode.toString(), iv);
        
        Map<String,String> paramMap = new HashMap<String,String>();
        paramMap.put("code", code);
        paramMap.put("ucAppId", ucAppId);
        paramMap.put("iv",iv);
        // The result is "" unless the response is non-blank, has success true and has a non-blank
        // result; the account id is the decrypted result string itself.
        String strResult = execute(paramMap,goUrl);
        if(StringUtils.isNotBlank(strResult)){
        	JSONObject jResult = new JSONObject(strResult);
        	boolean success  = jResult.optBoolean("success");
        	if(success){
        		if(StringUtils.isNotBlank(jResult.optString("result"))){
        			// Decryption uses the iv returned in the response, not the one sent.
        			return decSign(ucAppKey, jResult.optString("result"), jResult.optString("iv"));
        		}	
        	}
        }
         
        return "";
	}
	
	/**
	 * 获取用户在会计端的所有账户
	 * @param userId 用户id
	 * @return 账户列表
	 * **/
	public static List<JSONObject> getUserAccounts(String userId)throws Exception{
		// A list is always returned, empty on a blank id, a missing ucOpenId or an unsuccessful
		// response, and never null.
		List<JSONObject> list = new ArrayList<JSONObject>();
		if(StringUtils.isBlank(userId) )
			return list;
		//1.校验用户的ucOpenId
		String ucOpenId = "";
		JSONObject jUser = MemberFunction.getUser(userId);
		if(jUser != null && StringUtils.isNotBlank(jUser.optString("ucOpenId")) ){
			ucOpenId = jUser.optString("ucOpenId");
		}
		if(StringUtils.isBlank(ucOpenId) )
			return list;
		//2.帐号分配服务id
	    String ucAppId = getSysArgumentValue("ucAppId");
	   
	    //3.构造接口参数
	    Map<String,String> paramMap = new HashMap<String,String>();
	    // Unlike the other encrypted calls, this request is sent as plain parameters with no code
	    // or iv; only the response is decrypted.
	    paramMap.put("objId", ucOpenId);
	    paramMap.put("ucAppId", ucAppId);
	    
	    //4.会计端接口url
	   String goUrl = getSysArgumentValue("getUserAccountsUrl");
       String strResult = execute(paramMap,goUrl);
       if(StringUtils.isNotBlank(strResult)){
    	   JSONObject jResult = new JSONObject(strResult);
    	   boolean success = jResult.optBoolean("success");
    	   if(success){
    		   if(StringUtils.isNotBlank(jResult.optString("result") )){
    			   //应用密钥
    			   String appKey = getSysArgumentValue("ucAppKey");
    			   String result = decSign(appKey,jResult.optString("result"),jResult.optString("iv"));
    			   if(StringUtils.isNotBlank(result)){
    				   // The decrypted result must be a JSON array; each element becomes one list
    				   // entry, and optJSONObject adds null for an element that is not an object.
    				   JSONArray jArray = new JSONArray(result);
    				   for(int i=0,length = jArray.length(); i< length;i++ ){
    					   list.add(jArray.optJSONObject(i));
    				   }
    			   }
    		   }
    	   }
       }
	   return list;
	}
	
	
	
	/**
	 * 获取单个用户的账户余额
	 * @param objId 用户id
	 * */
	public static long getObjAccountBalance(String objId) throws Exception{
		// The method returns 0 for a blank id and for any empty or unsuccessful response, as well
		// as when the balance really is zero.
		long balance = 0;
		if(StringUtils.isBlank(objId))
			return balance;
		Map<String,String> paramMap = new HashMap<String,String>();
		// The id is sent as given, without the ucOpenId lookup, ucAppId or encryption used
		// elsewhere.
		paramMap.put("objId",objId);
		  //4.会计端接口url
		   String goUrl = getSysArgumentValue("getAccountBalanceUrl");
	       String strResult = execute(paramMap,goUrl);
	       if(StringUtils.isNotBlank(strResult)){
	    	   JSONObject jResult = new JSONObject(strResult);
	    	   boolean success = jResult.optBoolean("success");
	    	   if(success){
	    		   if(StringUtils.isNotBlank(jResult.optString("result") )){
	    			   // The result is parsed as plain JSON without decSign, and the balance is
	    			   // read as a long, 0 if absent.
	    			   JSONObject jValue = new JSONObject(jResult.optString("result"));
	    			   balance = jValue.optLong("balance");
	    		   
	    		   }
	    	   }
	       }
	       
	       return balance;
	}
	
	
	/**
	 * 分页查询账户流水
	 * @param accountId:账户id
	 * @param str_start
	 * @param str_limit
	 * @return 查询结果
	 * */
	public static Map<String,Object> getAccountLogsByObjId(String accountId,String str_start,String str_limit)throws Exception{
		 // Every return sets both lists and total, so callers can read them without checks.
		 Map<String,Object> resultMap = new HashMap<String,Object>();
		 if(StringUtils.isBlank(accountId)){
			 resultMap.put("lists", new ArrayList<JSONObject>());
			 resultMap.put("total", 0L);
			 return resultMap;
		 }
		 
		 // Blank values default to "0" and "20", but text that fails to parse falls back to 0 and
		 // 10. For example, str_limit "abc" gives limit 10, while a blank str_limit gives 20.
		 str_start = StringUtils.isBlank(str_start) ? "0" : str_start;
		 str_limit = StringUtils.isBlank(str_limit) ? "20" : str_limit;
		
		 int start = 0;
		 try{ start = Integer.parseInt(str_start); }catch(NumberFormatException ex){}
		 int limit = 10;
		 try{ limit = Integer.parseInt(str_limit); }catch(NumberFormatException ex){}
		 //2.帐号分配服务id
	     String ucAppId = getSysArgumentValue("ucAppId");
		 //3.应用密钥
	     String ucAppKey = getSysArgumentValue("ucAppKey");
	    //4.会计端接口url
	     String goUrl = getSysArgumentValue("getAccountLogsByObjIdUrl");
	    //5.构造接口json参数code
	    JSONObject jCode = new JSONObject();
	    jCode.put("accountId", accountId);
        // start and limit are sent as numbers inside the encrypted code, not as strings.
        jCode.put("start", start);
        jCode.put("limit", limit); 
	    String iv = RandomStringUtils.randomAlphanumeric(8);
	    String code = encSign(ucAppKey, jCode.toString(), iv);
        
        Map<String,String> paramMap = new HashMap<String,String>();
        paramMap.put("code", code);
        paramMap.put("ucAppId", ucAppId);
        paramMap.put("iv", iv);
        String strResult = execute(paramMap,goUrl);
        if(StringUtils.isNotBlank(strResult)){
        	JSONObject jValue = new JSONObject(strResult);
         	boolean success = jValue.optBoolean("success");
        	if(success){
        		if(StringUtils.isNotBlank(jValue.optString("result") )){
        			String result = decSign(ucAppKey, jValue.optString("result"), jValue.optString("iv"));
        			if(StringUtils.isNotBlank(result)){
        				JSONObject jResult = new JSONObject(result);
        				JSONArray jArray = jResult.optJSONArray("lists");
        				List<JSONObject> lists = new ArrayList<JSONObject>();
        				for(int i=0,length = jArray.length();i<length;i++)
        					lists.add(jArray.optJSONObject(i));
        				resultMap.put("lists", lists);
        				// total comes from the decrypted payload, not from the size of the copied
        				// list.
        				resultMap.put("total", jResult.optLong("total"));
        				return resultMap;
        			}
        		}
        	}
        }
        
        // This is reached on a blank or unsuccessful response or a blank decrypted result.
        resultMap.put("lists", new ArrayList<JSONObject>());
		resultMap.put("total", 0L);
		return resultMap;
	}
	
	
	/**
	 * 修改账户余额
	 * @param objId 用户id
	 * @param transactionType 交易类型
	 * @param amount 交易金额
	 * @param transactionReason 交易原因
	 * @param orderId 订单id
	 * */
	public static JSONObject updateAccountBalance(String objId,String merchantId,String accountType,
			String transactionType,long amount, long realAmount, String transactionReason,String operateUserId,String orderId, String discountRate)throws Exception{
		// Every local failure path fills this with status false and a message. On success the
		// server's own result object is returned instead, so callers get two different shapes.
		JSONObject jResult = new JSONObject();
		
		//2.校验
		if(StringUtils.isBlank(objId) || StringUtils.isBlank(merchantId) ){
			jResult.put("status",false);
			jResult.put("msg","参数不能空");
			return jResult;
		}
		// Only zero is rejected, so negative amounts pass to the server unchanged.
		if(amount == 0){
			jResult.put("status",false);
			jResult.put("msg","交易额不能为零");
			return jResult;
		}
		
		// Blank optional fields become "", so the request JSON always carries these keys.
		transactionReason = StringUtils.isBlank(transactionReason)? "":transactionReason;
		orderId = StringUtils.isBlank(orderId) ? "" : orderId;
		accountType = StringUtils.isBlank(accountType) ? "" :accountType;
		//3.帐号分配服务id
	    String ucAppId = getSysArgumentValue("ucAppId");
	    //8.应用密钥
	    String ucAppKey = getSysArgumentValue("ucAppKey");
	    //9.会计端接口url
	   String goUrl = getSysArgumentValue("updateAccountBalanceUrl");
	   //4.校验用户
	   String orgObjId = objId;
	   JSONObject jUser = MemberFunction.getUser(orgObjId);
	   if(jUser == null ){
		   jResult.put("status",false);
		   jResult.put("msg","用户对象不存在");
		   return jResult; 
	   }
	   // From here on objId holds the remote ucOpenId, while orgObjId keeps the local id for the
	   // operator comparison.
	   objId = jUser.optString("ucOpenId");
	   if(StringUtils.isBlank(objId)){
	   	  jResult.put("status",false);
		  jResult.put("msg","ucOpenId不存在");
		  return jResult; 
	   }
	   //判断此次操作是否为会员操作
	   if(!orgObjId.equals(operateUserId)){
		   JSONObject jOperateUser = MemberFunction.getUser(operateUserId);
		   // An operator without a stored user is sent blank, as one without a ucOpenId is.
		   operateUserId = jOperateUser == null ? "" : jOperateUser.optString("ucOpenId");
	   }else{
		   operateUserId = objId;
	   }
 
	   //6.构造接口json参数code
	   JSONObject jCode = new JSONObject();
	   jCode.put("objId",objId);
	   jCode.put("merchantId", merchantId);
	   jCode.put("amount", amount);
	   jCode.put("realAmount", realAmount);
	   jCode.put("transactionReason", transactionReason);
	   jCode.put("orderId", orderId);
	   jCode.put("accountType",accountType);
	   jCode.put("transactionType", transactionType);
	   // discountRate is passed through as given, and org.json's put leaves the key out when the
	   // value is null.
	   jCode.put("discountRate", discountRate);
	   jCode.put("operateUserId", operateUserId);
	   String iv = RandomStringUtils.randomAlphanumeric(8);
	   String code = encSign(ucAppKey, jCode.toString(), iv);
       
       Map<String,String> paramMap = new HashMap<String,String>();
       paramMap.put("code", code);
       paramMap.put("ucAppId", ucAppId);
       paramMap.put("iv", iv);
       String strResult = execute(paramMap, goUrl);
       if (StringUtils.isNotBlank(strResult)) {
    	   JSONObject jValue = new JSONObject(strResult);
           boolean success = jValue.optBoolean("success");
           if (success) {
               // On success the result field is parsed as plain JSON without decSign and returned
               // as is.
               return new JSONObject(jValue.optString("result"));
           } else {
        	   jResult.put("status",false);
        	   // On failure the server's msg is passed through, while a blank response is reported
        	   // as a network error.
        	   jResult.put("msg",jValue.optString("msg"));
        	   return jResult;
           }
       } else {
        	jResult.put("status",false);
			jResult.put("msg","网络异常");
			return jResult;   
       }
	}
	
	/**
	 * 计算实际交易额
	 * 
	 * @param objId  用户id
	 * @param amount 交易额
	 * @param merchantId 商家id
	 * @param accountType 账户类型
	 * @return long 实际交易额
	 * */
	public static long remoteCalculateRealTransactionAmt(String objId,long amount,String merchantId,String accountType){
		// Any failure, including exceptions from the lookup, signing or the request, is printed
		// and yields 0.
		long realTransAmt = 0;
		try{
			//1.帐号分配服务id
		    String ucAppId = getSysArgumentValue("ucAppId");
		    //4.应用密钥
		    String ucAppKey = getSysArgumentValue("ucAppKey");
		   //5.会计端接口url
		   String goUrl = getSysArgumentValue("getRealTransactionAmtUrl");
		   //2.校验用户objId是否存在
		   JSONObject jUser = MemberFunction.getUser(objId);
		   if(jUser == null ){
			   return realTransAmt; 
		   }
		   objId = jUser.optString("ucOpenId");
		   // A missing user or ucOpenId returns 0 before any request is made.
		   if(StringUtils.isBlank(objId))
			   return realTransAmt;
		   //5.构造接口json参数code
		   JSONObject jCode = new JSONObject();
		   jCode.put("objId",objId);
		   jCode.put("merchantId", merchantId);
		   jCode.put("amount", amount);
		   jCode.put("accountType", accountType);
		   String iv = RandomStringUtils.randomAlphanumeric(8);
		   String code = encSign(ucAppKey, jCode.toString(), iv);
	       Map<String,String> paramMap = new HashMap<String,String>();
	       paramMap.put("code", code);
	       paramMap.put("ucAppId", ucAppId);
	       paramMap.put("iv", iv);
	       String strResult = execute(paramMap, goUrl);
	       if (StringUtils.isNotBlank(strResult)) {
	    	   JSONObject jResult = new JSONObject(strResult);
	           boolean success = jResult.optBoolean("success");
	           if (success) {
	        	   if(StringUtils.isNotBlank(jResult.optString("result") )){
	        		   JSONObject jValue = new JSONObject(jResult.optString("result"));
	        		   // realTransAmt is read as a long from the plain-JSON result, 0 if the field
	        		   // is absent.
	        		   realTransAmt = jValue.optLong("realTransAmt");
	        	   }
	        	   
	           } 
	       } 
	    }catch(Exception ert){
	    	ert.printStackTrace();
	    }
		return realTransAmt;
	}
	
	
	/**
	 * 获取账户折扣率
	 * @param objId 用户id
	 * @param merchantId 商家id
	 * @param accountType 帐号类型
	 * */
	public static String remoteGetAccountDiscountRate(String objId,String merchantId,String accountType){
		// The default "1" is returned when the user, ucOpenId or response is missing or an
		// exception occurs. A successful result without discountRate gives "" from optString
		// instead.
		String discountRate = "1";
		try{
			//1.帐号分配服务id
		    String ucAppId = getSysArgumentValue("ucAppId");
		    //4.应用密钥
		    String ucAppKey = getSysArgumentValue("ucAppKey");
		   //5.会计端接口url
		   String goUrl = getSysArgumentValue("getAccountDiscountRateUrl");
		   //2.校验用户objId是否存在
		   JSONObject jUser = MemberFunction.getUser(objId);
		   if(jUser == null ){
			   
			   return discountRate; 
		   }
		   objId = jUser.optString("ucOpenId");
		   if(StringUtils.isBlank(objId))
			   return discountRate;
		   //5.构造接口json参数code
		   JSONObject jCode = new JSONObject();
		   jCode.put("objId",objId);
		   jCode.put("merchantId", merchantId);
		   jCode.put("accountType",accountType);
		   String iv = RandomStringUtils.randomAlphanumeric(8);
		   String code = encSign(ucAppKey, jCode.toString(), iv);
	       
	       Map<String,String> paramMap = new HashMap<String,String>();
	       paramMap.put("code", code);
	       paramMap.put("ucAppId", ucAppId);
	       paramMap.put("iv", iv);
	       String strResult = execute(paramMap, goUrl);
	       if (StringUtils.isNotBlank(strResult)) {
	    	   JSONObject jResult = new JSONObject(strResult);
	           boolean success = jResult.optBoolean("success");
	           if (success) {
	        	   if(StringUtils.isNotBlank(jResult.optString("result") )){
	           		   JSONObject jValue = new JSONObject(jResult.optString("result"));
	           		   discountRate = jValue.optString("discountRate");
	           	   }
	           } 
	       } 
	    }catch(Exception ert){
	    	ert.printStackTrace();
	    }
		return discountRate;
	}
	
	/**
	 * 分页查询账户流水
	 * @param userId 用户id
	 * @param direction 交易方向,为空时不限
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @param accountType 账户类型
	 * @param str_start 
	 * @param str_limit
	 * @return 查询结果
	 * */
	public static ConcurrentHashMapExt<String,Object> getAccountRecords(
			String userId,String direction,String beginTime,String endTime,
			String accountType,String str_start,String str_limit)
			throws Exception {
		// The map is returned with no keys on a blank user, a missing ucOpenId, a blank endpoint
		// URL or a failed request, so callers must allow for a missing lists key.
		ConcurrentHashMapExt resultMap = new ConcurrentHashMapExt<String, Object>();
		if(StringUtils.isBlank(userId)){
			return resultMap;
		}
        // Blank filters are normalised to "" and paging to "0" and "20" before the user lookup.
        direction = StringUtils.isBlank(direction)?"":direction;
        beginTime = StringUtils.isBlank(beginTime) ?"":beginTime;
        endTime = StringUtils.isBlank(endTime) ? "" : endTime;
        accountType = StringUtils.isBlank(accountType) ? "" : accountType;
        str_start = StringUtils.isBlank(str_start) ? "0" : str_start;
        str_limit = StringUtils.isBlank(str_limit) ? "20" : str_limit;
        //校验用户的ucOpenId
        String ucOpenId = "";
    	JSONObject jUser = MemberFunction.getUser(userId);
    	if(jUser != null && StringUtils.isNotBlank(jUser.optString("ucOpenId")) ){
    		ucOpenId = jUser.optString("ucOpenId");
    	}
    	if(StringUtils.isBlank(ucOpenId) ){
    		return resultMap;
    	}

		int start = 0;
		try {
			start = Integer.parseInt(str_start);
		} catch (NumberFormatException ex) {
		}
		// The same parse fallbacks as getAccountLogsByObjId apply: an unparsable start gives 0 and
		// an unparsable limit gives 10.
		int limit = 10;
		try {
			limit = Integer.parseInt(str_limit);
		} catch (NumberFormatException ex) {
		}
		// 2.帐号分配服务id
		String ucAppId = getSysArgumentValue("ucAppId");
		// 3.应用密钥
		String ucAppKey = getSysArgumentValue("ucAppKey");
	    // 4.会计端接口url
		String goUrl = getSysArgumentValue("getAccountRecordsUrl");
		// Only this method checks the URL, returning before signing when the endpoint is not
		// configured.
		if (StringUtils.isBlank(goUrl)) {
			return resultMap;
		}
		// 5.构造接口json参数code
		JSONObject jCode = new JSONObject();
		// The ucOpenId is sent under the key userId here, rather than objId.
		jCode.put("userId", ucOpenId);
		jCode.put("direction", direction);
		jCode.put("beginTime", beginTime);
		jCode.put("endTime", endTime);
		jCode.put("accountType", accountType);
		jCode.put("start", start);
		jCode.put("limit", limit);
		String iv = RandomStringUtils.randomAlphanumeric(8);
		String code = encSign(ucAppKey, jCode.toString(), iv);

		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("code", code);
		paramMap.put("ucAppId", ucAppId);
		paramMap.put("iv", iv);
		String strResult = execute(paramMap, goUrl);
		if (StringUtils.isNotBlank(strResult)) {
			JSONObject jValue = new JSONObject(strResult);
			boolean success = jValue.optBoolean("success");
			if (success) {
				if (StringUtils.isNotBlank(jValue.optString("result"))) {
					String result = decSign(ucAppKey, jValue.optString("result"), jValue.optString("iv"));
					if (StringUtils.isNotBlank(result)) {
						JSONObject jResult = new JSONObject(result);
	    				JSONArray jArray = jResult.optJSONArray("lists");
	    				List<JSONObject> lists = new ArrayList<JSONObject>();
	    				for(int i=0,length = jArray.length();i<length;i++)
	    					lists.add(jArray.optJSONObject(i));
	    				resultMap.put("lists", lists);
	    				// The paging figures rowCount, page and pageCount are read as ints from
	    				// the server, in place of the single total used by getAccountLogsByObjId.
	    				resultMap.put("rowCount", jResult.optInt("rowCount"));
	    				resultMap.put("page", jResult.optInt("page"));
	    				resultMap.put("pageCount", jResult.optInt("pageCount"));
	    				return resultMap;
					}
				}
			}
		}

		return resultMap;
	}
}
