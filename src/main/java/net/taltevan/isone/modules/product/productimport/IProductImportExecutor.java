/*
 * Declares five product import operations with one shared signature: a merchant id, a user id, a
 * product JSON object and a config JSON object go in, and a JSON result comes out.
 */
package net.taltevan.isone.modules.product.productimport;

import org.json.JSONObject;

/**
 * 可以用这个来处理产品导入
 */
public interface IProductImportExecutor {
    public JSONObject doImportProduct(String merchantId, String userId, JSONObject jProductInfo, JSONObject jConfig);

    public JSONObject doAddProduct(String merchantId, String userId, JSONObject jProductInfo, JSONObject jConfig);

    public JSONObject doUpdateProduct(String merchantId, String userId, JSONObject jProductInfo, JSONObject jConfig);

    public JSONObject doUpdateProductSku(String merchantId, String userId, JSONObject jProductInfo, JSONObject jConfig);

    public JSONObject doUpdateProductPrice(String merchantId, String userId, JSONObject jProductInfo, JSONObject jConfig);
}
