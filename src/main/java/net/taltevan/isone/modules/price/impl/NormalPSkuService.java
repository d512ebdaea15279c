/*
 * Keeps each product's SKU list as one JSON document in the pigeon flex object store. The document
 * holds a live "skus" map and a soft-deleted "deletedSkus" map, both keyed by internal SKU id.
 * Adding, updating and removing SKUs also updates the code2ProductService lookups from internal
 * id, real SKU id and barcode back to the product, and fires "skuUpdated" after every document
 * save. Stock figures are separate named counters in pigeon's atom store (sellable, real, frozen,
 * zero-sell, security, once-must-buy and per-product book amount). A SKU that has a ratio record
 * sends counter updates and sellable reads to its base SKU, scaled by the ratio. Reads that take a
 * product go to the ERP interaction service or to the mall counters, depending on the merchant's
 * ERP flag.
 */
package net.taltevan.isone.modules.price.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.ProductIndexingTask;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.price.IPSkuService;
import net.taltevan.isone.modules.price.SkuCheckUtil;
import net.taltevan.isone.modules.price.SkuRatioUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.inventory.ProductInventoryHelper;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalPSkuService implements IPSkuService {
    /**
     * Supplies the content store, the id generator and the atom counters used throughout. It must
     * be set through setPigeon before any storage method runs, or those calls fail with a
     * NullPointerException.
     */
    IPigeonEngine pigeon;

    /**
     * Optional queue; addExchangeProductSellableCountQueue checks it for null before use.
     */
    IQueueService exchangeProductSellableCountQueueService;
    @Override
    public IQueueService getExchangeProductSellableCountQueueService() {
        return exchangeProductSellableCountQueueService;
    }
    public void setExchangeProductSellableCountQueueService(IQueueService exchangeProductSellableCountQueueService) {
        this.exchangeProductSellableCountQueueService = exchangeProductSellableCountQueueService;
    }
    public IPigeonEngine getPigeon() {
        return pigeon;
    }
    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Does nothing when no queue service has been injected, so callers need not check the
     * configuration themselves.
     */
    public void addExchangeProductSellableCountQueue(String objId){
        if(exchangeProductSellableCountQueueService!=null){
            exchangeProductSellableCountQueueService.addQueue(objId);
        }
    }

    /**
     * Overwrites the whole product document under its derived key, then fires "skuUpdated" with
     * the product id. Exceptions from the save or the event propagate to the caller.
     */
    private void saveProductSku(String productId, JSONObject jProductSku) throws Exception {
        String id = getProductSkuId(productId);
        pigeon.getFlexObjectFactory().saveContent(id, jProductSku.toString());
        Map ctx = new HashMap<>();
        ctx.put("productId", productId);
        AdvancedEventBus.fire("skuUpdated", ctx);
    }

    /**
     * Returns the internal SKU id. When the caller gives no "id", a soft-deleted SKU with matching
     * attrs is revived under its old id; otherwise a fresh "sku_" id is drawn. A missing real SKU
     * id ("skuId") is filled in before anything is stored. The product must exist: for an unknown
     * product with no stored document getProductSku returns null, and the optString call on it
     * fails.
     */
    public String addSku(String productId, JSONObject jSku) throws Exception {
        JSONObject jProductSku = getProductSku(productId);
        String merchantId = jProductSku.optString("merchantId");
        String skuId = jSku.optString("id");
        String realSkuId = jSku.optString("skuId");
        String barcode = jSku.optString("barcode");
        if (StringUtils.isBlank(skuId)) {
            JSONObject attrs = jSku.optJSONObject("attrs");
            //先看看能不能找到包含attrs的Object
            JSONObject deletedSku = getDeletedSku(jProductSku, attrs);
            if (deletedSku != null) {
                skuId = deletedSku.optString("id");

                // Only when the caller supplied no real SKU id does the revived SKU take back its
                // old one. If SkuCheckUtil reports that id as existing for the merchant, a newly
                // generated unique one is used instead.
                if (StringUtils.isBlank(realSkuId)) {
                    realSkuId = deletedSku.optString("skuId");
                    boolean isExist = SkuCheckUtil.isExistRealSkuId(merchantId, realSkuId);
                    if (isExist) {
                        realSkuId = getRealSkuId(merchantId);
                    }
                    jSku.put("skuId", realSkuId);
                }
                // Drops the revived entry from deletedSkus, so the same id is not held in both
                // maps when the document is saved below.
                removeDeletedSku(jProductSku, skuId);
            } else {
                skuId = getNewId();
            }
            jSku.put("id", skuId);
        }
        // Covers a fresh SKU and a caller-supplied "id" that came without a real SKU id. Both end
        // up with a generated id that is unique for the merchant.
        if (StringUtils.isBlank(realSkuId)) {
            realSkuId = getRealSkuId(merchantId);
            jSku.put("skuId", realSkuId);
        }
        // Only changes the in-memory document; nothing is persisted until saveProductSku at the
        // end.
        setSku(jProductSku, skuId, jSku);

        // The index entries are written before the document. If the save throws, the indexes
        // already point at this SKU.
        IsoneModulesEngine.code2ProductService.saveSkuId2ProductId(productId, skuId);
        IsoneModulesEngine.code2ProductService.saveRealSkuId2ProductId(merchantId, productId, skuId, realSkuId);

        if (StringUtils.isNotBlank(barcode)) {
            IsoneModulesEngine.code2ProductService.saveBarcode2ProductId(merchantId, productId, skuId, barcode);
        }

        saveProductSku(productId, jProductSku);
        return skuId;
    }


    /**
     * Replaces the stored SKU object at skuId with jSku as given, so fields the caller leaves out
     * are dropped. If the entry was absent it is created. The internal-id index is not touched
     * here, and the mapping for any previous real SKU id is not cleared; updateRealSkuId does that
     * before calling in.
     */
    public void updateSku(String productId, String skuId, JSONObject jSku) throws Exception {
        JSONObject jProductSku = getProductSku(productId);
        String merchantId = jProductSku.optString("merchantId");
        String realSkuId = jSku.optString("skuId");
        String barcode = jSku.optString("barcode");
        if (StringUtils.isBlank(realSkuId)) {
            realSkuId = getRealSkuId(merchantId);
            jSku.put("skuId", realSkuId);
        }
        setSku(jProductSku, skuId, jSku);

        IsoneModulesEngine.code2ProductService.saveRealSkuId2ProductId(merchantId, productId, skuId, realSkuId);
        if (StringUtils.isNotBlank(barcode)) {
            IsoneModulesEngine.code2ProductService.saveBarcode2ProductId(merchantId, productId, skuId, barcode);
        }

        saveProductSku(productId, jProductSku);
    }

    /**
     * Soft delete: the SKU moves from "skus" to "deletedSkus", and its real-SKU and barcode
     * lookups are reset, so addSku can later revive it by attrs. Returns false, without saving,
     * when the product has no skus map or the id is not live. A deleted entry already stored under
     * the same id is overwritten.
     */
    public boolean removeSku(String productId, String skuId) throws Exception {
        JSONObject jProductSku = getProductSku(productId);
        String merchantId = jProductSku.optString("merchantId");
        JSONObject skus = getSkus(jProductSku);
        JSONObject deletedSkus = getDeletedSkus(jProductSku);
        if (skus == null) {
            return false;
        }
        JSONObject jSku = skus.optJSONObject(skuId);
        if (jSku == null) {
            return false;
        }
        // The deleted map is created lazily on the first removal for this product.
        if (deletedSkus == null) {
            deletedSkus = new JSONObject();
            jProductSku.put("deletedSkus", deletedSkus);
        }
        String realSkuId = jSku.optString("skuId");
        String barcode = jSku.optString("barcode");
        resetRealSkuId2ProductId(merchantId, productId, realSkuId);

        resetBarcode2ProductId(merchantId, productId, barcode);

        deletedSkus.put(skuId, jSku);
        skus.remove(skuId);
        saveProductSku(productId, jProductSku);
        return true;
    }

    /**
     * Null-safe accessor. It returns null both for a null document and for a document that has no
     * "skus" key yet.
     */
    public JSONObject getSkus(JSONObject jProductSku) throws Exception {
        if (jProductSku == null) return null;
        return jProductSku.optJSONObject("skus");
    }

    private JSONObject getDeletedSkus(JSONObject jProductSku) throws Exception {
        if (jProductSku == null) return null;
        return jProductSku.optJSONObject("deletedSkus");
    }

    /**
     * Lets addSku find a removed SKU by its attribute set. SkuUtil does the matching, and addSku
     * treats a null result as no match.
     */
    private JSONObject getDeletedSku(JSONObject jProductSku, JSONObject attrs) throws Exception {
        List<JSONObject> deletedSkusList = getDeletedSkusList(jProductSku);
        return SkuUtil.getSku(deletedSkusList, attrs);
    }

    /**
     * Collects the deleted SKU objects in the map's iteration order. The result is an empty list,
     * never null, when the document or its deleted map is missing.
     */
    private List<JSONObject> getDeletedSkusList(JSONObject jProductSku) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (jProductSku == null) return result;
        JSONObject deletedSkus = getDeletedSkus(jProductSku);
        if (deletedSkus == null) return result;
        Map skusMap = deletedSkus.getObjectMap();
        Iterator it = skusMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            JSONObject sku = (JSONObject) entry.getValue();
            result.add(sku);
        }
        return result;
    }

    /**
     * Edits the in-memory document only; the caller must save it. Returns true even when skuId was
     * not present, and false only when there is no deleted map.
     */
    public boolean removeDeletedSku(JSONObject jProductSku, String skuId) throws Exception {
        JSONObject deletedSkus = getDeletedSkus(jProductSku);
        if (deletedSkus == null) return false;
        deletedSkus.remove(skuId);
        return true;
    }

    /**
     * Live SKUs of one product. A product with no stored document gets the default skeleton from
     * getProductSku, which has no "skus", so the result is an empty list. An unknown product gives
     * getSkus(null), which also yields an empty list.
     */
    public List<JSONObject> getAllList(String productId) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        JSONObject jProductSku = getProductSku(productId);
        JSONObject skus = getSkus(jProductSku);
        if (skus == null) return result;
        Map skusMap = skus.getObjectMap();
        Iterator it = skusMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            JSONObject sku = (JSONObject) entry.getValue();
            result.add(sku);
        }
        return result;
    }

    /**
     * Batch form: loads the documents with keepNull true, so a product with no stored document
     * adds a null slot instead of being dropped. A document that lacks "skus" also yields null,
     * not an empty list. Unlike the single-product form, no default document is built for missing
     * products.
     */
    public List<List> getAllList(List<String> productIds) throws Exception {
        List<List> result = new Vector<List>();
        List<JSONObject> productSkus = getListDataByIds(productIds, true);
        for (int i = 0; i < productSkus.size(); i++) {
            JSONObject jProductSku = productSkus.get(i);
            JSONObject skus = getSkus(jProductSku);
            if (skus == null) {
                result.add(null);
            } else {
                List<JSONObject> skusList = new Vector<JSONObject>();
                Map skusMap = skus.getObjectMap();
                Iterator it = skusMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    JSONObject sku = (JSONObject) entry.getValue();
                    skusList.add(sku);
                }
                result.add(skusList);
            }
        }
        return result;
    }

    /**
     * Looks up one live SKU by internal id. Deleted SKUs are not searched, and null comes back
     * when the document, the map or the entry is missing.
     */
    public JSONObject getSku(JSONObject jProductSku, String skuId) throws Exception {
        if (jProductSku == null) return null;
        JSONObject skus = getSkus(jProductSku);
        if (skus == null) return null;
        return skus.optJSONObject(skuId);
    }

    /**
     * Creates the "skus" map on first use and silently ignores a null document. Like the other
     * helpers, it only mutates memory.
     */
    private void setSku(JSONObject jProductSku, String skuId, JSONObject jSku) throws Exception {
        if (jProductSku == null) return;
        JSONObject skus = getSkus(jProductSku);
        if (skus == null) {
            skus = new JSONObject();
            jProductSku.put("skus", skus);
        }
        skus.put(skuId, jSku);
    }

    /**
     * Returns the stored document if there is one. Otherwise it builds an unsaved skeleton
     * carrying the storage id, the product id and the product's merchant id. It returns null when
     * the product itself cannot be found. The skeleton becomes persistent only when a caller later
     * saves it.
     */
    @Override
    public JSONObject getProductSku(String productId) throws Exception {
        String id = getProductSkuId(productId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        JSONObject jSku = null;
        if (StringUtils.isBlank(s)) {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId, false);
            if (jProduct == null) {
                return null;
            }
            String merchantId = jProduct.optString("merchantId");
            if (StringUtils.isBlank(merchantId)) {
                // A product without a merchant id is placed under the fixed merchant "m_100", so
                // the merchant-scoped real-SKU and barcode indexes still receive a key.
                merchantId = "m_100";
            }
            jSku = new JSONObject();
            jSku.put("id", id);
            jSku.put("productId", productId);
            jSku.put("merchantId", merchantId);
        } else {
            jSku = new JSONObject(s);
        }
        return jSku;
    }

    /**
     * Swaps a SKU's real id. The lookup for the old real id is reset first; then updateSku stores
     * the new mapping and saves the document. It does nothing when the SKU is not live. A blank
     * realSkuId makes updateSku generate a fresh one.
     */
    @Override
    public void updateRealSkuId(String productId, String skuId, String realSkuId) throws Exception {
        JSONObject jProductSku = getProductSku(productId);
        JSONObject jSku = getSku(jProductSku, skuId);
        if (jSku != null) {
            String merchantId = jProductSku.optString("merchantId");
            String oldRealSkuId = jSku.optString("skuId");
            IsoneModulesEngine.pskuService.resetRealSkuId2ProductId(merchantId, productId, oldRealSkuId);
            jSku.put("skuId", realSkuId);
            updateSku(productId, skuId, jSku);
        }
    }

    /**
     * Storage key of the product's SKU document; for example, product "p1" maps to
     * "p1_Sku2Product".
     */
    public String getProductSkuId(String productId) throws Exception {
        return productId + "_Sku2Product";
    }


    /**
     * Internal SKU ids come from the generator's "SKU" sequence, prefixed with "sku_".
     */
    public String getNewId() throws Exception {
        return "sku_" + pigeon.getIdGenerator().getId("SKU");
    }

    /**
     * Draws the next "SKU"-prefixed candidate from the "ProductSKUID" sequence with no uniqueness
     * check; use the merchant overload to get one that is free.
     */
    public String getRealSkuId() throws Exception {
        return "SKU" + pigeon.getIdGenerator().getId("ProductSKUID");
    }

    /**
     * Keeps drawing candidates until SkuCheckUtil reports one unused for the merchant. The counter
     * is raised before each redraw and checked after it, so the 1001st redraw throws even if that
     * last candidate was free. At most 1000 redrawn candidates can be returned.
     */
    public String getRealSkuId(String merchantId) throws Exception {
        String realSkuId = getRealSkuId();
        boolean isExist = SkuCheckUtil.isExistRealSkuId(merchantId, realSkuId);
        int i = 0;
        while (isExist) {
            i++;
            realSkuId = getRealSkuId();
            isExist = SkuCheckUtil.isExistRealSkuId(merchantId, realSkuId);
            if (i > 1000) {
                throw new Exception("警告：自动生成的ERP编码循环1000次竟然都存在");
            }
        }
        return
                realSkuId;
    }

    /**
     * Finds the product through the internal-id index, then reads the real SKU id from its
     * document.
     */
    public String getRealSkuIdBySkuId(String skuId) throws Exception {
        return getRealSkuIdBySkuId(skuId, null);
    }

    /**
     * Searches the live SKUs first and the deleted ones second, so a removed SKU still resolves to
     * the real id it last had. Returns null when no product can be found or neither map has the
     * id.
     */
    public String getRealSkuIdBySkuId(String skuId, String productId) throws Exception {
        if (StringUtils.isBlank(productId)) {
            productId = getProductId(skuId);
        }
        String realSkuId = getIdByCheck(productId, skuId, "id", "skuId", false);
        if (StringUtils.isBlank(realSkuId)) {
            realSkuId = getIdByCheck(productId, skuId, "id", "skuId", true);
        }
        return
                realSkuId;
    }

    /**
     * Resolves the product through the merchant-scoped real-SKU index and then scans only the live
     * SKUs. It returns null when the index has no entry.
     */
    @Override
    public String getSkuIdByRealSkuId(String merchantId, String realSkuId) throws Exception {
        String productId = getProductId(merchantId, realSkuId);
        return
                getIdByCheck(productId, realSkuId, "skuId", "id", false);
    }


    /**
     * The caller must already know the product; only its live SKUs are scanned for the barcode.
     */
    @Override
    public String getSkuIdByBarcode(String productId, String barcode) throws Exception {
        return
                getIdByCheck(productId, barcode, "barcode", "id", false);
    }

    /**
     * Linear scan that returns the returnKey field of the first SKU whose compareKey field equals
     * compareValue, in the map's iteration order. For example, compareKey "barcode" with returnKey
     * "id" maps a barcode to an internal id. Because optString gives "" for a missing key, a
     * compareValue of "" matches any SKU lacking that field. A null compareValue matches nothing.
     */
    private String getIdByCheck(String productId, String compareValue, String compareKey, String returnKey, boolean fromDeleted) throws Exception {
        if (StringUtils.isNotBlank(productId)) {
            JSONObject jProductSku = getProductSku(productId);
            if (jProductSku != null) {
                JSONObject skus;
                if (fromDeleted) {
                    skus = getDeletedSkus(jProductSku);
                } else {
                    skus = getSkus(jProductSku);
                }
                if (skus != null) {
                    Map skusMap = skus.getObjectMap();
                    Iterator it = skusMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        JSONObject jSku = (JSONObject) entry.getValue();
                        String tempRealSkuId = jSku.optString(compareKey);
                        if (tempRealSkuId.equals(compareValue)) {
                            return jSku.optString(returnKey);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counter names follow productId_skuId_suffix; for example, "p1" and "sku_5" give
     * "p1_sku_5_OnceMustBuyCount".
     */
    public String getOnceMustBuyCountName(String productId, String skuId) throws Exception {
        return productId + "_" + skuId + "_OnceMustBuyCount";
    }

    /**
     * Absolute write through the atom store's createAndSet; its boolean result is passed back
     * unchanged.
     */
    public boolean setOnceMustBuyCount(String productId, String skuId, int count) throws Exception {
        String name = getOnceMustBuyCountName(productId, skuId);
        return pigeon.getAtom().createAndSet(name, count);
    }

    /**
     * Any exception from the read, including a counter that was never created, is swallowed and
     * reported as 0.
     */
    public long getOnceMustBuyCount(String productId, String skuId) throws Exception {
        try {
            String name = getOnceMustBuyCountName(productId, skuId);
            return pigeon.getAtom().get(name);
        } catch (Exception e) {

        }
        return 0;
    }

    public String getZeroSellCountName(String productId, String skuId) throws Exception {
        return productId + "_" + skuId + "_ZeroSellCount";
    }

    /**
     * Stores the zero-sell allowance absolutely; it is added to sellable stock only for SKUs whose
     * "zeroSellable" is "1".
     */
    public boolean setZeroSellCount(String productId, String skuId, int count) throws Exception {
        String name = getZeroSellCountName(productId, skuId);
        return pigeon.getAtom().createAndSet(name, count);
    }

    /**
     * Swallows read failures and returns 0, the same way the other optional counters do.
     */
    public long getZeroSellCount(String productId, String skuId) throws Exception {
        try {
            String name = getZeroSellCountName(productId, skuId);
            return pigeon.getAtom().get(name);
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Name of the sellable counter that updateSellableCount, setSkuInventory and the ratio read
     * path share.
     */
    public String getSellableCountName(String productId, String skuId) throws Exception {
        return productId + "_" + skuId + "_SellableCount";
    }

    /**
     * Treats count as the total stock rather than a sellable figure: setSkuInventory sets the real
     * amount to count and the sellable counter to count minus frozen. For example, count 10 with 3
     * frozen gives real 10 and sellable 7.
     */
    public boolean setSellableCount(String productId, String skuId, int count) throws Exception {
        return setSkuInventory(productId, skuId, count);
    }

    /**
     * Queues the product for reindexing, then adds count to the sellable counter, creating it at 0
     * first if it cannot be read. For a ratio SKU the change goes to the base SKU's counter under
     * the base SKU's product, scaled by the ratio. For example, count -2 with ratio 6 lowers the
     * base counter by 12. The reindex entry uses the caller's productId, not the base product.
     */
    @Override
    public boolean updateSellableCount(String productId, String skuId, int count) throws Exception {
        String name = getSellableCountName(productId, skuId);
        //写入此sku更新任务缓存
        ProductIndexingTask.addTaskQueue(productId);
        JSONObject jSkuRatio = getSkuRatio(skuId);
        if (jSkuRatio == null) {
            judgeIsExists(name);
            return pigeon.getAtom().greaterAndInc(name, Integer.MIN_VALUE, count);
        }
        String baseSkuId = jSkuRatio.optString("baseSkuId");
        // optInt gives 0 when "ratio" is missing, and 0 is treated as 1. This keeps the scaling
        // from zeroing updates and the read path from dividing by zero.
        int ratio = jSkuRatio.optInt("ratio") == 0 ? 1 : jSkuRatio.optInt("ratio");
        productId = getProductId(baseSkuId);
        name = getSellableCountName(productId, baseSkuId);
        judgeIsExists(name);
        // int arithmetic: a product outside the int range wraps around silently.
        count = count * ratio;
        return pigeon.getAtom().greaterAndInc(name, Integer.MIN_VALUE, count);
    }

    /**
     * Unlike updateSellableCount, there is no ratio redirect, no existence check and no reindex.
     * The bound passed to greaterAndInc depends on count: 0 for a zero or positive count, and
     * |count|-1 for a negative one, so -5 gives 4.
     */
    @Override
    public boolean updateSellableCountRMGZ(String productId, String skuId, int count) throws Exception {
        String name = getSellableCountName(productId, skuId);
        int minCount = 0 ;
        if(count<0){
            minCount = Math.abs(count)-1;
        }
        return pigeon.getAtom().greaterAndInc(name, minCount, count);
    }

    /**
     * Loads the product and delegates. Any failure is printed and reported as 0.
     */
    public long getSellableCount(String productId, JSONObject jSku) {
        try {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            return getSellableCount(jProduct, jSku);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * ERP merchants are asked by the SKU's real id ("skuId"); the rest read mall counters by
     * internal id ("id"). The product id comes from the product's "objId" field. Null arguments
     * and exceptions give 0.
     */
    @Override
    public long getSellableCount(JSONObject jProduct, JSONObject jSku) {
        try {
            if (jProduct == null || jSku == null) {
                return 0;
            }
            String productId = jProduct.optString("objId");
            String merchantId = jProduct.optString("merchantId");
            if (InteractionSysArgumentUtils.getWorkWithERP(merchantId)) {
                String realSkuId = jSku.optString("skuId");
                return getSellableCountFromERP(jProduct, realSkuId);
            } else {
                String skuId = jSku.optString("id");
                return getSellableCountFromMall(productId, skuId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Thin delegate; ProductInventoryHelper decides how the inventory view is built.
     */
    @Override
    public JSONObject getSkuInventory(String productId, JSONObject jSku) {
        return ProductInventoryHelper.getSkuInventory(productId, jSku);
    }

    /**
     * Thin delegate to ProductInventoryHelper for the sellable figure.
     */
    @Override
    public long getSkuSellableCount(String productId, JSONObject jSku) {
        return ProductInventoryHelper.getSkuSellableCount(productId, jSku);
    }

    public JSONObject getSkuInventory(JSONObject jProduct, JSONObject jSku) {
        return ProductInventoryHelper.getSkuInventory(jProduct, jSku);
    }

    /**
     * Builds a string-valued snapshot from the mall counters. Here "zeroSellCount" is the
     * zero-sell allowance plus sellable; for example, sellable 7 with allowance 5 gives "12". If a
     * read throws part-way, the fields filled so far are still returned.
     */
    @Override
    public JSONObject getSkuInventoryFromMall(String productId, JSONObject jSku) {
        JSONObject result = new JSONObject();
        try {
            String skuId = jSku.optString("id");
            long sellAbleCount = getSellableCountFromMall(productId, skuId);
            long realAmount = getRealAmountFromMall(productId, skuId);
            long freezeAmount = getFreezeAmountFromMall(productId, skuId);
            result.put("zeroSellable", jSku.optString("zeroSellable"));
            result.put("zeroSellCount", String.valueOf(getZeroSellCount(productId, skuId) + sellAbleCount));
            result.put("securitySellableCount", String.valueOf(getSecuritySellableCount(productId, skuId)));
            result.put("sellableCount", String.valueOf(sellAbleCount));
            result.put("realAmount", String.valueOf(realAmount));
            result.put("freezeAmount", String.valueOf(freezeAmount));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Usable quantity: sellable minus security stock, plus the zero-sell allowance when
     * "zeroSellable" is "1". For example, sellable 7, allowance 5 and security 2 give 10, or 5
     * without zero-sell. A null jSku or any failure yields 0.
     */
    @Override
    public long getSkuInventoryAmountFromMall(String productId, JSONObject jSku) {
        try {
            String skuId = jSku.optString("id");
            long sellAbleCount = getSellableCountFromMall(productId, skuId);
            long zeroSellCount = getZeroSellCount(productId, skuId);
            long securitySellableCount = getSecuritySellableCount(productId, skuId);
            String zeroSellable = jSku.optString("zeroSellable");
            if ("1".equals(zeroSellable)) {
                return sellAbleCount + zeroSellCount - securitySellableCount;
            }
            return sellAbleCount - securitySellableCount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A plain SKU computes real minus frozen and does not read its own sellable counter. A ratio
     * SKU takes the base SKU's sellable counter, subtracts the base security stock, adds the base
     * zero-sell allowance if the base is zero-sellable, then divides by the ratio. For example,
     * base 25, security 3, ratio 6 give 22 / 6 = 3. Java division truncates toward zero, so -7 / 6
     * is -1. Failures return 0 without printing.
     */
    @Override
    public long getSellableCountFromMall(String productId, String skuId) {
        try {
            long sellAbleCount = 0;
            JSONObject jSkuRatio = getSkuRatio(skuId);
            if (jSkuRatio == null) {
                long realAmount = getRealAmountFromMall(productId, skuId);
                long freezeAmount = getFreezeAmountFromMall(productId, skuId);
                sellAbleCount = (realAmount - freezeAmount);
            } else {
                String baseSkuId = jSkuRatio.optString("baseSkuId");
                int ratio = jSkuRatio.optInt("ratio") == 0 ? 1 : jSkuRatio.optInt("ratio");
                productId = getProductId(baseSkuId);
                String name = getSellableCountName(productId, baseSkuId);
                judgeIsExists(name);
                long baseSellAbleCount = (long) pigeon.getAtom().get(name);
                // A base SKU that is not found gives 0, even though the base counter has already
                // been read.
                JSONObject jSku = SkuUtil.getSkuById(productId, baseSkuId);
                if (jSku == null) {
                    return 0;
                }
                String zeroSellable = jSku.optString("zeroSellable");
                long zeroSellCount = IsoneModulesEngine.pskuService.getZeroSellCount(productId, baseSkuId);
                long securitySellableCount = IsoneModulesEngine.pskuService.getSecuritySellableCount(productId, baseSkuId);
                baseSellAbleCount -= securitySellableCount;
                if (StringUtils.equals("1", zeroSellable)) {
                    baseSellAbleCount += zeroSellCount;
                }
                //按比例换算为本sku的可售数量，整除取整
                sellAbleCount = baseSellAbleCount / ratio;
            }
            return sellAbleCount;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Loads the product first; a failed load is printed and becomes 0.
     */
    @Override
    public long getSellableCountFromERP(String productId, String realSkuId) {
        try {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            return getSellableCountFromERP(jProduct, realSkuId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the ERP entry's "zeroSellCount" field. A missing entry, or any "returnCode" other
     * than "0" (a missing code reads as ""), gives 0.
     */
    @Override
    public long getSellableCountFromERP(JSONObject jProduct, String realSkuId) {
        try {
            JSONObject jResult = getSkuInventoryFromERP(jProduct, realSkuId);
            if (jResult == null) {
                return 0;
            }
            String returnCode = jResult.optString("returnCode");
            if (!returnCode.equals("0")) {
                return 0;
            }
            return jResult.optLong("zeroSellCount");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public JSONObject getSkuInventoryFromERP(String productId, String realSkuId) {
        try {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            return getSkuInventoryFromERP(jProduct, realSkuId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the interaction service for one SKU, then picks the entry keyed by merchantId + "_" +
     * realSkuId, so "m1" and "SKU42" give "m1_SKU42". Null comes back when the product, its
     * merchant id, the response or that entry is missing.
     */
    @Override
    public JSONObject getSkuInventoryFromERP(JSONObject jProduct, String realSkuId) {
        try {
            if (jProduct == null) {
                return null;
            }
            String merchantId = jProduct.optString("merchantId");
            if (StringUtils.isBlank(merchantId)) {
                return null;
            }
            JSONObject skuIdObj = new JSONObject();
            skuIdObj.put("merchantId", merchantId);
            skuIdObj.put("skuId", realSkuId);
            JSONObject result = IsoneInteractionEngine.interactionService.getSkuInventory(skuIdObj);
            if (result == null) {
                return null;
            }
            String key = merchantId + "_" + realSkuId;
            return result.optJSONObject(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Name of the security-stock counter, which is subtracted from sellable in the mall amount
     * calculations.
     */
    public String getSecuritySellableCountName(String productId, String skuId) throws Exception {
        return productId + "_" + skuId + "_SecuritySellableCount";
    }

    /**
     * Absolute write of the security stock for one SKU.
     */
    public boolean setSecuritySellableCount(String productId, String skuId, int count) throws Exception {
        String name = getSecuritySellableCountName(productId, skuId);
        return pigeon.getAtom().createAndSet(name, count);
    }

    /**
     * Returns 0 when the counter cannot be read, so SKUs without a security setting subtract
     * nothing.
     */
    public long getSecuritySellableCount(String productId, String skuId) throws Exception {
        try {
            String name = getSecuritySellableCountName(productId, skuId);
            return pigeon.getAtom().get(name);
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Returns an empty list for empty input without touching the store; otherwise it extracts ids
     * with Util.getIds and defers to getListDataByIds.
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    /**
     * Converts product ids to storage keys and reads them all in one getContents call. A blank
     * result is either skipped or kept as a null slot, depending on keepNull. Default documents
     * are not built here.
     */
    public List<JSONObject> getListDataByIds(List<String> productIds, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (productIds.size() == 0) {
            return result;
        }
        List<String> objIds = new Vector<String>();
        for (String objId : productIds) {
            objIds.add(getProductSkuId(objId));
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    /**
     * Product lookups and index resets below all delegate to the shared code2ProductService, so
     * addSku, updateSku and removeSku keep the same indexes these read.
     */
    public String getProductId(String merchantId, String realSkuId) throws Exception {
        return IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, realSkuId);
    }

    public JSONObject getRealSkuId2ProductIdObject(String merchantId, String realSkuId) throws Exception {
        return IsoneModulesEngine.code2ProductService.getRealSkuId2ProductIdObject(merchantId, realSkuId);
    }

    public String getProductId(String skuId) throws Exception {
        return IsoneModulesEngine.code2ProductService.getProductIdBySkuId(skuId);
    }

    public void resetRealSkuId2ProductId(String merchantId, String productId, String realSkuId) throws Exception {
        IsoneModulesEngine.code2ProductService.resetRealSkuId2ProductId(merchantId, productId, realSkuId);
    }

    public void resetBarcode2ProductId(String merchantId, String productId, String barcode) throws Exception {
        IsoneModulesEngine.code2ProductService.resetBarcode2ProductId(merchantId, productId, barcode);
    }


    /**
     * A ratio SKU reports 0 real stock, since its stock lives on the base SKU. A plain SKU reads
     * its own counter, and read failures count as 0.
     */
    public long getRealAmountFromMall(String productId, String skuId) {
        try {
            long realAmount = 0;
            JSONObject jSkuRatio = getSkuRatio(skuId);
            if (jSkuRatio == null) {
                String name = getRealAmountName(productId, skuId);
                realAmount = (long) pigeon.getAtom().get(name);
            } else {
                realAmount = 0;
            }
            return realAmount;
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * The skuId parameter is used as the real SKU id in the ERP lookup. A null ERP entry raises an
     * exception that is printed, and the result stays 0.
     */
    public long getRealAmountFromERP(JSONObject jProduct, String skuId) {
        long result = 0;
        try {
            result = getSkuInventoryFromERP(jProduct, skuId).optLong("quantity");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Name of the real-stock counter, for example "p1_sku_5_realAmount".
     */
    public String getRealAmountName(String productId, String skuId) throws Exception {
        return productId + "_" + skuId + "_realAmount";
    }

    /**
     * Absolute write of real stock. Reindexing is queued first, and "skuRealAmountUpdated" is
     * fired only when the write reports success.
     */
    public boolean setRealAmount(String productId, String skuId, int count) throws Exception {
        //写入此sku更新任务缓存
        ProductIndexingTask.addTaskQueue(productId);
        String name = getRealAmountName(productId, skuId);
        boolean isSuccess = pigeon.getAtom().createAndSet(name, count);
        if (isSuccess) {
            fireEvent("skuRealAmountUpdated", productId, skuId);
        }
        return isSuccess;
    }

    /**
     * Same redirect rules as updateSellableCount: a ratio SKU changes the base SKU's counter by
     * count times ratio. On success the event names the SKU whose counter actually changed, which
     * is the base SKU in the ratio case.
     */
    @Override
    public boolean updateRealAmount(String productId, String skuId, int count) throws Exception {
        String name = getRealAmountName(productId, skuId);
        //写入此sku更新任务缓存
        ProductIndexingTask.addTaskQueue(productId);
        JSONObject jSkuRatio = getSkuRatio(skuId);
        if (jSkuRatio == null) {
            judgeIsExists(name);
            boolean isSuccess = pigeon.getAtom().greaterAndInc(name, Integer.MIN_VALUE, count);
            if (isSuccess) {
                fireEvent("skuRealAmountUpdated", productId, skuId);
            }
            return isSuccess;
        }
        String baseSkuId = jSkuRatio.optString("baseSkuId");
        int ratio = jSkuRatio.optInt("ratio") == 0 ? 1 : jSkuRatio.optInt("ratio");
        productId = getProductId(baseSkuId);
        name = getRealAmountName(productId, baseSkuId);
        judgeIsExists(name);
        count = count * ratio;
        boolean isSuccess = pigeon.getAtom().greaterAndInc(name, Integer.MIN_VALUE, count);
        if (isSuccess) {
            fireEvent("skuRealAmountUpdated", productId, baseSkuId);
        }
        return isSuccess;
    }

    /**
     * Fires only when the event name, product id and SKU id are all non-blank. Event-bus
     * exceptions are printed, not rethrown, so a failing listener does not undo a counter update
     * that has already succeeded.
     */
    private void fireEvent(String eventName, String productId, String skuId) {
        if (!(StringUtils.isBlank(eventName) || StringUtils.isBlank(productId) || StringUtils.isBlank(skuId))) {
            Map ctx = new HashMap<>();
            ctx.put("productId", productId);
            ctx.put("skuId", skuId);
            try {
                AdvancedEventBus.fire(eventName, ctx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the product and applies the ERP-or-mall dispatch below; a failed load gives 0.
     */
    @Override
    public long getRealAmount(String productId, JSONObject jSku) {
        try {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            return getRealAmount(jProduct, jSku);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same dispatch as getSellableCount: ERP "quantity" by real id, or the mall counter by
     * internal id.
     */
    @Override
    public long getRealAmount(JSONObject jProduct, JSONObject jSku) {
        try {
            if (jProduct == null || jSku == null) {
                return 0;
            }
            String productId = jProduct.optString("objId");
            String merchantId = jProduct.optString("merchantId");
            if (InteractionSysArgumentUtils.getWorkWithERP(merchantId)) {
                String realSkuId = jSku.optString("skuId");
                return getRealAmountFromERP(jProduct, realSkuId);
            } else {
                String skuId = jSku.optString("id");
                return getRealAmountFromMall(productId, skuId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads the counter under the SKU as given, with no ratio redirect; a missing or unreadable
     * counter counts as 0.
     */
    public long getFreezeAmountFromMall(String productId, String skuId) {
        try {
            String name = getFreezeAmountName(productId, skuId);
            return (long) pigeon.getAtom().get(name);
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * The ERP path has no frozen quantity, so ERP merchants see 0 frozen, and setSkuInventory
     * subtracts nothing for them.
     */
    public long getFreezeAmountFromERP(JSONObject jProduct, String skuId) {
        return 0;
    }

    public String getFreezeAmountName(String productId, String skuId) throws Exception {
        return productId + "_" + skuId + "_freezeAmount";
    }

    /**
     * Absolute write of frozen stock.
     */
    public boolean setFreezeAmount(String productId, String skuId, int count) throws Exception {
        String name = getFreezeAmountName(productId, skuId);
        return pigeon.getAtom().createAndSet(name, count);
    }

    /**
     * Adds count to frozen stock, creating the counter at 0 if needed. A ratio SKU writes the base
     * SKU's counter with count times ratio. Unlike the other two update methods, it queues no
     * reindex and fires no event.
     */
    @Override
    public boolean updateFreezeAmount(String productId, String skuId, int count) throws Exception {
        String name = getFreezeAmountName(productId, skuId);
        JSONObject jSkuRatio = getSkuRatio(skuId);
        if (jSkuRatio == null) {
            judgeIsExists(name);
            return pigeon.getAtom().greaterAndInc(name, Integer.MIN_VALUE, count);
        }
        String baseSkuId = jSkuRatio.optString("baseSkuId");
        int ratio = jSkuRatio.optInt("ratio") == 0 ? 1 : jSkuRatio.optInt("ratio");
        productId = getProductId(baseSkuId);
        name = getFreezeAmountName(productId, baseSkuId);
        judgeIsExists(name);
        count = count * ratio;
        return pigeon.getAtom().greaterAndInc(name, Integer.MIN_VALUE, count);
    }

    /**
     * Loads the product and delegates; any exception gives 0.
     */
    @Override
    public long getFreezeAmount(String productId, JSONObject jSku) {
        try {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            return getFreezeAmount(jProduct, jSku);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Frozen stock follows the same ERP-or-mall split, so ERP merchants get 0 here.
     */
    @Override
    public long getFreezeAmount(JSONObject jProduct, JSONObject jSku) {
        try {
            if (jProduct == null || jSku == null) {
                return 0;
            }
            String productId = jProduct.optString("objId");
            String merchantId = jProduct.optString("merchantId");
            if (InteractionSysArgumentUtils.getWorkWithERP(merchantId)) {
                String realSkuId = jSku.optString("skuId");
                return getFreezeAmountFromERP(jProduct, realSkuId);
            } else {
                String skuId = jSku.optString("id");
                return getFreezeAmountFromMall(productId, skuId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Any failure reading the counter, including a null value that breaks longValue(), leads to
     * creating it at 0. An existing counter is left unchanged.
     */
    public void judgeIsExists(String name) throws Exception {
        // 判断此name是否存在，不存在则创建
        try {
            pigeon.getAtom().get(name).longValue();
        } catch (Exception e) {
            pigeon.getAtom().createAndSet(name,0);
        }
    }

    /**
     * Applies amount to sellable and then to real stock. Returns 0 on success, 1 if the sellable
     * update failed, and 3 if the real update failed after the sellable change was applied. That
     * change is not rolled back.
     */
    @Override
    public int updateProductLocalLedger(String productId, String skuId, int amount) throws Exception {
        boolean isUpdateOk = updateSellableCount(productId, skuId, amount);
        if (isUpdateOk == false) {
            return 1;
        } else {
            isUpdateOk = updateRealAmount(productId, skuId, amount);
            if (isUpdateOk == false) {
                return 3;
            } else {
                return 0;
            }
        }
    }

    /**
     * Moves |amount| from sellable to frozen, so 3 and -3 both lower sellable by 3 and raise
     * frozen by 3. Returns 1 if the sellable change failed, or 2 if the freeze failed after
     * sellable was already lowered.
     */
    @Override
    public int freezeLocalLedger(String productId, String skuId, int amount) throws Exception {
        boolean isLockOk = updateSellableCount(productId, skuId, -Math.abs(amount));
        if (!isLockOk) {
            return 1;
        }
        isLockOk = updateFreezeAmount(productId, skuId, Math.abs(amount));
        if (!isLockOk) {
            return 2;
        }
        return 0;
    }

    /**
     * Reverses a freeze: |amount| goes back to sellable and is taken off frozen. The codes are the
     * same as freezeLocalLedger's, and a failure at step 2 leaves sellable raised.
     */
    @Override
    public int releaseLocalLedger(String productId, String skuId, int amount) throws Exception {
        boolean isLockOk = updateSellableCount(productId, skuId, Math.abs(amount));
        if (!isLockOk) {
            return 1;
        }
        isLockOk = updateFreezeAmount(productId, skuId, -Math.abs(amount));
        if (!isLockOk) {
            return 2;
        }
        return 0;
    }

    /**
     * Sets absolute stock for a live SKU and returns false if the SKU is not found. Frozen stock
     * is read before the real amount is overwritten. Sellable is then set to inventory minus
     * frozen, and "skuSellableCountUpdated" fires only when that write succeeds. The real amount
     * stays written even if the sellable write fails.
     */
    @Override
    public boolean setSkuInventory(String productId, String skuId, int inventory) throws Exception {
        //获取Sku对象，用于获得冻结库存
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        JSONObject jSku = SkuUtil.getSkuBySkuId(skus, skuId);
        if (jSku == null) {
            return false;
        }
        long freezeAmount = IsoneModulesEngine.pskuService.getFreezeAmount(productId, jSku);
        IsoneModulesEngine.pskuService.setRealAmount(productId, skuId, inventory);
        // For example, inventory 10 with 3 frozen gives sellable 7; with 12 frozen, sellable
        // becomes -2.
        int sellAbleCount = inventory - (int) freezeAmount;
        String name = getSellableCountName(productId, skuId);
        boolean isOk = pigeon.getAtom().createAndSet(name, sellAbleCount);
        if (isOk) {
            HashMap ctx = new HashMap();
            ctx.put("productId", productId);
            ctx.put("skuId", skuId);
            AdvancedEventBus.fire("skuSellableCountUpdated", ctx);
        }
        return isOk;
    }


    /**
     * Key of the document listing SKUs that use a given SKU as their base, for example
     * "baseSkuRelation_sku_5".
     */
    public String getBaseSkuRelationId(String skuId) throws Exception {
        return "baseSkuRelation_" + skuId;
    }

    /**
     * Key of a SKU's ratio record; the record's presence is what turns on the base-SKU redirect.
     */
    @Override
    public String getSkuRatioId(String skuId) throws Exception {
        return "SkuRatio_" + skuId;
    }

    /**
     * Stores the ratio record (its "baseSkuId" and "ratio" are read by the inventory methods),
     * then registers the SKU under its base through SkuRatioUtil.
     */
    @Override
    public void updateSkuRatio(String skuId, JSONObject jSkuRatio) throws Exception {
        String id = getSkuRatioId(skuId);
        pigeon.getFlexObjectFactory().saveContent(id, jSkuRatio.toString());
        String baseSkuId = jSkuRatio.optString("baseSkuId");
        SkuRatioUtil.setBaseSkuRelation(baseSkuId, skuId);
    }

    /**
     * Does nothing when no ratio record exists. Otherwise it unregisters the SKU from its base
     * before clearing the record, since the base id can only be read from the record.
     */
    @Override
    public void deleteSkuRatio(String skuId) throws Exception {
        String id = getSkuRatioId(skuId);
        JSONObject jSkuRatio = getSkuRatio(skuId);
        if (jSkuRatio == null) {
            return;
        }
        String baseSkuId = jSkuRatio.optString("baseSkuId");
        SkuRatioUtil.removeBaseSkuRelation(baseSkuId, skuId);
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    /**
     * Returns null when nothing is stored. Each inventory read and update calls this to choose
     * between its own counters and the base SKU's.
     */
    @Override
    public JSONObject getSkuRatio(String skuId) throws Exception {
        String id = getSkuRatioId(skuId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    /**
     * Returns the relation document parsed from JSON, or null when none is stored.
     */
    @Override
    public JSONObject getBaseSkuRatioRelation(String skuId) throws Exception {
        String id = getBaseSkuRelationId(skuId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    /**
     * 保存Base Sku的关系
     */
    @Override
    public void saveBaseSkuRatioRelation(String skuId, JSONObject jSkuRelation) throws Exception {
        // Overwrites the relation document as given, with no merging.
        String id = getBaseSkuRelationId(skuId);
        pigeon.getFlexObjectFactory().saveContent(id, jSkuRelation.toString());
    }

    /**
     * The book amount is kept per product, not per SKU, for example "p1_bookAmount".
     */
    private String getBookAmountKey(String productId) throws Exception {
        return productId + "_bookAmount";
    }

    /**
     * Read failures, including a missing counter, give 0.
     */
    @Override
    public long getBookAmount(String productId) throws Exception {
        try {
            String name = getBookAmountKey(productId);
            return pigeon.getAtom().get(name);
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Absolute write of the product's book amount.
     */
    @Override
    public boolean setBookAmount(String productId, int count) throws Exception {
        return pigeon.getAtom().createAndSet(getBookAmountKey(productId), count);
    }

    /**
     * Unlike the SKU updates, this does not call judgeIsExists first.
     */
    @Override
    public boolean updateBookAmount(String productId, int count) throws Exception {
        return pigeon.getAtom().greaterAndInc(getBookAmountKey(productId), Integer.MIN_VALUE, count);
    }

    /**
     * 更新商品sku的可售库存和实际库存数量
     */
    @Override
    public boolean updateSkuInventory(String productId, String skuId, int amount) throws Exception {
        // Rejects blank ids and a zero amount. Otherwise it applies amount to sellable and real
        // stock and returns TRUE whatever those two updates report.
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId) || amount == 0) {
            return Boolean.FALSE;
        }
        // 更新可售库存
        updateSellableCount(productId, skuId, amount);
        //更新实际库存
        updateRealAmount(productId, skuId, amount);
        return Boolean.TRUE;
    }

}
