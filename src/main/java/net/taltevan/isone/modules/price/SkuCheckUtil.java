/*
 * Checks that merchant-level realSkuId and barcode values are unique before a product is added or
 * updated. Each check returns a JSON verdict whose "state" is "ok" or "duplicate", and a
 * "duplicate" verdict carries an "errorIds" array of the offending values. The checks work in two
 * passes: a pairwise scan of the submitted array for repeats within itself, then a lookup of each
 * value in the stored code-to-product mappings. The update checks accept a stored mapping that
 * already points to the same product and sku, while the add checks reject any stored mapping.
 * checkRealSkuIdForAddProduct builds its array from price payloads before checking, and
 * getErrorMessage turns a verdict into text.
 */
package net.taltevan.isone.modules.price;

import java.util.HashMap;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkuCheckUtil {
    /**
     * 检测realSkuId 是否存在
     *
     * @param merchantId
     * @param realSkuId
     * @return
     */
    public static boolean isExistRealSkuId(String merchantId, String realSkuId) throws Exception {
        // Existence is decided by whether the lookup returns an object at all; its content is not
        // inspected.
        JSONObject jObject = IsoneModulesEngine.code2ProductService.getRealSkuId2ProductIdObject(merchantId,
                realSkuId);
        if (jObject == null)
            return false;
        else
            return true;
    }

    /**
     * 检测barcode 是否存在
     *
     * @param merchantId
     * @param barcode
     * @return
     */
    public static boolean isExistBarcode(String merchantId, String barcode) throws Exception {
        // Same rule as isExistRealSkuId: a non-null mapping object means the barcode is taken for
        // this merchant.
        JSONObject jObject = IsoneModulesEngine.code2ProductService.getBarcode2ProductIdObject(merchantId,
                barcode);
        if (jObject == null)
            return false;
        else
            return true;
    }

    /**
     * update product check.
     *
     * @param merchantId
     * @param productId
     * @param newRealSkus
     * @return
     * @throws Exception
     */
    public static JSONObject checkRealSkuIdForUpdate(String merchantId, String productId, JSONArray newRealSkus) throws Exception {
        JSONObject jResult = new JSONObject();
        // An empty array short-circuits to "ok" without any service lookup.
        if (newRealSkus.length() == 0) {
            jResult.put("state", "ok");
            return jResult;
        }
        JSONArray errorRealSkuIds = new JSONArray();
        // Used as a set, with the same id as key and value. It is checked before every append in
        // both passes, so an id that is both repeated in the input and taken in storage is
        // reported once. Example: input realSkuIds "A", "A", "B", with "B" stored under another
        // product. Pass one adds "A" once, even though the pairs (0,1) and (1,0) both match. Pass
        // two adds "B", giving errorIds ["A","B"].
        HashMap<String, String> duplicateMap = new HashMap<String, String>();

        // 先验证是不是本身集合中有重复
        if (newRealSkus.length() > 1) {
            // Compares every ordered pair, which is O(n²) in the input size. Values are trimmed,
            // so "A " and "A" count as the same id. A missing realSkuId reads as "" through
            // optString.
            for (int i = 0; i < newRealSkus.length(); i++) {
                JSONObject jSku = newRealSkus.optJSONObject(i);
                String realSkuId = jSku.optString("realSkuId").trim();
                for (int j = 0; j < newRealSkus.length(); j++) {
                    JSONObject tempSku = newRealSkus.optJSONObject(j);
                    if (i == j) {
                        continue;
                    }
                    String tempSealSkuId = tempSku.optString("realSkuId").trim();
                    if (realSkuId.equals(tempSealSkuId)) {
                        String duplicateSkuId = duplicateMap.get(realSkuId);
                        if (duplicateSkuId == null) {
                            errorRealSkuIds.put(realSkuId);
                            duplicateMap.put(realSkuId, realSkuId);
                        }
                    }
                }
            }
        }
        // 判断skuid和realskuid关系是不是一一对应的。
        // 不是一一对应的，返回错误信息
        for (int i = 0; i < newRealSkus.length(); i++) {
            // Second pass: the submitted skuId/realSkuId pair is compared with the stored mapping
            // for that realSkuId.
            JSONObject jSku = newRealSkus.optJSONObject(i);
            String skuId = jSku.optString("skuId").trim();
            String realSkuId = jSku.optString("realSkuId").trim();

            // Looked up through pskuService, scoped by merchantId; null means no product uses this
            // realSkuId yet.
            JSONObject jObject = IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(merchantId,
                    realSkuId);
            if (jObject != null) {
                String tempProductId = jObject.optString("productId");
                String tempSkuId = jObject.optString("skuId").trim();
                // The realSkuId already belongs to a different product, which is a conflict.
                if (tempProductId.equals(productId) == false) { // 有重复, 两个商品或多了。
                    String duplicateSkuId = duplicateMap.get(realSkuId);
                    if (duplicateSkuId == null) {
                        errorRealSkuIds.put(realSkuId);
                        duplicateMap.put(realSkuId, realSkuId);
                    }
                } else { // 属于同一个商品
                    // Within the same product, it is an error only if the realSkuId is stored
                    // against a different sku. An unchanged pairing passes, so resubmitting a
                    // product's own skus yields "ok".
                    if (tempProductId.equals(productId)
                            && tempSkuId.equals(skuId) == false) { // 而skuId又不相同
                        String duplicateSkuId = duplicateMap.get(realSkuId);
                        if (duplicateSkuId == null) {
                            errorRealSkuIds.put(realSkuId);
                            duplicateMap.put(realSkuId, realSkuId);
                        }
                    }
                }
            }
        }
        // "errorIds" is written only on a duplicate verdict, so callers must test "state" before
        // reading it.
        if (errorRealSkuIds.length() > 0) { // 有错误
            jResult.put("state", "duplicate");
            jResult.put("errorIds", errorRealSkuIds);
        } else { // 无错误
            jResult.put("state", "ok");
        }
        return jResult;
    }

    /**
     * 检测更新商品时barcode的唯一性
     *
     * @param merchantId
     * @param productId
     * @param newSkus
     * @return
     * @throws Exception
     */
    public static JSONObject checkBarcodeForUpdate(String merchantId, String productId, JSONArray newSkus) throws Exception {
        JSONObject jResult = new JSONObject();
        // Empty input is "ok" without lookups, matching the realSkuId update check.
        if (newSkus.length() == 0) {
            jResult.put("state", "ok");
            return jResult;
        }
        JSONArray errorBarcodes = new JSONArray();
        HashMap<String, String> duplicateMap = new HashMap<String, String>();

        // 先验证是不是本身集合中有重复
        if (newSkus.length() > 1) {
            for (int i = 0; i < newSkus.length(); i++) {
                JSONObject jSku = newSkus.optJSONObject(i);
                String barcode = jSku.optString("barcode").trim();
                // Blank barcodes are left out of the in-list scan, so several skus without a
                // barcode are not reported as duplicates of each other.
                if (StringUtils.isBlank(barcode)) {
                    continue;
                }
                for (int j = 0; j < newSkus.length(); j++) {
                    JSONObject tempSku = newSkus.optJSONObject(j);
                    if (i == j) {
                        continue;
                    }
                    String tempBarcode = tempSku.optString("barcode").trim();
                    // The first match records the barcode in both errorBarcodes and duplicateMap.
                    // The mirrored pair (j,i) then finds it in the map and adds nothing.
                    if (barcode.equals(tempBarcode)) {
                        String duplicateSkuId = duplicateMap.get(barcode);
                        if (duplicateSkuId == null) {
                            errorBarcodes.put(barcode);
                            duplicateMap.put(barcode, barcode);
                        }
                    }
                }
            }
        }
        // 判断skuid和barcode关系是不是一一对应的。
        // 不是一一对应的，返回错误信息
        for (int i = 0; i < newSkus.length(); i++) {
            JSONObject jSku = newSkus.optJSONObject(i);
            String skuId = jSku.optString("skuId").trim();
            String barcode = jSku.optString("barcode").trim();
            // Barcodes are resolved through code2ProductService, the same lookup isExistBarcode
            // uses. realSkuIds go through pskuService instead.
            JSONObject jObject = IsoneModulesEngine.code2ProductService.getBarcode2ProductIdObject(merchantId,
                    barcode);
            // An empty mapping object is treated like no mapping here. The realSkuId update check
            // tests only for null.
            if (jObject != null && jObject.length() != 0) {
                String tempProductId = jObject.optString("productId");
                String tempSkuId = jObject.optString("skuId").trim();
                // The barcode is held by another product: conflict.
                if (tempProductId.equals(productId) == false) {// 有重复, 两个商品或多了。
                    String duplicateSkuId = duplicateMap.get(barcode);
                    if (duplicateSkuId == null) {
                        errorBarcodes.put(barcode);
                        duplicateMap.put(barcode, barcode);
                    }
                } else { // 属于同一个商品
                    // Same product but a different sku: the barcode would move between skus, so it
                    // is reported.
                    if (tempProductId.equals(productId) && tempSkuId.equals(skuId) == false) { // 而skuId又不相同
                        String duplicateSkuId = duplicateMap.get(barcode);
                        if (duplicateSkuId == null) {
                            errorBarcodes.put(barcode);
                            duplicateMap.put(barcode, barcode);
                        }
                    }
                }
            }
        }
        if (errorBarcodes.length() > 0) { // 有错误
            jResult.put("state", "duplicate");
            jResult.put("errorIds", errorBarcodes);
        } else { // 无错误
            jResult.put("state", "ok");
        }
        return jResult;
    }

    /**
     * add product check
     *
     * @param merchantId
     * @param newRealSkus
     * @return
     * @throws Exception
     */
    public static JSONObject checkRealSkuIdForAdd(String merchantId, JSONArray newRealSkus) throws Exception {
        JSONObject jResult = new JSONObject();
        // No skus submitted means nothing can collide.
        if (newRealSkus.length() == 0) {
            jResult.put("state", "ok");
            return jResult;
        }
        JSONArray errorRealSkuIds = new JSONArray();
        HashMap<String, String> duplicateMap = new HashMap<String, String>();

        // 先验证是不是本身集合中有重复
        if (newRealSkus.length() > 1) {
            // The in-list scan is identical to the update variant, trimming and comparing every
            // ordered pair.
            for (int i = 0; i < newRealSkus.length(); i++) {
                JSONObject jSku = newRealSkus.optJSONObject(i);
                String realSkuId = jSku.optString("realSkuId").trim();
                for (int j = 0; j < newRealSkus.length(); j++) {
                    JSONObject tempSku = newRealSkus.optJSONObject(j);
                    if (i == j) {
                        continue;
                    }
                    String tempSealSkuId = tempSku.optString("realSkuId").trim();
                    if (realSkuId.equals(tempSealSkuId)) {
                        String duplicateSkuId = duplicateMap.get(realSkuId);
                        if (duplicateSkuId == null) {
                            errorRealSkuIds.put(realSkuId);
                            duplicateMap.put(realSkuId, realSkuId);
                        }
                    }
                }
            }
        }
        // 已存在的realSkuId都算重复
        for (int i = 0; i < newRealSkus.length(); i++) {
            JSONObject jSku = newRealSkus.optJSONObject(i);
            String realSkuId = jSku.optString("realSkuId").trim();

            // For a new product, any stored mapping is a conflict, so productId and skuId are not
            // compared.
            JSONObject jObject = IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(merchantId,
                    realSkuId);
            if (jObject != null) {
                String duplicateSkuId = duplicateMap.get(realSkuId);
                if (duplicateSkuId == null) {
                    errorRealSkuIds.put(realSkuId);
                    duplicateMap.put(realSkuId, realSkuId);
                }
            }
        }
        if (errorRealSkuIds.length() > 0) { // 有错误
            jResult.put("state", "duplicate");
            jResult.put("errorIds", errorRealSkuIds);
        } else { // 无错误
            jResult.put("state", "ok");
        }
        return jResult;
    }

    /**
     * 检测新增商品时barcode的唯一性
     *
     * @param merchantId
     * @param newSkus
     * @return
     * @throws Exception
     */
    public static JSONObject checkBarcodeForAdd(String merchantId, JSONArray newSkus) throws Exception {
        JSONObject jResult = new JSONObject();
        // Empty input returns "ok" at once.
        if (newSkus.length() == 0) {
            jResult.put("state", "ok");
            return jResult;
        }
        JSONArray errorBarcodes = new JSONArray();
        HashMap<String, String> duplicateMap = new HashMap<String, String>();

        // 先验证是不是本身集合中有重复
        if (newSkus.length() > 1) {
            // Only non-blank barcodes take part in the pairwise scan that follows.
            for (int i = 0; i < newSkus.length(); i++) {
                JSONObject jSku = newSkus.optJSONObject(i);
                // Blank barcodes are skipped here, as in the update check.
                String barcode = jSku.optString("barcode").trim();
                if (StringUtils.isBlank(barcode)) {
                    continue;
                }
                for (int j = 0; j < newSkus.length(); j++) {
                    JSONObject tempSku = newSkus.optJSONObject(j);
                    if (i == j) {
                        continue;
                    }
                    String tempSealSkuId = tempSku.optString("barcode").trim();
                    if (barcode.equals(tempSealSkuId)) {
                        String duplicateSkuId = duplicateMap.get(barcode);
                        if (duplicateSkuId == null) {
                            errorBarcodes.put(barcode);
                            duplicateMap.put(barcode, barcode);
                        }
                    }
                }
            }
        }
        // 已存在的barcode都算重复
        for (int i = 0; i < newSkus.length(); i++) {
            JSONObject jSku = newSkus.optJSONObject(i);
            String barcode = jSku.optString("barcode").trim();
            // Any existing mapping means another product already owns the barcode. duplicateMap
            // prevents a second listing of a barcode already flagged as an in-list repeat.
            JSONObject jObject = IsoneModulesEngine.code2ProductService.getBarcode2ProductIdObject(merchantId,
                    barcode);
            if (jObject != null) {
                String duplicateSkuId = duplicateMap.get(barcode);
                if (duplicateSkuId == null) {
                    errorBarcodes.put(barcode);
                    duplicateMap.put(barcode, barcode);
                }
            }
        }
        if (errorBarcodes.length() > 0) { // 有错误
            jResult.put("state", "duplicate");
            jResult.put("errorIds", errorBarcodes);
        } else { // 无错误
            jResult.put("state", "ok");
        }
        return jResult;
    }

    /**
     * 将检测结果中的errorIds用分号拼接
     *
     * @param jCheckResult
     * @return
     * @throws Exception
     */
    public static String getErrorMessage(JSONObject jCheckResult) throws Exception {
        // The separator goes only between items. errorIds ["A","B"] gives "A;B", and a single id
        // gives just that id.
        StringBuffer errorMsg = new StringBuffer();
        // "errorIds" exists only on a "duplicate" verdict from the checks above, so this is meant
        // for such a result.
        JSONArray jErrorRealSkuId = jCheckResult.optJSONArray("errorIds");
        for (int i = 0; i < jErrorRealSkuId.length(); i++) {
            if (errorMsg.length() == 0) {
                errorMsg.append(jErrorRealSkuId.get(i));
            } else {
                errorMsg.append(";").append(jErrorRealSkuId.get(i));
            }
        }
        return errorMsg.toString();
    }

    /**
     * 新增商品的skuId和realSkuId唯一性验证
     *
     * @param merchantId
     * @param productId
     * @param basePriceValue
     * @param otherPriceValue
     * @return
     * @throws Exception
     */
    public static JSONObject checkRealSkuIdForAddProduct(String merchantId, String productId, JSONObject basePriceValue, JSONArray otherPriceValue) throws Exception {
        // The product's stored skus are loaded once and used to map each price entry to an
        // internal sku id.
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        JSONArray newRealSkus = new JSONArray();
        if (basePriceValue != null) {
            // In the price payload, the "skuId" field carries the merchant's realSkuId. It is
            // copied into the "realSkuId" key of the entry being built.
            String realSkuId = basePriceValue.optString("skuId");
            if (StringUtils.isNotBlank(realSkuId)) {
                JSONObject jRealSku = new JSONObject();
                jRealSku.put("realSkuId", realSkuId);
                // The head sku supplies the internal skuId. If the product has no skus, the entry
                // gets none and the private check treats it as a brand-new sku.
                JSONObject headSku = SkuUtil.getHeadSku(skus);
                if (headSku != null) {
                    jRealSku.put("skuId", headSku.optString("id"));
                }
                newRealSkus.put(jRealSku);
            }
        }

        if (otherPriceValue != null) {
            for (int i = 0; i < otherPriceValue.length(); i++) {
                // Each element must already be a JSONObject, or the cast throws
                // ClassCastException.
                JSONObject tempPriceValue = (JSONObject) otherPriceValue.get(i);
                JSONObject jSku = tempPriceValue.optJSONObject("sku");
                JSONObject attrs = jSku.optJSONObject("attrs");
                // The stored sku is found by matching the entry's "attrs" against the product's
                // skus through SkuUtil.getSku.
                JSONObject sku = SkuUtil.getSku(skus, attrs);
                String realSkuId = jSku.optString("skuId");
                // Entries with a blank realSkuId are dropped here and are never checked.
                if (StringUtils.isNotBlank(realSkuId)) {
                    JSONObject jRealSku = new JSONObject();
                    jRealSku.put("realSkuId", realSkuId);
                    if (sku != null) {
                        jRealSku.put("skuId", sku.optString("id"));
                    }
                    newRealSkus.put(jRealSku);
                }
            }
        }
        // Resolves to the private overload because the third argument is a JSONArray.
        return checkRealSkuIdForAddProduct(merchantId, productId, newRealSkus);
    }

    /**
     * 检测添加Product时的realSkuId的唯一性
     *
     * @param merchantId
     * @param productId
     * @param newRealSkus
     * @return
     * @throws Exception
     */
    private static JSONObject checkRealSkuIdForAddProduct(String merchantId, String productId, JSONArray newRealSkus) throws Exception {
        JSONObject jResult = new JSONObject();
        if (newRealSkus.length() == 0) {
            jResult.put("state", "ok");
            return jResult;
        }
        JSONArray errorRealSkuIds = new JSONArray();
        HashMap<String, String> duplicateMap = new HashMap<String, String>();

        // 先验证是不是本身集合中有重复
        if (newRealSkus.length() > 1) {
            for (int i = 0; i < newRealSkus.length(); i++) {
                JSONObject jSku = newRealSkus.optJSONObject(i);
                // Unlike the public checks, ids are compared untrimmed here, so "A" and "A " are
                // different.
                String realSkuId = jSku.optString("realSkuId");
                for (int j = 0; j < newRealSkus.length(); j++) {
                    JSONObject tempSku = newRealSkus.optJSONObject(j);
                    if (i == j) {
                        continue;
                    }
                    String tempSealSkuId = tempSku.optString("realSkuId");
                    if (realSkuId.equals(tempSealSkuId)) {
                        String duplicateSkuId = duplicateMap.get(realSkuId);
                        if (duplicateSkuId == null) {
                            errorRealSkuIds.put(realSkuId);
                            duplicateMap.put(realSkuId, realSkuId);
                        }
                    }
                }
            }
        }
        // 判断skuid和realskuid关系是不是一一对应的。
        // 不是一一对应的，返回错误信息
        for (int i = 0; i < newRealSkus.length(); i++) {
            JSONObject jSku = newRealSkus.optJSONObject(i);
            String skuId = jSku.optString("skuId");
            String realSkuId = jSku.optString("realSkuId");
            JSONObject jObject = IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(merchantId,
                    realSkuId);
            if (jObject != null) {
                // A blank skuId means the entry could not be matched to an existing sku. Any
                // stored mapping for its realSkuId is then a conflict.
                if (StringUtils.isBlank(skuId)) {// 插入新product.
                    String duplicateSkuId = duplicateMap.get(realSkuId);
                    if (duplicateSkuId == null) {
                        errorRealSkuIds.put(realSkuId);
                        duplicateMap.put(realSkuId, realSkuId);
                    }
                } else {
                    // A matched sku follows the update rule: conflict if the mapping belongs to
                    // another product, or to another sku of this product.
                    String tempProductId = jObject.optString("productId");
                    String tempSkuId = jObject.optString("skuId");
                    if (tempProductId.equals(productId) == false) { // 有重复, 两个商品或多了。
                        String duplicateSkuId = duplicateMap.get(realSkuId);
                        if (duplicateSkuId == null) {
                            errorRealSkuIds.put(realSkuId);
                            duplicateMap.put(realSkuId, realSkuId);
                        }
                    } else { // 属于同一个商品
                        if (tempProductId.equals(productId)
                                && tempSkuId.equals(skuId) == false) { // 而skuId又不相同
                            String duplicateSkuId = duplicateMap.get(realSkuId);
                            if (duplicateSkuId == null) {
                                errorRealSkuIds.put(realSkuId);
                                duplicateMap.put(realSkuId, realSkuId);
                            }
                        }
                    }
                }
            }
        }
        // Builds the same verdict shape as the public checks, so getErrorMessage can format it.
        if (errorRealSkuIds.length() > 0) { // 有错误
            jResult.put("state", "duplicate");
            jResult.put("errorIds", errorRealSkuIds);
        } else { // 无错误
            jResult.put("state", "ok");
        }
        return jResult;
    }

}
