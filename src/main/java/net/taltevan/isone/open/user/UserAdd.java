/*
 * Serves the open API call that adds a user: only head_merchant may call it. The request is passed
 * to UserAddUtil.addUser with the operator id "u_sys" and a fixed configuration, where images are
 * given as URLs, profile values as names, and login id, email and mobile checks are switched off.
 */
package net.taltevan.isone.open.user;

import net.taltevan.isone.modules.user.tools.UserAddUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.json.JSONObject;

/**
 * 添加用户
 */
public class UserAdd implements IOpenService {
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        if (!appMerchantId.equals("head_merchant")) {
            return MessageHelper.getMessage("100", "当前应用无此API接口权限");
        }

        // The add is recorded against this fixed operator id rather than against the caller.
        String userId = "u_sys";
        JSONObject jConfig = new JSONObject();
        jConfig.put("imageMode", "url");
        jConfig.put("educationMode", "name");
        jConfig.put("incomeMode", "name");
        jConfig.put("industryMode", "name");
        jConfig.put("isCheckLoginId", false);
        jConfig.put("isCheckEmail", false);
        jConfig.put("isCheckMobile", false);
        jConfig.put("isImportCreateTime", false);
        return UserAddUtil.addUser(jParamInfo, userId, jConfig);
    }
}
