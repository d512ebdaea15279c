/*
 * Lets only the "head_merchant" app update a user by handing the whole request to
 * UserUpdateUtil.updateUser, with the fixed operator "u_sys".
 */
package net.taltevan.isone.open.user;

import net.taltevan.isone.modules.user.tools.UserUpdateUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.json.JSONObject;

public class UserUpdate implements IOpenService {
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String userId = jParamInfo.optString("userId");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        if (!appMerchantId.equals("head_merchant")) {
            return MessageHelper.getMessage("100", "当前应用无此API接口权限");
        }
        String operatorUserId = "u_sys";
        // These modes tell UserUpdateUtil to treat the image as a url, and education, income and
        // industry as names.
        JSONObject jConfig = new JSONObject();
        jConfig.put("imageMode", "url");
        jConfig.put("educationMode", "name");
        jConfig.put("incomeMode", "name");
        jConfig.put("industryMode", "name");
        return UserUpdateUtil.updateUser(userId, jParamInfo, operatorUserId, jConfig);
    }
}
