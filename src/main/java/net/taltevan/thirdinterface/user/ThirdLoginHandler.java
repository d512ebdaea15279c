/*
 * Runs two static login flows, one by mobile number and one by card number. Each flow checks the
 * caller's inputs, loads a third-party record and compares a six-character ID suffix. It then
 * finds or creates a local member and binds the record's id to that member's card list. Results
 * are JSON with status and msg, plus user on success: "0" means success, and "-1" to "-6" are
 * failures in the order the checks run. A new member is created only when judgeMemberField, given
 * the mobile number and this flag, returns the text "null".
 */
package net.taltevan.thirdinterface.user;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 该类是处理登录业务。
 */
public class ThirdLoginHandler {

    /**
     * The same text is written as a literal in both judgeMemberField calls, so a change here must
     * be made there too.
     */
    public static final String THIRD_WS_FLAG = "thirdUser_wushang";

    /**
     * 手机号登录
     *
     * @param mobileNO 手机
     * @param IdNO     身份证号码（后6位）
     * @return 返回json
     * @throws Exception SystemException
     */
    public static JSONObject toLoginSignJT(String mobileNO, String IdNO) throws Exception {
        JSONObject jResult = new JSONObject();

        // Blank covers null, empty and whitespace-only, so such inputs get -1 before any lookup.
        if ((StringUtils.isBlank(mobileNO)) || (StringUtils.isBlank(IdNO))) {
            jResult.put("status", "-1");
            jResult.put("msg", "参数不能为空");
            return jResult;
        }

        if (!Util.isMatcher(mobileNO, "^[0-9]+$")) {
            jResult.put("status", "-2");
            jResult.put("msg", "手机号必须是由数字组成");
            return jResult;
        }

        // Digits with one optional trailing X or x: "12345X" passes, "X12345" fails with -3.
        if (!Util.isMatcher(IdNO, "^[0-9]+[Xx]?$")) {
            jResult.put("status", "-3");
            jResult.put("msg", "证件号必须是由数字组成");
            return jResult;
        }

        JSONObject jBlocUser = IsoneModulesEngine.thirdBlocUserService
                .getThirdBlocUserByMobileNO(mobileNO);

        // A null record means no bloc user has this mobile number.
        if (jBlocUser == null) {
            jResult.put("status", "-4");
            jResult.put("msg", "会员卡不存在");
            return jResult;
        }

        String localIDNO = jBlocUser.optString("IdNO");

        // The length check runs after the lookup, so an unknown mobile number reports -4 even when
        // the ID is the wrong length. A wrong length and a mismatch share status -5 and its
        // message.
        if (IdNO.length() != 6) {
            jResult.put("status", "-5");
            jResult.put("msg", "证件号验证不通过,请重试");
            return jResult;
        }

        // A negative start counts from the end: stored "ABC123456X" keeps "23456X". A missing
        // field gives "" and stays "". The comparison below is case-sensitive, so "x" does not
        // match "X".
        localIDNO = StringUtils.substring(localIDNO, localIDNO.length() - 6);

        if (!StringUtils.equals(IdNO, localIDNO)) {
            jResult.put("status", "-5");
            jResult.put("msg", "证件号验证不通过,请重试");
            return jResult;
        }

        // The literal string "null", not a null reference, is treated as no member paired with
        // this mobile number. Any other value is used as the member id.
        String userId = IsoneModulesEngine.memberService.judgeMemberField(
                mobileNO, "thirdUser_wushang");

        if (StringUtils.equals("null", userId)) {
            String objId = jBlocUser.optString("id");
            String memberName = jBlocUser.optString("memberName");
            String sex = jBlocUser.optString("sex");
            String address = jBlocUser.optString("address");
            String birthDay = jBlocUser.optString("birthDay");
            String postCode = jBlocUser.optString("postCode");

            userId = createUserInfo(objId, mobileNO, memberName, sex, address,
                    birthDay, postCode, null);
        } else {
            //用户已存在时绑卡
            boolean isExist = IsoneModulesEngine.thirdBlocUserService.checkIsExist(userId, jBlocUser.optString("id"));

            // The bind is skipped when the record id is already in the user's card list, so
            // repeated logins add no duplicates.
            if (!isExist) {
                IsoneModulesEngine.thirdBlocUserService.addToUserCardList(userId, jBlocUser.optString("id"));
            }
        }

        // Both new and existing members are re-read here, and a missing user record ends with -6.
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);

        if (jUser == null) {
            jResult.put("status", "-6");
            jResult.put("msg", "会员不存在,请与管理员联系");
            return jResult;
        }

        jResult.put("status", "0");
        jResult.put("user", jUser);
        jResult.put("msg", "登录成功");

