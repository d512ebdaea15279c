/*
 * Finds a product's market price for the current SKU. The lookup goes through
 * PriceUtil.getPriceValueByScope with entity type "entitytype_other" and entity
 * "entity_marketPrice", filtered by the money type, direction and scope taken from the context. If
 * the SKU has no value of its own and its "inheritDefault" is "1", the lookup is retried once with
 * the head SKU picked by SkuUtil.getHeadSku. A found value is passed through the inherited
 * setExtendedValue and returned. Any missing piece yields null.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MarketPriceFactory extends AbstractPriceValueFactory {
    @Override
    public JSONObject getPriceValue(String productId, String userId, String merchantId, int amount, Map context) throws Exception {
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) return null;

        String priceId = jProduct.optString("priceId");
        if (StringUtils.isBlank(priceId)) return null;

        JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
        if (jPrice == null) return null;

        JSONObject attrs = (JSONObject) context.get("attrs"); //属性json
        List<JSONObject> skus = (List<JSONObject>) context.get("skus"); //所有sku信息
        JSONObject sku = (JSONObject) context.get("sku"); //当前所属sku
        String moneyTypeId = (String) context.get("moneyTypeId");
        String direction = (String) context.get("direction");
        String scope = (String) context.get("scope");
        // The current SKU must be in the context under "sku". The other context reads above happen
        // first, but nothing is looked up without it.
        if (sku == null) return null;

        //获得正确的skuId
        String skuId = sku.optString("id");
        // optString returns an empty string for a missing key. A SKU without inheritDefault
        // therefore never takes the head-SKU fallback.
        String inheritDefault = sku.optString("inheritDefault");

        //获得市场价
        JSONObject priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_marketPrice", moneyTypeId, direction, scope);
        // Fallback example: the current SKU has no market price but its inheritDefault is "1". The
        // head SKU of skus is queried with the same filters, and its value is returned for the
        // current SKU. If getHeadSku finds no head SKU, the method returns null.
        if ((priceValue == null) && inheritDefault.equals("1")) {
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku == null) return null;

            skuId = headSku.optString("id");
            priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_marketPrice", moneyTypeId, direction, scope);
        }
        if (priceValue == null) return null;

        // The found value goes to the inherited setExtendedValue together with the request's
        // product id, user, merchant, quantity and context before it is returned.
        setExtendedValue(productId, userId, merchantId, amount, context, priceValue);

        return priceValue;
    }

    /**
     * This overload reads the id from "objId" and the price from the product's "price" field. It
     * uses the skus parameter for the fallback instead of the context's "skus" entry.
     */
    @Override
    public JSONObject getPriceValue(JSONObject jProduct, List<JSONObject> skus, String userId, String merchantId, int amount, Map context) throws Exception {
        String productId = jProduct.optString("objId");
        JSONObject jPrice = jProduct.optJSONObject("price");
        if (jPrice == null) return null;

        String moneyTypeId = (String) context.get("moneyTypeId");
        String direction = (String) context.get("direction");
        JSONObject attrs = (JSONObject) context.get("attrs"); //属性json
        JSONObject sku = (JSONObject) context.get("sku"); //当前所属sku
        String scope = (String) context.get("scope");
        if (sku == null) return null;

        //获得正确的skuId
        String skuId = sku.optString("id");
        String inheritDefault = sku.optString("inheritDefault");

        //获得市场价
        JSONObject priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_marketPrice", moneyTypeId, direction, scope);
        if ((priceValue == null) && inheritDefault.equals("1")) {
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku == null) return null;

            skuId = headSku.optString("id");
            priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_marketPrice", moneyTypeId, direction, scope);
        }
        if (priceValue == null) return null;

        setExtendedValue(productId, userId, merchantId, amount, context, priceValue);

        return priceValue;
    }
}
