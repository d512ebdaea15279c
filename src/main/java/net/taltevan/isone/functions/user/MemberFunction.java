/*
 * Member-centre helpers: user, delivery-address and trade-info lookups through the module engine's
 * services, user-type checks and member registration. registerMember is the main flow. It checks
 * the account against the user centre (when enabled) and the local store, then salts and hashes
 * the password. It can register with the user centre to obtain ucOpenId, then saves the user
 * locally, indexes its login fields and assigns its group. saveTradeInfo uses a named pigeon lock
 * so that each user's trade-info read-modify-write runs one at a time.
 */
package net.taltevan.isone.functions.user;

import java.security.SecureRandom;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.exchangeapi.client.LoginHttpHandler;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.user.DeliveryAddressUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 用户中心操作类
 */
public class MemberFunction {

    /**
     * Loads every entry of the named pigeon sort list, resolves each entry's object id to a user
     * and returns those users in list order.
     */
    public static Vector getObjectList(String objListName) {
        Vector result = new Vector();
        try {

            ISortList list = StaticPigeonEngine.pigeon.getListFactory().getList(objListName, true);
            // Reads the whole list in one range, from 0 to its size.
            List lst = list.getRange(0, (int) list.getSize());
            for (int i = 0; i < lst.size(); i++) {
                SortListObject sobj = (SortListObject) lst.get(i);
                String colId = sobj.getObjid();
                JSONObject jcolumn = IsoneModulesEngine.memberService.getUser(colId);
                // An entry whose user no longer exists is removed from the stored list when it is
                // met, so the list prunes itself on read.
                if (jcolumn == null) {
                    list.delete(sobj);
                    continue;
                }
                result.add(jcolumn);
            }

        } catch (Exception e) {
            // Any failure is only printed, and the users gathered so far are still returned.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * <p>
     * 通过用户id获得用户信息
     * </p>
     *
     * @param userId
     * @return
     */
    public static JSONObject getUser(String userId) throws Exception {
        return IsoneModulesEngine.memberService.getUser(userId);
    }
    

	public static String getCardInfoUser(String userId)throws Exception{
		return IsoneModulesEngine.memberService.getCardInfoUser(
				userId);
	}

    /**
     * <p>
     * 根据key值获得用户信息
     * </p>
     *
     * @param key
     * @return
     */
    public static JSONObject getUserByKey(String key) throws Exception {
        return IsoneModulesEngine.memberService.getUserByKey(key);

    }

    /**
     * <p>
     * 获得配送地址集合
     * </p>
     *
     * @param userId
     * @return
     */
    public static List getDeliveryAddressList(String userId) throws Exception {
        // Starts as an empty list, so a user with no address record, or a failed lookup, gives an
        // empty list rather than null.
        List addressList = new Vector();

        try {
            JSONObject jDeliveryAddress = IsoneModulesEngine.deliveryAddressService.getDeliveryAddress(userId);

            if (jDeliveryAddress != null) {
                addressList = DeliveryAddressUtil.getDeliveryAddressValues(jDeliveryAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addressList;
    }

    /**
     * <p>
     * 获得用户交易信息
     * </p>
     *
     * @param userId
     * @return
     */
    public static JSONObject getTradeInfoByUserId(String userId) {
        JSONObject jUserTradeInfo = null;
        try {
            // Errors are discarded silently, so null means either no trade info or a failed
            // lookup.
            jUserTradeInfo = IsoneModulesEngine.userTradeInfoService.getTradeInfoByUserId(userId);
        } catch (Exception e) {
        }
        return jUserTradeInfo;
    }

    public static JSONObject saveTradeInfo(String userId, String propertyName, String propertyValue)throws Exception {
        JSONObject jUserTradeInfo = null;
        try {
            // The lock name is per user, so concurrent saves for the same user cannot interleave
            // their read and write and lose a property.
            StaticPigeonEngine.pigeon.getLock().Lock(userId + "_tradeInfo");
            jUserTradeInfo = IsoneModulesEngine.userTradeInfoService.getTradeInfoByUserId(userId);
            if (jUserTradeInfo == null) {
                jUserTradeInfo = new JSONObject();
            }
            // Only this one property is set; other stored properties read above are kept.
            jUserTradeInfo.put(propertyName, propertyValue);
            IsoneModulesEngine.userTradeInfoService.addUserTradeInfo(userId, jUserTradeInfo);
        } catch (Exception e) {
            throw e;
        } finally {
            // Released in finally so that a failed read or write does not leave the user's lock
            // held.
            StaticPigeonEngine.pigeon.getLock().Unlock(userId + "_tradeInfo");
        }
        return jUserTradeInfo;
    }

    /**
     * 判断用户是不是普通用户
     * @param userId
     * @return
     */
    public static boolean checkUserTypeByUserId(String userId){
        return UserUtil.checkUserTypeByUserId(userId, "col_m_user001_00");
    }

    /**
     * 某用户是否属于某用户分类
     * @param userId                  用户id
     * @param types                      用户类型，可以取多个字段,多个字段用半角逗号 , 隔开,    注：-1，表示只要是 管理员 就行
     *                                  0 代表 注册会员用户表，  1代表   员工,2代表专门给代理添加的版本,3代表专门给供应商添加的版本
     * @return
     */
    public static boolean checkUserType(String userId,String types) {
        // Types are tried left to right and the loop stops at the first match. For example, "5,1"
        // skips 5, which has no case, and then checks the col_m_user001_01 table.
        boolean flag=false;
        if(StringUtils.isNotBlank(types)){
            String[] userTypes=types.split(",");
            for(int i=0;i<userTypes.length;i++){
                try{
                    String userType=userTypes[i];
                    // A non-numeric entry throws here; it is printed and the next entry is tried,
                    // so "x,0" still checks type 0.
                    int type=Integer.parseInt(userType);
                    switch(type){
                        case -1: {
                            // -1 is true when the user administers at least one enabled merchant.
                            List<JSONObject> merchantList = IsoneModulesEngine.merchantAdminService.getAllEnableMerchantByAdmin(userId);
                            if (merchantList.size() > 0) {
                                flag=true;
                            }
                            break;
                        }
                        case 0:
                            flag=UserUtil.checkUserTypeByUserId(userId, "col_m_user001_00");break;
                        case 1:
                            flag=UserUtil.checkUserTypeByUserId(userId, "col_m_user001_01");break;
                        case 2:
                            flag=UserUtil.checkUserTypeByUserId(userId, "col_m_user001_02");break;
                        case 3:
                            flag=UserUtil.checkUserTypeByUserId(userId, "col_m_user001_03");break;
                    }
                    if(flag){
                        break;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        return flag;
    }
    
    /**
	 * 注册会员,将会员添加到userU表
	 * 
	 * @param jParam
	 * @return
	 * @throws Exception
	 */
    public static JSONObject registerMember(JSONObject jParam) throws Exception{
    	JSONObject jResult = new JSONObject(); 
    	try{  	
    		 	//直接取出参数
    		 	String loginId = jParam.optString("loginId");
    		 	String email = jParam.optString("email");
    		 	String mobilPhone = jParam.optString("mobilPhone");
    		 	//判断是否开启了UC
    		 	boolean isEnableUC = MerchantSysArgumentUtil.isEnableUCenterSys();
    		 	//开启了UC
    		 	if(isEnableUC && StringUtils.isNotBlank(loginId)){		
    		 		// When the user centre is on, the account must be unknown there too; only the
    		 		// text "null" is taken as meaning the account is free.
    		 		String result = LoginHttpHandler.judgeMemberField(loginId);
    		 		if(!StringUtils.equals("null", result)){ 
    		 			jResult.put("state", false);
    		 			jResult.put("msg", "此帐号已经注册过");
    		 			return jResult;
    		 		}	
    		 	}
    		 	//本地校验帐号是否已注册
    		 	if(StringUtils.isNotBlank(loginId)){
    		 		// The same check against the local member field index, which holds the login
    		 		// ids, phones and emails added at registration.
    		 		String judgeValue = IsoneModulesEngine.memberService.judgeMemberField(loginId);
    		 		if(!StringUtils.equals("null", judgeValue)){ 
		 			jResult.put("state", false);
		 			jResult.put("msg", "此帐号已经注册过");
		 			return jResult;
		 		}
    		 		
    		 	}  	  
    		 //密码加密---------
             String ran = "";
             String passran = "";
             String passwordsha = "";
             // A fresh random salt per user. The SHA digest is taken over the password followed by
             // the salt's text, and the salt itself is kept in the user's "random" field.
             ran = String.valueOf(new SecureRandom().nextDouble());//产生随机数
             passran = jParam.optString("password") + ran;//密码加随机数
             //加密
             passwordsha = DigestUtil.digestString(passran, "SHA");  	
             // The plain password is removed from the caller's jParam, so this call changes the
             // caller's object.
             jParam.remove("password");
             //添加用户
             JSONObject jUser = new JSONObject();
             jUser.put("loginId",loginId);
             jUser.put("email",email);
             jUser.put("mobilPhone",mobilPhone);
             //规范注册信息
             jUser.put("isEnable", "1");
             jUser.put("passwordhash", passwordsha);
             jUser.put("random", ran);
             jUser.put("isAdmin", "0");
             // source_isOnline defaults to "0" and source to "100" when the caller leaves them
             // blank.
             String source_isOnline=jParam.optString("source_isOnline");
             if(StringUtils.isBlank(source_isOnline)){
            	 source_isOnline="0";
             }
             String source=jParam.optString("source");
             if(StringUtils.isBlank(source)){
            	 source="100";
             }
             jUser.put("source",source);
             jUser.put("source_isOnline", source_isOnline);
             jUser.put("source_entrance", "default");
             jUser.put("parentId", jParam.optString("parentId"));
             jUser.put("realName", jParam.optString("realName"));
             jUser.put("nickName", jParam.optString("nickName"));
             jUser.put("gender", jParam.optString("gender"));   
             
             long currTime = System.currentTimeMillis();
             // Creation time is stored as milliseconds since the epoch, in string form.
             jUser.put("createTime", String.valueOf(currTime));

             jUser.put("checkedphoneStatus","1");
             jUser.put("checkedemailStatus","1");
             jUser.put("userCardBindStatus","0");
            
             jUser.put("createUserId", "u_0");
             //向UC中心发出注册请求并返回这个用户的唯一ID
             if(isEnableUC){
            	 // The user-centre registration must succeed and return a user with an id before
            	 // anything is written locally; that id is stored as ucOpenId.
            	 JSONObject jUCRegisterResult = LoginHttpHandler.toRegister(jUser);
            	 if(jUCRegisterResult==null){
            		 jResult.put("state", false);
                     jResult.put("msg", "注册失败");
                     return jResult;
            	 }
            	 
            	 JSONObject jRealUser = jUCRegisterResult.optJSONObject("user");
            	 if(jRealUser==null || StringUtils.isBlank(jRealUser.optString("id"))){
            		 jResult.put("state", false);
                     jResult.put("msg", "此帐号异常");
                     return jResult;
            	 }
            	 
            	 String ucOpenId = jRealUser.optString("id");
            	
            	 jUser.put("ucOpenId", ucOpenId);	 
             }
                     
            //调用本机的addUser（）增加此用户user
          	 String newUserId=IsoneModulesEngine.memberService.addUser(jUser, "u_0");
          	 //注册成功后，将账号 （email，手机，用户名等）添加到user_field(账号用于登陆方便)
             if(StringUtils.isNotBlank(loginId)){
            	 IsoneModulesEngine.memberService.addMemberField(loginId, newUserId); 
            	   	 
             }
             if(StringUtils.isNotBlank(mobilPhone)){
             	IsoneModulesEngine.memberService.addMemberField(mobilPhone, newUserId);
             	
             }
             if(StringUtils.isNotBlank(email)){
            	// 邮箱正则表达式
            	 String regex = "^(.+)@(.+)$";
            	 Pattern p=Pattern.compile(regex);
            	 Matcher m=p.matcher(email);
            	 if(m.find()){
            		 IsoneModulesEngine.memberService.addMemberField(email, newUserId); 
            	 }

             }
             //为用户分组
             IsoneModulesEngine.memberService.updateMemberGroup(jUser,  "c_101", "c_101");
             
	
	         jResult.put("state", true);
	         jResult.put("msg", "注册成功");
	         //返回注册成功后的用户信息，供登录使用
	         jResult.put("userObj", getUser(newUserId));
    	}catch(Exception e){
    		e.printStackTrace(); 
    		// Any exception yields state false with its message, and records already written
    		// before the failure stay in place.
    		jResult.put("state", false);
            jResult.put("msg", "注册出现异常:" + e.getMessage());
            return jResult;
    	}
		return jResult;
    }

}