        return jResult;
    }

    /**
     * 会员卡号登录
     *
     * @param cardNO 卡号
     * @param IdNO   身份证号码（后6位）
     * @return 返回json
     * @throws Exception SystemException
     */
    public static JSONObject toLoginSignLF(String cardNO, String IdNO) throws Exception {
        JSONObject jResult = new JSONObject();

        if ((StringUtils.isBlank(cardNO)) || (StringUtils.isBlank(IdNO))) {
            jResult.put("status", "-1");
            jResult.put("msg", "参数不能为空");
            return jResult;
        }

        if (!Util.isMatcher(cardNO, "^[0-9]+$")) {
            jResult.put("status", "-2");
            jResult.put("msg", "卡号必须是由数字组成");
            return jResult;
        }

        if (!Util.isMatcher(IdNO, "^[0-9]+[Xx]?$")) {
            jResult.put("status", "-3");
            jResult.put("msg", "证件号必须是由数字组成");
            return jResult;
        }

        JSONObject jThirdUser = IsoneModulesEngine.thirdUserService
                .getThirdUserByCardNo(cardNO);

        if (jThirdUser == null) {
            jResult.put("status", "-4");
            jResult.put("msg", "会员卡不存在");
            return jResult;
        }

        // Card records keep the ID under "idNumber", not the "IdNO" key used for bloc users.
        String localIDNO = jThirdUser.optString("idNumber");

        if (IdNO.length() != 6) {
            jResult.put("status", "-5");
            jResult.put("msg", "证件号验证不通过,请重试");
            return jResult;
        }

        localIDNO = StringUtils.substring(localIDNO, localIDNO.length() - 6);

        if (!StringUtils.equals(IdNO, localIDNO)) {
            jResult.put("status", "-5");
            jResult.put("msg", "证件号验证不通过,请重试");
            return jResult;
        }

        // The mobile number comes from the card record, and optString yields "" when the field is
        // missing, so the member lookup then runs with "".
        String mobileNO = jThirdUser.optString("mobilePhone");

        String userId = IsoneModulesEngine.memberService.judgeMemberField(
                mobileNO, "thirdUser_wushang");

        if (StringUtils.equals("null", userId)) {
            String objId = jThirdUser.optString("id");
            String memberName = jThirdUser.optString("realName");
            String address = jThirdUser.optString("address");
            String birthDay = jThirdUser.optString("birthday");

            // Card records supply an office phone but no sex or postcode, so those are passed as
            // empty strings.
            JSONObject jArgs = new JSONObject();
            jArgs.put("officePhone", jThirdUser.optString("officePhone"));

            userId = createUserInfo(objId, mobileNO, memberName, "", address,
                    birthDay, "", jArgs);
        } else {
            //用户已存在时绑卡
            boolean isExist = IsoneModulesEngine.thirdBlocUserService.checkIsExist(userId, jThirdUser.optString("id"));

            // Card-number logins are bound through the bloc user service's card list, the same
            // list the mobile login uses.
            if (!isExist) {
                IsoneModulesEngine.thirdBlocUserService.addToUserCardList(userId, jThirdUser.optString("id"));
            }
        }

        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);

        if (jUser == null) {
            jResult.put("status", "-6");
            jResult.put("msg", "会员不存在,请与管理员联系");
            return jResult;
        }

        jResult.put("status", "0");
        jResult.put("user", jUser);
        jResult.put("msg", "登录成功");
        return jResult;
    }

    /**
     * Builds and registers a member from record fields, then pairs the mobile number with the new
     * id under THIRD_WS_FLAG so later logins find the member. Last, it binds objId to the member's
     * card list. addUser must run first, because the pairing and the card bind both need its
     * returned id.
     */
    private static String createUserInfo(String objId, String mobileNO,
                                         String memberName, String sex, String address, String birthDay,
                                         String postCode, JSONObject jArgs) throws Exception {

        JSONObject jUser = new JSONObject();
        jUser.put("loginId", "");
        jUser.put("nickName", memberName);
        jUser.put("gender", sex);
        jUser.put("address", address);
        jUser.put("mobilPhone", mobileNO);
        jUser.put("birthday", birthDay);
        jUser.put("postalCode", postCode);
        jUser.put("isEnable", "1");
        jUser.put("isAdmin", "0");
        jUser.put("checkedphoneStatus", "0");
        jUser.put("checkedemailStatus", "0");
        jUser.put("userCardBindStatus", "0");

        // officePhone is set only when jArgs is given, which happens only on card-number logins.
        if (jArgs != null) {
            jUser.put("officePhone", jArgs.optString("officePhone"));
        }

        jUser.put("source", "ws_99");
        jUser.put("source_isOnline", "0");
        jUser.put("source_entrance", "default");

        String newUserId = IsoneModulesEngine.memberService.addUser(jUser,
                "u_sys");
        // level holds the same value that is passed as the group argument next to it.
        String level = "c_101";

        IsoneModulesEngine.memberService.updateMemberGroup(jUser,
                "c_101", level);
        IsoneModulesEngine.memberService.addMemberField(mobileNO, newUserId,
                ThirdLoginHandler.THIRD_WS_FLAG);

        IsoneModulesEngine.thirdBlocUserService.addToUserCardList(newUserId, objId);

        return newUserId;
    }
}
