/*
 * Reads and writes the fields of a free group part JSON object by the names in Keys. With a null
 * part, the getters return "", 0 or an empty array, and the setters do nothing.
 * getPartIncludeProducts builds a display list for a part's included products. It loads all the
 * products in one call and resolves image paths for them. For each product that can be bought, it
 * looks up the first price and the sku attribute names. The result is an array of entries holding
 * id, name, logo, skuId, attribute names and, when a price was found, unit price. Any exception
 * ends the work and returns the entries built so far.
 */
package net.taltevan.isone.modules.freegroup.tools;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.filemanagement.ImageRelatedFileUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 *{
 * "id":"fgpart_xxxxx",
 * "partName":"xxx",
 * "amount":100,
 * "includeProducts":[
 {"id":"xxxx","name":"xxx","pos":"1","skuId":"xxx","realSkuId":"xxx"},
 {"id":"xxxx","name":"xxx","pos":"2","skuId":"xxx","realSkuId":"xxx"},
 {"id":"xxxx","name":"xxx","pos":"3","skuId":"xxx","realSkuId":"xxx"}
 ]
 * }
 * */
public class FreeGroupPartValueUtil {
    public static String getPartId(JSONObject jPart) throws Exception {
        if (jPart == null)
            return "";
        return jPart.optString(Keys.PART_ID_KEY);
    }

    public static void setPartId(JSONObject jPart, String partId) throws Exception {
        if (jPart == null)
            return;
        jPart.put(Keys.PART_ID_KEY, partId);
    }

    public static String getPartName(JSONObject jPart) throws Exception {
        if (jPart == null)
            return "";
        return jPart.optString(Keys.PART_NAME_KEY);
    }

    public static void setPartName(JSONObject jPart, String partName) throws Exception {
        if (jPart == null)
            return;
        jPart.put(Keys.PART_NAME_KEY, partName);
    }

    /**
     * Reads the "amount" field; a missing or non-numeric value reads as 0.
     */
    public static int getAmount(JSONObject jPart) throws Exception {
        if (jPart == null)
            return 0;
        return jPart.optInt(Keys.AMOUMT_KEY);
    }

    public static void setAmount(JSONObject jPart, int amount) throws Exception {
        if (jPart == null)
            return;
        jPart.put(Keys.AMOUMT_KEY, amount);
    }

    /**
     * A null part gives an empty array, but a part without the key gives null from optJSONArray,
     * so callers must check for null.
     */
    public static JSONArray getIncludeProducts(JSONObject jPart) throws Exception {
        if (jPart == null)
            return new JSONArray();
        return jPart.optJSONArray(Keys.INCLUDE_PRODUCTS_KEY);
    }


    public static void setIncludeProducts(JSONObject jPart, JSONArray jIncludeProducts) throws Exception {
        if (jPart == null)
            return;
        jPart.put(Keys.INCLUDE_PRODUCTS_KEY, jIncludeProducts);
    }

    /**
     * picSize and defaultPicPath are passed to the image lookup, and defaultPicPath also replaces
     * a blank image0 logo.
     */
    public static JSONArray getPartIncludeProducts(JSONObject jPart, String picSize, String defaultPicPath) {
        JSONArray result = new JSONArray();

        try {
            if (jPart != null) {

                JSONArray includeProducts = FreeGroupPartValueUtil.getIncludeProducts(jPart);
                // If the part has no includeProducts key, includeProducts is null. The resulting
                // NullPointerException is caught below and an empty array is returned.
                int length = includeProducts.length();
                if (length > 0) {
                    // 产品Id
                    List<String> productIds = new ArrayList<String>();
                    for (int i = 0; i < length; i++) {
                        JSONObject jTemp = includeProducts.optJSONObject(i);
                        productIds.add(jTemp.optString(FreeGroupPartValueUtil.Keys.PRODUCT_ID_KEY));
                    }
                    if (productIds.size() > 0) {
                        // All the products are fetched in one call, in the order of productIds,
                        // with the flag set to true.
                        List<JSONObject> productLists = IsoneModulesEngine.productService.getListDataByIds(productIds, true);
                        productLists = ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(productLists, picSize, defaultPicPath);
                        // productLists.get(i) is paired with includeProducts entry i, so the
                        // loaded list must have at least length entries in the same order. A
                        // shorter list throws and returns the entries gathered so far.
                        for (int i = 0; i < length; i++) {
                            JSONObject jProduct = productLists.get(i);
                            JSONObject jProductTemp = includeProducts.optJSONObject(i);
                            // Products that cannot be bought are left out, so the result can have
                            // fewer entries than the part.
                            if (ProductUtil.isCanBeBuy(jProduct)) {
                                String logo = jProduct.optString("image0");
                                if (StringUtils.isBlank(logo))
                                    logo = defaultPicPath;
                                String productId = ProductValueUtil.getProductId(jProduct);
                                String skuId = jProductTemp.optString(FreeGroupPartValueUtil.Keys.SKUID_KEY);
                                // 产品价格
                                List<JSONObject> priceValues = ProductPriceUtil.getProductPrices("-1", productId, skuId, "UGF");
                                JSONObject jPriceValue = null;
                                if (priceValues != null && !priceValues.isEmpty()) {
                                    jPriceValue = priceValues.get(0);
                                }
                                // sku信息
                                List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                                // The sku record is taken from all the product's skus by the part
                                // entry's skuId. It is then used to build the attribute name text.
                                JSONObject jSku = SkuUtil.getSkuBySkuId(skus, skuId);

                                String attrNames = SkuUtil.getSkuAttrNames(jProduct, jSku);

                                JSONObject jSmallProduct = new JSONObject();
                                jSmallProduct.put(FreeGroupPartValueUtil.Keys.PRODUCT_ID_KEY, productId);
                                jSmallProduct.put(FreeGroupPartValueUtil.Keys.PRODUCT_NAME_KEY, ProductValueUtil.getProductName(jProduct));
                                jSmallProduct.put(FreeGroupPartValueUtil.Keys.PRODUCT_LOGO_KEY, logo);
                                jSmallProduct.put(FreeGroupPartValueUtil.Keys.SKUID_KEY, jProductTemp.optString(FreeGroupPartValueUtil.Keys.SKUID_KEY));
                                jSmallProduct.put(FreeGroupPartValueUtil.Keys.PRODUCT_ATTRS_KEY, attrNames);
                                // unitPrice is set only when a price record was found; otherwise
                                // the entry has no unitPrice key.
                                if (jPriceValue != null)
                                    jSmallProduct.put(FreeGroupPartValueUtil.Keys.UNITPRICE_KEY, PriceUtil.getMoneyValue(jPriceValue));
                                result.put(jSmallProduct);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, and the caller receives whatever entries were
            // added before it.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * PART_ID_KEY and PRODUCT_ID_KEY share the name "id"; the first applies to the part object and
     * the second to each entry in its includeProducts array.
     */
    public static class Keys {
        public final static String PART_ID_KEY = "id";
        public final static String PART_NAME_KEY = "partName";
        public final static String AMOUMT_KEY = "amount";
        public final static String INCLUDE_PRODUCTS_KEY = "includeProducts";

        public final static String PRODUCT_ID_KEY = "id";
        public final static String PRODUCT_NAME_KEY = "name";
        public final static String PRODUCT_POS_KEY = "pos";
        public final static String PRODUCT_LOGO_KEY = "logo";
        public final static String PRODUCT_ATTRS_KEY = "attrNames";
        public final static String SKUID_KEY = "skuId";
        public final static String UNITPRICE_KEY = "unitPrice";
        public final static String REALSKUID_KEY = "realSkuId";
    }
}
