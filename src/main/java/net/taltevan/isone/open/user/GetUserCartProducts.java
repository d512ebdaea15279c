/*
 * Serves the open API call that lists a customer's shopping-cart items. The exec method allows
 * only the head_merchant application, then calls getUserCartProducts. That method walks every cart
 * in the user's shopping cart and every item in each cart. It builds one flat record per item,
 * adding product data, the merchant name and a freshly computed pay price.
 */
package net.taltevan.isone.open.user;

import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取当前顾客购物车商品列表
 */
public class GetUserCartProducts implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String userId = jParamInfo.optString("userId");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        // Any other application gets error code "100" and no cart data.
        if (!appMerchantId.equals("head_merchant")) {
            return MessageHelper.getMessage("100", "当前应用无此API接口权限");
        }

        JSONArray products = getUserCartProducts(userId);

        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("cartItems", products);
        return jResult;

    }



    /**
     * Public and static, so it can be reused without going through exec; a blank userId gives an
     * empty array.
     */
    public static JSONArray getUserCartProducts(String userId) throws Exception{
        JSONArray cartItems = new JSONArray();
        if(StringUtils.isBlank(userId)){
            return cartItems;
        }

        JSONObject jShoppingCart = IsoneOrderEngine.shoppingCart.getShoppingCart(userId, false);

        // With no cart found, the result is an empty array rather than an error.
        if(jShoppingCart == null || jShoppingCart.length() < 0) {
            return cartItems;
        }


        JSONObject jCarts = jShoppingCart.optJSONObject("carts");
        if(jCarts == null || jCarts.length() <= 0) {
            return cartItems;
        }

        // Carts are keyed by cart id, and each cart belongs to one merchant; the output is flat,
        // so every record carries its cartId and merchantId.
        Map<String, JSONObject> cartMap = jCarts.getObjectMap();
        for (String cartId : cartMap.keySet()) {
            JSONObject jCart = cartMap.get(cartId);
            String merchantId = jCart.optString("merchantId");

            JSONObject items = jCart.optJSONObject("items");
            if(items == null || items.length() == 0) {
                continue;
            }

            String merchantName = jCart.optString("merchantName");
            // A missing merchant name falls back to the merchant's name_cn, or to the merchantId
            // if the merchant is not found, and is written back onto the cart object.
            if(StringUtils.isBlank(merchantName)) {
                JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
                if(jMerchant != null) {
                    merchantName = jMerchant.optString("name_cn");
                }else{
                    merchantName = merchantId;
                }

                jCart.put("merchantName", merchantName);
            }

            Map<String, JSONObject> itemsMap = items.getObjectMap();
            for (String cartItemId : itemsMap.keySet()) {
                JSONObject jItem = itemsMap.get(cartItemId);
                String productId = jItem.optString("productId");
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                // Items whose product can no longer be loaded are dropped from the output rather
                // than reported.
                if (jProduct == null) {
                    continue;
                }


                // The price is recomputed for this user and SKU on every call, so it can differ
                // from the price stored when the item was added.
                JSONObject jPrice = ProductPriceUtil.getRealPayPriceValue(userId, merchantId, productId, jItem.optString("skuId"), "");
                JSONObject record = new JSONObject();
                record.put("cartId", cartId);
                record.put("cartItemId", cartItemId);
                record.put("productId", productId);
                record.put("columnId", jProduct.optString("columnId"));
                record.put("columnPath", ProductValueUtil.getColumnPath(jProduct));
                record.put("merchantId", merchantId);
                record.put("skuId", jItem.optString("skuId"));
                record.put("outerId", jItem.optString("realSkuId"));//SKU对应的外部Id


                // A numeric live price is passed through PriceUtil.divide100; otherwise the
                // unitPrice stored on the cart item is returned as it is.
                if(jPrice != null && Util.isNumb(jPrice.optString("unitPrice"))) {
                    record.put("unitPrice", PriceUtil.divide100(jPrice.optLong("unitPrice")));
                }else{
                    record.put("unitPrice", jItem.optString("unitPrice"));
                }

                record.put("productName", jProduct.optString("name"));
                record.put("merchantName", merchantName);
                record.put("amount", jItem.optString("amount"));
                record.put("attrsValue", jItem.optString("attrsValue"));
                // addTime is stored as a long timestamp and formatted with DateUtil.getLongDate.
                record.put("addTime", DateUtil.getLongDate(jItem.optLong("addTime")));
                cartItems.put(record);
            }
        }

        return cartItems;
    }

}
