/*
 * Checks whether a free group, held as a JSONObject with a parts array, can be bought, and
 * prepares its selected items for an order. getSellAbleInfo runs the checks in a fixed order and
 * stops at the first failure with a state code: first the group's publish state and time window,
 * then whether each part's selection matches its amount and include list, then stock for the
 * flattened selections. Separate helpers fill in blank part ids, check that each selected product
 * can be bought, and spread a total price over the items as unit prices.
 */
package net.taltevan.isone.modules.freegroup.tools;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.ProductUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FreeGroupUtil {

    /**
     * Gives a fresh id from the part service to each part whose id is blank, changing the parts in
     * place. A missing group or a missing parts array leaves nothing to do.
     */
    public static void initFreeGroupPartIds(JSONObject jFreeGroups) throws Exception {
        if (jFreeGroups == null) {
            return;
        }

        JSONArray jParts = FreeGroupValueUtil.getParts(jFreeGroups);
        if (jParts == null) {
            return;
        }

        for (int i = 0; i < jParts.length(); i++) {
            JSONObject jPart = jParts.optJSONObject(i);
            String partId = FreeGroupPartValueUtil.getPartId(jPart);
            if (StringUtils.isBlank(partId)) {
                FreeGroupPartValueUtil.setPartId(jPart, IsoneProductEngine.normalFreeGroupService.getNewPartId());
            }
        }
    }

    public static boolean isAvailable(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return false;
        }

        String publishState = FreeGroupValueUtil.getPublishState(jFreeGroup);
        // A missing publishState reads as an empty string, so only an explicit "1" passes. Reading
        // it this way also keeps equals from being called on null.
        if (!publishState.equals("1")) {
            return false;
        }

        long curTime = System.currentTimeMillis();
        long beginTime = FreeGroupValueUtil.getBeginDateTimeLong(jFreeGroup);
        long endTime = FreeGroupValueUtil.getEndDateTimeLong(jFreeGroup);

        // Both ends of the window are inclusive. A missing begin or end reads as 0, so a group
        // without endDateTime is never available.
        if (curTime >= beginTime && curTime <= endTime) {
            return true;
        }
        return false;
    }

    /**
     * Looks up every selected sub-product by its id and fails as soon as one of the returned
     * products cannot be bought. Only a null array is rejected up front.
     */
    public static boolean checkSelectedProducts(JSONArray selectedSubProducts) throws Exception {
        if (selectedSubProducts == null) {
            return false;
        }

        List<String> productIds = new ArrayList<String>();
        for (int i = 0; i < selectedSubProducts.length(); i++) {
            JSONObject jSubProduct = selectedSubProducts.optJSONObject(i);
            productIds.add(jSubProduct.optString("id"));
        }

        List<JSONObject> products = IsoneModulesEngine.productService.getListDataByIds(productIds, true);
        for (JSONObject jProduct : products) {
            if (!ProductUtil.isCanBeBuy(jProduct)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares template parts and selected parts by position, so both arrays must have the same
     * order and length. For each pair, the number of selected products must equal the part's
     * amount, and every selected id must be in the part's include list. For example, a part with
     * amount 2 and selections A and A passes if A is included, because duplicates are not
     * rejected.
     */
    public static boolean checkSelectedProducts(JSONObject jFreeGroup, JSONObject jSelectFreeGroup) throws Exception {
        if (jFreeGroup == null || jSelectFreeGroup == null) {
            return false;
        }

        JSONArray jParts = jFreeGroup.optJSONArray("parts");
        JSONArray jSelectedParts = jSelectFreeGroup.optJSONArray("parts");
        if (jParts == null || jSelectedParts == null) {
            return false;
        }

        int partsLength = jParts.length();
        int selectedPartsLength = jSelectedParts.length();
        if (partsLength != selectedPartsLength) {
            return false;
        }

        for (int i = 0; i < selectedPartsLength; i++) {
            JSONObject jPart = jParts.optJSONObject(i);
            JSONObject jSelectedPart = jSelectedParts.optJSONObject(i);

            JSONArray jSelectedProducts = jSelectedPart.optJSONArray("selectedProducts");
            if (jSelectedProducts == null) {
                return false;
            }

            if (jPart.optLong("amount") != jSelectedProducts.length()) {
                return false;
            }

            JSONArray jIncludeProducts = FreeGroupPartValueUtil.getIncludeProducts(jPart);
            if (!isMatchIncludeProduct(jIncludeProducts, jSelectedProducts)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only if every selected id appears in the include list, so an empty selection
     * returns true. The inner loop keeps scanning after a match, which changes only the cost, not
     * the result.
     */
    private static boolean isMatchIncludeProduct(JSONArray jIncludeProducts, JSONArray selectedProducts) throws Exception {
        for (int i = 0; i < selectedProducts.length(); i++) {
            JSONObject jSelectedProduct = selectedProducts.optJSONObject(i);
            boolean isExist = false;
            for (int j = 0; j < jIncludeProducts.length(); j++) {
                JSONObject jIncludeProduct = jIncludeProducts.optJSONObject(j);
                if (jSelectedProduct.optString("id").equals(jIncludeProduct.optString("id"))) {
                    isExist = true;
                }
            }
            if (!isExist) {
                return false;
            }
        }
        return true;
    }

    /**
     * Spreads realTotalPrice over the sub-items. It builds a sum plus each item's unitPrice,
     * marketPrice and amount, asks PriceUtil for the average split, and writes each item's
     * avgTotalPrice back as its unitPrice. It also copies the market price onto each sub-item.
     */
    public static void calcAndSetFreeGroupItemsUnitPrice(String userId,
                                                         List<JSONObject> jSubItems, long realTotalPrice) throws Exception {
        JSONObject jBomInfo = new JSONObject();
        JSONArray items = new JSONArray();
        for (JSONObject jSubItem : jSubItems) {
            String productId = jSubItem.optString("id");
            String skuId = jSubItem.optString("skuId");
            JSONObject jSmallItem = new JSONObject();
            // Prices are read by position: the first entry is used as the real pay price and the
            // second as the market price. They must therefore come back in the order of the
            // requested codes.
            List<JSONObject> priceValues = ProductPriceUtil.getProductPrices(userId, productId, skuId, "RPF;MF");
            JSONObject jRealPayPriceValue = priceValues.get(0);
            JSONObject jMarketPriceValue = priceValues.get(1);

            if (jRealPayPriceValue != null) {
                jSmallItem.put("unitPrice", jRealPayPriceValue.optString("unitPrice"));
            }

            if (jMarketPriceValue != null) {
                jSmallItem.put("marketPrice", jMarketPriceValue.optString("unitPrice"));

                jSubItem.put("marketPrice", jMarketPriceValue.optString("unitPrice"));
            }

            jSmallItem.put("amount", jSubItem.optString("amount"));
            items.put(jSmallItem);
        }

        jBomInfo.put("sum", realTotalPrice);
        jBomInfo.put("items", items);

        items = PriceUtil.getItemsAveragePrice(jBomInfo);
        // Results are matched back by index, so getItemsAveragePrice must return items in the same
        // order as jSubItems.
        for (int i = 0; i < jSubItems.size(); i++) {
            JSONObject jSubItem = jSubItems.get(i);

            JSONObject jSmallItem = items.optJSONObject(i);
            jSubItem.put("unitPrice", jSmallItem.optLong("avgTotalPrice"));
        }
    }

    /**
     * Returns state "ok" or the code of the first failed check, and each failure also carries a
     * msg. The codes are: 11 for no group or no selection, 12 for not available, 13 for a
     * selection mismatch, and 14 for buyNumber above the stock the selections allow.
     */
    public static JSONObject getSellAbleInfo(String buyUserId,int buyNumber, JSONObject jFreeGroup, JSONObject jSelectFreeGroup) throws Exception {
        JSONObject jResult = new JSONObject();
        if (jFreeGroup == null || jSelectFreeGroup == null) {
            jResult.put("state", "11");
            jResult.put("msg", "套餐不存在或者没有选择套餐商品");
            return jResult;
        }

        boolean isAvailable = FreeGroupUtil.isAvailable(jFreeGroup);
        if (!isAvailable) {
            jResult.put("state", "12");
            jResult.put("msg", "套餐已下架或已过期");
            return jResult;
        }

        boolean isCanBeBuy = FreeGroupUtil.checkSelectedProducts(jFreeGroup, jSelectFreeGroup);
        if (!isCanBeBuy) {
            jResult.put("state", "13");
            jResult.put("msg", "套餐所选商品异常");
            return jResult;
        }

        JSONArray parts = jSelectFreeGroup.optJSONArray("parts");
        JSONArray subProducts = FreeGroupUtil.getAllSelectedSubProducts(parts, false);
        // Passes false so no realSkuId lookups are made, since only the stock amount is needed
        // here.
        long amount = OrderItemHelper.getFreeGroupInventoryAmount(subProducts);
        if (buyNumber > amount) {
            jResult.put("state", "14");
            jResult.put("msg", "套餐商品库存不足");
            return jResult;
        }

        jResult.put("state", "ok");
        return jResult;
    }

    /**
     * Flattens the selectedProducts of every part into one array, skipping parts that have none.
     * With includeRealSkuId, it looks up the product's skus and writes realSkuId onto each
     * selection. This changes the caller's part objects as well, because the result holds the same
     * objects.
     */
    public static JSONArray getAllSelectedSubProducts(JSONArray parts, boolean includeRealSkuId) throws Exception {
        JSONArray jResult = new JSONArray();
        if (parts == null) {
            return jResult;
        }

        for (int i = 0; i < parts.length(); i++) {
            JSONObject jPart = parts.optJSONObject(i);
            JSONArray jSelectedProducts = jPart.optJSONArray("selectedProducts");
            if (jSelectedProducts != null) {
                for (int j = 0; j < jSelectedProducts.length(); j++) {
                    JSONObject jSubProduct = jSelectedProducts.optJSONObject(j);
                    if (includeRealSkuId) {
                        String productId = jSubProduct.optString("id");
                        String skuId = jSubProduct.optString("skuId");
                        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                        JSONObject jSku = SkuUtil.getSkuBySkuId(skus, skuId);
                        jSubProduct.put("realSkuId", jSku.optString("skuId"));
                    }
                    jResult.put(jSubProduct);
                }
            }
        }
        return jResult;
    }

}
