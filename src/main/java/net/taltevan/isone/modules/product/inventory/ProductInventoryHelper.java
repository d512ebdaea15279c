/*
 * Works out how much of a product or SKU can be sold by sending each SKU to one of three stock
 * sources, "local", "erp" or "erp_angjie", and adding the answers together. A SKU's own
 * "inventoryMode" picks its source. Otherwise the merchant default from SkuConfigUtil applies,
 * which groupSkusByInventoryMode uses to bucket SKU lists for the batch methods. Single SKUs go
 * through getSkuInventory, whole products through getOneProductInventory and
 * getOneProductSellableCount, and product lists through getProductTotalInventory, which also
 * prices combination products from their BOM lines. The class holds no fields: every running total
 * lives in JSONObjects keyed by product id or by merchantId + "_" + SKU id, and most methods print
 * exceptions and return empty or zero results.
 */
package net.taltevan.isone.modules.product.inventory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.price.SkuConfigUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductInventoryHelper {

    /**
     * Loads the product by id and hands off to the JSONObject overload. Any exception during the
     * lookup yields an empty JSONObject, so callers read its fields with opt* getters and get 0 or
     * "" when nothing was found.
     */
    public static JSONObject getSkuInventory(String productId, JSONObject jSku) {
        JSONObject result = new JSONObject();
        try {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            return ProductInventoryHelper.getSkuInventory(jProduct,jSku);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * The SKU's own "inventoryMode" is used when it is exactly "local", "erp" or "erp_angjie". Any
     * other value, blank included, falls through to the merchant default. Null inputs, a default
     * matching none of the three modes, or an exception all return an empty JSONObject. Callers
     * read sellableCount, zeroSellable, zeroSellCount and securitySellableCount from the result.
     */
    public static JSONObject getSkuInventory(JSONObject jProduct, JSONObject jSku) {
        JSONObject result = new JSONObject();
        try {
            if (jProduct == null || jSku == null) {
                return result;
            }
            ProductValueUtil.getProductId(jProduct);
            //商家id
            String merchantId = ProductValueUtil.getMerchantId(jProduct);
            // optString gives "" for a missing key, so equals cannot throw here and a SKU without
            // a mode reaches the default branch below.
            String inventoryMode = jSku.optString("inventoryMode");
            if (inventoryMode.equals("local")) {
                result = IsoneProductEngine.localProductInventoryService.getSkuInventory(jProduct,jSku);
                return result;
            } else if (inventoryMode.equals("erp")) {
                return IsoneProductEngine.normalERPProductInventoryService.getSkuInventory(jProduct,jSku);
            } else if (inventoryMode.equals("erp_angjie")) {
                return IsoneProductEngine.angJieErpProductInventoryService.getSkuInventory(jProduct,jSku);
            }

            // The default is recomputed on every call from the merchant's ERP flag and the
            // third-party ERP docking setting, so a change to either takes effect without a
            // restart of this code.
            boolean isERP = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
            String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
            String defaultInventoryMode = SkuConfigUtil.getDefaultInventoryMode(isERP, thirdERP);
            if (defaultInventoryMode.equals("local")) {
                result = IsoneProductEngine.localProductInventoryService.getSkuInventory(jProduct,jSku);
                return result;
            } else if (defaultInventoryMode.equals("erp")) {
                return IsoneProductEngine.normalERPProductInventoryService.getSkuInventory(jProduct,jSku);
            } else if (defaultInventoryMode.equals("erp_angjie")) {
                return IsoneProductEngine.angJieErpProductInventoryService.getSkuInventory(jProduct,jSku);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A blank id, a null SKU or a product that cannot be loaded all give 0 without calling the
     * inventory services.
     */
    public static long getSkuSellableCount(String productId, JSONObject jSku) {
        long result = 0;
        if (StringUtils.isBlank(productId) || jSku == null) {
            return result;
        }
        try {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null)
                return result;
            result = getSkuSellableCount(jProduct, jSku);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The base is sellableCount, or zeroSellCount instead when zeroSellable is "1", and the
     * security reserve is then subtracted. Example: sellableCount 10, zeroSellCount 25, reserve 3
     * gives 25 - 3 = 22 with zeroSellable "1" and 10 - 3 = 7 otherwise. The result is not clamped,
     * so a base of 2 with a reserve of 5 returns -3.
     */
    public static long getSkuSellableCount(JSONObject jProduct, JSONObject jSku) {
        long result = 0;
        try {
            if (jProduct == null || jSku == null) {
                return result;
            }
            String isShow = jSku.optString("isShow");
            // Only the exact string "0" hides a SKU; an absent isShow reads as "" and the SKU is
            // counted.
            if ("0".equals(isShow)) {    //针对SKU下架的情况，返回可售数量为0
                return result;
            }

            JSONObject inventory = getSkuInventory(jProduct, jSku);

            String zeroSellable = inventory.optString("zeroSellable");
            long zeroSellCount = inventory.optLong("zeroSellCount");
            long securitySellableCount = inventory.optLong("securitySellableCount");
            result = inventory.optLong("sellableCount");

            if (StringUtils.equals(zeroSellable, "1")) {
                result = zeroSellCount;
            }
            result = result - securitySellableCount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Batch form that fills one JSONObject with a stock entry per SKU, each holding quantity,
     * zeroSellable and zeroSellCount, plus securitySellableCount for local SKUs. Local and AngJie
     * entries are keyed merchantId + "_" + SKU id. Standard ERP entries keep the keys that
     * SkuUtil.getSellableCountsFromERP returns. Groups whose mode is none of the three handled
     * names are ignored. productId is used only for the local lookups.
     */
    public static JSONObject getSkuInventory(String merchantId, String productId, List<JSONObject> skus) throws Exception {
        JSONObject jSkuStock = new JSONObject();
        boolean isERP = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
        String defaultInventoryMode = SkuConfigUtil.getDefaultInventoryMode(isERP, thirdERP);

        JSONObject jProductGetInventoryModes = SkuConfigUtil.getProductGetInventoryModes();
        JSONObject tempGroupSkus = groupSkusByInventoryMode(skus, jProductGetInventoryModes, defaultInventoryMode);

        // Each entry maps a mode name to the JSONArray of SKUs in that group. Groups write
        // disjoint SKUs, so the order of this map does not change the result.
        Map gsMap = tempGroupSkus.getObjectMap();
        JSONArray jSkus;
        Iterator it = gsMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = (Entry) it.next();
            String inventoryMode = (String) entry.getKey();
            jSkus = (JSONArray) entry.getValue();

            if (inventoryMode.equals("local")) {
                setInventoryForLocal(merchantId, productId, jSkuStock, jSkus);
            } else if (inventoryMode.equals("erp")) {
                setInventoryForNormalERP(merchantId, jSkuStock, jSkus);
            } else if (inventoryMode.equals("erp_angjie")) {
                setInventoryForAngJieERP(merchantId, jSkuStock, jSkus, thirdERP);
            }
        }
        return jSkuStock;
    }

    /**
     * The three pskuService lookups use the SKU's "id" field, while the output key uses its
     * "skuId" field. quantity is the raw mall count, and zeroSellCount is stored exactly as
     * fetched, without the subtraction the ERP branches apply.
     */
    private static void setInventoryForLocal(String merchantId, String productId, JSONObject jSkuStock, JSONArray jSkus) throws Exception {
        if (jSkuStock == null || jSkus == null || jSkus.length() == 0)
            return;
        JSONObject jSku;
        for (int i = 0; i < jSkus.length(); i++) {
            jSku = jSkus.optJSONObject(i);
            String skuId = jSku.optString("id");
            String realSkuId = jSku.optString("skuId");
            String zeroSellable = jSku.optString("zeroSellable");
            long sellableCount = IsoneModulesEngine.pskuService.getSellableCountFromMall(productId, skuId);
            long zeroSellCount = IsoneModulesEngine.pskuService.getZeroSellCount(productId, skuId);
            long securitySellableCount = IsoneModulesEngine.pskuService.getSecuritySellableCount(productId, skuId);
            JSONObject jStock = new JSONObject();
            jStock.put("quantity", sellableCount);
            jStock.put("zeroSellable", zeroSellable);
            jStock.put("zeroSellCount", zeroSellCount);
            jStock.put("securitySellableCount", securitySellableCount);
            String key = merchantId + "_" + realSkuId;
            jSkuStock.put(key, jStock);
        }
    }

    /**
     * Each ERP result is copied under its own key. A null result, or one whose returnCode is not
     * "0", is stored as "0" for all three values. All values here are stored as strings, not
     * numbers.
     */
    private static void setInventoryForNormalERP(String merchantId, JSONObject jSkuStock, JSONArray jSkus) throws Exception {
        if (jSkuStock == null || jSkus == null || jSkus.length() == 0)
            return;
        //调用正常的ERP库存接口
        JSONObject erpSelllableCounts = SkuUtil.getSellableCountsFromERP(merchantId, Util.toJSONObjectList(jSkus));
        if (erpSelllableCounts == null)
            return;
        Map erpMap = erpSelllableCounts.getObjectMap();
        Iterator it = erpMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = (Entry) it.next();
            String key = (String) entry.getKey();
            JSONObject jErpResult = (JSONObject) entry.getValue();
            String zeroSellable = "0";
            String zeroSellCount = "0";
            String sellableCount = "0";
            if (jErpResult != null) {
                String returnCode = jErpResult.optString("returnCode");
                if (returnCode.equals("0")) {
                    zeroSellable = jErpResult.optString("zeroSellable");
                    zeroSellCount = jErpResult.optString("zeroSellCount");
                    sellableCount = jErpResult.optString("quantity");

                    // zeroSellCount is stored as the amount above quantity, floored at 0:
                    // zeroSellCount 30 with quantity 12 gives "18", and 5 with 12 gives "0".
                    // Long.valueOf throws on text such as "" or "3.5", and the exception leaves
                    // this method.
                    long realZeroSellCount = Long.valueOf(zeroSellCount) - Long.valueOf(sellableCount);
                    zeroSellCount = realZeroSellCount < 0 ? "0" : String.valueOf(realZeroSellCount);
                }
            }

            JSONObject jStock = new JSONObject();
            jStock.put("quantity", sellableCount);
            jStock.put("zeroSellable", zeroSellable);
            jStock.put("zeroSellCount", zeroSellCount);
            jSkuStock.put(key, jStock);
        }
    }

    /**
     * Fetches AngJie stock through getSkuTotalInventory, where thirdERP chooses the service. Both
     * branches below then parse the results the same way. A thirdERP value other than "1" or "2"
     * stores nothing. Each result map key is taken as the SKU id for the merchantId + "_" + id
     * key.
     */
    private static void setInventoryForAngJieERP(String merchantId, JSONObject jSkuStock, JSONArray jSkus, String thirdERP) throws Exception {
        if (jSkuStock == null || jSkus == null || jSkus.length() == 0)
            return;
        //调用安杰ERP库存接口
        JSONObject jSkuStockInfo = getSkuTotalInventory(merchantId, "erp_angjie", jSkus, thirdERP);
        if (jSkuStockInfo == null)
            return;

        String realSkuId;
        JSONObject jErpResult;
        if (thirdERP.equals("1")) {
            Map erpMap = jSkuStockInfo.getObjectMap();
            Iterator it = erpMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry entry = (Entry) it.next();
                realSkuId = (String) entry.getKey();
                jErpResult = (JSONObject) entry.getValue();
                // 初始值：库存数量为“0”，零库存可售为“否”，零库存可售数为“0”
                String zeroSellable = "0";
                String zeroSellCount = "0";
                String sellableCount = "0";

                if (jErpResult != null) {
                    sellableCount = jErpResult.optString("quantity");
                    zeroSellable = jErpResult.optString("zeroSellable");
                    zeroSellCount = jErpResult.optString("zeroSellCount");

                    // Values such as "12.0" are cut at the dot to "12", so Long.valueOf below can
                    // parse them. A value like "12.9" becomes 12, not 13.
                    if (zeroSellCount.indexOf('.') != -1) {
                        zeroSellCount = zeroSellCount.substring(0, zeroSellCount.indexOf('.'));
                    }
                    if (sellableCount.indexOf('.') != -1) {
                        sellableCount = sellableCount.substring(0, sellableCount.indexOf('.'));
                    }

                    // Same floor-at-zero subtraction as the standard ERP path: 40 zero-sell with
                    // 15 on hand stores "25".
                    long realZeroSellCount = Long.valueOf(zeroSellCount) - Long.valueOf(sellableCount);
                    zeroSellCount = realZeroSellCount < 0 ? "0" : String.valueOf(realZeroSellCount);
                }

                JSONObject jStock = new JSONObject();
                jStock.put("quantity", sellableCount);
                jStock.put("zeroSellable", zeroSellable);
                jStock.put("zeroSellCount", zeroSellCount);
                String key = merchantId + "_" + realSkuId;
                jSkuStock.put(key, jStock);
            }
        } else if (thirdERP.equals("2")) {
            Map erpMap = jSkuStockInfo.getObjectMap();
            Iterator it = erpMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry entry = (Entry) it.next();
                realSkuId = (String) entry.getKey();
                jErpResult = (JSONObject) entry.getValue();
                // 初始值：库存数量为“0”，零库存可售为“否”，零库存可售数为“0”
                String zeroSellable = "0";
                String zeroSellCount = "0";
                String sellableCount = "0";

                if (jErpResult != null) {
                    sellableCount = jErpResult.optString("quantity");
                    zeroSellable = jErpResult.optString("zeroSellable");
                    zeroSellCount = jErpResult.optString("zeroSellCount");

                    if (zeroSellCount.indexOf('.') != -1) {
                        zeroSellCount = zeroSellCount.substring(0, zeroSellCount.indexOf('.'));
                    }
                    if (sellableCount.indexOf('.') != -1) {
                        sellableCount = sellableCount.substring(0, sellableCount.indexOf('.'));
                    }

                    long realZeroSellCount = Long.valueOf(zeroSellCount) - Long.valueOf(sellableCount);
                    zeroSellCount = realZeroSellCount < 0 ? "0" : String.valueOf(realZeroSellCount);
                }
                JSONObject jStock = new JSONObject();
                jStock.put("quantity", sellableCount);
                jStock.put("zeroSellable", zeroSellable);
                jStock.put("zeroSellCount", zeroSellCount);
                String key = merchantId + "_" + realSkuId;
                jSkuStock.put(key, jStock);
            }
        }
    }

    /**
     * Returns the product's total sellable count under its "objId". An empty object comes back for
     * a null product or a blank objId. Local groups are summed here SKU by SKU, "erp" groups use
     * SkuUtil's ERP total, and every other mode is fetched after the loop and added by
     * calcOneInventory.
     */
    public static JSONObject getOneProductInventory(JSONObject jProduct, String merchantId) throws Exception {
        JSONObject jProductStock = new JSONObject();
        if(null == jProduct){
            return jProductStock;
        }
        boolean isERP = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
        String defaultInventoryMode = SkuConfigUtil.getDefaultInventoryMode(isERP, thirdERP);

        JSONObject jProductGetInventoryModes = SkuConfigUtil.getProductGetInventoryModes();
        JSONObject tempGroupSkus;
        JSONObject groupSkus = new JSONObject();

        String productId = jProduct.optString("objId");
        if (StringUtils.isBlank(productId)) {
            return jProductStock;
        }

        //商品下的所有SKU
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        tempGroupSkus = groupSkusByInventoryMode(skus, jProductGetInventoryModes, defaultInventoryMode);
        Map gsMap = tempGroupSkus.getObjectMap();
        Iterator it = gsMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = (Entry) it.next();
            String inventoryMode = (String) entry.getKey();
            JSONArray jSkus = (JSONArray) entry.getValue();
            // groupSkusByInventoryMode creates a group for every configured mode even when no SKU
            // uses it, so empty groups are common and are skipped.
            if (jSkus.length() == 0)
                continue;
            if (inventoryMode.equals("local")) {        //本地库存
                long amount = 0;
                // Computed over the whole local group. Only this SKU contributes ratio-based stock
                // below.
                JSONObject minRatioSku = getMinRatioSku(jSkus); //获取最小基数SKU

                //商品下的所有展示状态的SKU
                JSONArray showingSkus = getShowingSku(jSkus);
                for (int i = 0; i < showingSkus.length(); i++) {
                    JSONObject jSku = showingSkus.optJSONObject(i);
                    String skuId = jSku.optString("id");
                    boolean isHead = jSku.optBoolean("isHead");
                    //主SKU  且 该商品商品有多个SKU 不参与计算
                    if (isHead && showingSkus.length() > 1)
                        continue;
                    JSONObject jRatio = IsoneModulesEngine.pskuService.getSkuRatio(skuId);
                    // A missing ratio record or a ratio of 0 counts the SKU's own stock. Example:
                    // sellableCount 8, reserve 2, zeroSellable "0" adds 6 to amount.
                    if (jRatio == null || jRatio.optInt("ratio") == 0) {
                        JSONObject jInventory = getSkuInventory(jProduct, jSku);
                        String zeroSellable = jInventory.optString("zeroSellable");
                        if ("1".equals(zeroSellable)) {
                            amount = amount + jInventory.optInt("zeroSellCount");
                        } else {
                            amount = amount + jInventory.optInt("sellableCount");
                        }
                        amount = amount - jInventory.optInt("securitySellableCount");
                    } else {
                        // If minRatioSku is null, every ratio SKU contributes; otherwise only the
                        // one whose "id" matches it does.
                        if (minRatioSku != null && !StringUtils.equals(skuId, minRatioSku.optString("id"))) {
                            continue;
                        }
                        // Stock comes from the base SKU, which may belong to another product,
                        // divided by the ratio. Example: base sellable 25, reserve 1, ratio 6
                        // gives (25 - 1) / 6 = 4; integer division drops the remainder.
                        int ratio = jRatio.optInt("ratio");
                        String baseSkuId = jRatio.optString("baseSkuId");
                        String baseProductId = IsoneModulesEngine.pskuService.getProductId(baseSkuId);
                        // A base SKU whose owning product cannot be found adds nothing.
                        if (StringUtils.isBlank(baseProductId)) {
                            continue;
                        }
                        JSONObject baseProduct = IsoneModulesEngine.productService.getProduct(baseProductId);
                        JSONObject baseSkuObj = SkuUtil.getSkuById(baseProductId, baseSkuId);
                        JSONObject jInventory = getSkuInventory(baseProduct, baseSkuObj);
                        if (jInventory != null) {
                            int sellableCount = 0;
                            String zeroSellable = jInventory.optString("zeroSellable");
                            if ("1".equals(zeroSellable)) {
                                sellableCount = jInventory.optInt("zeroSellCount");
                            } else {
                                sellableCount = jInventory.optInt("sellableCount");
                            }
                            sellableCount = sellableCount - jInventory.optInt("securitySellableCount");
                            sellableCount = sellableCount / ratio;
                            amount += sellableCount;
                        }
                    }
                }
                // Adds to any value already stored under productId, because the erp branch and the
                // later AngJie pass write the same key and the order of the groups is not fixed.
                jProductStock.put(productId, jProductStock.optLong(productId) + amount);
            } else if (inventoryMode.equals("erp")) {    //正常ERP库存
                // ERP totals add to any amount already stored under productId, as the local branch
                // does with its own sum.
                long amount = jProductStock.optLong(productId);
                amount += SkuUtil.getTotalSellableCountFromERP(merchantId, Util.toJSONObjectList(jSkus));
                jProductStock.put(productId, amount);
            } else {
                // Modes other than "local" and "erp" are collected here and fetched once per mode
                // after the loop.
                groupSkus = mergerSkus(groupSkus, inventoryMode, jSkus);
            }
        }
        //获取安杰ERP库存
        Map gsMap2 = groupSkus.getObjectMap();
        Iterator it2 = gsMap2.entrySet().iterator();
        while (it2.hasNext()) {
            Entry entry = (Entry) it2.next();
            String inventoryMode = (String) entry.getKey();
            JSONArray jSkus = (JSONArray) entry.getValue();
            //调用安杰ERP库存接口
            JSONObject jSkuStockInfo = getSkuTotalInventory(merchantId, inventoryMode, jSkus, thirdERP);
            calcOneInventory(merchantId, jProduct, jProductStock, jSkuStockInfo);
        }
        return jProductStock;
    }

    /**
     * Follows getOneProductInventory but returns the number itself, or 0 for a null product, a
     * blank objId or a product with no stock entries. It also skips SKUs whose isShow is "0". For
     * ratio SKUs it divides the stock of the group's head SKU, not of a base SKU resolved through
     * baseSkuId.
     */
    public static long getOneProductSellableCount(JSONObject jProduct, String merchantId) throws Exception {
        JSONObject jProductStock = new JSONObject();
        if(null == jProduct){
            return 0;
        }
        boolean isERP = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
        String defaultInventoryMode = SkuConfigUtil.getDefaultInventoryMode(isERP, thirdERP);

        JSONObject jProductGetInventoryModes = SkuConfigUtil.getProductGetInventoryModes();
        JSONObject tempGroupSkus;
        JSONObject groupSkus = new JSONObject();

        String productId = jProduct.optString("objId");
        if (StringUtils.isBlank(productId)) {
            return 0;
        }

        //商品下的所有SKU
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        tempGroupSkus = groupSkusByInventoryMode(skus, jProductGetInventoryModes, defaultInventoryMode);
        Map gsMap = tempGroupSkus.getObjectMap();
        Iterator it = gsMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = (Entry) it.next();
            String inventoryMode = (String) entry.getKey();
            JSONArray jSkus = (JSONArray) entry.getValue();
            if (jSkus.length() == 0)
                continue;
            if (inventoryMode.equals("local")) {        //本地库存
                long amount = 0;
                JSONObject minRatioSku = getMinRatioSku(jSkus); //获取最小基数SKU

                //商品下的所有展示状态的SKU
                JSONArray showingSkus = getShowingSku(jSkus);
                for (int i = 0; i < showingSkus.length(); i++) {
                    JSONObject jSku = showingSkus.optJSONObject(i);
                    String skuId = jSku.optString("id");
                    String isShow = jSku.optString("isShow");
                    boolean isHead = jSku.optBoolean("isHead");
                    //主SKU  且 该商品商品有多个SKU 不参与计算,或者该SKU展示状态为下架，不参与计算
                    if ((isHead && showingSkus.length() > 1) || "0".equals(isShow))
                        continue;
                    JSONObject jRatio = IsoneModulesEngine.pskuService.getSkuRatio(skuId);
                    // A missing ratio record or a ratio of 0 counts as a regular SKU here. Any
                    // other ratio record takes the split/merge path.
                    if (jRatio == null || jRatio.optInt("ratio") == 0) {       //常规商品
                        JSONObject jInventory = getSkuInventory(jProduct, jSku);
                        String zeroSellable = jInventory.optString("zeroSellable");
                        if ("1".equals(zeroSellable)) {
                            amount = amount + jInventory.optInt("zeroSellCount");
                        } else {
                            amount = amount + jInventory.optInt("sellableCount");
                        }
                        amount = amount - jInventory.optInt("securitySellableCount");
                    } else {                    //拆合式商品
                        // Only the minimum-ratio SKU passes, so the shared head stock is counted
                        // at most once per group when minRatioSku is set.
                        if (minRatioSku != null && !StringUtils.equals(skuId, minRatioSku.optString("id"))) {
                            continue;
                        }
                        int ratio = jRatio.optInt("ratio");		//获取合入式商品的基数

                        // Example: head sellableCount 20, zeroSellable "0", reserve 2, ratio 3
                        // gives (20 - 2) / 3 = 6.
                        JSONObject jInventory = getSkuInventory(jProduct, SkuUtil.getHeadSku(jSkus));   //拆合式商品的头SKU的库存
                        int sellableCount = 0;
                        String zeroSellable = jInventory.optString("zeroSellable");
                        if ("1".equals(zeroSellable)) {
                            sellableCount = jInventory.optInt("zeroSellCount");
                        } else {
                            sellableCount = jInventory.optInt("sellableCount");
                        }
                        sellableCount = sellableCount - jInventory.optInt("securitySellableCount");
                        sellableCount = sellableCount / ratio;
                        amount += sellableCount;
                    }
                }
                // Accumulates as in getOneProductInventory, since other groups may have written
                // the same key first.
                jProductStock.put(productId, jProductStock.optLong(productId) + amount);
            } else if (inventoryMode.equals("erp")) {    //正常ERP库存
                long amount = jProductStock.optLong(productId);
                amount += SkuUtil.getTotalSellableCountFromERP(merchantId, Util.toJSONObjectList(jSkus));
                jProductStock.put(productId, amount);
            } else {
                groupSkus = mergerSkus(groupSkus, inventoryMode, jSkus);
            }
        }
        //获取安杰ERP库存
        Map gsMap2 = groupSkus.getObjectMap();
        Iterator it2 = gsMap2.entrySet().iterator();
        while (it2.hasNext()) {
            Entry entry = (Entry) it2.next();
            String inventoryMode = (String) entry.getKey();
            JSONArray jSkus = (JSONArray) entry.getValue();
            //调用安杰ERP库存接口
            JSONObject jSkuStockInfo = getSkuTotalInventory(merchantId, inventoryMode, jSkus, thirdERP);
            calcOneInventory(merchantId, jProduct, jProductStock, jSkuStockInfo);
        }
        // optLong returns 0 when no group wrote a value, for example when every group was empty.
        return jProductStock.optLong(productId);
    }

    /**
     * Picks, among shown SKUs that have a ratio record, the one with the smallest ratio; on a tie
     * the earlier SKU wins. Example: ratios 6, 2, 2 select the second SKU. A one-element array is
     * returned as it is, without checking isShow or ratio. The method returns null when no shown
     * SKU has a ratio record. A ratio of 0 is a valid candidate and wins.
     */
    private static JSONObject getMinRatioSku(JSONArray jSkus) throws Exception {
        if (jSkus == null || jSkus.length() == 0) {
            return null;
        }
        //单个SKU，则直接返回
        if (jSkus.length() == 1) {
            return jSkus.optJSONObject(0);
        }
        int minRatio = -1;
        JSONObject curSku = null;
        JSONObject jSku;
        for (int i = 0; i < jSkus.length(); i++) {
            jSku = jSkus.optJSONObject(i);
            if ("0".equals(jSku.optString("isShow")))
                continue;
            String skuId = jSku.optString("id");
            JSONObject jRatio = IsoneModulesEngine.pskuService.getSkuRatio(skuId);
            if (jRatio == null) {
                continue;
            }
            // 所有基数中找最小值
            int ratio = jRatio.optInt("ratio");
            // -1 marks that no candidate has been seen yet, so the first SKU with a ratio record
            // always becomes the current choice.
            if (minRatio == -1) {
                curSku = jSku;
                minRatio = ratio;
            } else if (minRatio > ratio) {
                minRatio = ratio;
                curSku = jSku;
            }
        }
        return curSku;
    }

    /**
     * Keeps every SKU whose isShow is not exactly "0". It returns null, not an empty array, for
     * null or empty input; both callers skip empty groups before calling.
     */
    private static JSONArray getShowingSku(JSONArray jSkus) throws Exception {
        if (jSkus == null || jSkus.length() == 0) {
            return null;
        }
        JSONArray showingSkus = new JSONArray();
        JSONObject jSku;
        for (int i = 0; i < jSkus.length(); i++) {
            jSku = jSkus.optJSONObject(i);
            if (!"0".equals(jSku.optString("isShow")))
                showingSkus.put(jSku);
        }
        return showingSkus;
    }

    /**
     * Splits the list into combination products (combiType "1") and the rest, dropping null
     * entries. Normal products are summed by stock source and combination products are priced from
     * their BOM. Both results land in one JSONObject keyed by objId.
     */
    public static JSONObject getProductTotalInventory(List<JSONObject> productLists, String merchantId) throws Exception {
        JSONObject jProductStock = new JSONObject();
        List<JSONObject> normalProductList = new ArrayList<JSONObject>();                        //常规商品
        List<JSONObject> combiProductList = new ArrayList<JSONObject>();                        //组合商品
        for (JSONObject jProduct : productLists) {
            if (jProduct == null) continue;
            String combiType = jProduct.optString("combiType");
            if (combiType.equals("1")) {
                combiProductList.add(jProduct);
            } else {
                normalProductList.add(jProduct);
            }
        }
        jProductStock = getProductTotalInventory(jProductStock, normalProductList, merchantId);
        jProductStock = getCombinationProductInventory(jProductStock, combiProductList);
        return jProductStock;
    }

    /**
     * Works through each non-combination product's SKUs by mode. Local groups use SkuUtil's mall
     * total and "erp" groups use its ERP total. All other modes are merged across every product so
     * that each is fetched once. Any exception is printed and the totals gathered so far are
     * returned.
     */
    public static JSONObject getProductTotalInventory(JSONObject jProductStock, List<JSONObject> productLists, String merchantId) throws Exception {
        try {
            boolean isERP = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
            String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
            String defaultInventoryMode = SkuConfigUtil.getDefaultInventoryMode(isERP, thirdERP);

            JSONObject jProductGetInventoryModes = SkuConfigUtil.getProductGetInventoryModes();
            JSONObject tempGroupSkus;
            JSONObject groupSkus = new JSONObject();

            for (int j = 0; j < productLists.size(); j++) {
                JSONObject jProduct = productLists.get(j);
                String productId = jProduct.optString("objId");
                String combiType = jProduct.optString("combiType");

                if (combiType.equals("1")) {		//组合商品单独处理
                    continue;
                }

                //商品下的所有SKU
                List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                tempGroupSkus = groupSkusByInventoryMode(skus, jProductGetInventoryModes, defaultInventoryMode);
                Map gsMap = tempGroupSkus.getObjectMap();
                Iterator it = gsMap.entrySet().iterator();
                while (it.hasNext()) {
                    Entry entry = (Entry) it.next();
                    String inventoryMode = (String) entry.getKey();
                    JSONArray jSkus = (JSONArray) entry.getValue();
                    if (jSkus.length() == 0)
                        continue;
                    if (inventoryMode.equals("local")) {        //本地库存
                        long amount = jProductStock.optLong(productId);
                        amount += SkuUtil.getTotalSellableCountFromMall(productId, Util.toJSONObjectList(jSkus));
                        jProductStock.put(productId, amount);
                    } else if (inventoryMode.equals("erp")) {    //正常ERP库存
                        long amount = jProductStock.optLong(productId);
                        amount += SkuUtil.getTotalSellableCountFromERP(merchantId, Util.toJSONObjectList(jSkus));
                        jProductStock.put(productId, amount);
                    } else {
                        // Merging across products here lets one remote call per mode serve the
                        // whole list.
                        groupSkus = mergerSkus(groupSkus, inventoryMode, jSkus);
                    }
                }
            }

            //获取安杰ERP库存
            Map gsMap = groupSkus.getObjectMap();
            Iterator it = gsMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry entry = (Entry) it.next();
                String inventoryMode = (String) entry.getKey();
                JSONArray jSkus = (JSONArray) entry.getValue();
                //调用安杰ERP库存接口
                JSONObject jSkuStockInfo = getSkuTotalInventory(merchantId, inventoryMode, jSkus, thirdERP);
                // Each fetched result is spread over all products in the list, which is why
                // productLists is passed rather than one product.
                calcTotalInventory(merchantId, productLists, jProductStock, jSkuStockInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jProductStock;
    }

    /**
     * Stores each combination product's count with put, replacing any value already under that id;
     * non-combination entries are ignored.
     */
    public static JSONObject getCombinationProductInventory(JSONObject jProductStock, List<JSONObject> productLists) throws Exception {
        try {
            for (int j = 0; j < productLists.size(); j++) {
                JSONObject jProduct = productLists.get(j);
                String productId = jProduct.optString("objId");
                String combiType = jProduct.optString("combiType");

                if (combiType.equals("1")) {
                    JSONObject jInventory = getCombinationProductInventory(productId);
                    jProductStock.put(productId, jInventory.optLong("sellableCount"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jProductStock;
    }

    /**
     * A combination product's count is the smallest whole number of sets its BOM lines allow.
     * Example: components with 10 sellable at amount 2 and 9 sellable at amount 3 give min(5, 3) =
     * 3. An empty BOM gives 0. The zero-sell and reserve fields are always "0". Component counts
     * are the raw sellableCount, with no reserve or zero-sell adjustment.
     */
    public static JSONObject getCombinationProductInventory(String productId) throws Exception {
        JSONObject result = new JSONObject();
        try {
            //组合商品
            long finalCount = 0;
            List<JSONObject> bomLists = BomUtil.getListByObjid(productId);
            for (int i = 0; i < bomLists.size(); i++) {
                JSONObject jBom = bomLists.get(i);
                String relObjId = jBom.optString("relObjId");
                String relRealSkuId = jBom.optString("relRealSkuId");
                long amount = jBom.optLong("amount");
                List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(relObjId);
                // The BOM line names its component by product id and "relRealSkuId", matched
                // against all SKUs of that product.
                JSONObject jSku = SkuUtil.getSkuByRealSkuId(skus, relRealSkuId);
                JSONObject jInventory = getSkuInventory(relObjId, jSku);
                long sellableCount = jInventory.optLong("sellableCount");
                long tempCount = sellableCount / amount;

                // The first line seeds the minimum, so later lines can only lower it.
                if (i == 0) {
                    finalCount = tempCount;
                } else if (tempCount < finalCount) {
                    finalCount = tempCount;
                }
            }
            result.put("sellableCount", finalCount);
            result.put("zeroSellable", "0");
            result.put("zeroSellCount", "0");
            result.put("securitySellableCount", "0");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Maps each key of jSkuStockInfo to a product id through pskuService.getProductId(merchantId,
     * key). It stops at the first key that belongs to this product and has a stock entry, so one
     * quantity is added to the stored total. If nothing matches, the existing total is written
     * back unchanged.
     */
    private static void calcOneInventory(String merchantId, JSONObject jProduct, JSONObject jProductStock, JSONObject jSkuStockInfo) throws Exception {
        if (jProductStock == null || jSkuStockInfo == null)
            return;
        String productId = ProductValueUtil.getProductId(jProduct);
        long sellableCount = jProductStock.optLong(productId);
        Iterator it = jSkuStockInfo.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            String curProductId = IsoneModulesEngine.pskuService.getProductId(merchantId, key);
            if (!StringUtils.isNotBlank(curProductId))
                continue;
            if (!curProductId.equals(productId))
                continue;
            JSONObject skuInfo = jSkuStockInfo.optJSONObject(key);
            if (skuInfo == null)
                continue;
            sellableCount += skuInfo.optLong("quantity");
            break;
        }
        jProductStock.put(productId, sellableCount);
    }

    /**
     * Repeats the calcOneInventory matching for every product in the list. Each product walks all
     * keys, so the number of getProductId lookups grows with products times keys.
     */
    private static void calcTotalInventory(String merchantId, List<JSONObject> productLists, JSONObject jProductStock, JSONObject jSkuStockInfo) throws Exception {
        if (jProductStock == null || jSkuStockInfo == null)
            return;
        for (int i = 0; i < productLists.size(); i++) {
            JSONObject jProduct = productLists.get(i);
            if (jProduct == null)
                continue;
            String productId = ProductValueUtil.getProductId(jProduct);
            long sellableCount = jProductStock.optLong(productId);
            Iterator it = jSkuStockInfo.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String curProductId = IsoneModulesEngine.pskuService.getProductId(merchantId, key);
                if (!StringUtils.isNotBlank(curProductId))
                    continue;
                if (!curProductId.equals(productId))
                    continue;
                JSONObject skuInfo = jSkuStockInfo.optJSONObject(key);
                if (skuInfo == null)
                    continue;
                sellableCount += skuInfo.optLong("quantity");
                break;
            }
            jProductStock.put(productId, sellableCount);
        }
    }

    /**
     * Only "erp_angjie" with third set to "1" or "2" calls a stock service; every other
     * combination returns an empty JSONObject. Callers treat the keys of the result as SKU ids and
     * read "quantity", "zeroSellable" and "zeroSellCount" from each value.
     */
    private static JSONObject getSkuTotalInventory(String merchantId, String inventoryMode, JSONArray jSkus, String third) throws Exception {
        JSONObject jSkuInfo = new JSONObject();
        if (inventoryMode.equals("erp_angjie")) {
            JSONArray skuJSON = toAngJieJSON(merchantId, jSkus);

            if (third.equals("1")){
                jSkuInfo = IsoneModulesEngine.operateStockService.getERPStockInfo(skuJSON, "");
            } else if (third.equals("2")){
                jSkuInfo = IsoneModulesEngine.operateAngJieStockService.getAngJieSkuInventoryList(skuJSON, merchantId);
            }
        }
        return jSkuInfo;
    }

    /**
     * Builds one request entry per SKU from its "skuId" field, pairing each with the same
     * merchantId.
     */
    private static JSONArray toAngJieJSON(String merchantId, JSONArray jSkus) throws Exception {
        JSONArray result = new JSONArray();
        JSONObject jSku, skuJSON;
        for (int i = 0; i < jSkus.length(); i++) {
            jSku = jSkus.optJSONObject(i);
            skuJSON = new JSONObject();
            skuJSON.put("skuId", jSku.optString("skuId"));
            skuJSON.put("merchantId", merchantId);
            result.put(skuJSON);
        }
        return result;
    }

    /**
     * Appends skus to any array already stored under the mode, changing that array in place. A
     * blank mode or an empty list returns groupSkus unchanged. The same object is always returned.
     */
    private static JSONObject mergerSkus(JSONObject groupSkus, String inventoryMode, JSONArray skus) throws Exception {
        if (StringUtils.isBlank(inventoryMode) || skus == null || skus.length() == 0) {
            return groupSkus;
        }
        JSONArray allSkus = groupSkus.optJSONArray(inventoryMode);
        if (allSkus == null) {
            groupSkus.put(inventoryMode, skus);
        } else {
            for (int i = 0; i < skus.length(); i++) {
                allSkus.put(skus.optJSONObject(i));
            }
            groupSkus.put(inventoryMode, allSkus);
        }
        return groupSkus;
    }

    /**
     * Creates a group for each configured mode id, holding the SKUs whose own mode equals that id.
     * SKUs with a blank mode count as "default" and are added to the group for
     * defaultInventoryMode, after any SKUs already there. Example: modes default/local/erp,
     * default "erp", SKUs A(local), B(blank), C(erp) give {local:[A], erp:[C, B]}. SKUs with a
     * mode that is not configured join no group. Only when the config or its "values" array is
     * missing does every SKU go into one default group.
     */
    private static JSONObject groupSkusByInventoryMode(List<JSONObject> skus, JSONObject jProductGetInventoryModes, String defaultInventoryMode) throws Exception {
        JSONObject result = new JSONObject();
        if (jProductGetInventoryModes != null) {
            JSONArray tempInventoryModes = jProductGetInventoryModes.optJSONArray("values");
            if (tempInventoryModes != null) {
                JSONObject jMode;
                String id;
                for (int i = 0; i < tempInventoryModes.length(); i++) {
                    jMode = tempInventoryModes.optJSONObject(i);
                    id = jMode.optString("id");
                    if (id.equals("default"))
                        continue;
                    result.put(id, getGroupSkus(skus, id));
                }
                // This runs after the loop, so a default group that matches a configured id
                // extends that group instead of replacing it.
                setGroupSkus(result, defaultInventoryMode, getGroupSkus(skus, "default"));
            }
        }
        if (result.length() == 0) {
            result.put(defaultInventoryMode, getGroupSkus(skus));
        }
        return result;
    }

    /**
     * Appends into an existing array or stores skus as the first array for that mode.
     */
    private static void setGroupSkus(JSONObject result, String inventoryMode, JSONArray skus) throws Exception {
        JSONArray old = result.optJSONArray(inventoryMode);
        if (old == null) {
            result.put(inventoryMode, skus);
            return;
        }
        for (int i = 0; i < skus.length(); i++) {
            old.put(skus.optJSONObject(i));
        }
        result.put(inventoryMode, old);
    }

    /**
     * A SKU's blank inventoryMode is read as "default". A null list gives an empty array.
     */
    private static JSONArray getGroupSkus(List<JSONObject> skus, String inventoryMode) throws Exception {
        JSONArray result = new JSONArray();
        if (skus != null) {
            String mode;
            for (JSONObject jSku : skus) {
                mode = jSku.optString("inventoryMode");
                if (StringUtils.isBlank(mode)) {
                    mode = "default";
                }
                if (mode.equals(inventoryMode)) {
                    result.put(jSku);
                }
            }
        }
        return result;
    }

    /**
     * Copies every SKU whatever its mode, for the case with no mode configuration.
     */
    private static JSONArray getGroupSkus(List<JSONObject> skus) throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject jSku : skus) {
            result.put(jSku);
        }
        return result;
    }
}
