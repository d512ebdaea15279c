/*
 * Static client calls to a remote member-card service, each turning one operation into a POST
 * through the inherited execute: checking, looking up, binding, opening and binding, listing,
 * transferring points, listing enterprise types, reading detail and updating. Each call reads
 * ucAppId, ucAppKey and an endpoint URL from system arguments. Except for the enterprise-type
 * listing, each call encrypts a JSON payload with encSign under a fresh 8-character iv and sends
 * code, ucAppId and iv together. Replies are parsed as JSON, and their success flag picks the
 * branch. Where data comes back, its result field is decrypted with decSign using the iv the reply
 * carries. Methods that take a local userId first map it to the user's ucOpenId, and results come
 * back through setResultInfo, with "0" for success and negative codes whose meaning differs per
 * method.
 */
package net.taltevan.isone.modules.exchangeapi.client;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description 会员卡相关接口
 */
public class MemberCardHttpHandler extends BaseHttpHandler {
    /**
     * 会员卡校验
     *
     * @param mCardNo
     * @return
     * @throws Exception
     */
    public static JSONObject checkMemberCard(String mCardNo) throws Exception {
        // A blank card number stops here with -1, before any configuration is read or any request
        // is sent.
        if (StringUtils.isBlank(mCardNo)) {
            return setResultInfo("-1", "参数有误");
        }
        String ucAppId = getSysArgumentValue("ucAppId");
        String ucAppKey = getSysArgumentValue("ucAppKey");
        String goUrl = getSysArgumentValue("checkMemberCardUrl");
        JSONObject jCode = new JSONObject();
        jCode.put("cardNumber", mCardNo);
        jCode.put("checkBind", true);
        // The iv is made per call and must be the same value passed to encSign and sent as the iv
        // parameter, because the request carries no other copy of it for decoding code;
        // randomAlphanumeric(8) yields eight characters from A-Z, a-z and 0-9.
        String iv = RandomStringUtils.randomAlphanumeric(8);
        String code = encSign(ucAppKey, jCode.toString(), iv);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("code", code);
        paramMap.put("ucAppId", ucAppId);
        paramMap.put("iv", iv);
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            // A non-blank reply that is not JSON makes this constructor throw, so the exception
            // leaves the method instead of becoming -3.
            JSONObject jResult = new JSONObject(strResult);
            // optBoolean gives false when success is absent, so a reply without the flag counts as
            // a refusal (-2) carrying the server's msg, which may be empty.
            boolean success = jResult.optBoolean("success");
            if (success) {
                // On success the server's msg is passed through as the result text; nothing is
                // decrypted for this call.
                return setResultInfo("0", jResult.optString("msg"));
            } else {
                return setResultInfo("-2", jResult.optString("msg"));
            }
        } else {
            // -3 marks a blank reply, kept apart from an explicit refusal from the server (-2).
            return setResultInfo("-3", "获取失败");
        }
    }

    /**
     * 根据会员卡号获取会员卡
     *
     * @param mCardNo
     * @return
     * @throws Exception
     */
    public static JSONObject getMemberCardByCardNo(String mCardNo) throws Exception {
        if (StringUtils.isBlank(mCardNo)) {
            return setResultInfo("-1", "参数有误");
        }
        String ucAppId = getSysArgumentValue("ucAppId");
        String ucAppKey = getSysArgumentValue("ucAppKey");
        String goUrl = getSysArgumentValue("getMemberCardByCardNoUrl");
        JSONObject jCode = new JSONObject();
        jCode.put("cardNumber", mCardNo);
        String iv = RandomStringUtils.randomAlphanumeric(8);
        String code = encSign(ucAppKey, jCode.toString(), iv);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("code", code);
        paramMap.put("ucAppId", ucAppId);
        paramMap.put("iv", iv);
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            boolean success = jResult.optBoolean("success");
            // Data is returned only when success is true and result is non-blank; the result is
            // decrypted with the iv from the reply, not the one generated for the request.
            if (success && StringUtils.isNotBlank(jResult.optString("result"))) {
                String memberCard = decSign(ucAppKey, jResult.optString("result"), jResult.optString("iv"));
                JSONObject jMemberCard = new JSONObject(memberCard);
                // Only cardNumber and, when memberDetail is present, mobileNumber are copied out,
                // so other card fields never reach the caller; getMemberCardDetail calls the same
                // endpoint and copies more.
                JSONObject jTemp = new JSONObject();
                jTemp.put("cardNumber", jMemberCard.optString("cardNumber"));
                JSONObject jMemberDetail = jMemberCard.optJSONObject("memberDetail");
                if (jMemberDetail != null) {
                    jTemp.put("mobileNumber", jMemberDetail.optString("mobileNumber"));
                }
                // The trimmed card is serialised into the message text, so callers must parse that
                // string again to read cardNumber and mobileNumber.
                return setResultInfo("0", jTemp.toString());
            }
        }
        // Every failure after the parameter check lands here with the same -1 code used for bad
        // parameters, including a blank reply, success false or a blank result.
        return setResultInfo("-1", "获取失败");
    }

    /**
     * 修改密码
     *
     * @param userId
     * @param passwordhash
     * @param random
     * @return
     * @throws Exception
     */
    public static JSONObject modifyUserPwd(String userId, String passwordhash, String random) throws Exception {
        // All three values must be non-blank; they are forwarded exactly as given, with no hashing
        // or checking of passwordhash done here.
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(passwordhash) || StringUtils.isBlank(random)) {
            return setResultInfo("-1", "参数有误");
        }
        String ucAppId = getSysArgumentValue("ucAppId");
        String ucAppKey = getSysArgumentValue("ucAppKey");
        String goUrl = getSysArgumentValue("getModifyUserPwdUrl");
        JSONObject jCode = new JSONObject();
        jCode.put("userId", userId);
        jCode.put("passwordhash", passwordhash);
        jCode.put("random", random);
        String iv = RandomStringUtils.randomAlphanumeric(8);
        String code = encSign(ucAppKey, jCode.toString(), iv);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("code", code);
        paramMap.put("ucAppId", ucAppId);
        paramMap.put("iv", iv);
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            boolean success = jResult.optBoolean("success");
            if (success) {
                return setResultInfo("0", "修改成功！");
            } else {
                // A refusal reuses -1, the bad-parameter code, but carries the server's msg
                // instead of a fixed text.
                return setResultInfo("-1", jResult.optString("msg"));
            }
        } else {
            return setResultInfo("-1", "获取失败");
        }
    }

    /**
     * 会员绑定会员卡
     * @param userId
     * @param cardNumber
     * @return
     * @throws Exception
     */
    public static JSONObject bindMemberCard(String userId, String cardNumber) throws Exception {
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(cardNumber)) {
            return setResultInfo("-1", "参数有误");
        }
        String ucAppId = getSysArgumentValue("ucAppId");
        String ucAppKey = getSysArgumentValue("ucAppKey");
        String goUrl = getSysArgumentValue("getBindMemberCardUrl");
        // This lookup goes through IsoneModulesEngine.memberService rather than MemberFunction as
        // the other user-based methods do; a missing user or blank ucOpenId ends the call before
        // any request, since the remote side is addressed by ucOpenId.
        JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
        if (jUser == null || StringUtils.isBlank(jUser.optString("ucOpenId"))) {
            return setResultInfo("-1", "绑定失败,请与管理员联系");
        }
        JSONObject jCode = new JSONObject();
        // The payload key is userId, but its value is the ucOpenId, not the local id passed in.
        jCode.put("userId", jUser.optString("ucOpenId"));
        jCode.put("cardNumber", cardNumber);
        String iv = RandomStringUtils.randomAlphanumeric(8);
        String code = encSign(ucAppKey, jCode.toString(), iv);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("code", code);
        paramMap.put("ucAppId", ucAppId);
        paramMap.put("iv", iv);
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            boolean success = jResult.optBoolean("success");
            if (success) {
                return setResultInfo("0", "绑定成功！");
            } else {
                return setResultInfo("-1", jResult.optString("msg"));
            }
        } else {
            // A blank reply is reported as a plain bind failure with no server message.
            return setResultInfo("-1", "绑定失败");
        }
    }

    /**
     * 开卡并绑定（开卡后直接绑定）
     * @param userId
     * @param cardMember
     * @param verifyCode
     * @param memberDetail
     * @return
     * @throws Exception
     */
    public static JSONObject openAndBindMemberCard(String userId, String cardMember, String verifyCode, JSONObject memberDetail) throws Exception {
        // Checks run in order and stop at the first failure: missing arguments give -1, a blank
        // memberName -2, a blank mobileNumber -3 and no ucOpenId -4; the remote reply then yields
        // 0, -5 or -6.
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(cardMember) || StringUtils.isBlank(verifyCode) ||
                memberDetail == null) {
            return setResultInfo("-1", "参数有误");
        }
        if (StringUtils.isBlank(memberDetail.optString("memberName"))) {
            return setResultInfo("-2", "请输入会员名称");
        }
        if (StringUtils.isBlank(memberDetail.optString("mobileNumber"))) {
            return setResultInfo("-3", "请输入会员手机号");
        }
        String ucOpenId = "";
        // A user without ucOpenId leaves the variable as an empty string, which the blank check
        // below turns into -4.
        JSONObject jUser = MemberFunction.getUser(userId);
        if (jUser != null && StringUtils.isNotBlank(jUser.optString("ucOpenId"))) {
            ucOpenId = jUser.optString("ucOpenId");
        }
        if (StringUtils.isBlank(ucOpenId)) {
            return setResultInfo("-4", "绑定失败,请与管理员联系");
        }
        String ucAppId = getSysArgumentValue("ucAppId");
        String ucAppKey = getSysArgumentValue("ucAppKey");
        String goUrl = getSysArgumentValue("getOpenAndBindMemberCardUrl");
        JSONObject jCode = new JSONObject();
        jCode.put("userId", ucOpenId);
        jCode.put("cardNumber", cardMember);
        jCode.put("verifyCode", verifyCode);
        // memberDetail is nested as a JSON object inside the payload, so all of its fields are
        // sent, not just the two checked above.
        jCode.put("memberDetail", memberDetail);
        String iv = RandomStringUtils.randomAlphanumeric(8);
        String code = encSign(ucAppKey, jCode.toString(), iv);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("code", code);
        paramMap.put("ucAppId", ucAppId);
        paramMap.put("iv", iv);
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            boolean success = jResult.optBoolean("success");
            if (success) {
                return setResultInfo("0", "绑定成功！");
            } else {
                return setResultInfo("-5", jResult.optString("msg"));
            }
        } else {
            return setResultInfo("-6", "绑定失败");
        }
    }

    /**
     * 获取会员下的会员卡列表
     * @param userId
     * @return
     * @throws Exception
     */
    public static JSONObject getUserMemberCards(String userId) throws Exception {
        if (StringUtils.isBlank(userId)) {
            return setResultInfo("-1", "参数有误");
        }
        String ucOpenId = "";
        JSONObject jUser = MemberFunction.getUser(userId);
        if (jUser != null && StringUtils.isNotBlank(jUser.optString("ucOpenId"))) {
            ucOpenId = jUser.optString("ucOpenId");
        }
        // A missing user or a blank ucOpenId gives -2 before any configuration is read.
        if (StringUtils.isBlank(ucOpenId)) {
            return setResultInfo("-2", "获取失败,请与管理员联系");
        }
        String ucAppId = getSysArgumentValue("ucAppId");
        String ucAppKey = getSysArgumentValue("ucAppKey");
        String goUrl = getSysArgumentValue("getUserMemberCardsUrl");
        // Here an unconfigured URL returns -3 before encryption, while checkMemberCard and both
        // card lookups go on to execute with whatever value was read.
        if (StringUtils.isBlank(goUrl)) {
            return setResultInfo("-3", "请求Url未配置,请与管理员联系");
        }
        JSONObject jCode = new JSONObject();
        jCode.put("userId", ucOpenId);
        String iv = RandomStringUtils.randomAlphanumeric(8);
        String code = encSign(ucAppKey, jCode.toString(), iv);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("code", code);
        paramMap.put("ucAppId", ucAppId);
        paramMap.put("iv", iv);
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            boolean success = jResult.optBoolean("success");
            if (success && StringUtils.isNotBlank(jResult.optString("result"))) {
                String memberCard = decSign(ucAppKey, jResult.optString("result"), jResult.optString("iv"));
                // The decrypted result must be a JSON array or the constructor throws out of the
                // method; the array comes back re-serialised as the message text.
                JSONArray jMemberCards = new JSONArray(memberCard);
                return setResultInfo("0", jMemberCards.toString());
            }
        }
        // A blank reply, success false or a blank result all end here as -4, without the server's
        // msg.
        return setResultInfo("-4", "获取失败");
    }

    /**
     * 会员卡离线积分转移
     * @param userId
     * @param cardNumber
     * @param enterpriseCode
     * @param integral
     * @return
     * @throws Exception
     */
    public static JSONObject memCardTransferUnLineIntegral(String userId, String cardNumber, String enterpriseCode, String integral) throws Exception {
        // All four arguments must be non-blank; otherwise the method returns -1 before looking up
        // the user.
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(cardNumber) || StringUtils.isBlank(enterpriseCode) ||
                StringUtils.isBlank(integral)) {
            return setResultInfo("-1", "参数有误");
        }
        String ucOpenId = "";
        JSONObject jUser = MemberFunction.getUser(userId);
        if (jUser != null && StringUtils.isNotBlank(jUser.optString("ucOpenId"))) {
            ucOpenId = jUser.optString("ucOpenId");
        }
        if (StringUtils.isBlank(ucOpenId)) {
            return setResultInfo("-2", "获取失败,请与管理员联系");
        }
        String ucAppId = getSysArgumentValue("ucAppId");
        String ucAppKey = getSysArgumentValue("ucAppKey");
        String goUrl = getSysArgumentValue("memCardTransferUnLineIntegralUrl");
        if (StringUtils.isBlank(goUrl)) {
            return setResultInfo("-3", "请求Url未配置,请与管理员联系");
        }
        JSONObject jCode = new JSONObject();
        jCode.put("cardNumber", cardNumber);
        jCode.put("enterpriseCode", enterpriseCode);
        // Here the ucOpenId goes under objId, not userId as in the bind calls, next to the card
        // number and enterprise code.
        jCode.put("objId", ucOpenId);
        // integral is sent as the caller's string with no numeric check, so whether it is valid is
        // left to the server.
        jCode.put("integral", integral);
        String iv = RandomStringUtils.randomAlphanumeric(8);
        String code = encSign(ucAppKey, jCode.toString(), iv);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("code", code);
        paramMap.put("ucAppId", ucAppId);
        paramMap.put("iv", iv);
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            boolean success = jResult.optBoolean("success");
            if (success) {
                return setResultInfo("0", "转积分成功！");
            } else {
                return setResultInfo("-4", jResult.optString("msg"));
            }
        }
        // Only a blank reply reaches this line; a parsed reply always returns -4 or 0 from the
        // branch above.
        return setResultInfo("-5", "转积分失败");
    }

    /**
     * 获取企业类型列表
     * @return
     * @throws Exception
     */
    public static JSONObject getEnterpriseType() throws Exception {
        // No user or payload is involved, so nothing is encrypted and the request carries only
        // ucAppId, with no code or iv.
        String ucAppId = getSysArgumentValue("ucAppId");
        String ucAppKey = getSysArgumentValue("ucAppKey");
        String goUrl = getSysArgumentValue("getEnterpriseTypeUrl");
        if (StringUtils.isBlank(goUrl)) {
            return setResultInfo("-1", "请求Url未配置,请与管理员联系");
        }
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("ucAppId", ucAppId);
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            boolean success = jResult.optBoolean("success");
            if (success && StringUtils.isNotBlank(jResult.optString("result"))) {
                // Although the request is not encrypted, the result is still decrypted with
                // ucAppKey and the reply's iv, then must parse as a JSON array or the method
                // throws.
                String enterpriseType = decSign(ucAppKey, jResult.optString("result"), jResult.optString("iv"));
                JSONArray jEnterpriseType = new JSONArray(enterpriseType);
                return setResultInfo("0", jEnterpriseType.toString());
            }
        }
        return setResultInfo("-2", "获取失败");
    }

    /**
     * 根据会员卡号获取会员卡明细
     * @param mCardNo
     * @return
     * @throws Exception
     */
    public static JSONObject getMemberCardDetail(String mCardNo) throws Exception {
        if (StringUtils.isBlank(mCardNo)) {
            return setResultInfo("-1", "参数有误");
        }
        String ucAppId = getSysArgumentValue("ucAppId");
        String ucAppKey = getSysArgumentValue("ucAppKey");
        // Uses the same getMemberCardByCardNoUrl endpoint and request as getMemberCardByCardNo;
        // only the set of fields copied from the reply differs.
        String goUrl = getSysArgumentValue("getMemberCardByCardNoUrl");
        JSONObject jCode = new JSONObject();
        jCode.put("cardNumber", mCardNo);
        String iv = RandomStringUtils.randomAlphanumeric(8);
        String code = encSign(ucAppKey, jCode.toString(), iv);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("code", code);
        paramMap.put("ucAppId", ucAppId);
        paramMap.put("iv", iv);
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            boolean success = jResult.optBoolean("success");
            if (success && StringUtils.isNotBlank(jResult.optString("result"))) {
                String memberCard = decSign(ucAppKey, jResult.optString("result"), jResult.optString("iv"));
                JSONObject jMemberCard = new JSONObject(memberCard);
                JSONObject jTemp = new JSONObject();
                jTemp.put("cardNumber", jMemberCard.optString("cardNumber"));
                JSONObject jMemberDetail = jMemberCard.optJSONObject("memberDetail");
                if (jMemberDetail != null) {
                    jTemp.put("mobileNumber", jMemberDetail.optString("mobileNumber"));
                    jTemp.put("memberName", jMemberDetail.optString("memberName"));
                    jTemp.put("gender", jMemberDetail.optString("gender"));
                    jTemp.put("IdCard", jMemberDetail.optString("idCard"));
                    jTemp.put("email", jMemberDetail.optString("email"));
                    jTemp.put("address", jMemberDetail.optString("address"));
                    jTemp.put("birthday", jMemberDetail.optString("birthday"));
                    jTemp.put("phoneNumber", jMemberDetail.optString("phoneNumber"));
                }
                return setResultInfo("0", jTemp.toString());
            }
        }
        // As in getMemberCardByCardNo, every failure reuses -1, the bad-parameter code.
        return setResultInfo("-1", "获取失败");
    }

    /**
     * 修改会员卡信息
     * @param jMemberCard
     * @return
     * @throws Exception
     */
    public static JSONObject updateMemberCardInfo(JSONObject jMemberCard) throws Exception {
        if (jMemberCard == null) {
            return setResultInfo("-1", "参数有误");
        }
        String ucAppId = getSysArgumentValue("ucAppId");
        String ucAppKey = getSysArgumentValue("ucAppKey");
        String goUrl = getSysArgumentValue("updateMemberCardInfoUrl");
        if (StringUtils.isBlank(goUrl)) {
            // -1 covers both a null argument and a missing URL, so callers can tell them apart
            // only by the message text.
            return setResultInfo("-1", "请求路径未配置");
        }
        String iv = RandomStringUtils.randomAlphanumeric(8);
        // The caller's object is encrypted as the whole payload, with no fields added or checked
        // here, so it must already hold whatever the update endpoint expects.
        String code = encSign(ucAppKey, jMemberCard.toString(), iv);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("code", code);
        paramMap.put("ucAppId", ucAppId);
        paramMap.put("iv", iv);
        String strResult = execute(paramMap, goUrl);
        if (StringUtils.isNotBlank(strResult)) {
            JSONObject jResult = new JSONObject(strResult);
            boolean success = jResult.optBoolean("success");
            // Any parsed reply without success true becomes -2 with the server's msg; every other
            // parsed reply counts as success.
            if (!success) {
                return setResultInfo("-2", jResult.optString("msg"));
            }
            return setResultInfo("0", "修改成功");
        }
        // Only a blank reply from execute reaches this line.
        return setResultInfo("-3", "网络异常修改失败");
    }
}
