/*
 * Declares the two lookups a price factory offers: one by product id, and one by a loaded product
 * object with its SKU list. Each returns a price-value JSON object or null.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IPriceValueFactory {
    JSONObject getPriceValue(String productId, String userId, String merchantId, int amount, Map context) throws Exception;
    JSONObject getPriceValue(JSONObject jProduct, List<JSONObject> skus, String userId, String merchantId, int amount, Map context) throws Exception;


}
