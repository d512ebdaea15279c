/*
 * Open API handler that takes a product off sale by passing publish state "0" to the shared
 * updatePublishState. A default reason is used when none is given. The static helpers do the same
 * but pass no app merchant id.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 商品下架接口
 *
 */
public class ProductPublishDown extends AbstractProductPublish implements IOpenService {

    public ProductPublishDown() {
    }

    public JSONObject exec(JSONObject jParamInfo) throws Exception {

        String productId = jParamInfo.optString("productId");
        String reason = jParamInfo.optString("reason");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        if (StringUtils.isBlank(productId)) {
            return MessageHelper.getMessage("101", "商品ID为空");
        }
        // A blank reason is replaced with a fixed default text.
        if (StringUtils.isBlank(reason)) {
            reason = "开放平台API操作";
        }
        return updatePublishState(appMerchantId, productId, "0", reason);
    }


    /**
     * Uses a fixed reason text that differs from the one exec supplies.
     */
    public static JSONObject updateProductToDown(String productId) throws Exception {
        return updateProductToDown(productId, "JS API操作");
    }

    public static JSONObject updateProductToDown(String productId, String reason) throws Exception {
        return updatePublishState(null, productId, "0", reason);
    }
}
