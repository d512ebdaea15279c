/*
 * Client calls that push member changes to a remote user service: setting a login ID and syncing
 * profile fields. Both methods look up the member with MemberFunction.getUser and send its
 * ucOpenId in the userId field in place of the local ID. They stop with "-3" when the member or
 * its ucOpenId is missing. The body is then passed through encSign and sent through execute as in
 * StoredCardHttpHandler, with codes "-1" bad arguments, "-2" URL unset, "-4" service failure, "-5"
 * blank reply and "0" success.
 */
package net.taltevan.isone.modules.exchangeapi.client;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.functions.user.MemberFunction;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UserHttpHandler extends BaseHttpHandler{
    //设置User登入ID
    public static JSONObject setUserLoginId(String userId,String loginId,JSONObject jArgs) throws Exception{
        if (!StringUtils.isBlank(userId) && !StringUtils.isBlank(loginId)) {
            //appId
            String ucAppId = getSysArgumentValue("ucAppId");
            //商户密钥
            String ucAppKey = getSysArgumentValue("ucAppKey");
            //请求路径
            String goUrl = getSysArgumentValue("setUserLoginIdUrl");

            if (StringUtils.isBlank(goUrl)) {
                return setResultInfo("-2", "请求Url未设置");
            }
            // The service's userId field is filled with the member's ucOpenId; a null user and a
            // blank ucOpenId both end in "-3" before any request is made.
            String ucOpenId = "";
            JSONObject jUser = MemberFunction.getUser(userId);
            if (jUser != null && StringUtils.isNotBlank(jUser.optString("ucOpenId"))) {
                ucOpenId = jUser.optString("ucOpenId");
            }
            if (StringUtils.isBlank(ucOpenId)) {
                return setResultInfo("-3", "获取失败,请与管理员联系");
            }
            JSONObject jCode = new JSONObject();
            jCode.put("userId",ucOpenId);
            jCode.put("loginId",loginId);
            // jArgs may be null. passWordHash and random are added only when present and
            // non-blank, so the body carries two to four keys.
            if (jArgs != null) {
                //可选参数passWordHash
                String passWordHash = jArgs.optString("passWordHash");
                if (StringUtils.isNotBlank(passWordHash)) {
                    jCode.put("passWordHash",passWordHash);
                }
                //可选参数random
                String random = jArgs.optString("random");
                if (StringUtils.isNotBlank(random)) {
                    jCode.put("random",random);
                }
            }
            // A new 8-character IV is drawn per request and sent beside the code as iv.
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
                    return setResultInfo("0", jResult.optString("msg"));
                } else {
                    return setResultInfo("-4", jResult.optString("msg"));
                }
            } else {
                return setResultInfo("-5", "修改失败");
            }
        } else {
            return setResultInfo("-1", "参数有误");
        }
    }

    //修改会员信息并同步
    public static JSONObject synUpdateUserInfo(String userId,JSONObject jFields) throws Exception {
        // jFields must be non-null, but an empty object is accepted, in which case only userId is
        // sent.
        if (!StringUtils.isBlank(userId) && jFields != null) {
            //appId
            String ucAppId = getSysArgumentValue("ucAppId");
            //商户密钥
            String ucAppKey = getSysArgumentValue("ucAppKey");
            //请求路径
            String goUrl = getSysArgumentValue("synUpdateUserInfoUrl");

            if (StringUtils.isBlank(goUrl)) {
                return setResultInfo("-2", "请求Url未设置");
            }
            String ucOpenId = "";
            JSONObject jUser = MemberFunction.getUser(userId);
            if (jUser != null && StringUtils.isNotBlank(jUser.optString("ucOpenId"))) {
                ucOpenId = jUser.optString("ucOpenId");
            }
            if (StringUtils.isBlank(ucOpenId)) {
                return setResultInfo("-3", "获取失败,请与管理员联系");
            }
            // This writes into the caller's own jFields and replaces any userId already there, so
            // after the call the caller's object holds the ucOpenId.
            jFields.put("userId",ucOpenId);
            String iv = RandomStringUtils.randomAlphanumeric(8);
            String code = encSign(ucAppKey, jFields.toString(), iv);
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("code", code);
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("iv", iv);
            String strResult = execute(paramMap, goUrl);
            if (StringUtils.isNotBlank(strResult)) {
                JSONObject jResult = new JSONObject(strResult);
                // A missing success flag reads as false and returns "-4" with the service's msg.
                boolean success = jResult.optBoolean("success");
                if (success) {
                    return setResultInfo("0", jResult.optString("msg"));
                } else {
                    return setResultInfo("-4", jResult.optString("msg"));
                }
            } else {
                return setResultInfo("-5", "修改失败");
            }
        } else {
            return setResultInfo("-1", "参数有误");
        }
    }

}
