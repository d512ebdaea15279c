/*
 * Updates a merchant for an open API app through MerchantUpdateUtil, acting as the system user
 * u_sys.
 */
package net.taltevan.isone.open.merchant;

import net.taltevan.isone.modules.merchant.tools.MerchantUpdateUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.json.JSONObject;

public class MerchantUpdate implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        // appMerchantId 应用所属商户ID
        String merchantId =  jParamInfo.optString("merchantId");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        // The update is allowed when the app belongs to head_merchant or to the merchant being
        // updated; otherwise the reply is code 100.
        if (!appMerchantId.equals("head_merchant") && !merchantId.equals(appMerchantId)) {
            return MessageHelper.getMessage("100", "当前应用无此API接口权限");
        }
        String userId = "u_sys";
        // Options passed to updateMerchant are imageMode url and isDoCheckin true.
        JSONObject jConfig = new JSONObject();
        jConfig.put("imageMode", "url");
        jConfig.put("isDoCheckin", true);
        return MerchantUpdateUtil.updateMerchant(merchantId, jParamInfo, userId, jConfig);
    }





}
