/*
 * Serves the open API call that returns one user, looked up by userId or, when that is blank, by
 * loginId. It allows only head_merchant, then getUser loads the record and trims it to the
 * requested fields with getSmallUser. An unknown user becomes error code "101".
 */
package net.taltevan.isone.open.user;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.modules.user.tools.UserValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取单个用户信息
 */
public class UserGet extends AbstractUserGet implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String userId = jParamInfo.optString("userId");
        String loginId = jParamInfo.optString("loginId");
        String fields = jParamInfo.optString("fields");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        if (!appMerchantId.equals("head_merchant")) {
            return MessageHelper.getMessage("100", "当前应用无此API接口权限");
        }
        // At least one of the two keys is needed; both blank gives error code "10".
        if (StringUtils.isBlank(userId) && StringUtils.isBlank(loginId)) {
            return MessageHelper.getMessage("10", "userId与loginId参数不能同时为空");
        }
        JSONObject jUser = getUser(userId, loginId, fields);

        if (jUser == null) {
            return MessageHelper.getMessage("101", "用户不存在");
        }

        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("user", jUser);
        return jResult;
    }

    public static JSONObject getUser(String userId, String loginId, String fields) throws Exception {
        JSONObject jUser = null;
        // userId takes precedence, and loginId is ignored whenever userId is set.
        if (StringUtils.isNotBlank(userId)) {
            jUser = IsoneModulesEngine.userService.getUser(userId);
        } else if (StringUtils.isNotBlank(loginId)) {
            jUser = IsoneModulesEngine.userService.getUserByKey(loginId);

        } else {
            // exec never reaches this branch, since it rejects two blank keys first; a direct
            // caller gets an error-message object back in place of a user.
            return MessageHelper.getMessage("10", "userId与loginId参数不能同时为空");
        }
        // A null result lets exec tell "not found" apart from a built user object.
        if (jUser == null)
            return null;

        // 按loginId查找时，userId取自查到的用户
        if (StringUtils.isBlank(userId)) {
            userId = UserValueUtil.getUserId(jUser);
        }

        JSONArray jIdentityTypes = UserUtil.getIdentityTypes();
        JSONObject userSourceConfig = IsoneModulesEngine.memberService.getUserSourceConfig();
        JSONObject jReturnColumns = getReturnColumns(fields);


        return getSmallUser(userId, jUser, jReturnColumns, jIdentityTypes, userSourceConfig);
    }

}
