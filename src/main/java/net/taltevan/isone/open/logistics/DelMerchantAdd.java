/*
 * Registers a delivery company for a merchant: the request names a platform delivery company, the
 * merchant's own label for it and, optionally, the merchant's own code for it. Required fields are
 * checked in a fixed order. The record is then saved through the delivery-merchant service and,
 * when a code is given, a code-to-id mapping is saved for that merchant too. The result carries
 * the new record id as newId.
 */
package net.taltevan.isone.open.logistics;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * [添加商家配送商]
 * 
 */
public class DelMerchantAdd implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        // optString yields an empty string rather than null when the field is absent, so calls
        // through exec always run the privilege check below.
        String appMerchantId = jParamInfo.optString("appMerchantId");
        return addDelMerchant(appMerchantId, jParamInfo);
    }

    /**
     * Passing null as appMerchantId skips the app privilege check.
     */
    public static JSONObject addDelMerchant(JSONObject jParamInfo)
            throws Exception {
        return addDelMerchant(null, jParamInfo);
    }

    public static JSONObject addDelMerchant(String appMerchantId,
            JSONObject jParamInfo) throws Exception {
        String merchantId = jParamInfo.optString("merchantId");
        String delMerchantName = jParamInfo.optString("delMerchantName");
        String deliveryMerchantId = jParamInfo
                .optString("deliveryMerchantId");
        // The request field delMerchantCode is stored under the key delMerchantERPNo.
        String delMerchantERPNo = jParamInfo.optString("delMerchantCode");
        if (StringUtils.isBlank(deliveryMerchantId))
            return MessageHelper.getMessage("101", "必要的平台的配送商ID为空");
        if (StringUtils.isBlank(delMerchantName))
            return MessageHelper.getMessage("102", "必要的商家配送商名称为空");
        if (StringUtils.isBlank(merchantId))
            return MessageHelper.getMessage("103", "必要的merchantId参数为空");
        // The platform's own merchant id head_merchant is refused with code 104 even when every
        // other field is present.
        if (merchantId.equals("head_merchant"))
            return MessageHelper.getMessage("104", "配送商应该添加到商家中，不允许添加到平台商家");
        if (appMerchantId != null
                && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId,
                        merchantId))
            return MessageHelper.getMessage("105", "当前应用无权操作该商家");
        
        JSONObject jDelMerchant = new JSONObject();
        jDelMerchant.put("merchantId", merchantId);
        jDelMerchant.put("deliveryMerchantId", deliveryMerchantId);
        jDelMerchant.put("delMerchantName", delMerchantName);
        jDelMerchant.put("delMerchantERPNo", delMerchantERPNo);
        String id = IsoneModulesEngine.delMerchantService
                .addDelMerchant(jDelMerchant,merchantId, deliveryMerchantId);
        // The mapping is written only after the record exists, since it needs the id returned by
        // addDelMerchant.
        if (StringUtils.isNotBlank(delMerchantERPNo)) {
            IsoneModulesEngine.code2DelMerchantService
                    .saveDelMerchantCode2DelMerchantId(merchantId, id,
                            delMerchantERPNo);
        }
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("msg", "添加成功");
        jResult.put("newId", id);
        return jResult;
    }

}
