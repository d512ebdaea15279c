/*
 * Finds a product's panic price for the current SKU by querying the price record with entity
 * "entity_panicPrice" under entity type "entitytype_other". The money type, direction and scope
 * for the query come from the context. If nothing is found for that SKU and its inheritDefault is
 * "1", the head SKU from SkuUtil.getHeadSku is tried instead. A found value is completed by the
 * inherited setExtendedValue and returned. Every failed step returns null.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PanicPriceFactory extends AbstractPriceValueFactory {

    public PanicPriceFactory() {
    }

    /**
     * The product and its price record are fetched by id. A missing product, blank priceId or
     * missing price record returns null before the context is read.
     */
    @Override
    public JSONObject getPriceValue(String productId, String userId, String merchantId, int amount, Map context) throws Exception {
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) return null;

        String priceId = jProduct.optString("priceId");
        if (StringUtils.isBlank(priceId)) return null;

        JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
        if (jPrice == null) return null;

        JSONObject attrs = (JSONObject) context.get("attrs"); //属性json
        List<JSONObject> skus = (List<JSONObject>) context.get("skus"); //所有sku列表
        JSONObject sku = (JSONObject) context.get("sku"); //当前所属sku
        String direction = (String) context.get("direction");
        String scope = (String) context.get("scope");
        String moneyTypeId = (String) context.get("moneyTypeId");
        // Without a "sku" entry in the context the method stops here, even though the other
        // context values were already read.
        if (sku == null) return null;

        String skuId = sku.optString("id");
        // A missing inheritDefault reads as an empty string, which is not "1", so only SKUs that
        // explicitly carry "1" fall back to the head SKU.
        String inheritDefault = sku.optString("inheritDefault");

        //获得抢购价
        JSONObject attrValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_panicPrice", moneyTypeId, direction, scope);
        // Only one retry is made. The head SKU's id replaces skuId, and if that query also finds
        // nothing, the null check below ends the method.
        if ((attrValue == null) && inheritDefault.equals("1")) {
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku == null) return null;
            skuId = headSku.optString("id");
            attrValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_panicPrice", moneyTypeId, direction, scope);
        }
        if (attrValue == null) return null;

        // setExtendedValue is given the same product id, user, merchant, amount and context that
        // the lookup used.
        setExtendedValue(productId, userId, merchantId, amount, context, attrValue);

        return attrValue;
    }

    /**
     * This overload takes the price from the product's "price" field and the id from "objId". The
     * fallback SKU list is the skus parameter rather than the context entry.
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

        //获得抢购价
        JSONObject priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_panicPrice", moneyTypeId, direction, scope);
        // This block follows the same fallback rule as the first overload: retry with the head SKU
        // only when the own-SKU query found nothing and inheritDefault equals "1".
        if ((priceValue == null) && inheritDefault.equals("1")) {
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku == null) return null;

            skuId = headSku.optString("id");
            priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_panicPrice", moneyTypeId, direction, scope);
        }
        if (priceValue == null) return null;

        setExtendedValue(productId, userId, merchantId, amount, context, priceValue);

        return priceValue;
    }
}
