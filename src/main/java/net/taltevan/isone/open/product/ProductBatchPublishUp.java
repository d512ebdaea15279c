/*
 * Puts products on sale in batch by giving each comma-separated id publish state 1 through the
 * inherited updatePublishState. One result is collected per id, and the call as a whole still
 * reports success.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品批量上架
 */
public class ProductBatchPublishUp extends AbstractProductPublish implements IOpenService {

    public JSONObject exec(JSONObject jParamInfo) throws Exception {


        String productIds = jParamInfo.optString("productIds");
        // Only a blank parameter as a whole is a request error; blank ids inside the list are
        // reported per entry.
        if (StringUtils.isBlank(productIds)) {
            return MessageHelper.getMessage("101", "productIds参数为空");
        }
        String appMerchantId = jParamInfo.optString("appMerchantId");

        JSONArray recordResult = new JSONArray();
        // For input 1,,2 the blank middle element is recorded as 102. Trailing commas add no entry
        // because String.split drops trailing empty strings.
        String[] pidList = productIds.split("[,]");

        for (String productId : pidList) {
            if (StringUtils.isBlank(productId)) {
                recordResult.put(MessageHelper.getMessage("102", "商品ID为空"));
            } else {
                recordResult.put(updatePublishState(appMerchantId, productId, "1", "开放平台API批量操作"));
            }
        }

        JSONObject jResult = new JSONObject();
        // The overall code is 0 regardless of per-id outcomes. Each entry of result, in input
        // order, carries its own code.
        jResult.put("code", "0");
        jResult.put("result", recordResult);

        return jResult;
    }


    /**
     * Same loop with a null app id and a JS API label. productIds is not checked for blank first,
     * so an empty string yields one 102 entry.
     */
    public static JSONObject batchUpdateProductToUp(String productIds) throws Exception {
        JSONArray recordResult = new JSONArray();
        String[] pidList = productIds.split("[,]");

        for (String productId : pidList) {
            if (StringUtils.isBlank(productId)) {
                recordResult.put(MessageHelper.getMessage("102", "商品ID为空"));
            } else {
                recordResult.put(updatePublishState(null, productId, "1", "JS API批量操作"));
            }
        }

        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("result", recordResult);

        return jResult;
    }

}
