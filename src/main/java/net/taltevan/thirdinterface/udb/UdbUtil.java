/*
 * Builds and reads the encrypted strings exchanged with the UDB login service, and handles the
 * member bookkeeping that follows a login. Outgoing values are a '$'-joined plaintext plus a
 * digest, encrypted through IsoneThirdInterfacesEngine.udbService, prefixed with SRCSSDEVICENO and
 * then URL encoded. Incoming values go the other way: the second '$'-separated field is decrypted.
 * CheckUser runs the whole sequence: decode the response, check the ticket over SOAP, find or
 * create the local member, then mark the UDB account status as USED. Except for addUdbMember, each
 * method catches its own exceptions and falls back to null, a partial result or nothing.
 */
package net.taltevan.thirdinterface.udb;

import cn.eshore.udb.client.qg.UDBService;

import com.chinatelecom.udb.AccountInfoCheckRequest;
import com.chinatelecom.udb.AccountInfoCheckResponse;
import com.chinatelecom.udb.AccountInfoCheckResult;
import com.chinatelecom.udb.AccountSsStatusRefreshRequest;

import java.net.URLEncoder;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UdbUtil {

    /**
	 * 生成根用户中心登录的url
	 * @return 登录的url
	 */
	public static String getLoginUrl(String requestUrl,String returnUrl){
		// The returned URL is requestUrl followed directly by the URL-encoded
		// SRCSSDEVICENO$ciphertext, so requestUrl must already end where that value belongs. If
		// any step throws, only requestUrl is returned.
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(requestUrl);

		try {


			String timeStamp = DateUtil.getLongDate(String.valueOf(System.currentTimeMillis()), "", "yyyy-MM-dd HH:mm:ss");

			// The digest covers device number, timestamp and return URL run together, while the
			// plaintext carries only timestamp$returnUrl. buildEncryptString appends $digest, so
			// with timestamp T and URL U the encrypted text is T$U$digest.
			String srcDigest = IUdbService.SRCSSDEVICENO + timeStamp +returnUrl;
			String src = timeStamp +"$"+returnUrl;

			String digest = IsoneThirdInterfacesEngine.udbService.buildDigest(srcDigest);

			String  encrypt = IsoneThirdInterfacesEngine.udbService.buildEncryptString(IUdbService.DESINITVALUE, src,IUdbService.KEY,digest);

			urlBuffer.append(URLEncoder.encode (IUdbService.SRCSSDEVICENO+"$"+encrypt,"UTF-8"));
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return urlBuffer.toString();
	}

	/**根据根用户中心登录返回的参数解密出结果
	 * 
	 * @param request
	 * @return String[]:
	 * 
	 * String[0]:根用户中心返回的代码
	 * String[1]:UDBTicket
	 * 
	 */
	public static String[] getReturnResponse(HttpServletRequest request,String requestName){
		String encryptString = request.getParameter(requestName);
		try{
			// A blank or missing parameter gives null. A value with no '$' makes index 1 throw,
			// and the catch also turns that into null.
			if(!StringUtils.isNotBlank(encryptString))
				return null;
			String[] passPortArray=encryptString.split("\\$");
			String res= IsoneThirdInterfacesEngine.udbService.getDecryptString(IUdbService.DESINITVALUE,passPortArray[1],IUdbService.KEY);

			// CheckUser reads element 0 of this split as the return code and element 1 as the UDB
			// ticket.
			return res.split("\\$"); 
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 通过udbTicket获得AccountInfoCheckResult对象，里面封装了用户的信息
	 */
	public static AccountInfoCheckResult getAccountInfoCheckResult(String udbTicket,String soapUrl){
		AccountInfoCheckResult accountInfoCheckResult = null;
		try{
			AccountInfoCheckRequest req=new AccountInfoCheckRequest();
			String timestamp=DateUtil.getLongDate(String.valueOf(System.currentTimeMillis()), "", "yyyy-MM-dd HH:mm:ss");
			// The authenticator input is the device number twice, then the ticket, then the
			// timestamp, matching the two device fields and the values set below.
			String authenticator= IsoneThirdInterfacesEngine.udbService.buildAuthenticator(IUdbService.SRCSSDEVICENO+IUdbService.SRCSSDEVICENO+udbTicket+timestamp);
			req.setAuthenticator(authenticator);
			req.setAuthSsDeviceNo(IUdbService.SRCSSDEVICENO);
			req.setSrcSsDeviceNo(IUdbService.SRCSSDEVICENO);
			req.setTimeStamp(timestamp);
			req.setUDBTicket(udbTicket);
			AccountInfoCheckResponse resp=UDBService.getUdbCommonService(soapUrl).accountInfoCheck(req);
			System.out.println("444444444444---"+resp.getAccountInfoCheckResult().getDescription());
			// Only result code 0 yields a result. Any other code, or an exception from the SOAP
			// call, makes the method return null.
			if(resp.getAccountInfoCheckResult().getResultCode()==0){
				accountInfoCheckResult = resp.getAccountInfoCheckResult();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return accountInfoCheckResult;
	}

	/**
	 * Collects the login outcome under the keys results, returnSuccess, accountInfoCheckResult,
	 * accountInfoCheck, newUser, jUser and registered. Which keys are present depends on how far
	 * the flow got, and keys put before an exception stay in the map. An empty map means there was
	 * no response parameter.
	 */
	public static ConcurrentHashMapExt CheckUser(HttpServletRequest request,String soapUr){
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		
		try{
			String[] results = UdbUtil.getReturnResponse(request,IUdbService.PASSPORTLOGINRESPONSE);
			if(results!=null){
				model.put("results", results);
				String result=results[0];//返回的代码
				String udbTicket=results[1];//统一ID
				//信息返回成功
				if(result.equals(IUdbService.RETURN_SUCCESS)){
					//登录成功
					model.put("returnSuccess", true);

					AccountInfoCheckResult accountInfoCheckResult = getAccountInfoCheckResult(udbTicket,soapUr);
					System.out.println("accountInfoCheckResult-----------"+accountInfoCheckResult);
					if(accountInfoCheckResult!=null){
						model.put("accountInfoCheckResult", accountInfoCheckResult);

						//通过udb的puid,判断数据库是否存在该用户
						String udbUserId = accountInfoCheckResult.getPUserID();
						String judgeMemberResult = IsoneModulesEngine.memberService.judgeMemberField(udbUserId,"udb");
						// judgeMemberField reports an unknown UDB user as the string "null", not a
						// Java null. Any other value is used as the local user id passed to
						// getUser.
						if(judgeMemberResult.equals("null")){
							//用户不存在，插入该用户信息,同时用puid添加memberField

							JSONObject udbObject = new JSONObject();
							udbObject.put("phone", accountInfoCheckResult.getUserID());
							JSONObject jUser= addUdbMember(udbObject,udbUserId);
							model.put("newUser", true);
							model.put("jUser", jUser);
						}else{
							model.put("newUser", false);
							JSONObject  jUser = IsoneModulesEngine.memberService.getUser(judgeMemberResult);
							//isUdbUpdate只在新建时设置，用于判断该用户是否进行了注册
							if(jUser.isNull(IUdbService.ISUDBUPDATE)){
								model.put("registered", true);
							}else{
								model.put("registered", false);
							}	
							model.put("jUser", jUser);
						}
                        //用户状态不是已使用时，刷新为已使用
						if(!IUdbService.USED.equals(accountInfoCheckResult.getUserIDSsStatus())){
							  System.out.println("change udb....");
							AccountSsStatusRefreshRequest reqRef=new  AccountSsStatusRefreshRequest();
							 String timestamp=DateUtil.getLongDate(String.valueOf(System.currentTimeMillis()), "", "yyyy-MM-dd HH:mm:ss");
							reqRef.setSrcSsDeviceNo(IUdbService.SRCSSDEVICENO);
							reqRef.setUpdateSsDeviceNo(IUdbService.SRCSSDEVICENO);
							reqRef.setUserID(accountInfoCheckResult.getUserID());
							reqRef.setPUserID(accountInfoCheckResult.getPUserID());
							reqRef.setUserIDSsStatus(IUdbService.USED);
							reqRef.setTimeStamp(timestamp);
							reqRef.setRefreshEffectMode("0");
							UDBService.getUdbCommonService(soapUr).accountSsStatusRefresh(reqRef);
						}
						
					}else{
						   // A failed ticket check is flagged under accountInfoCheck, a different
						   // key from the one that holds a successful result.
						   model.put("accountInfoCheck", false);
					}
				}else
				{
					model.put("returnSuccess", false);
					//登录失败
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * 全网注销
	 * @param userId
	 */
	public static void deleteUdb(String userId,String soapUr){
		try {
			 JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
		     // optString gives an empty string when the key is absent, so members without a UDB
		     // link are skipped and no SOAP call is made.
		     String udbUserId = jUser.optString("udbUserId");
			if(StringUtils.isNotBlank(udbUserId)){
				 AccountSsStatusRefreshRequest reqRef=new  AccountSsStatusRefreshRequest();
				 String timestamp=DateUtil.getLongDate(String.valueOf(System.currentTimeMillis()), "", "yyyy-MM-dd HH:mm:ss");
				 reqRef.setSrcSsDeviceNo(IUdbService.SRCSSDEVICENO);
				 reqRef.setUpdateSsDeviceNo(IUdbService.SRCSSDEVICENO);
				 reqRef.setPUserID(udbUserId);
				 // Sets status "4" rather than USED, identifying the account by PUserID alone.
				 reqRef.setUserIDSsStatus("4");
				 reqRef.setTimeStamp(timestamp);
				 reqRef.setRefreshEffectMode("0");
				 UDBService.getUdbCommonService(soapUr).accountSsStatusRefresh(reqRef);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param userId
	 * @return  经过加密后处理的字符串
	 */
	public static String getPassportLogoutRequestValue(String userId,String pUserId,String returnUrl){
		// Never reassigned, so callers receive null whenever any step throws.
		String PassportLoginRequestValue = null;
		try {
			String timeStamp = DateUtil.getLongDate(String.valueOf(System.currentTimeMillis()), "",
                    "yyyy-MM-dd HH:mm:ss");
			
			// Same scheme as getLoginUrl with userId and pUserId added. The digest covers the
			// fields run together, and the plaintext is userId$pUserId$timeStamp$returnUrl, to
			// which buildEncryptString appends $digest.
			String srcDigest = IUdbService.SRCSSDEVICENO + userId +pUserId+ timeStamp + returnUrl;
			String digest =  IsoneThirdInterfacesEngine.udbService.buildDigest(srcDigest);
			
			String src = userId +"$"+pUserId+"$"+timeStamp +"$"+returnUrl;
		    String  strs =  IsoneThirdInterfacesEngine.udbService.buildEncryptString(IUdbService.DESINITVALUE, src,IUdbService.KEY,digest);

			return URLEncoder.encode(IUdbService.SRCSSDEVICENO+"$"+strs, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return PassportLoginRequestValue;
	}
	
	/**
	 * 添加用户信息到会员表中
	 * @param udbObject
	 * @return JSONObject :插入到会员表中对应的值
	 * @throws Exception 
	 */
	public static JSONObject addUdbMember(JSONObject udbObject,String udbUserId ) throws Exception{
		
		String realName = udbObject.optString("realName");
		String mobilPhone=udbObject.optString("phone");
		String newUserId=IsoneModulesEngine.memberService.getNewId();
		// The random UUID password is never returned or stored; only its salted SHA digest and the
		// salt are kept.
		String password=UUID.randomUUID().toString();//用户网站登录密码，UDB中不提供此信息
		String ran = "";  
		String passran = "";  
		String passwordsha  ="";  
		// The salt is the decimal text of Math.random(), for example "0.42...". It is appended to
		// the password before hashing and saved under random.
		ran = String.valueOf(Math.random()); 	      
		passran = password + ran;         
		passwordsha = DigestUtil.digestString(passran, "SHA");
		
	    JSONObject jUser =  new JSONObject();
	    jUser.put("id", newUserId );
	    jUser.put("udbUserId", udbUserId );
	    jUser.put("passwordhash", passwordsha );
	    jUser.put("random", ran );
	    jUser.put("isAdmin", "0" );
	    jUser.put("isEnable", "1" );//会员是否激活，0表示没有激活，1表示激活
        jUser.put("mobilPhone", mobilPhone );
        jUser.put("realName", realName );
        // Marks the member as created from UDB; CheckUser treats the presence of this key as not
        // yet registered.
        jUser.put("isUdbUpdate", true );

        IsoneModulesEngine.memberService.addUser(jUser, null);
		IsoneModulesEngine.memberService.updateMemberGroup(jUser, "c_101", "c_101");
		// Stores the udbUserId-to-newUserId link under "udb", the same field CheckUser looks up
		// with judgeMemberField on later logins.
		IsoneModulesEngine.memberService.addMemberField(udbUserId, newUserId, "udb");  //添加memberField
        return jUser;
	}
}
