/*
 * Resolves the price a user group gets for one sku, returning null when anything along the way is
 * missing. The id-based overload loads the product and its price record through the engine
 * services; the other reads the price under the product's "price" key. Both require "sku" and a
 * non-blank "entityId" in the context, and both query PriceUtil with "entitytype_usergroup" and
 * that id. Only the id-based overload retries with the head sku, and a hit from either goes
 * through setExtendedValue before it is returned.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UserGroupPriceFactory extends AbstractPriceValueFactory {
    @Override
    public JSONObject getPriceValue(String productId, String userId, String merchantId,
                                    int amount, Map context) throws Exception {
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

        if (sku == null) {
            return null;
        }
        String skuId = sku.optString("id");
        String inheritDefault = sku.optString("inheritDefault");
        // entityId names the user group. Without it there is nothing to match, so the call returns
        // null before any price query.
        String entityId = (String) context.get("entityId");
        if (StringUtils.isBlank(entityId)) {
            return null;
        }
        // Example: entityId "g1" and sku "s1" ask PriceUtil for the group-g1 entry on s1 in the
        // given money type, direction and scope.
        JSONObject priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_usergroup", entityId,
                moneyTypeId, direction, scope);
        // fall back to the head sku's price when this sku inherits the default
        if (priceValue == null && inheritDefault.equals("1")) {
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku == null) {
                return null;
            }
            skuId = headSku.optString("id");

            priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_usergroup", entityId,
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
        // The product id passed to setExtendedValue comes from the embedded product's "objId".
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
        // inheritDefault is not read here, so a sku with no group price of its own gets null
        // rather than the head sku's price.
        String skuId = sku.optString("id");

        String entityId = (String) context.get("entityId");

        if (StringUtils.isBlank(entityId)) {
            return null;
        }

        JSONObject priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_usergroup", entityId,
                moneyTypeId, direction, scope);
        if (priceValue == null) {
            return null;
        }
        setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
        return priceValue;
    }
}
