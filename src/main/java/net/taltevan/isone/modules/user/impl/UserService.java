/*
 * Manages user accounts stored as JSON text in the pigeon engine's flex-object store, and decides
 * whether a login attempt is allowed. A login finds a user by id or by a lowercased login key,
 * then checkLogin applies the target rules and compares a salted SHA digest that setPassword also
 * produces. Member fields (login names, third-party open ids, card numbers) are index records
 * holding {"id": userId}, each stored under a key built from a flag-specific prefix and the
 * lowercased value. Card info keeps three linked records (the card, a card-code index and a user
 * index) plus an entry in a shared sorted list, so add and delete must keep them in step.
 */
package net.taltevan.isone.modules.user.impl;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.IUserService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UserService implements IUserService {


    /**
     * Injected engine that every read and write in this class goes through; it must be set before
     * any other method is called, or they fail with a NullPointerException.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public int loginById(String userId, String password, String target) throws Exception {
        JSONObject user = getUser(userId);
        if (user == null) return 104;
        return checkLogin(user, password, target);
    }

    @Override
    public int loginByKey(String key, String password, String target) throws Exception {
        JSONObject user = getUserByKey(key);
        if (user == null) return 104;
        return checkLogin(user, password, target);
    }


    /**
     * Returns 100 on success or the first failing code, checked in this order: target role (106,
     * 107, 108), disabled (105), missing salt (101), missing hash (102), wrong password (103). A
     * missing isAdmin reads as "" and so counts as non-admin. Admins skip the merchant check for
     * every target except "2". For example, a non-admin with target "m_5" passes only if one of
     * their enabled merchants has objId "m_5". The target must be non-null.
     */
    private int checkLogin(JSONObject user, String password, String target) throws Exception {
        String userId = user.getString("id");
        String isAdmin = user.optString("isAdmin");
        if (target.equals("0") || target.equals("head_merchant")) {//总后台，只有Admin用户才能登陆
            if (!isAdmin.equals("1")) {
                return 106;
            }
        } else if (target.equals("2")) {//SITE 拒绝Admin用户登陆
            if (isAdmin.equals("1")) {
                return 108;
            }
        } else {
            if (!isAdmin.equals("1")) {//不是Admin用户
                List<JSONObject> merchants = IsoneModulesEngine.merchantAccountService.getEnableMerchant2AdminsList(userId);//该用户可以是多家商户的商户管理员
                if (!target.equals("1")) {//商户后台，只有该商户的管理员才能登陆
                    boolean not_m_admin = true;
                    for (int i = 0; i < merchants.size(); i++) {
                        JSONObject jMerchant = merchants.get(i);
                        if (jMerchant != null && target.equals(jMerchant.optString("objId"))) {
                            not_m_admin = false;
                            break;
                        }
                    }
                    if (not_m_admin) {//不是该商户的管理员
                        return 107;
                    }
                } else {//超级管理员
                    if (merchants.size() == 0) {
                        return 107;
                    }
                }
            }
        }
        // The enabled check comes after the role checks, so a disabled user who also fails the
        // role test gets the role code, not 105.
        String isEnable = user.optString("isEnable");
        if (!isEnable.equals("1")) return 105;

        String random = user.optString("random");
        String passwordhash = user.optString("passwordhash");
        if (StringUtils.isBlank(random)) {
            return 101;
        }
        if (StringUtils.isBlank(passwordhash)) {
            return 102;
        }
        // Must match setPassword's scheme: the digest of the password followed by the stored
        // random string. For example, password "abc" with random "0.42" is hashed as "abc0.42",
        // and the result must equal passwordhash exactly.
        String passran = password + random;
        String passwordsha = DigestUtil.digestString(passran, "SHA");
        if (!passwordsha.equals(passwordhash)) {
            return 103;
        }
        return 100;

    }


    @Override
    public JSONObject getUser(String userId) throws Exception {
        return getUser(userId, true);
    }

    @Override
    public JSONObject getUser(String userId, boolean checkDeleteState) throws Exception {
        if (StringUtils.isBlank(userId)) {
            return null;
        }
        if (userId.equals("u_sys")) {
            return getSystemUser();
        }

        String s = pigeon.getFlexObjectFactory().getContent(userId);
        if (StringUtils.isBlank(s)) {
            return null;
        }

        JSONObject jUser = new JSONObject(s);
        if (checkDeleteState) {
            boolean isDeleted = jUser.optBoolean("isDeleted");
            if (isDeleted) {
                return null;
            }
        }
        return jUser;
    }

    /**
     * Lazily built system user. Every caller gets this same instance, so changing the returned
     * object changes it for all later callers.
     */
    static JSONObject sysUser;

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    private static synchronized JSONObject getSystemUser() throws Exception {
        if (sysUser == null) {
            sysUser = new JSONObject();
            sysUser.put("id", "u_sys");
            sysUser.put("loginId", "u_sys");
            sysUser.put("realName", "平台");
        }
        return sysUser;
    }

    @Override
    public JSONObject getUserByKey(String key) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(getRealLoginKey(key));
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject obj = new JSONObject(s);
        if (StringUtils.isBlank(obj.optString("id")))
            return null;

        return getUser(obj.optString("id"));
    }


    public String getNewId() throws Exception {
        // Produces "u_" followed by the next value of the "user" sequence.
        String id = "u_" + pigeon.getIdGenerator().getId("user");
        return id;
    }

    public String getPasswordVersionId() throws Exception {
        // Uses a sequence separate from user ids and returns its value as a string.
        return "" + pigeon.getIdGenerator().getId("UserPasswordVersionId");
    }


    public String getRealLoginKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "uLoginKey_" + fieldValue;
    }

    public String getRealLoginUdbKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "uLoginUdbKey_" + fieldValue;
    }

    public String getRealLoginCTUserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "uLoginCTUserKey_" + fieldValue;
    }

    /**
     * Shared by the "qq" and "qqCaiBei" flags, so an open id bound under one flag is also found
     * under the other.
     */
    public String getQQopenidUserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "uQQopenidKey_" + fieldValue;
    }

    public String getTaoBaoOpenidUserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "uTaoBaoOpenidKey_" + fieldValue;
    }

    public String getTaoBaoOrderUserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "uTaoBaoOrderKey_" + fieldValue;
    }

    public String getSiNaOpenidUserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "uSiNaOpenidKey_" + fieldValue;
    }

    public String getIs1UserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "is1OpenidKey_" + fieldValue;
    }

    public String getRenrenUserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "renrenOpenidKey_" + fieldValue;
    }

    public String getTqqUserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "tqqOpenidKey_" + fieldValue;
    }

    public String getTwangyiUserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "twangyiOpenidKey_" + fieldValue;
    }

    public String getDoubanUserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "doubanOpenidKey_" + fieldValue;
    }

    public String getAliPayUserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "alipayOpenidKey_" + fieldValue;
    }

    public String getWuShangKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "wushangKey_" + fieldValue;
    }

    public String getMemberCardKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "uMemberCardKey_" + fieldValue;
    }

    public String getWeChatopenidUserKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "weChatOpenidKey_" + fieldValue;
    }

    public String getWeixinOpenIdKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "weixinOpenIdKey_" + fieldValue;
    }

    public String getDeyiOpenIdKey(String fieldValue) throws Exception {
        fieldValue = fieldValue.toLowerCase();
        return "deyiOpenIdKey_" + fieldValue;
    }


    public String addMemberField(String fieldValue, String userId) throws Exception {
        // A null flag selects the plain login-key prefix.
        return addMemberField(fieldValue, userId, null);
    }

    public void removeMemberField(String fieldValue) throws Exception {
        // Deletes the index record by saving null content under its key.
        removeMemberField(fieldValue, null);
    }

    public void removeMemberField(String fieldValue, String flag) throws Exception {
        // Removes only the index record; the user record it pointed to is left alone.
        String key = getMemberFieldKey(fieldValue, flag);
        pigeon.getFlexObjectFactory().saveContent(key, null);
    }

    public String judgeMemberField(String fieldValue) throws Exception {
        // Checks against the plain login-key index.
        return judgeMemberField(fieldValue, null);
    }

    /**
     * Overwrites any existing binding for that key without checking who held it. It returns
     * fieldValue as passed in, not lowercased.
     */
    public String addMemberField(String fieldValue, String userId, String flag) throws Exception {
        JSONObject jLoginId = new JSONObject();
        jLoginId.put("id", userId);
        String key = getMemberFieldKey(fieldValue, flag);
        pigeon.getFlexObjectFactory().saveContent(key, jLoginId.toString());
        return fieldValue;
    }

    /**
     * A null or unrecognised flag falls back to the plain login key. For example, ("OpenID9",
     * "weixin") gives "weixinOpenIdKey_openid9", while ("OpenID9", "foo") gives
     * "uLoginKey_openid9". judgeMemberField repeats this mapping, so a new flag must be added in
     * both places.
     */
    public String getMemberFieldKey(String fieldValue, String flag) throws Exception {
        String key = getRealLoginKey(fieldValue);
        if (flag != null) {
            if (flag.equals("udb")) {
                key = getRealLoginUdbKey(fieldValue);
            } else if (flag.equals("ct_user")) {
                key = getRealLoginCTUserKey(fieldValue);
            } else if (flag.equals("qq")) {
                key = getQQopenidUserKey(fieldValue);
            } else if (flag.equals("taobao")) {
                key = getTaoBaoOpenidUserKey(fieldValue);
            } else if (flag.equals("taobaoOrder")) {
                key = getTaoBaoOrderUserKey(fieldValue);
            } else if (flag.equals("sina")) {
                key = getSiNaOpenidUserKey(fieldValue);
            } else if (flag.equals("is1")) {
                key = getIs1UserKey(fieldValue);
            } else if (flag.equals("renren")) {
                key = getRenrenUserKey(fieldValue);
            } else if (flag.equals("tqq")) {
                key = getTqqUserKey(fieldValue);
            } else if (flag.equals("twangyi")) {
                key = getTwangyiUserKey(fieldValue);
            } else if (flag.equals("douban")) {
                key = getDoubanUserKey(fieldValue);
            } else if (flag.equals("alipay")) {
                key = getAliPayUserKey(fieldValue);
            } else if (flag.equals("thirdUser_wushang")) {
                key = getWuShangKey(fieldValue);
            } else if (flag.equals("mCard")) {
                key = getMemberCardKey(fieldValue);
            } else if (flag.equals("qqCaiBei")) {
                key = getQQopenidUserKey(fieldValue);
            } else if (flag.equals("weChat")) {
                key = getWeChatopenidUserKey(fieldValue);
            } else if (flag.equals("weixin")) {
                key = getWeixinOpenIdKey(fieldValue);
            } else if (flag.equals("deyi")) {
                key = getDeyiOpenIdKey(fieldValue);
            }
        }
        return key;
    }

    /**
     * Returns the bound user id, or the literal string "null" (not a null reference) when there is
     * no record, the record has no id, or the user is missing or deleted. Callers must compare
     * against "null".
     */
    public String judgeMemberField(String fieldValue, String flag) throws Exception {
        String result = "null";
        String key = getRealLoginKey(fieldValue);
        if (flag != null) {
            if (flag.equals("udb")) {
                key = getRealLoginUdbKey(fieldValue);
            } else if (flag.equals("ct_user")) {
                key = getRealLoginCTUserKey(fieldValue);
            } else if (flag.equals("qq")) {
                key = getQQopenidUserKey(fieldValue);
            } else if (flag.equals("taobao")) {
                key = getTaoBaoOpenidUserKey(fieldValue);
            } else if (flag.equals("taobaoOrder")) {
                key = getTaoBaoOrderUserKey(fieldValue);
            } else if (flag.equals("sina")) {
                key = getSiNaOpenidUserKey(fieldValue);
            } else if (flag.equals("is1")) {
                key = getIs1UserKey(fieldValue);
            } else if (flag.equals("renren")) {
                key = getRenrenUserKey(fieldValue);
            } else if (flag.equals("tqq")) {
                key = getTqqUserKey(fieldValue);
            } else if (flag.equals("twangyi")) {
                key = getTwangyiUserKey(fieldValue);
            } else if (flag.equals("douban")) {
                key = getDoubanUserKey(fieldValue);
            } else if (flag.equals("alipay")) {
                key = getAliPayUserKey(fieldValue);
            } else if (flag.equals("thirdUser_wushang")) {
                key = getWuShangKey(fieldValue);
            } else if (flag.equals("mCard")) {
                key = getMemberCardKey(fieldValue);
            } else if (flag.equals("qqCaiBei")) {
                key = getQQopenidUserKey(fieldValue);
            } else if (flag.equals("weChat")) {
                key = getWeChatopenidUserKey(fieldValue);
            } else if (flag.equals("weixin")) {
                key = getWeixinOpenIdKey(fieldValue);
            } else if (flag.equals("deyi")) {
                key = getDeyiOpenIdKey(fieldValue);
            }
        }
        String s = pigeon.getFlexObjectFactory().getContent(key);
        if (StringUtils.isNotBlank(s)) {
            // A record that is not valid JSON is printed and ignored, so the result stays "null".
            try {
                JSONObject obj = new JSONObject(s);
                String userId = obj.optString("id");
                if (StringUtils.isNotBlank(userId)) {
                    JSONObject jUser = getUser(userId);
                    if (jUser != null)
                        result = userId;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }

        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    @Override
    public JSONObject getEducations() {
        try {
            return CommonTools.getObject("userEducations", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject getIndustrys() {
        try {
            return CommonTools.getObject("userIndustrys", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject getIncomes() {
        try {
            return CommonTools.getObject("userIncomes", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject getIncome(String objId) {
        try {
            return CommonTools.getObject(objId, pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject getIndustry(String objId) {
        try {
            return CommonTools.getObject(objId, pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject getEducation(String objId) {
        try {
            return CommonTools.getObject(objId, pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Returns null both when loading fails and when the configuration is absent, as far as
     * CommonTools reports it.
     */
    public JSONObject getUserSourceConfig() {
        try {
            return CommonTools.getObject("user_source_config", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updateUserSourceConfig(JSONObject jUserSourcesConfig) throws Exception {
        // A null argument does nothing; otherwise the whole stored configuration is replaced.
        if (jUserSourcesConfig == null) return;
        pigeon.getFlexObjectFactory().saveContent("user_source_config", jUserSourcesConfig.toString());
    }


    @Override
    public String addCardInfo(JSONObject jCardInfo) throws Exception {
        String isNewCard = jCardInfo.optString("isNewCard");
        String id = "SytCardInfo_" + jCardInfo.optString("id");
        long currentTime = jCardInfo.optLong("createTime");
        if (currentTime == 0)
            currentTime = System.currentTimeMillis();
        jCardInfo.remove("isNewCard");
        jCardInfo.put("createUserId", "u_0");
        jCardInfo.put("createTime", String.valueOf(currentTime));
        jCardInfo.put("lastModifiedTime", String.valueOf(currentTime));
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey("100");
        // The list entry uses key "100" and the prefixed id; deleteCardInfo builds the same pair
        // to remove it.
        getCardInfoList().add(sobj);
        if ("1".equals(isNewCard)) {
            String s = pigeon.getFlexObjectFactory().getContent("SytCardCode_" + jCardInfo.optString("cardCode"));
            if (StringUtils.isNotBlank(s)) {
                JSONObject obj = new JSONObject(s);
                JSONObject jsonObject = getCardInfo(obj.optString("id"));
                // The userId comes from the previously indexed card, overriding any userId passed
                // in, but only if that card record still exists.
                if (jsonObject != null) {
                    jCardInfo.put("userId", jsonObject.optString("userId"));
                }

                // Skipped when the same card is re-added under its code; deleting it would erase
                // the card that is about to be saved.
                if (!obj.optString("id").equals(jCardInfo.optString("id"))) {
                    deleteCardInfo(obj.optString("id"));
                }

                obj.put("id", jCardInfo.optString("id"));
                pigeon.getFlexObjectFactory().saveContent("SytCardCode_" + jCardInfo.optString("cardCode"), obj.toString());
            } else {
                JSONObject jCardCode = new JSONObject();
                jCardCode.put("id", jCardInfo.optString("id"));
                pigeon.getFlexObjectFactory().saveContent("SytCardCode_" + jCardInfo.optString("cardCode"), jCardCode.toString());
            }
        }


        pigeon.getFlexObjectFactory().saveContent(id, jCardInfo.toString());
        // The user index holds one card per user, so a second card for the same user replaces the
        // earlier binding.
        if (StringUtils.isNotBlank(jCardInfo.optString("userId"))) {
            String userId = "SytCardInfoUser_" + jCardInfo.optString("userId");
            JSONObject jCardInfoUser = new JSONObject();
            jCardInfoUser.put("id", jCardInfo.optString("id"));
            pigeon.getFlexObjectFactory().saveContent(userId, jCardInfoUser.toString());
        }
        return id;
    }

    @Override
    public JSONObject getCardInfo(String id) throws Exception {
        id = "SytCardInfo_" + id;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    public ISortList getCardInfoList() throws Exception {
        // Every card shares this one sorted list.
        String listName = "SYTCARDINFO";
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public String getCardInfoUser(String userId) throws Exception {
        userId = "SytCardInfoUser_" + userId;
        String s = pigeon.getFlexObjectFactory().getContent(userId);
        if (StringUtils.isNotBlank(s)) {
            JSONObject obj = new JSONObject(s);
            if (StringUtils.isNotBlank(obj.optString("id")))
                return obj.optString("id");
        }
        return null;
    }

    @Override
    public void deleteCardInfo(String cardId) throws Exception {
        cardId = "SytCardInfo_" + cardId;
        String s = pigeon.getFlexObjectFactory().getContent(cardId);
        if (StringUtils.isBlank(s)) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(cardId, null);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(cardId);
        sobj.setKey("100");
        getCardInfoList().delete(sobj);
    }

    @Override
    public void deleteCardInfoUser(String userId) throws Exception {
        userId = "SytCardInfoUser_" + userId;
        String s = pigeon.getFlexObjectFactory().getContent(userId);
        if (StringUtils.isBlank(s)) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(userId, null);
    }

    @Override
    public void setPassword(String userId, String newPassword) throws Exception {
        JSONObject jUser = getUser(userId);
        if (jUser == null) throw new Exception("user not found." + userId);

        String ran = "";
        String passran = "";
        String passwordsha = "";
        ran = String.valueOf(new SecureRandom().nextDouble());
        passran = newPassword + ran;
        passwordsha = DigestUtil.digestString(passran, "SHA");
        jUser.put("passwordhash", passwordsha);
        jUser.put("random", ran);
        IsoneModulesEngine.memberService.updateUser(jUser,userId);
    }


    @Override
    public void removeUserFromGroup(String userId, String groupId) throws Exception {
        throw new Exception("not implemented.");
    }

    @Override
    public void addUserToGroup(String userId, String newGroupId, long beginTime, long endTime) throws Exception {
        throw new Exception("not implemented.");
    }

    @Override
    public Collection<String> getAllEffectiveGroupIds(String userId) throws Exception {
        throw new Exception("not implemented.");
    }

    @Override
    public Collection<String> getAllEffectiveGroupIds(JSONObject jUser) throws Exception {
        throw new Exception("not implemented.");
    }

    @Override
    public List<String> getAllUserIds() throws Exception {
        return null;
    }

}
