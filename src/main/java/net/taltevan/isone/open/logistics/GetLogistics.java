/*
 * Lists the delivery companies for one merchant, each reduced to id, name and code under the keys
 * logisticsId, logisticsName and logisticsCode, returned with code 0.
 */
package net.taltevan.isone.open.logistics;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * [配送列表]
 * 
 */
public class GetLogistics implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        String merchantId = jParamInfo.optString("merchantId");
        // The merchant is chosen by caller. head_merchant uses the merchantId request field. An id
        // starting with og_ also uses that field and is copied into the parameters as
        // organizationId. Any other app id replaces it, so app m1 asking for merchant m2 gets m1's
        // list.
        if(!appMerchantId.equals("head_merchant")){
            if(appMerchantId.startsWith("og_")){
                jParamInfo.put("organizationId", appMerchantId);
            }else{
                merchantId=appMerchantId;
            }
        }
        return getLogistics(merchantId);
    }

    public static JSONObject getLogistics(String merchantId) throws Exception {
        JSONArray recordList = new JSONArray();
        List<JSONObject> delMerchants = IsoneModulesEngine.delMerchantService
                .getDelMerchants(merchantId);
        // An empty list from the service gives an empty logistics array, still with code 0.
        for (JSONObject jDelMerchant : delMerchants) {
            JSONObject jSmallDelMerchant = new JSONObject();
            jSmallDelMerchant.put("logisticsId",
                    jDelMerchant.optString("id"));
            jSmallDelMerchant.put("logisticsName",
                    jDelMerchant.optString("delMerchantName"));
            jSmallDelMerchant.put("logisticsCode",
                    jDelMerchant.optString("delMerchantERPNo"));
            recordList.put(jSmallDelMerchant);
        }
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("logistics", recordList);
        return jResult;
    }

}
