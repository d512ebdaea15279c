/*
 * Deletes one merchant delivery company by its id. When called on behalf of an app, the record is
 * read first so that its owning merchant can be checked against the app's rights. The delete
 * itself goes through the delivery-merchant service, and a fixed success message is returned.
 */
package net.taltevan.isone.open.logistics;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * [删除商家配送商]
 * 
 */
public class DelMerchantDelete implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        return deleteDelMerchant(appMerchantId, jParamInfo);
    }

    /**
     * The null appMerchantId skips both the record read and the privilege check.
     */
    public static JSONObject deleteDelMerchant(JSONObject jParamInfo)
            throws Exception {
        return deleteDelMerchant(null, jParamInfo);
    }

    public static JSONObject deleteDelMerchant(String appMerchantId,
            JSONObject jParamInfo) throws Exception {
        String delMerchantId = jParamInfo.optString("delMerchantId");
        if (StringUtils.isBlank(delMerchantId))
            return MessageHelper.getMessage("102", "必要的商家配送商ID为空");

        // If the record is not found, no privilege check is made and the delete call still runs.
        if (appMerchantId != null) {
            JSONObject jDelMerchant = IsoneModulesEngine.delMerchantService
                    .getDelMerchant(delMerchantId);
            if (jDelMerchant != null
                    && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId,
                            jDelMerchant.optString("merchantId")))
                return MessageHelper.getMessage("103", "当前应用无权操作该配送商");
        }

        IsoneModulesEngine.delMerchantService
                .deleteDelMerchant(delMerchantId);

        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("msg", "删除成功");
        return jResult;
    }

}
