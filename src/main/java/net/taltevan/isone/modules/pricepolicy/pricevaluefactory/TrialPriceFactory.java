/*
 * Looks up the trial price of one sku in a product's price record and returns that JSON price
 * value, or null when any step finds nothing. One overload loads the product and then its price
 * through the engine services; the other reads the price under the product's "price" key. Both
 * query PriceUtil with the fixed pair "entitytype_other"/"entity_trialPrice" and the context's
 * money type, direction and scope. When the sku's "inheritDefault" is "1", both retry with the
 * head sku, and they pass any hit to setExtendedValue.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class TrialPriceFactory extends AbstractPriceValueFactory {
    @Override
    public JSONObject getPriceValue(String productId, String userId, String merchantId,
                                    int amount, Map context) throws Exception {
        // The product only holds a price id, so the price record is a second fetch. A missing
        // product, a blank id or a missing price each end the call with null.
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            return null;
        }
        String priceId = jProduct.optString("priceId");
        if (StringUtils.isBlank(priceId)) {
            return null;
        }
        JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
        if (jPrice == null) {
            return null;
        }
        JSONObject attrs = (JSONObject) context.get("attrs");
        List<JSONObject> skus = (List<JSONObject>) context.get("skus");
        JSONObject sku = (JSONObject) context.get("sku");

        String moneyTypeId = (String) context.get("moneyTypeId");

        String direction = (String) context.get("direction");

        String scope = (String) context.get("scope");

        // The sku is required, but it is checked only after both loads, so a context without "sku"
        // still costs two lookups.
        if (sku == null) {
            return null;
        }
        String skuId = sku.optString("id");
        // optString gives an empty string for a missing key, so the equals check below cannot
        // throw and treats the sku as not inheriting.
        String inheritDefault = sku.optString("inheritDefault");


        JSONObject priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_trialPrice",
                moneyTypeId, direction, scope);
        // fall back to the head sku's price when this sku inherits the default
        if (priceValue == null && inheritDefault.equals("1")) {
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku == null) {
                return null;
            }
            skuId = headSku.optString("id");

            priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_trialPrice",
                    moneyTypeId, direction, scope);
        }
        if (priceValue == null) {
            return null;
        }
        setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
        return priceValue;
    }

    @Override
    public JSONObject getPriceValue(JSONObject jProduct, List<JSONObject> skus, String userId, String merchantId,
                                    int amount, Map context) throws Exception {
        // The product arrives already loaded and its id is read from "objId". The skus list is a
        // parameter here rather than a context entry.
        String productId = jProduct.optString("objId");
        JSONObject jPrice = jProduct.optJSONObject("price");
        if (jPrice == null) {
            return null;
        }

        String moneyTypeId = (String) context.get("moneyTypeId");
        String direction = (String) context.get("direction");
        JSONObject attrs = (JSONObject) context.get("attrs");
        JSONObject sku = (JSONObject) context.get("sku");
        String scope = (String) context.get("scope");

        if (sku == null) {
            return null;
        }
        String skuId = sku.optString("id");
        String inheritDefault = sku.optString("inheritDefault");

        JSONObject priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_trialPrice",
                moneyTypeId, direction, scope);
        // Example: sku "s2" has no trial price and inheritDefault is "1", so the query is repeated
        // with the head sku's id. A null head sku or a second miss yields null.
        if (priceValue == null && inheritDefault.equals("1")) {
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku == null) {
                return null;
            }
            skuId = headSku.optString("id");
            priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_trialPrice",
                    moneyTypeId, direction, scope);
        }
        if (priceValue == null) {
            return null;
        }
        setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
        return priceValue;
    }
}
