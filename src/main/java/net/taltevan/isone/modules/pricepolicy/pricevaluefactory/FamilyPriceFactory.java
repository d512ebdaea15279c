/*
 * Finds the family price value, the entitytype_other / entity_familyPrice entry, for one SKU of a
 * product given by id, then enriches it through setExtendedValue. When the SKU has no matching
 * entry and its inheritDefault is 1, the lookup is repeated with the head SKU from the context's
 * skus list.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class FamilyPriceFactory extends AbstractPriceValueFactory {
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
                "entity_familyPrice",
                moneyTypeId,
                direction,
                scope);

        // An absent inheritDefault reads as an empty string, so only an explicit 1 allows the
        // head-SKU retry.
        if (priceValue == null && inheritDefault.equals("1")) {
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku == null) return null;
            skuId = headSku.optString("id");
            priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_familyPrice", moneyTypeId, direction, scope);
        }

        if (priceValue == null) return null;
        setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
        return priceValue;
    }

    @Override
    public JSONObject getPriceValue(JSONObject jProduct, List<JSONObject> skus, String userId, String merchantId, int amount, Map context) throws Exception {
        return null;
    }


}
