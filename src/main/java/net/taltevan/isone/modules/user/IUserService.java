/*
 * Declares the user service contract. It holds the login result codes, the fixed group and admin
 * ids, and the column and flag values, along with user lookup, bank card records, passwords, group
 * membership and listing of all user ids. LoginUtil returns these codes from its login checks, and
 * its isEnable compares against the same "u_0" value as ADMIN_ROOT_ID.
 */
package net.taltevan.isone.modules.user;

import java.util.Collection;
import java.util.List;

import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IUserService {
    /**
     * Login result codes run from 100 to 109. LoginUtil.checkLogin returns 100 only when the
     * password digest matches, and each other code it returns names the first check that failed.
     */
    int LOGIN_SUCCESSFUL = 100;

    /**
     * 验证机制，此为认证随机数尚未生成
     */
    int NOT_USER_RANDOM = 101;

    /**
     * 验证机制，此为认证passwordhash尚未生成
     */
    int NOT_USER_PASSWORDHASH = 102;
    /**
     * 输入的密码有误
     */
    int INPUT_USER_PASSWORD_ERROR = 103;
    /**
     * 根据登录名没有找到用户
     */
    int NOT_USER = 104;
    /**
     * 用户已经被停用
     */
    int DISABLE_NOT_USER = 105;
    /**
     * 非系统管理员，没有登陆权限
     */
    int NOT_SYSTEM_ADMIN = 106;
    /**
     * 非商家管理员，没有登陆权限
     */
    int NOT_MERCHANT_ADMIN = 107;
    /**
     * 用户不是会员没有权限登陆
     */
    int NOT_MEMBER = 108;
    /**
     * 不是有效的后台用户
     */
    int NOT_ENABLE_MERCHANT_ADMIN = 109;

    /**
     * Column type string for user groups.
     */
    String COLUMN_TYPE = "coltype_userGroup";

    /**
     * MEMBERGROUP_COMMON and MEMBERGROUP_TYPE_ONE hold the same value "c_101", so checks against
     * either constant match the same group.
     */
    String MEMBERGROUP_ROOT_SYS = "c_100";
    String MEMBERGROUP_ROOT_MERCHANT = "c_110";
    String MEMBERGROUP_COMMON = "c_101";
    String MEMBERGROUP_TYPE_ONE = "c_101";
    String MEMBERGROUP_TYPE_TWO = "c_106";

    /**
     * "u_0" is the account that LoginUtil.isEnable lets in regardless of any enable flag.
     */
    String ADMIN_ROOT_ID = "u_0";
    String ADMIN_MERCHANT_ID = "u_1";
    String ADMIN_SYS_ID = "u_sys";

    /**
     * Column ids share the "col_m_user001_" prefix and differ only in the two-digit suffix.
     */
    String COL_M_USER001_00 = "col_m_user001_00";
    String COL_M_USER001_01 = "col_m_user001_01";
    String COL_M_USER001_02 = "col_m_user001_02";
    String COL_M_USER001_03 = "col_m_user001_03";

    /**
     * Online-source flag as text: "1" for yes, "0" for no.
     */
    String SOURCE_IS_ONLINE_Y = "1";
    String SOURCE_IS_ONLINE_N = "0";

    /**
     * User type as text: "0" for normal, "1" for broker.
     */
    String USER_TYPE_NORMAL = "0";
    String USER_TYPE_BROKER = "1";

    /**
     * Returns one of the result codes above. target picks the login audience, as in LoginUtil's
     * TARGET_BACKEND "0" and TARGET_MEMBER "2".
     */
    int loginById(String uid, String password,String target) throws Exception;
    
    int loginByKey(String key, String password,String target) throws Exception;

    JSONObject getUser(String id) throws Exception;
    
    JSONObject getUser(String id,boolean isFull) throws Exception;

    JSONObject getUserByKey(String key) throws Exception;
    
    List<JSONObject> getListData(List<SortListObject> sortList,boolean isFull)throws Exception;
    
    List<JSONObject> getListDataByIds(List<String> ids,boolean isFull)throws Exception;
    
    JSONObject getEducations();
    
    JSONObject getIndustrys();
    
    JSONObject getIncomes();
    
    JSONObject getEducation(String key);
    
    JSONObject getIndustry(String key);
    
    JSONObject getIncome(String key);
    
    
    /**
     * 添加会员银行卡信息<br/>
     * 
     * @param jCardInfo
     * @return
     * @throws Exception
     */
    String addCardInfo(JSONObject jCardInfo) throws Exception;
	
    /**
     * 查看某一张银行卡信息<br/>
     * 
     * @param cardId
     * @return JSONObject
     * @throws Exception
     */
    JSONObject getCardInfo(String cardId) throws Exception;
    
    /**
     * 查看某一张银行卡对应的用户ID<br/>
     * 
     * @param cardId
     * @return String
     * @throws Exception
     */
    String getCardInfoUser(String cardId) throws Exception;
    
    /**
     * 
     * 删除指定的银行卡信息<br/>
     * 
     * @param cardId
     *            银行卡ID
     * @throws Exception
     */
    void deleteCardInfo(String cardId) throws Exception;
    
    /**
     * 
     * 删除某一张银行卡的信息<br/>
     * 
     * @param cardId
     *            银行卡ID
     * @throws Exception
     */
    void deleteCardInfoUser(String cardId) throws Exception;

    void setPassword(String uid, String password) throws Exception;

    void removeUserFromGroup(String userId, String groupId) throws Exception;

    /**
     * beginTime and endTime bound the membership, which getAllEffectiveGroupIds presumably filters
     * on by their name.
     */
    void addUserToGroup(String userId, String groupId, long beginTime, long endTime) throws Exception;

    Collection<String> getAllEffectiveGroupIds(String userId) throws Exception;
    
    /**
     * Overload that takes an already loaded user object instead of an id.
     */
    Collection<String> getAllEffectiveGroupIds(JSONObject jUser) throws Exception;

    /**
     * 返回全站所有用户的id
     * @return
     * @throws Exception
     */
    List<String> getAllUserIds() throws Exception;
}
