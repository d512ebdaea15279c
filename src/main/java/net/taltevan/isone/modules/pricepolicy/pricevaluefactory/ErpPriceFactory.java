/*
 * Finds the ERP price value for one SKU of a product and enriches it through the inherited
 * setExtendedValue. Both overloads look up the entitytype_other / entity_erpPrice entry that
 * matches the SKU id, money type, direction and scope taken from context. When that SKU has no
 * entry and its inheritDefault is 1, they repeat the lookup with the head SKU. The id-based
 * overload fetches product and price through the services, while the object-based one reads them
 * from the product it is given.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ErpPriceFactory extends AbstractPriceValueFactory {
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
                 "entity_erpPrice",
                 moneyTypeId,
                 direction,
                 scope);

         // The head-SKU retry needs inheritDefault to equal 1 exactly, so an absent flag, which
         // reads as an empty string, skips it. If no head SKU is found, the method returns null at
         // once.
         if (priceValue == null && inheritDefault.equals("1")) {
             JSONObject headSku = SkuUtil.getHeadSku(skus);
             if (headSku == null) return null;
             skuId = headSku.optString("id");
             priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_erpPrice", moneyTypeId, direction, scope);
         }

         if (priceValue == null) return null;
         // priceValue is changed in place, gaining totals computed from amount and formatted
         // fields, and that same object is returned.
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


         JSONObject priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_erpPrice", moneyTypeId, direction, scope);

         if (priceValue == null && inheritDefault.equals("1")) {
             JSONObject headSku = SkuUtil.getHeadSku(skus);
             if (headSku == null) return null;
             skuId = headSku.optString("id");
             priceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_erpPrice", moneyTypeId, direction, scope);
         }

         if (priceValue == null) return null;
         setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
         return priceValue;
     }

}
