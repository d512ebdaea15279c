/*
 * Decides whether a user may log in and to which back-office account. loginById and loginByKey
 * load the user and pass it to checkLogin, which runs its checks in a fixed order and returns an
 * IUserService result code. isCanLogin and checkAndGetMerchant branch on the account id prefix
 * ("head_merchant", "og_", "m_") to admin or organization and merchant checks. isEnable combines
 * the admin and user enable flags. getLoginToken and getLoginData encrypt and decrypt a
 * "loginId|timestamp" string with a key read from system arguments.
 */
package net.taltevan.isone.modules.user;

import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.organization.OrganizationUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.admin.AdminUtil;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LoginUtil {

    /**
     * Target values passed as the login audience; only TARGET_BACKEND adds the admin check in
     * checkLogin.
     */
    public final static String TARGET_BACKEND = "0";

    public final static String TARGET_MEMBER = "2";

    /**
     * user login
     * @param key
     * @param password
     * @return
     */
    public static int loginByKey(String key,String password) throws Exception{
        // The two-argument form always logs in as a member.
        return loginByKey(key,password, TARGET_MEMBER);
    }

    public static int loginById(String userId, String password, String target) throws Exception {
        JSONObject user = IsoneModulesEngine.userService.getUser(userId);
        if (user == null) {
            return IUserService.NOT_USER;
        }
        return checkLogin(user, password, target);
    }

    public static int loginByKey(String key,String password,String target) throws Exception{
        JSONObject user = IsoneModulesEngine.userService.getUserByKey(key);
        if(user==null){
            return IUserService.NOT_USER;
        }
        return checkLogin(user,password,target);
    }

    public static int checkLogin(JSONObject user,String password,String target) throws Exception{
        // The admin check comes first, so a non-admin backend login gets NOT_MERCHANT_ADMIN even
        // when the password is wrong.
        if(target.equals(TARGET_BACKEND)){
            if(!AdminUtil.isBackEndAdmin(user)){
                return IUserService.NOT_MERCHANT_ADMIN;
            }
        }
        String isEnable= user.optString("isEnable");     //封停用户
        // Only the exact string "1" counts as enabled; a missing field reads as "" and returns
        // DISABLE_NOT_USER.
        if(!isEnable.equals("1")){
            return IUserService.DISABLE_NOT_USER;
        }
        
        String random = user.optString("random");
        String passwordhash = user.optString("passwordhash");
        if (StringUtils.isBlank(random)) {
            return IUserService.NOT_USER_RANDOM;
        }
        if (StringUtils.isBlank(passwordhash)) {
            return IUserService.NOT_USER_PASSWORDHASH;
        }
        // The stored random value is appended to the plain password before hashing. Example:
        // password "abc" with random "r1" hashes "abcr1" with DigestUtil's "SHA" and compares the
        // result to passwordhash.
        String passran = password + random;
        String passwordsha = DigestUtil.digestString(passran, "SHA");
        if (passwordsha.equals(passwordhash)) {
            return IUserService.LOGIN_SUCCESSFUL;
        }
        return IUserService.INPUT_USER_PASSWORD_ERROR;
    }
    
    
    /**
     * 验证是否有商家后台登陆权限
     * @param merchantId  head_merchant：系统管理员；og_xxxx：机构；m_xxxx：商家
     * @throws Exception
     */
    public static boolean isCanLogin(String merchantId, JSONObject jUser) throws Exception {
        // "head_merchant" needs a system admin; the organization and merchant cases need the user
        // to be admin of that exact id. Any other prefix returns false.
        if (merchantId.equals("head_merchant")) {
			if (AdminUtil.isSystemAdmin(jUser)) {
				return true;
			}
			return false;
		} else if (merchantId.startsWith("og_")) {
			if (AdminUtil.isOrganizationAdmin(merchantId, jUser)) {
				return true;
			}
		} else if (merchantId.startsWith("m_")) {
			if (AdminUtil.isMerchantAdmin(merchantId, jUser)) {
				return true;
			}
		}
        return false;
    }


    /**
     * 取得机构或商家的信息，同时验证其后台登陆权限
     * considering there are 3 different types of account to login to back admin, this method will return the
     * Organization or Merchant record of the login sub-account.
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    public static JSONObject checkAndGetMerchant(String merchantId) throws Exception {

        // The head merchant is returned without a login-permission check.
        if (merchantId.equals("head_merchant")) {
            return IsoneModulesEngine.merchantService.getMerchant(merchantId);
        } else if (merchantId.startsWith("og_")) {
            // 机构
            JSONObject jOrganization = IsoneModulesEngine.organizationService.getOrganization(merchantId);
            if (OrganizationUtil.isCanLogin(jOrganization)) {
                return jOrganization;
            }
        }

        // An "og_" id whose organization may not log in also reaches this check, which it fails,
        // so null is returned.
        if (merchantId.startsWith("m_")) {
            // 商家或平台账户
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if (MerchantUtil.isCanLoginBackEnd(jMerchant)) {
                return jMerchant;
            }
        }

        return null;
    }
    
    
    /**
     * 判断该账号是否可以登陆
     * 1.u_0 总可登陆
     * 2.系统管理员：管理员启用时可登陆；管理员停用但用户启用且已被添加到某个机构或商家时可登陆
     * 3.其他账号：用户启用时可登陆
     * @param jUser
     * @return
     * @throws Exception
     */
    public static boolean isEnable(JSONObject jUser) throws Exception{
    	// getString throws when the user has no "id", unlike the opt getters used elsewhere.
    	String userId = jUser.getString("id");
    	if(userId.equals("u_0")){
    		return true;
    	}
    	boolean isSystemAdmin = AdminUtil.isSystemAdmin(jUser);
    	if(isSystemAdmin){							//如果是系统管理员
    		boolean isAdminEnable = AdminUtil.isEnable(jUser);
    		if(isAdminEnable){
    			return true;									//admin 启用
    		}else{
    			boolean isEnable = UserUtil.isEnable(jUser);
    			if(isEnable){										//admin 停用  user 启用
    				// A system admin whose admin flag is off still gets in when the user flag is
    				// on and at least one organization or merchant lists them as admin.
    				ISortList organizationList = IsoneModulesEngine.organizationAdminService.getMerchantByAdmin(userId);
    				ISortList merchantList = IsoneModulesEngine.merchantAdminService.getMerchantByAdmin(userId);
    				if(organizationList.getSize()>0 || merchantList.getSize()>0){
    					return true;
    				}
    			}
    		}
    	}else{
    		boolean isEnable = UserUtil.isEnable(jUser);
    		if(isEnable){										//user 启用
				return true;
			}
    	}
    	
    	return false;
    }
    

    /**
     *
     * 安全模式：无法提供真实密码时，使用账号加安全Key登录后台
     * <p/>
     * 生成登录token
     * 规则：
     * 1、key 取自系统参数
     * 2、每次token参数动态生成
     * 3、使用加密生成
     */
    public static String getLoginToken(String loginId) throws Exception {
        if(StringUtils.isBlank(loginId)){
            return null;
        }

        // Token creation and decoding read the same system argument, so changing it makes earlier
        // tokens unreadable.
        String key = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "loginTokenKey");

        long currentTime = System.currentTimeMillis();

        // The millisecond timestamp makes each token differ even for the same loginId. Example:
        // "u_5" at 123456 encrypts "u_5|123456".
        String data = loginId + "|" + currentTime;
        return Md5Service.encString(data, key);
    }

    public static String[] getLoginData(String token) throws Exception {
        if(StringUtils.isBlank(token)){
            return null;
        }

        String key = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "loginTokenKey");

        String data = Md5Service.decString(token, key);

        if(StringUtils.isBlank(data)){
            return null;
        }

        // The "|" is escaped because split takes a regular expression. The usual result is
        // [loginId, timestamp], but a loginId containing "|" yields more parts, and the timestamp
        // is not checked here.
        String[] array = data.split("\\|");
        return array;
    }
}
