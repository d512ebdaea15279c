/*
 * Handles a single-sign-on login from an external channel. The incoming parameter is URL-decoded,
 * DES-decrypted with a key from system arguments, Base64-decoded and parsed into key=value pairs.
 * userLoginId finds the local user or creates one: a new user gets a random password hash and the
 * c_101 grade, and an existing one has the channel fields copied onto it. The user's
 * shoppingIntegral account is then moved to the sent point value. jfUserLogin opens a frontend
 * session, while getBuildSign and getUrlParam build signed outbound URLs from the same
 * system-argument store.
 */
package net.taltevan.isone.modules.user;

import java.net.URLDecoder;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.commons.Base64Coder;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bestpayutil.CryptTool;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.thirdinterface.taifu.utils.DESEncrypt;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UserHelper {
	public static JSONObject getUserInfo(String strParam) throws Exception{
		if(StringUtils.isBlank(strParam)){
    		return null;
    	}
		//url解码
		strParam = URLDecoder.decode(strParam, "utf-8");
		//des解密
		String DESKey = getDESKey();
		strParam = DESEncrypt.decrypt(strParam, DESKey);
		//base64解码
		strParam = Base64Coder.decode(strParam, "utf-8");
		// Pairs are split on '&' and then on '='. A value that contains '=' keeps only the part
		// before its second '=', and a pair with no '=' stores "". Example: "a=1&b" gives {a:"1",
		// b:""}.
		String[] strParams = strParam.split("\\&");
		
		JSONObject jRecord = new JSONObject();
		for(String params :strParams){
			String[] keyVal = (params.split("\\="));
			if(keyVal.length >1){
				jRecord.put(keyVal[0], keyVal[1]);
			}else{
				jRecord.put(keyVal[0], "");
			}
		}
		
		String fieldKey = jRecord.optString("userLoginId");
		// The login id is mapped to a local user id through a member field that is registered when
		// the user is created.
		String uId = IsoneModulesEngine.memberService.judgeMemberField(fieldKey);
		JSONObject jUser = IsoneModulesEngine.memberService.getUser(uId);
		if (jUser == null) {
			jUser = buildUserInfo(jRecord);
			// The member field is added after the user is created, so the next login with this id
			// finds the same user.
			String userId = IsoneModulesEngine.memberService.addUser(jUser,"u_0");
			IsoneModulesEngine.memberService.addMemberField(fieldKey, userId);
			//添加等级
			IsoneModulesEngine.memberService.updateMemberGroup(jUser, "c_101", "c_101");
		} else {
			//system返回的参数要放到user返回参数当中
			jUser.put("procustID", jRecord.optString("procustID"));
			// truename gets a second decode, as GBK, after the UTF-8 decode of the whole string.
			jUser.put("truename", URLDecoder.decode(jRecord.optString("truename"),"gbk"));
			jUser.put("partnerCode", jRecord.optString("partnerCode"));
			jUser.put("custid", jRecord.optString("custid"));
			jUser.put("userAccount", jRecord.optString("userAccount"));
			jUser.put("outerID", jRecord.optString("outerID"));
			jUser.put("userLoginType", jRecord.optString("userLoginType"));
			jUser.put("Voucher", jRecord.optString("Voucher"));
			jUser.put("point", jRecord.optString("point"));
			IsoneModulesEngine.memberService.updateUser(jUser, "u_0");
		}

		//---------------账号入库结束  下面插入积分
		try {
			String objId = jUser.optString("id");//用户id
			String point = jUser.optString("point");//当前积分值
			// Points are scaled by 100 into a long so they can be compared with the account
			// balance.
			long pointL = PriceUtil.multiply100(point);
			String accountId = IsoneModulesEngine.accountServiceExt.getId(objId, "head_merchant", "shoppingIntegral");
			long balance = IsoneModulesEngine.accountServiceExt.getAccountBalance(accountId);
			if(balance>0){
				pointL = pointL-balance;
			}else{
				pointL = pointL-balance;
			}
			// The amount posted is the target minus the current balance, and zero posts nothing.
			// Example: point "12.5" gives 1250, and with a balance of 1000, 250 is transferred in.
			// A negative difference lowers the account.
			if(pointL != 0){
				boolean isOk = IsoneModulesEngine.accountServiceExt.updateUserAccount(objId, "head_merchant", "shoppingIntegral", pointL, "电信单点登录初始化积分值", "u_0", "transactionType_transfer_in");
				if(!isOk){
					System.out.println("#################电信单点登录初始化积分值失败！#################");
				}
			}
		} catch (Exception e) {
			// Point-sync failures are printed and ignored, so the user is still returned.
			e.printStackTrace();
		}
		return jUser;
	}
	
	/**
	 * 创建虚拟结构用户
	 * 
	 * @param jRecord
	 * @return
	 * @throws Exception
	 */
	private static JSONObject buildUserInfo(JSONObject jRecord) throws Exception {
		JSONObject jUser = new JSONObject();
		jUser.put("loginId", jRecord.optString("userLoginId"));
		jUser.put("email", "");
		jUser.put("mobilPhone", "");
		jUser.put("isEnable", "1");
		jUser.put("isAdmin", "0");
		
		jUser.put("procustID", jRecord.optString("procustID"));
		jUser.put("truename", URLDecoder.decode(jRecord.optString("truename"),"gbk"));
		jUser.put("partnerCode", jRecord.optString("partnerCode"));
		jUser.put("custid", jRecord.optString("custid"));
		jUser.put("userAccount", jRecord.optString("userAccount"));
		jUser.put("outerID", jRecord.optString("outerID"));
		jUser.put("userLoginType", jRecord.optString("userLoginType"));
		jUser.put("Voucher", jRecord.optString("Voucher"));
		jUser.put("point", jRecord.optString("point"));
		
		String ran = "", passran = "", passwordsha = "";
		ran = String.valueOf(Math.random());
		passran = UUID.randomUUID().toString() + ran;
		// The hash is an SHA digest of a random UUID plus a random number, so the account has no
		// known password. The random part is stored as well.
		passwordsha = DigestUtil.digestString(passran, "SHA");
		jUser.put("passwordhash", passwordsha);
		jUser.put("random", ran);
		
		jUser.put("source", "jf189");
		jUser.put("source_isOnline", "1");
		jUser.put("source_entrance", "default");
		
		jUser.put("parentId", "");
		jUser.put("realName", "");
		jUser.put("nickName", jUser.optString("truename"));
		
		jUser.put("gender", "2");
		
		long currTime = System.currentTimeMillis();
		jUser.put("createTime", String.valueOf(currTime));
		
		jUser.put("checkedphoneStatus", "1");
		jUser.put("checkedemailStatus", "1");
		jUser.put("userCardBindStatus", "0");
		
		jUser.put("createUserId", "u_0");
		return jUser;
	}
	
	/**
	 * @return 电信单点登录DES秘钥
	 * @throws Exception
	 */
	public static String getDESKey() throws Exception{
		String jfDESKey = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "jfDESKey");
		return jfDESKey;
	}
	
	/**
	 * @return 电信单点登录运营商标识
	 * @throws Exception
	 */
	public static String getSpId() throws Exception{
		String jfSpId = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "jfTelecomSpId");
		return jfSpId;
	}
	
	/**
	 * @return 电信单点登录运营商MD5秘钥
	 * @throws Exception
	 */
	public static String getMD5Key() throws Exception{
		String jfMD5Key = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "jfMD5Key");
		return jfMD5Key;
	}
	
	/**
	 * 电信单点登录
	 * 
	 * @param strParam
	 *            加密用户登录数据参数
	 * @param request
	 * @param response
	 * @return 登录用户对象
	 * @throws Exception
	 */
	public static JSONObject jfUserLogin(String strParam, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 单点登录操作
		JSONObject jUser = getUserInfo(strParam);
		// getUserInfo returns null for a blank parameter, so strParam must be non-blank here.
		LoginSessionUtils.loginFrontend(request, response, jUser.optString("id"));
		// The admin-side update runs only when setLastLoginLog reports success.
		boolean isOK = UserUtil.setLastLoginLog(jUser, request);
		if (isOK) {
			IsoneModulesEngine.adminService.updateUser(jUser, jUser.optString("id"));
		}
		return jUser;
	}
	
	/**
	 * 获取运营商认证签名
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getBuildSign() throws Exception{
		String spId = getSpId();
		String key = getMD5Key();
		// The signature is the MD5 of the operator id directly followed by the MD5 key, with no
		// separator.
		String sign = CryptTool.md5Digest(spId+key);
		return sign;
	}
	
	public static String getUrlParam(String url) throws Exception{
		// A blank URL is returned unchanged. Any other URL gets "?" appended, so it must not
		// already contain a query string.
		if(StringUtils.isBlank(url)){
			return url;
		}
		return url+"?Partner="+getSpId()+"&Sign="+getBuildSign();
	}
}
