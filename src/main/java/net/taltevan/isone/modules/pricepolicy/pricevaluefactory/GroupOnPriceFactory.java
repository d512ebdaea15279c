/*
 * Finds the group-on price value for one SKU of a product and enriches it through the inherited
 * setExtendedValue. Both overloads pick the entitytype_other / entity_groupOnPrice entry for the
 * SKU id, with money type, direction and scope taken from context. If the SKU has no such entry
 * and its inheritDefault is 1, they fall back to the head SKU. One overload resolves product and
 * price by id through the services; the other reads the price from the product object it is given.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class GroupOnPriceFactory extends AbstractPriceValueFactory {
    @Override
    public JSONObject getPriceValue(String productId, String userId, String merchantId, int amount, Map context) throws Exception {
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) return null;

        String priceId = jProduct.optString("priceId");
        if (StringUtils.isBlank(priceId)) return null;

        JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
        if (jPrice == null) return null;


        JSONObject attrs = (JSONObject) context.get("attrs");
        List<JSONObject> skus = (List<JSONObject>) context.get("skus");
        JSONObject sku = (JSONObject) context.get("sku");
        String moneyTypeId = (String) context.get("moneyTypeId");
        String direction = (String) context.get("direction");
        String scope = (String) context.get("scope");
        if (sku == null) return null;

        String skuId = sku.optString("id");
        String inheritDefault = sku.optString("inheritDefault");

        JSONObject priceValue = PriceUtil.getPriceValueByScope(
                jPrice,
                skuId,
                "entitytype_other",
                "entity_groupOnPrice",
                moneyTypeId,
                direction,
                scope);

        // Only inheritDefault equal to 1 triggers the head-SKU retry, since a missing flag reads
        // as an empty string. A missing head SKU ends the lookup with null.
        if (priceValue == null && inheritDefault.equals("1")) {
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku == null) return null;
            skuId = headSku.optString("id");
            priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_groupOnPrice", moneyTypeId, direction, scope);
        }

        if (priceValue == null) return null;
        // The found value is enriched in place with totals for amount and the formatted fields,
        // then returned.
        setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
        return priceValue;
    }

    @Override
    public JSONObject getPriceValue(JSONObject jProduct, List<JSONObject> skus, String userId, String merchantId, int amount, Map context) throws Exception {
        String productId = jProduct.optString("objId");

        JSONObject jPrice = jProduct.optJSONObject("price");
        if (jPrice == null) return null;

        String moneyTypeId = (String) context.get("moneyTypeId");
        String direction = (String) context.get("direction");

        JSONObject attrs = (JSONObject) context.get("attrs");
        JSONObject sku = (JSONObject) context.get("sku");
        String scope = (String) context.get("scope");
        if (sku == null) return null;
        String skuId = sku.optString("id");
        String inheritDefault = sku.optString("inheritDefault");


        JSONObject priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_groupOnPrice", moneyTypeId, direction, scope);

        if (priceValue == null && inheritDefault.equals("1")) {
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku == null) return null;
            skuId = headSku.optString("id");
            priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_groupOnPrice", moneyTypeId, direction, scope);
        }

        if (priceValue == null) return null;
        setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
        return priceValue;

    }

}
