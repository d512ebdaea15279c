/*
 * Keeps product records in pigeon storage as three linked pieces: a head JSON record saved under
 * "<id>_hd", a version history kept through the versioned and direct version services, and an
 * unversioned "noversion" record that holds the certify, publish, delete and promotion state. Most
 * writes follow one order: change the stores, re-read the head through getProduct so the noversion
 * data is merged in, update the column lists through the list dispatcher, queue the product for
 * indexing, then fire an AdvancedEventBus event. The check-in update paths require the product to
 * be checked out first, and several writers take the per-product lock from getLocker. The class
 * also keeps per-product sort lists, maps product numbers and barcodes to product ids, keeps
 * purchase counters and resolves picture files.
 */
package net.taltevan.isone.modules.product.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.commons.bean.Pic;
import net.taltevan.isone.lucene.task.ProductIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.product.IProductService;
import net.taltevan.isone.modules.product.ProductCheckUtil;
import net.taltevan.isone.modules.product.ProductNumberUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.versionobject.INoVersionObjectService;
import net.taltevan.isone.modules.versionobject.IVersionedObjectService;
import net.taltevan.isone.tasks.dss.SendProductToDssTask;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets its three collaborators through setters, and reaches the shared engines through static
 * fields on IsoneBaseEngine, IsoneModulesEngine and IsoneProductEngine.
 */
public class NormalProductService implements IProductService {

    /**
     * Storage backend that supplies the lock, the flex object content store, the sort lists, the
     * id generator and the atomic counters used throughout this class.
     */
    IPigeonEngine pigeon;
    /**
     * Handles checkout, checkin, versioned updates and history. The check-in paths require
     * isCheckedOut to be true before they write.
     */
    IVersionedObjectService versionObjectService;
    /**
     * Reads and writes the unversioned fields that getProduct attaches to the head under the
     * "noversion" key.
     */
    INoVersionObjectService noVersionObjectService;

    /**
     * Returns the per-object lock that updateProduct, deleteFromList, updatePos and
     * noversionUpdateCertifyState take on the product id, each releasing it in a finally block.
     */
    public IResourceLock getLocker() {
        return pigeon.getLock();
    }

    public void setVersionObjectService(
            IVersionedObjectService versionObjectService) {
        this.versionObjectService = versionObjectService;
    }

    public IVersionedObjectService getVersionObjectService() {
        return versionObjectService;
    }

    public void setNoVersionObjectService(
            INoVersionObjectService noVersionObjectService) {
        this.noVersionObjectService = noVersionObjectService;
    }

    public INoVersionObjectService getNoVersionObjectService() {
        return noVersionObjectService;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    /**
     * Creates the head record directly, without a checkout. The caller's JSON is changed in place,
     * and its "id" ends up holding the "_hd" storage key rather than the returned product id.
     */
    public String addProduct(JSONObject jProduct, String userId, String columnId, String merchantId) throws Exception {
        String id = jProduct.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }

        int pos = jProduct.optInt("pos");
        if (pos == 0) {
            pos = 100;
        }

        //写no version object
        String certifyType = ProductUtil.getCertifyType(merchantId, columnId);
        // Puts the default certify and publish logs into jProduct's "noversion" before the head is
        // serialized, so those defaults are saved with the first version.
        setDefaultState(jProduct, certifyType, userId);

        long currentTime = System.currentTimeMillis();
        // Example: with the id "p_42", the head is stored under "p_42_hd", and "objId" keeps
        // "p_42" so readers can recover the plain id.
        String vid = id + "_hd";
        jProduct.put("id", vid);
        jProduct.put("objId", id);
        jProduct.put("createUserId", userId);
        jProduct.put("createTime", String.valueOf(currentTime));
        jProduct.put("dateTime", String.valueOf(currentTime));
        // An empty fromVersionId marks this record as the first version. updateProduct later fills
        // this field with the previous "_v".
        jProduct.put("fromVersionId", "");
        // Each save takes a fresh version id from the direct version service. The head content and
        // the version object are then written with that same "_v".
        jProduct.put("_v", IsoneBaseEngine.directVersionService.getVersionId());
        jProduct.put("lastModifier", userId);
        jProduct.put("lastModifyTime", String.valueOf(currentTime));
        pigeon.getFlexObjectFactory().saveContent(vid, jProduct.toString());
        IsoneBaseEngine.directVersionService.addVersionObject(jProduct, userId);

        // The head is read back, rather than jProduct used, so the dispatcher receives the merged
        // noversion data and the title that getProduct fills in.
        JSONObject headProduct = getProduct(id);

        IsoneProductEngine.normalProductListDispatch.doDispatchListForAdd(headProduct);

        addIndexingQue(id);

        //触发事件
        HashMap ctx = new HashMap();
        ctx.put("productId", id);
        ctx.put("merchantId", merchantId);
        AdvancedEventBus.fire("productAdded", ctx);

        return id;
    }

    /**
     * Creates the product through the versioned object service and writes the chosen id back into
     * the JSON. Unlike addProduct, it does no list dispatch, no indexing and fires no event.
     */
    public String addProductNoCheckin(JSONObject jProduct, String userId) throws Exception {
        String id = jProduct.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jProduct.put("id", id);
        versionObjectService.addObject(jProduct, id, userId, true);
        return id;
    }

    /**
     * Needs an existing checkout. Custom columns are synced first because updateCustomColumn
     * strips "customColumnIds" from jProduct, which keeps that field out of the stored version.
     */
    public void updateProductNoCheckin(String id, JSONObject jProduct, String userId) throws Exception {
        if (!versionObjectService.isCheckedOut(id)) {
            throw new Exception("not checked out.");
        }

        //[S]把 customColumnIds 更新到 product2Columns 列表中
        updateCustomColumn(id, jProduct);
        //[E]把 customColumnIds 更新到 product2Columns 列表中
        versionObjectService.update(id, jProduct, userId);
    }

    /**
     * 把 customColumnIds 更新到 product2Columns 列表中
     *
     * @param objId
     * @param jProduct
     */
    private void updateCustomColumn(String objId, JSONObject jProduct) throws Exception {
        // The list is emptied before the new ids are added, so the field replaces the column set
        // rather than merging into it. A missing or blank field leaves the product with no custom
        // columns.
        clearMultiColumnList(objId);//清除 Product2Columns 列表
        String customColumnIds = jProduct.optString("customColumnIds"); //获取自定义栏目列表
        if (StringUtils.isNotBlank(customColumnIds)) {
            // Example: "c1,,c2" splits into ["c1", "", "c2"]. The blank entry is skipped, so two
            // entries are added and productMultiCatAdded fires twice.
            String[] cId = customColumnIds.split(",");
            for (int i = 0; i < cId.length; i++) {//加入到 product2Columns 列表
                if (StringUtils.isNotBlank(cId[i])) {
                    add2MultiColumnList(objId, cId[i]);
                }
            }
        }
        // Removed whether or not the field was present, because column membership lives in the
        // "_Product2Columns" list and not in the product JSON.
        jProduct.remove("customColumnIds");
    }

    /**
     * 更新商品并自动checkin
     */
    public void updateProductAndCheckin(String id, JSONObject jProduct, String userId, String columnId, String merchantId) throws Exception {
        if (!versionObjectService.isCheckedOut(id)) {
            throw new Exception("not checked out.");
        }
        // The flag is read before it is removed, so it is never persisted. It decides only whether
        // productUpdated fires at the end.
        boolean isAdd = jProduct.optBoolean("isAddFlag"); //是否是新加的商品
        if (isAdd) {
            jProduct.remove("isAddFlag"); //移除 isAddFlag
        }
        //[S]把 customColumnIds 更新到 product2Columns 列表中
        updateCustomColumn(id, jProduct);

        //[S]写认证state到noversion
        String certifyType = ProductUtil.getCertifyType(merchantId, columnId);

        JSONObject noversionValues = new JSONObject();
        // The certify defaults are set first and the tempNoversion entries are copied afterwards,
        // so a "certifyState" inside tempNoversion overrides the computed one.
        noversionSetDefaultCertifyState(noversionValues, certifyType, jProduct);
        noversionSetOtherState(jProduct, noversionValues);

        // The noversion record is written before the versioned update and checkin, so the head
        // read after checkin already sees the new state.
        noVersionObjectService.updateNoVersionObject(id, noversionValues); //写noversion

        long currentTime = System.currentTimeMillis();
        // Each save through this path overwrites the creator and the creation time with the
        // current user and time.
        jProduct.put("createUserId", userId); //更新创建人
        jProduct.put("createTime", String.valueOf(currentTime)); //更新创建时间

        versionObjectService.update(id, jProduct, userId);//更新商品

        // The head is read again only after checkin, so the dispatcher sees the checked-in
        // content. Lists are dispatched as for an add even when this is an update of an existing
        // product.
        checkin(id, userId);
        JSONObject headProduct = getProduct(id);
        IsoneProductEngine.normalProductListDispatch.doDispatchListForAdd(headProduct);

        if (!isAdd) {
            //触发更新事件
            HashMap ctx = new HashMap();
            ctx.put("productId", id);
            ctx.put("merchantId", merchantId);
            AdvancedEventBus.fire("productUpdated", ctx);
        }

        addIndexingQue(id);
    }

    public JSONObject deleteProduct(String id, String userId, String columnId, String merchantId) throws Exception {
        JSONObject jResult = new JSONObject();
        // Reads with the deleted check turned off, so a product already flagged as deleted is
        // still found and goes through the deletion rules again. State "11" is returned only when
        // no head record exists.
        JSONObject headProduct = getProduct(id, false);
        if (headProduct == null) {
            jResult.put("state", "11");
            jResult.put("msg", "商品不存在");
            return jResult;
        }

        // The original merchant and the product-number inputs are captured now, because the later
        // steps remove the mappings that these values key.
        String oriColumnId = headProduct.getString("columnId");
        String oriMerchantId = headProduct.getString("merchantId");
        String productNumber = headProduct.optString("productNumber");
        String brandName = ProductUtil.getBrandName(headProduct);
        String sameStyleValue = ProductUtil.getSameStyleValue(headProduct);

        //检查删除规则，不满足则不删除
        JSONObject jCheck = ProductCheckUtil.checkDeleteRule(id, oriMerchantId);
        String checkState = jCheck.optString("state");
        // Any state other than "0" from the delete rules stops the deletion before anything has
        // changed, and is passed back to the caller with its message.
        if (!checkState.equals("0")) {
            jResult.put("state", checkState);
            jResult.put("msg", jCheck.optString("msg"));
            return jResult;
        }

        //丢弃checkout副本
        versionObjectService.deleteCheckOutObject(id, userId);

        //更新noversion
        noversionUpdateDeleteState(id, true, userId);

        // The product is marked deleted and moved to the recycle list, but its head record is
        // kept. From now on getProduct(id) returns null for it.
        IsoneModulesEngine.recycleService.add2RecycleList(id, "head_merchant", "recycle_1000"); //放入回收站

        //删除所有列表
        IsoneProductEngine.normalProductListDispatch.doRemoveFromAllListForDelete(headProduct);

        //重置所有sku的对应关系，并保存已删除商品的sku信息
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(id);
        // For each SKU, the live mapping from real SKU id to product is reset and a copy is saved
        // in the deleted-product service. A SKU's barcode is handled the same way only when it is
        // not blank.
        if (skus != null) {
            for (JSONObject jSku : skus) {
                String skuId = jSku.optString("id");
                String realSkuId = jSku.optString("skuId");
                String barcode = jSku.optString("barcode");

                IsoneModulesEngine.pskuService.resetRealSkuId2ProductId(oriMerchantId, id, realSkuId);
                IsoneProductEngine.normalCode2DeletedProductService.saveRealSkuId2ProductId(oriMerchantId, id, skuId, realSkuId); //保存该商品sku对应信息

                if (StringUtils.isNotBlank(barcode)) { //删除自定义商品条码
                    IsoneModulesEngine.code2ProductService.resetBarcode2ProductId(oriMerchantId, id, barcode);
                    IsoneProductEngine.normalCode2DeletedProductService.saveBarcode2ProductId(oriMerchantId, id, skuId, barcode); //保存该商品条码对应信息
                }
            }
        }

        //删除系统条码
        if (StringUtils.isNotBlank(productNumber)) {
            // The product-number mapping is keyed with the same-style value when the product has
            // one, so the reset must use the same variant that was used to save it.
            if(StringUtils.isBlank(sameStyleValue)) {
                IsoneModulesEngine.code2ProductService.resetProductNumber2ProductId(oriMerchantId, id, brandName, productNumber);
            }else{
                IsoneModulesEngine.code2ProductService.resetProductNumberAndSameStyle2ProductId(oriMerchantId, id, brandName, productNumber,sameStyleValue);
            }
        }

        addIndexingQue(id); //加索引

        //触发删除事件
        HashMap ctx = new HashMap();
        ctx.put("productId", id);
        ctx.put("merchantId", oriMerchantId);
        AdvancedEventBus.fire("productDeleted", ctx);

        jResult.put("state", "0");
        jResult.put("msg", "删除成功");
        return jResult;
    }

    /**
     * 修改商品删除标志
     */
    private void noversionUpdateDeleteState(String objId, boolean isDeleted, String userId) throws Exception {
        // A blank id does nothing. Otherwise the flag, the deleting user and a millisecond
        // timestamp are merged into the noversion record.
        if (StringUtils.isBlank(objId)) {
            return;
        }
        JSONObject jDeleteInfo = new JSONObject();
        jDeleteInfo.put("isDeleted", isDeleted);
        jDeleteInfo.put("deleteUserId", userId);
        jDeleteInfo.put("deleteTime", String.valueOf(System.currentTimeMillis()));
        noVersionObjectService.updateNoVersionObject(objId, jDeleteInfo);
    }

    /**
     * Makes sure a checkout exists before an update. A "head" version id is replaced by the
     * product's "_v". The checkout copy's log and "_v" are copied into jProduct so the update
     * carries them. Returns true on both paths.
     */
    private boolean doBeforeUpdateProduct(String productId, String versionId, JSONObject jProduct, String userId) throws Exception {
        if (!versionObjectService.isCheckedOut(productId)) {
            if (versionId.equals("head")) {
                versionId = jProduct.optString("_v");
            }
            IsoneModulesEngine.productService.checkout(productId, userId, versionId);
            JSONObject checkoutProduct = IsoneModulesEngine.productService.getCheckoutCopy(productId);
            JSONObject checkoutLog = checkoutProduct.optJSONObject("checkoutLog");
            String _v = checkoutProduct.optString("_v");
            jProduct.put("checkoutLog", checkoutLog);
            jProduct.put("_v", _v);
        }
        return true;
    }

    //更新商品
    public void updateProduct(String productId, String versionId, JSONObject jProduct, String userId, String columnId, String merchantId) throws Exception {
        // The product id is locked for the whole update, and the finally block releases it even if
        // a listener or a store call throws.
        getLocker().Lock(productId);

        try {
            //[S]触发更新事件
            HashMap ctx = new HashMap();
            // Listeners of productBeforeUpdate get the same jProduct instance that is saved below,
            // so any changes they make are persisted. productUpdated later fires with this same
            // map.
            ctx.put("product_object", jProduct);
            ctx.put("productId", productId);
            ctx.put("merchantId", merchantId);

            AdvancedEventBus.fire("productBeforeUpdate", ctx);

            //[S]写认证state到noversion
            String certifyType = ProductUtil.getCertifyType(merchantId, columnId);

            JSONObject values = new JSONObject();
            // Must run before the new head is saved, because it compares the current stored head
            // with jProduct to decide whether certification has to be repeated.
            checkAndSetCertifyStateForUpdate(productId, values, certifyType, jProduct);

            //同时清除认证原因
            values.put("certifyReason", "");
            values.put("lastCertifyUserId", "");
            values.put("lastCertifyTime", "");
            //写noversion
            noVersionObjectService.updateNoVersionObject(productId, values);
            // The noversion record is read back after the write so the saved head embeds the
            // complete merged state, not only the values changed here.
            JSONObject jNoversion = noVersionObjectService.getNoVersionObject(productId);

            //[E]写noversion并返回
            jProduct.put("noversion", jNoversion);

            long curTime = System.currentTimeMillis();
            jProduct.put("dateTime", String.valueOf(curTime));
            jProduct.put("lastModifyTime", String.valueOf(curTime));
            // Order matters: fromVersionId has to capture the old "_v" before the next line
            // replaces it, otherwise the record would name its own new version as its source.
            jProduct.put("fromVersionId", jProduct.optString("_v")); // 来自哪个版本
            jProduct.put("_v", IsoneBaseEngine.directVersionService.getVersionId()); // 设置新的版本

            String vid = productId + "_hd";
            // Overwrites the head under "<productId>_hd" and records the same JSON as a new
            // version. No checkout or checkin is involved on this path.
            pigeon.getFlexObjectFactory().saveContent(vid, jProduct.toString());
            IsoneBaseEngine.directVersionService.addVersionObject(jProduct, userId);

            JSONObject headProduct = getProduct(productId);
            IsoneProductEngine.normalProductListDispatch.doDispatchListForUpdate(headProduct);

            addIndexingQue(productId);

            //触发更新事件
            AdvancedEventBus.fire("productUpdated", ctx);

        } finally {
            getLocker().Unlock(productId);
        }
    }


    //重置条码,修改商品时，重置商品的国际码
    public void resetProductNumberAndSameStyle(String merchantId, String productId, String brandName, String oldProductNumber, String newProductNumber,String sameStyleValue) throws Exception {
        // A blank same-style value picks the plain product-number mapping. Otherwise the variant
        // keyed with the same-style value is used.
        if(StringUtils.isBlank(sameStyleValue)){
            resetProductNumber(merchantId,productId,brandName,oldProductNumber,newProductNumber);
        }else{
            resetProductNumber(merchantId,productId,brandName,oldProductNumber,newProductNumber,sameStyleValue);
        }
    }
    //重置条码,修改商品时，重置商品的国际码
    public void resetProductNumber(String merchantId, String productId, String brandName, String oldProductNumber, String newProductNumber) throws Exception {
        // No new number: the old mapping is removed only if it still points to this product, and a
        // "delete" relation is recorded under the MD5 hex of the brand name.
        if (StringUtils.isBlank(newProductNumber)) { //没有新条码，删除旧条码
            if (StringUtils.isNotBlank(oldProductNumber)) {
                String pnProductId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumber(merchantId, brandName, oldProductNumber);

                if (pnProductId.equals(productId)) {
                    IsoneModulesEngine.code2ProductService.resetProductNumber2ProductId(merchantId, productId, brandName, oldProductNumber); //只有存在才删除

                    //保存条码是否已经用过的信息
                    String md5BrandNameValue = DigestUtils.md5Hex(brandName);
                    ProductNumberUtil.saveProductNumberRelationValue(merchantId, oldProductNumber, md5BrandNameValue, productId, "delete");
                }
            }
        } else {
            // An unchanged number does nothing. Example: old "A", new "B", and "B" is free. "B" is
            // mapped and recorded as "add", then "A" is reset and recorded as "delete" if it still
            // points here.
            if (!newProductNumber.equals(oldProductNumber)) { //有新条码，修改（不同时才修改）
                String pnProductId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumber(merchantId, brandName, newProductNumber);
                // If the new number already belongs to another product, the method returns before
                // any write, and the old mapping stays as it was.
                if (StringUtils.isNotBlank(pnProductId)) {
                    if (pnProductId.equals(productId)) {
                        //do nothing
                    } else {
                        //条码已被其他商品使用，不修改
                        return;
                    }
                }

                //存放新条码
                IsoneModulesEngine.code2ProductService.saveProductNumber2ProductId(merchantId, productId, brandName, newProductNumber);

                //保存条码已经用过的信息
                String md5BrandNameValue = DigestUtils.md5Hex(brandName);
                ProductNumberUtil.saveProductNumberRelationValue(merchantId, newProductNumber, md5BrandNameValue, productId, "add");

                // The old number is checked again after the new one is saved, so it is released
                // only when the stored mapping still names this product.
                if (StringUtils.isNotBlank(oldProductNumber)) {
                    pnProductId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumber(merchantId, brandName, oldProductNumber);
                    if (pnProductId.equals(productId)) {
                        IsoneModulesEngine.code2ProductService.resetProductNumber2ProductId(merchantId, productId, brandName, oldProductNumber); //只有存在才删除
                        ProductNumberUtil.saveProductNumberRelationValue(merchantId, oldProductNumber, md5BrandNameValue, productId, "delete");
                    }
                }
            }
        }
    }


    //重置条码,修改商品时，重置商品的国际码
    public void resetProductNumber(String merchantId, String productId, String brandName, String oldProductNumber, String newProductNumber, String sameStyleValue) throws Exception {
        // Same flow as the five-argument overload, except that every lookup, save and reset is
        // keyed by the same-style value as well. The relation records still use only the number
        // and the brand hash.
        if (StringUtils.isBlank(newProductNumber)) { //没有新条码，删除旧条码
            if (StringUtils.isNotBlank(oldProductNumber)) {
                String pnProductId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumberAndSameStyle(merchantId, brandName, oldProductNumber,sameStyleValue);

                if (pnProductId.equals(productId)) {
                    IsoneModulesEngine.code2ProductService.resetProductNumberAndSameStyle2ProductId(merchantId, productId, brandName, oldProductNumber,sameStyleValue); //只有存在才删除

                    //保存条码是否已经用过的信息
                    String md5BrandNameValue = DigestUtils.md5Hex(brandName);
                    ProductNumberUtil.saveProductNumberRelationValue(merchantId, oldProductNumber, md5BrandNameValue, productId, "delete");
                }
            }
        } else {
            if (!newProductNumber.equals(oldProductNumber)) { //有新条码，修改（不同时才修改）
                String pnProductId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumberAndSameStyle(merchantId, brandName, newProductNumber,sameStyleValue);
                if (StringUtils.isNotBlank(pnProductId)) {
                    if (pnProductId.equals(productId)) {
                        //do nothing
                    } else {
                        //条码已被其他商品使用，不修改
                        return;
                    }
                }

                //存放新条码
                IsoneModulesEngine.code2ProductService.saveProductNumberAndSameStyle2ProductId(merchantId, productId, brandName, newProductNumber,sameStyleValue);

                //保存条码已经用过的信息
                String md5BrandNameValue = DigestUtils.md5Hex(brandName);
                ProductNumberUtil.saveProductNumberRelationValue(merchantId, newProductNumber, md5BrandNameValue, productId, "add");

                if (StringUtils.isNotBlank(oldProductNumber)) {
                    pnProductId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumberAndSameStyle(merchantId, brandName, oldProductNumber,sameStyleValue);
                    if (pnProductId.equals(productId)) {
                        IsoneModulesEngine.code2ProductService.resetProductNumberAndSameStyle2ProductId(merchantId, productId, brandName, oldProductNumber,sameStyleValue); //只有存在才删除
                        ProductNumberUtil.saveProductNumberRelationValue(merchantId, oldProductNumber, md5BrandNameValue, productId, "delete");
                    }
                }
            }
        }
    }

    public JSONObject getProduct(String id) throws Exception {
        return this.getProduct(id, true);
    }

    /**
     * 获取商品详细信息
     * @param id 商品ID
     * @param checkDeletedState 是否检查删除状态
     * @return 商品详细信息
     * @throws Exception
     */
    public JSONObject getProduct(String id, boolean checkDeletedState) throws Exception {
        // A blank id returns null without touching storage.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        List<String> ids = new Vector<String>();
        ids.add(id + "_" + "hd");

        ids.add(noVersionObjectService.getId(id));
        // Both keys are fetched in one getContents call. Index 0 is the head and index 1 is the
        // noversion record, so the results must come back in request order.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        String s1 = lists.get(0);
        String s2 = lists.get(1);

        // A missing head means the product does not exist. A missing noversion record only leaves
        // out the "noversion" key.
        if (StringUtils.isBlank(s1)) {
            return null;
        }

        JSONObject head = new JSONObject(s1);

        if(StringUtils.isNotBlank(s2)) {
            JSONObject noversion = new JSONObject(s2);
            head.put("noversion", noversion);
        }

        // With the check on, a product flagged as deleted reads as absent. deleteProduct turns the
        // check off to get the record anyway.
        if(checkDeletedState) {
            //若该product虽然存在，但是该商品的删除状态为true，也返回null
            boolean isDeleted = ProductUtil.isDeleted(head);
            if(isDeleted) {
                return null;
            }

        }

        //获取商品标题
        ProductUtil.setProductTile(head);
        // The title and the standard-product fields are filled in on every read, so callers get
        // these derived fields without storing them.
        ProductUtil.copyProductInfoFromStandardProduct(head);
        return head;
    }

    /**
     * 获取商品信息，不单获取最新版本
     */
    public JSONObject getProduct(String productId, String versionId) throws Exception {
        JSONObject jProduct = null;
        String ckoVersionId = productId + "_" + "cko";
        // Accepts either the bare "cko" or the full "<productId>_cko" as the checkout version. A
        // blank version id or "head" reads the head through the product service registered on the
        // engine.
        if ("cko".equals(versionId) || ckoVersionId.equals(versionId)) {
            jProduct = IsoneModulesEngine.productService.getCheckoutCopy(productId); //获取商品标题
        } else if (StringUtils.isBlank(versionId) || versionId.equals("head")) {
            jProduct = IsoneModulesEngine.productService.getProduct(productId); //获取商品标题
        } else {
            String vid = productId + "_" + versionId;
            jProduct = IsoneBaseEngine.directVersionService.getVersionObject(vid);
            // length() counts keys, so a cached version object with exactly two keys is ignored
            // and the version is read from the versioned object service instead.
            if (jProduct.length() == 2) {
                //防止缓存中的是个空对象，所以改从数据库中去取
                jProduct = versionObjectService.getObject(productId, versionId);
            }
        }

        //获取商品标题
        ProductUtil.setProductTile(jProduct);
        ProductUtil.copyProductInfoFromStandardProduct(jProduct);
        return jProduct;
    }

    public boolean checkout(String id, String userId, String versionId) throws Exception {
        if (StringUtils.isBlank(id) || StringUtils.isBlank(userId) || StringUtils.isBlank(versionId)) {
            return false;
        }
        // Returns false without calling the service when any argument is blank.
        return versionObjectService.checkOut(id, userId, versionId);
    }

    public boolean checkin(String id, String userId) throws Exception {
        return versionObjectService.checkin(id, userId);
    }

    public boolean isCheckedOut(String objId) throws Exception {
        if (StringUtils.isBlank(objId)) {
            return false;
        }
        return versionObjectService.isCheckedOut(objId);
    }

    public JSONObject getCheckoutCopy(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        JSONObject checkoutCopy = versionObjectService.getCheckedOutCopy(id);
        //获取商品标题
        ProductUtil.setProductTile(checkoutCopy);
        return checkoutCopy;
    }

    public String getListName(String columnId, String merchantId) throws Exception {
        // Example: merchant "m1" and column "c_5" give the list name "m1_c_5_Products". getList
        // and the price-certify methods build their lists from this name.
        String listName = merchantId + "_" + columnId + "_Products";
        return listName;
    }

    /**
     * 获取虚拟栏目列表
     *
     * @param objId
     * @return
     * @throws Exception
     */
    public ISortList getVirtualColumnList(String objId) throws Exception {
        // One virtual-column list per product, named "<objId>_Product2VirtualColumns", where each
        // column id is both the key and the objid.
        String listName = objId + "_Product2VirtualColumns";
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * 添加到虚拟栏目列表
     *
     * @param objId
     * @param columnId
     * @param merchantId
     */
    public void add2VirtualColumnList(String objId, String columnId, String merchantId) {
        // Any failure is swallowed, so callers cannot tell whether the column was added.
        try {
            SortListObject sobj = new SortListObject();

            sobj.setObjid(columnId);
            sobj.setKey(columnId);
            getVirtualColumnList(objId).add(sobj);

        } catch (Exception ex) {
        }
    }

    /**
     * 从虚拟栏目列表删除
     *
     * @param objId
     * @param columnId
     * @param merchantId
     */
    public void deleteFromVirtualColumnList(String objId, String columnId, String merchantId) {
        try {
            SortListObject sobj = new SortListObject();

            sobj.setObjid(columnId);
            sobj.setKey(columnId);
            getVirtualColumnList(objId).delete(sobj);
        } catch (Exception ex) {
        }
    }

    /**
     * 获取多栏目列表名
     *
     * @param objId
     * @return
     * @throws Exception
     */
    public String getMultiColumnListName(String objId) throws Exception {
        // Example: "p_7" gives "p_7_Product2Columns". updateCustomColumn, the clear method and the
        // custom-column helpers all use this list.
        String listName = objId + "_Product2Columns";
        return listName;
    }

    /**
     * 获取多栏目列表
     *
     * @param objId
     * @return
     * @throws Exception
     */
    public ISortList getMultiColumnList(String objId) throws Exception {
        String listName = getMultiColumnListName(objId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * 获取所有多栏目id
     *
     * @param productId
     * @return
     * @throws Exception
     */
    public ArrayList<String> getMultiColumnIds(String productId) throws Exception {
        ISortList sortList = getMultiColumnList(productId);
        // Column ids are returned in the list's order over the range (0, -1).
        List<SortListObject> list = sortList.getRange(0, -1);

        ArrayList<String> ids = new ArrayList<String>();
        for(SortListObject sobj : list) {
            String multiCid = sobj.getObjid();
            ids.add(multiCid);
        }
        return ids;
    }

    /**
     * 清除 MultiColumn
     *
     * @param objId
     * @throws Exception
     */
    private void clearMultiColumnList(String objId) throws Exception {
        String listName = getMultiColumnListName(objId);
        // Opened with false and null-checked, so a product that has no column list is a no-op.
        // Unlike deleteFromMultiColumnList, no productMultiCatDeleted events fire here.
        ISortList list = pigeon.getListFactory().getList(listName, false);
        if (list != null) {
            // Takes a snapshot of the current entries first, then deletes them one at a time.
            List<SortListObject> sobjList = list.getRange(0, (int) list.getSize());
            for (SortListObject sobj : sobjList) {
                list.delete(sobj);
            }
        }
    }

    /**
     * 添加多栏目列表
     *
     * @param objId
     * @param columnId
     */
    public void add2MultiColumnList(String objId, String columnId) {
        try {
            SortListObject sobj = new SortListObject();

            sobj.setObjid(columnId);
            sobj.setKey(columnId);
            // The event fires only after the add returns. An exception from either step is
            // swallowed, so a failed add fires no event and reports nothing.
            getMultiColumnList(objId).add(sobj);

            //触发更新事件
            HashMap ctx = new HashMap();
            ctx.put("productId", objId);
            ctx.put("columnId", columnId);
            AdvancedEventBus.fire("productMultiCatAdded", ctx);

        } catch (Exception ex) {
        }
    }

    /**
     * 删除多栏目列表
     *
     * @param objId
     * @param columnId
     */
    public void deleteFromMultiColumnList(String objId, String columnId) {
        try {
            SortListObject sobj = new SortListObject();

            sobj.setObjid(columnId);
            sobj.setKey(columnId);
            getMultiColumnList(objId).delete(sobj);

            //触发事件
            HashMap ctx = new HashMap();
            ctx.put("productId", objId);
            ctx.put("columnId", columnId);
            AdvancedEventBus.fire("productMultiCatDeleted", ctx);

        } catch (Exception ex) {
        }
    }

    /**
     * 把商品加入到自定义列表
     *
     * @param objId
     * @param merchantId
     */
    public void add2AllCustomColumnList(String objId, String merchantId) {
        //废弃，不再显示全部商品列表
    }

    /**
     * 在自定义列表中删除
     *
     * @param objId
     * @param merchantId
     */
    public void deleteAllCustomColumnList(String objId, String merchantId) {
        // Removes every custom-column entry without firing events. An empty list is skipped, and
        // failures are swallowed.
        try {
            ISortList isList = getMultiColumnList(objId);
            long size = isList.getSize();
            if (size > 0) {
                List<SortListObject> list = isList.getRange(0, (int) size);
                for (SortListObject sobj : list) {
                    isList.delete(sobj);
                }
            }
        } catch (Exception ex) {
        }
    }

    public ISortList getList(String columnId, String merchantId) throws Exception {
        String listName = getListName(columnId, merchantId);
        return getList(listName);
    }

    public ISortList getList(String listName) throws Exception {
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // An empty range returns an empty list at once, so no storage call is made.
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    public List<JSONObject> getProducts(String columnId, String merchantId, int from, int number) throws Exception {

        ISortList sortList = getList(columnId, merchantId);
        // Passes from and number straight to getRange, then drops products that no longer have a
        // head record.
        List<SortListObject> sobjs = sortList.getRange(from, number);
        return getListData(sobjs, false);
    }

    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {

        List<JSONObject> result = new Vector<JSONObject>();

        if (ids.size() == 0) {
            return result;
        }

        // Each id maps to its "_hd" head key. The noversion records are fetched in a second batch
        // keyed by the same plain ids, and the two results are matched by index.
        List<String> objIds = new Vector<String>();
        for (String objId : ids) {
            objIds.add(objId + "_" + "hd");
        }

        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        List<JSONObject> noVersions = noVersionObjectService.getNoVersions(ids);

        for (int i = 0; i < lists.size(); i++) {
            String s = lists.get(i);
            if (StringUtils.isBlank(s)) {
                // keepNull keeps positions aligned with ids. Example: with ids [a, b, c] and b
                // missing, true gives [A, null, C] and false gives [A, C].
                if (keepNull) {
                    result.add(null);
                }
            } else {
                //获取商品标题
                JSONObject jProduct = new JSONObject(s);
                ProductUtil.setProductTile(jProduct);
                ProductUtil.copyProductInfoFromStandardProduct(jProduct);

                JSONObject jNoversion = noVersions.get(i);
                if(jNoversion != null) {
                    jProduct.put("noversion", jNoversion);
                }
                result.add(jProduct);
            }
        }

        return result;
    }

    public List<JSONObject> getCheckoutOrHeadCopies(List<String> ids) throws Exception {
        List<JSONObject> list = versionObjectService.getCheckoutOrHeadCopies(ids);
        for(JSONObject jProduct : list) {
            ProductUtil.setProductTile(jProduct);
            ProductUtil.copyProductInfoFromStandardProduct(jProduct);
        }
        return list;
    }

    /**
     * 批量设置noversion
     *
     * @param ids
     * @param productLists
     * @throws Exception
     */
    public void setNoVersions(List<String> ids, List<JSONObject> productLists) throws Exception {
        // productLists must be in the same order as ids. A null product or a null noversion at an
        // index is skipped.
        List<JSONObject> noVersions = noVersionObjectService.getNoVersions(ids);
        for(int i=0; i<noVersions.size(); i++) {
            JSONObject jNoVersion = noVersions.get(i);
            if(jNoVersion != null) {
                JSONObject jProduct = productLists.get(i);
                if(jProduct != null) {
                    jProduct.put("noversion", jNoVersion);
                }
            }
        }
    }

    /**
     * 添加列表头
     *
     * @param objId
     * @param columnId
     * @param merchantId
     */
    public void add2List(String objId, String columnId, String merchantId) {

        try {
            // A fixed position of 100 is used, so products added this way share one position and
            // are ordered by the time part of the key.
            updatePos(objId, 100, columnId, merchantId);

            //添加私有栏目 触发事件
            if (merchantId != null && !merchantId.equals("head_merchant")
                      && !StringUtils.equals("c_10000",columnId)) {
                HashMap ctx = new HashMap();
                ctx.put("productId", objId);
                ctx.put("columnId", columnId);
                ctx.put("merchantId", merchantId);
                AdvancedEventBus.fire("productCatAdded", ctx);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 删除列表头 删除是更新key值为null
     * @param objId
     * @param columnId
     * @param merchantId
     * @throws Exception
     */
    public void deleteFromList(String objId, String columnId, String merchantId) throws Exception {
        getLocker().Lock(objId);
        try {
            // List entries are matched by both key and objid, so the stored key must be looked up
            // first. A blank key means the product is not in this list, and the finally block
            // still releases the lock.
            String listKey = ObjectPosUtil.getObjectKey(objId, columnId, merchantId);
            if (StringUtils.isBlank(listKey)) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(listKey);

            // After the entry is deleted, the stored position key is set to null so a later
            // updatePos finds no old key to remove.
            ISortList list = getList(columnId, merchantId);
            list.delete(sobj);

            //更新key值为null
            ObjectPosUtil.updatePos(objId, columnId, merchantId, null);

            //删除私有栏目 触发事件
            if (merchantId != null && !merchantId.equals("head_merchant")) {
                HashMap ctx = new HashMap();
                ctx.put("productId", objId);
                ctx.put("columnId", columnId);
                ctx.put("merchantId", merchantId);
                AdvancedEventBus.fire("productCatDeleted", ctx);
            }

        } catch (Exception ex) {
            // Exceptions are printed, not rethrown, even though the method declares throws
            // Exception.
            ex.printStackTrace();
        } finally {
            getLocker().Unlock(objId);
        }
    }

    /**
     * 加入到自定义栏目中
     * @param objId
     * @param toColumnId
     * @param oriMerchantId
     * @param toHeadMerchant
     */
    public void add2CustomColumns(String objId, String toColumnId, String oriMerchantId, boolean toHeadMerchant) {
        try {
            add2MultiColumnList(objId, toColumnId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 从自定义栏目移动到自定义栏目中
     * @param objId
     * @param fromColumnId
     * @param toColumnId
     * @param fromMerchantId
     * @param oriMerchantId
     * @param toHeadMerchant
     */
    public void move2CustomColumns(String objId, String fromColumnId, String toColumnId, String fromMerchantId, String oriMerchantId, boolean toHeadMerchant) {
        try {
            // Deletes from the old column before adding to the new one, and each step fires its
            // own multi-column event.
            deleteFromMultiColumnList(objId, fromColumnId);
            add2MultiColumnList(objId, toColumnId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //从自定义栏目中删除
    public void deleteFromCustomColumns(String objId, String columnId, String oriMerchantId, boolean toHeadMerchant) {
        try {
            deleteFromMultiColumnList(objId, columnId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 添加销售门店到列表
     * @param productId
     * @param shopId
     */
    public void add2SalesShopList(String productId, String shopId) {
        try {
            ISortList list = getSalesShopList(productId);
            // Shop id is both key and objid, so the same pair is rebuilt to delete the entry.
            SortListObject obj = new SortListObject();
            obj.setKey(shopId);
            obj.setObjid(shopId);
            list.add(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 删除销售门店列表
     * @param productId
     * @param shopId
     */
    public void deleteFromSalesShopList(String productId, String shopId) {
        try {
            ISortList list = getSalesShopList(productId);
            SortListObject obj = new SortListObject();
            obj.setKey(shopId);
            obj.setObjid(shopId);
            list.delete(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //获取销售商品门店列表
    public ISortList getSalesShopList(String productId) throws Exception {
        // Example: "p_3" gives the list "p_3_product2SalesShop".
        String listName = productId + "_product2SalesShop";
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * 修改商品排序时间字段时，更新其在列表的排序
     *
     * @param objId
     * @param pos        排序位置
     * @param columnId   修改所在列表的栏目id
     * @param merchantId 修改所在的列表的商家id
     * @throws Exception
     */
    public void updatePos(String objId, int pos, String columnId, String merchantId) throws Exception {
        // Locks the product so the read of the old key and the replacement in the list happen as
        // one step. A product that is missing or deleted returns early.
        getLocker().Lock(objId);
        try {
            JSONObject headProduct = getProduct(objId);
            if (headProduct == null) {
                return;
            }

            JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
            // The default is "dsc" when the column is not found. When the column exists but has no
            // "orderBy", optString gives a non-"asc" value, so the reverse-time key is used as
            // well.
            String orderBy = "dsc";
            if (jColumn != null) {
                orderBy = jColumn.optString("orderBy");
            }

            String newKey = null;
            // Ascending columns stamp the key with the current time in seconds. Example:
            // 12,345,678 ms becomes 12,345 s.
            if (orderBy.equals("asc")) {
                long dateTime = System.currentTimeMillis();
                dateTime = dateTime / 1000; //转换成秒来处理
                newKey = getPosKey(pos, dateTime); //Key的构成加上时间戳
            } else {
                // Descending columns use the product's stored "dateTime", which must be a numeric
                // string or Long.valueOf throws.
                long dateTime = Long.valueOf(headProduct.optString("dateTime"));
                dateTime = dateTime / 1000; //转换成秒来处理
                newKey = getPosKeyRevertTime(pos, dateTime); //Key的构成加上时间戳
            }

            String oldKey = ObjectPosUtil.getObjectKey(objId, columnId, merchantId);
            // The position key is always recorded through ObjectPosUtil, but only column "c_10000"
            // also has its sort list changed here.
            ObjectPosUtil.updatePos(objId, columnId, merchantId, newKey);
            //写入系统列表
            if (columnId.equals("c_10000")) {
                SortListObject newObj = new SortListObject();
                newObj.setKey(newKey);
                newObj.setObjid(objId);

                ISortList list = getList(columnId, merchantId);
                // The old entry is removed before the new one is added, so the product does not
                // appear twice in the list under two keys.
                if (StringUtils.isNotBlank(oldKey)) {
                    SortListObject oldObj = new SortListObject();
                    oldObj.setKey(oldKey);
                    oldObj.setObjid(objId);
                    list.delete(oldObj);
                }
                list.add(newObj);
            }
        } finally {
            getLocker().Unlock(objId);
        }
    }

    /**
     * The key is the position part, then "_", then the seconds part, so entries compare by
     * position first and by time second.
     */
    private String getPosKey(int pos, long dateTime) throws Exception {
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getComparableString(dateTime, 11);
        return key;
    }

    //时间逆序
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        // Same layout as getPosKey, but the time part comes from getRevertComparableString for
        // descending columns.
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
        return key;
    }

    public int getPos(String objId, String columnId, String merchantId) throws Exception {
        return ObjectPosUtil.getObjectPos(objId, columnId, merchantId);
    }

    public String getNewId() throws Exception {
        // Example: if the generator's "Product" sequence returns 123, the id is "p_123".
        String id = "p_" + pigeon.getIdGenerator().getId("Product");
        return id;
    }

    /**
     * product直接添加到多个索引队列
     *
     * @param objId
     * @throws Exception
     */
    public void addIndexingQue(String objId) throws Exception {
        // Feeds three consumers: the product indexing task queue, the DSS sender and listeners of
        // addProductIndexingQue. Writers call it after their store writes so the consumers read
        // saved state.
        ProductIndexingTask.addTaskQueue(objId);
        SendProductToDssTask.sendProducts(objId);

        //加入商品变更任务队列
        HashMap ctx = new HashMap();
        ctx.put("productId", objId);
        AdvancedEventBus.fire("addProductIndexingQue", ctx);
    }

    public void addDssIndexQue(String objId) throws Exception {
        SendProductToDssTask.sendProducts(objId);
    }

    public IQueueService getDssQueueService() {
        // Always returns null.
        return null;
    }

    public ISortList getAllVersions(String productId) throws Exception {
        ISortList sortList = versionObjectService.getAllVersions(productId);
        return sortList;
    }

    /** 认证和修改规则
     * @param jNoversion
     * @param certifyType
     * @param jProduct
     */
    private void checkAndSetCertifyStateForUpdate(String productId, JSONObject jNoversion, String certifyType, JSONObject jProduct) throws Exception {
        // A product certify state of "-1" skips all certify changes.
        String certifyState = ProductValueUtil.getCertifyState(jProduct); //是否关闭认证
        if (certifyState.equals("-1")) { //不需要认证直接返回
            return;
        }
        //获取是否需要认证栏目
        String needCertifyColumns = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "c_argument_product", "needCertifyColumns");
        // Reads the stored head, so in updateProduct this still holds the values from before the
        // update.
        JSONObject jHeadProduct = getProduct(productId);
        boolean needCertifyAfterUpdated = ProductUtil.needCertifyAfterUpdated(needCertifyColumns, jHeadProduct, jProduct);

        // Type "0" always sets "1". Types "1" and "2" set "0" only when a watched column changed.
        // Any other type leaves certifyState unset.
        if (certifyType.equals("0")) {
            //需要简单认证
            jNoversion.put("certifyState", "1");
        } else if (certifyType.equals("1")) {

            if (needCertifyAfterUpdated) {
                jNoversion.put("certifyState", "0");
            }

        } else if (certifyType.equals("2")) {
            //需要重新认证
            if (needCertifyAfterUpdated) {
                jNoversion.put("certifyState", "0");
            }
        }
    }

    /** 认证规则
     * @param jNoversion
     * @param certifyType
     * @param jProduct
     */
    private void noversionSetDefaultCertifyState(JSONObject jNoversion, String certifyType, JSONObject jProduct) throws Exception {
        if (jNoversion == null) {
            return;
        }
        String certifyState = ProductValueUtil.getCertifyState(jProduct); //是否关闭认证

        // Type "0" sets "1" even when the product's state is "-1". Types "1" and "2" set "0"
        // unless the state is "-1".
        if (certifyType.equals("0")) {
            //需要简单认证
            jNoversion.put("certifyState", "1");
        } else if (certifyType.equals("1")) {
            if (!certifyState.equals("-1")) { //不需要认证的情况，就不处理
                jNoversion.put("certifyState", "0");
            }
        } else if (certifyType.equals("2")) {
            if (!certifyState.equals("-1")) {
                jNoversion.put("certifyState", "0");
            }
        }
    }

    /** 从TempNoversion中提取发布上下架状态和有效时间信息
     * @throws Exception
     */
    private void noversionSetOtherState(JSONObject jProduct, JSONObject noversionValues) throws Exception {
        JSONObject tempNoversion = jProduct.optJSONObject("tempNoversion");
        if (tempNoversion == null) {
            return;
        }

        //处理有效发布时间期限
        int validPublishDay = tempNoversion.optInt("validPublishDay");
        // A missing or zero period falls back to 15 days. -1 is passed on as the unlimited case.
        if (validPublishDay == 0) {
            validPublishDay = 15;
        }
        long publishEndTime = calcPublishEndTime(validPublishDay);

        noversionValues.put("publishEndTime", publishEndTime);

        // Copied after publishEndTime is set, so a "publishEndTime" key inside tempNoversion
        // replaces the computed value.
        Iterator it = tempNoversion.getObjectMap().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();

            noversionValues.put(key, value);
        }
        // Removed so the temporary block is not saved with the versioned product.
        jProduct.remove("tempNoversion");
    }


    public void noversionUpdateCertifyState(String objId, JSONObject certifyInfo, String userId) throws Exception {
        getLocker().Lock(objId);
        try{
            String certifyState = certifyInfo.getString("certifyState");
            String certifyReason = certifyInfo.getString("certifyReason");

            // States "-1" and "0" return before any write. The finally block still releases the
            // lock.
            if (certifyState.equals("-1") || certifyState.equals("0")) { //状态没变，直接返回（-1不需要认证，0表示等待认证，不用更改）
                return;
            }

            JSONObject values = new JSONObject();
            values.put("certifyState", certifyState);
            values.put("certifyReason", certifyReason);
            values.put("lastCertifyUserId", userId);
            values.put("lastCertifyTime", String.valueOf(System.currentTimeMillis()));
            noVersionObjectService.updateNoVersionObject(objId, values);

            JSONObject jNoversion = noVersionObjectService.getNoVersionObject(objId);
            JSONObject jProduct = getProduct(objId);
            jProduct.put("noversion", jNoversion);
            // The head's "id" field holds the "_hd" storage key written by addProduct, so this
            // overwrites the head with the new noversion data embedded in it.
            this.pigeon.getFlexObjectFactory().saveContent(jProduct.optString("id"), jProduct.toString()); //保存修改后的商品到数据库

            IsoneProductEngine.normalProductListDispatch.doDispatchListForCertify(jProduct); //认证列表调整
            addIndexingQue(objId);

            //触发更新事件
            HashMap ctx = new HashMap();
            ctx.put("productId", objId);
            ctx.put("merchantId", jProduct.optString("merchantId"));
            AdvancedEventBus.fire("productUpdated", ctx);
        }finally{
            getLocker().Unlock(objId);
        }
    }


    public void noversionUpdatePublishState(String objId, String publishState, String userId) throws Exception {
        //触发发布状态修改事件
        HashMap ctx = new HashMap();
        ctx.put("productId", objId);

        JSONObject jProduct = getProduct(objId);
        ctx.put("merchantId", jProduct.optString("merchantId"));

        ctx.put("publishState", publishState);
        // productBeforePublishUp fires before the state is written, and only for "1".
        // productPublishStateUpdated fires for every state, after indexing.
        if (publishState.equals("1")) { //只有上架才需要触发事件
            AdvancedEventBus.fire("productBeforePublishUp", ctx);
        }

        JSONObject values = new JSONObject();
        values.put("publishState", publishState);
        values.put("lastPublishTime", String.valueOf(System.currentTimeMillis()));
        noVersionObjectService.updateNoVersionObject(objId, values);

        // Only a publish up resets the end time, using the period stored in the product's
        // noversion record.
        if (publishState.equals("1")) {
            //当商品操作状态为上架时，同时更新有效发布时间期限
            noversionUpdatePublishEndTime(objId);
        }

        addIndexingQue(objId);
        //触发发布状态修改事件
        AdvancedEventBus.fire("productPublishStateUpdated", ctx);
    }

    /** 更新发布截止时间
     * @param objId
     * @throws Exception
     */
    private void noversionUpdatePublishEndTime(String objId) throws Exception {
        //获取发布时间期限
        JSONObject headProduct = getProduct(objId);
        if (headProduct == null) {
            return;
        }
        JSONObject noversionObj = ProductUtil.getNoversion(headProduct);
        // 15 days is used when there is no noversion record or when the stored period is 0.
        int validPublishDay = 15; //若没有设置，则取默认值
        if (noversionObj != null) {
            validPublishDay = noversionObj.optInt("validPublishDay");
            //解决用户取消设置，而将周期设为零的情况
            if (validPublishDay == 0) {
                validPublishDay = 15;
            }
        }

        //计算发布时间期限
        long publishEndTime = calcPublishEndTime(validPublishDay);

        // Example: a period of 3 days stores now + 259,200,000 ms, and the product is queued under
        // that day's yyyyMMdd in "ProductPublishEndQue".
        noVersionObjectService.updateNoVersionObject(objId, "publishEndTime", publishEndTime);

        //若发布时间期限不为0，则将该商品加入到该时间期限，以便进行定时检查
        if (publishEndTime > 0 && publishEndTime != 4102415999000L) {
            String yyyymmdd = DateUtil.getStringDate(new Timestamp(publishEndTime), "yyyyMMdd");
            IsoneModulesEngine.dateQueueService.addQueue("ProductPublishEndQue", yyyymmdd, objId);
        }
    }

    /** 计算发布截止时间，-1表示不限期
     * @param validPublishDay
     * @return
     * @throws Exception
     */
    private long calcPublishEndTime(int validPublishDay) throws Exception {
        long publishEndTime = 0; //表示没有设置发布期限时间
        // The 60L factor keeps the product in long arithmetic. Example: 30 days is 2,592,000,000
        // ms, which is more than Integer.MAX_VALUE (2,147,483,647). Negative values other than -1
        // give an end time in the past.
        if (validPublishDay == -1) {
            publishEndTime = 4102415999000L;
        } else {
            //处理有效发布时间期限
            publishEndTime = System.currentTimeMillis() +
                      validPublishDay * 60L * 60 * 24 * 1000;
        }
        return publishEndTime;
    }

    /** 当修改有效期限时，触发对应的级联变化
     * @param objId
     * @throws Exception
     */
    public void noversionUpdateValidPublishDay(String objId, String validPublishDay) throws Exception {
        // Stores the new period only. The publish end time is recalculated on the next publish up,
        // not here.
        noVersionObjectService.updateNoVersionObject(objId, "validPublishDay", validPublishDay);
        addIndexingQue(objId);

        //触发更新事件
        HashMap ctx = new HashMap();
        ctx.put("productId", objId);
        JSONObject jProduct = getProduct(objId);
        ctx.put("merchantId", jProduct.optString("merchantId"));
        ctx.put("validPublishDay", validPublishDay);
        AdvancedEventBus.fire("validPublishDayUpdated", ctx);
    }

    @Deprecated
    public void noversionUpdateGroupOn(String objId, String groupOnId) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "groupOnId", groupOnId);
        addIndexingQue(objId);
    }

    @Deprecated
    public void noversionUpdateAuction(String objId, String auctionId) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "auctionId", auctionId);
        addIndexingQue(objId);
    }

    @Deprecated
    public void noversionUpdateTrialOn(String objId, String groupOnId) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "trialOnId", groupOnId);
        addIndexingQue(objId);
    }

    @Deprecated
    public void noversionSetGroupOnIds(String objId, String grouponId, String type) throws Exception {
        JSONObject jNoversion = noVersionObjectService.getNoVersionObject(objId);
        if (jNoversion == null) {
            return;
        }
        String grouponIds = "";
        // Any type other than "add" or "delete" leaves the result blank, so nothing is written,
        // but the product is still queued for indexing.
        if (type.equals("add")) { //增加主题
            grouponIds = addGrouponId(jNoversion, grouponId);
        } else if (type.equals("delete")) { //删除主题
            grouponIds = deleteGrouponId(jNoversion, grouponId);
        }
        // A blank result is written only for a delete.
        if (StringUtils.isNotBlank(grouponIds) || type.equals("delete")) {
            noVersionObjectService.updateNoVersionObject(objId, "grouponIds", grouponIds);
        }
        addIndexingQue(objId);
    }

    @Deprecated
    private String addGrouponId(JSONObject noversionObj, String grouponId) throws Exception { //增加主题Id
        // Ids are kept comma-terminated. Example: "a,b," plus "b" stays the same because ",a,b,"
        // contains ",b,", while adding "c" gives "a,b,c,".
        String grouponIds = noversionObj.optString("grouponIds");
        if (StringUtils.isBlank(grouponIds)) {
            grouponIds = grouponId + ",";
        } else if (("," + grouponIds).indexOf("," + grouponId + ",") == -1) {
            grouponIds = grouponIds + grouponId + ",";
        }
        return grouponIds;
    }

    @Deprecated
    private String deleteGrouponId(JSONObject noversionObj, String grouponId) throws Exception { //删除主题Id
        String grouponIds = noversionObj.optString("grouponIds");
        if (StringUtils.isNotBlank(grouponIds)) {
            // Example: deleting "b" from "a,b," removes "b," and leaves "a,".
            if (grouponIds.indexOf(grouponId) != -1) {
                grouponIds = grouponIds.replaceAll(grouponId + ",", "");
            }
        }
        return grouponIds;
    }

    @Deprecated
    public void noversionSetAuctionIds(String objId, String auctionId, String type) throws Exception {
        // Works like the group-buy id list, but reads and writes the "auctionIds" field.
        JSONObject jNoversion = noVersionObjectService.getNoVersionObject(objId);
        if (jNoversion == null) {
            return;
        }
        String auctionIds = "";
        if (type.equals("add")) { //增加竞拍主题
            auctionIds = addAuctionId(jNoversion, auctionId);
        } else if (type.equals("delete")) { //删除竞拍主题
            auctionIds = deleteAuctionId(jNoversion, auctionId);
        }
        if (StringUtils.isNotBlank(auctionIds) || type.equals("delete")) {
            noVersionObjectService.updateNoVersionObject(objId, "auctionIds", auctionIds);
        }
        addIndexingQue(objId);
    }

    @Deprecated
    private String addAuctionId(JSONObject noversionObj, String auctionId) throws Exception { //增加竞拍主题Id
        String auctionIds = noversionObj.optString("auctionIds");
        if (StringUtils.isBlank(auctionIds)) {
            auctionIds = auctionId + ",";
        } else if (("," + auctionIds).indexOf("," + auctionId + ",") == -1) {
            auctionIds = auctionIds + auctionId + ",";
        }
        return auctionIds;
    }

    @Deprecated
    private String deleteAuctionId(JSONObject noversionObj, String auctionId) throws Exception { //删除竞拍主题Id
        String auctionIds = noversionObj.optString("auctionIds");
        if (StringUtils.isNotBlank(auctionIds)) {
            if (auctionIds.indexOf(auctionId) != -1) {
                auctionIds = auctionIds.replaceAll(auctionId + ",", "");
            }
        }
        return auctionIds;
    }

    @Deprecated
    public void noversionSetTrialOnIds(String objId, String trialonId, String type) throws Exception {
        // Works like the group-buy id list, but reads and writes the "trialonIds" field.
        JSONObject jNoversion = noVersionObjectService.getNoVersionObject(objId);
        if (jNoversion == null) {
            return;
        }
        String grouponIds = "";
        if (type.equals("add")) { //增加主题
            grouponIds = addTrialonId(jNoversion, trialonId);
        } else if (type.equals("delete")) { //删除主题
            grouponIds = deleteTrialonId(jNoversion, trialonId);
        }
        if (StringUtils.isNotBlank(grouponIds) || type.equals("delete")) {
            noVersionObjectService.updateNoVersionObject(objId, "trialonIds", grouponIds);
        }
        addIndexingQue(objId);
    }

    @Deprecated
    private String addTrialonId(JSONObject noversionObj, String trialonId) throws Exception { //增加新品试用主题Id
        String trialonIds = noversionObj.optString("trialonIds");
        if (StringUtils.isBlank(trialonIds)) {
            trialonIds = trialonId + ",";
        } else if (("," + trialonIds).indexOf("," + trialonId + ",") == -1) {
            trialonIds = trialonIds + trialonId + ",";
        }
        return trialonIds;
    }

    @Deprecated
    private String deleteTrialonId(JSONObject noversionObj, String trialonId) throws Exception { //删除新品试用主题Id
        String trialonIds = noversionObj.optString("trialonIds");
        if (StringUtils.isNotBlank(trialonIds)) {
            if (trialonIds.indexOf(trialonId) != -1) {
                trialonIds = trialonIds.replaceAll(trialonId + ",", "");
            }
        }
        return trialonIds;
    }

    /**
     * 修改商品动态属性
     *
     * @param objId
     * @param attrs
     * @throws Exception
     */
    public void noversionUpdateDynaAttr(String objId, JSONObject attrs) throws Exception {
        String versionId = "hd";
        String vid = objId + "_" + versionId;
        // Reads the raw head, so there is no deleted check and no title fill. A product without a
        // head record is a no-op.
        String vobj = pigeon.getFlexObjectFactory().getContent(vid);
        if (vobj == null) {
            return;
        }
        JSONObject headProduct = new JSONObject(vobj);
        // Attributes are merged by key. Keys in attrs replace existing ones, and all other
        // attributes are kept.
        JSONObject dynaAttrs = headProduct.getJSONObject("DynaAttrs");
        if (dynaAttrs == null) {
            dynaAttrs = new JSONObject();
        }
        Map attrsMap = attrs.getObjectMap();
        Iterator it = attrsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            // Every value in attrs must be a JSONObject, because the cast fails for any other
            // type.
            JSONObject value = (JSONObject) entry.getValue();
            dynaAttrs.put(key, value);
        }
        headProduct.put("DynaAttrs", dynaAttrs);
        // Rewrites the head in place with no new version, then queues indexing and fires
        // productUpdated.
        pigeon.getFlexObjectFactory().saveContent(vid, headProduct.toString());

        addIndexingQue(objId);
        //触发更新事件
        HashMap ctx = new HashMap();
        ctx.put("productId", objId);
        ctx.put("merchantId", headProduct.optString("merchantId"));
        AdvancedEventBus.fire("productUpdated", ctx);
    }

    //增加商品认证状态和发布状态noversion默认信息[只用在添加商品的时候调用]
    private void setDefaultState(JSONObject product, String certifyType, String userId) throws Exception {
        // Existing certify and publish logs are reused. Only new logs get the current user and
        // time.
        JSONObject noversionObj = ProductUtil.getNoversion(product);
        JSONObject certifyLog = noversionObj.optJSONObject("certifyLog");
        if (certifyLog == null) {
            certifyLog = new JSONObject();
            certifyLog.put("lastCertifyUserId", userId);
            certifyLog.put("lastCertifyTime", String.valueOf(System.currentTimeMillis()));
        }
        JSONObject publishLog = noversionObj.optJSONObject("publishLog");
        if (publishLog == null) {
            publishLog = new JSONObject();
            publishLog.put("lastModifyPublishStateUserId", userId);
            publishLog.put("lastModifyPublishStateTime", String.valueOf(System.currentTimeMillis()));
        }

        // New products always start with certifyState "-1", whatever the certify type.
        certifyLog.put("certifyState", "-1"); //认证状态标志位（-1：不需要认证）
        noversionObj.put("certifyLog", certifyLog);

        // Types "0", "1" and "2" all publish at once. For any other type, publishLog is not added,
        // so only an existing one from the input stays in noversion.
        if (certifyType.equals("0")) {
            publishLog.put("publishState", "1");  //此方式下添加的商品直接上架
            noversionObj.put("publishLog", publishLog);
        } else if (certifyType.equals("1")) {
            publishLog.put("publishState", "1"); //此方式下添加的商品直接上架
            noversionObj.put("publishLog", publishLog);
        } else if (certifyType.equals("2")) {
            publishLog.put("publishState", "1");  //此方式下添加的商品直接上架
            noversionObj.put("publishLog", publishLog);
        }

        product.put("noversion", noversionObj);
    }

    //获取有效发布时间配置
    public JSONObject getValidPublishTimes(){
        try {
            // Returns null if the stored "ProductValidPublishTimes" object cannot be read.
            return CommonTools.getObject("ProductValidPublishTimes",pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Deprecated
    public void noversionUpdatePanicBuy(String objId, String panicBuyId) throws Exception {
        //改head版本
        String versionId = "hd";
        String vid = objId + "_" + versionId;
        // The panic-buy id is written into both the head and the "<id>_cko" checkout copy, so both
        // copies agree.
        String vobj = pigeon.getFlexObjectFactory().getContent(vid);
        if (vobj == null) {
            return;
        }
        JSONObject headProduct = new JSONObject(vobj);
        JSONObject noversionObj = ProductUtil.getNoversion(headProduct);
        noversionObj.put("panicBuyId", panicBuyId);
        headProduct.put("noversion", noversionObj);
        pigeon.getFlexObjectFactory().saveContent(vid, headProduct.toString());

        //改cko版本
        JSONObject checkoutProduct = getCheckoutCopy(objId);
        // The checkout copy is updated only when one exists.
        if (checkoutProduct != null) {
            JSONObject checkoutNoversionObj = ProductUtil.getNoversion(checkoutProduct);
            checkoutNoversionObj.put("panicBuyId", panicBuyId);
            checkoutProduct.put("noversion", checkoutNoversionObj);
            String updateObjId = objId + "_" + "cko";
            pigeon.getFlexObjectFactory().saveContent(updateObjId, checkoutProduct.toString());

        }
        addIndexingQue(objId);
    }

    /**
     * @param objId
     * @param panicbuyId
     * @throws Exception
     * @deprecated
     */
    @Deprecated
    public void noversionSetPanicBuyIds(String objId, String panicbuyId, String type) throws Exception {
        //改head版本
        String versionId = "hd";
        String vid = objId + "_" + versionId;
        String vobj = pigeon.getFlexObjectFactory().getContent(vid);
        if (vobj == null) {
            return;
        }
        JSONObject headProduct = new JSONObject(vobj);
        JSONObject noversionObj = ProductUtil.getNoversion(headProduct);
        // The same add or delete is applied to the head and to the checkout copy. Unknown types
        // still rewrite both copies, without any change.
        if (type.equals("add")) {
            addPanicbuyId(noversionObj, panicbuyId);

        } else if (type.equals("delete")) {
            deletePanicbuyId(noversionObj, panicbuyId);
        }
        //改head版本
        headProduct.put("noversion", noversionObj);
        pigeon.getFlexObjectFactory().saveContent(vid, headProduct.toString());

        //改cko版本
        JSONObject checkoutProduct = getCheckoutCopy(objId);
        if (checkoutProduct != null) {
            JSONObject checkoutNoversionObj = ProductUtil.getNoversion(checkoutProduct);
            if (type.equals("add")) {
                addPanicbuyId(checkoutNoversionObj, panicbuyId);

            } else if (type.equals("delete")) {
                deletePanicbuyId(checkoutNoversionObj, panicbuyId);
            }
            checkoutProduct.put("noversion", checkoutNoversionObj);
            String updateObjId = objId + "_" + "cko";
            pigeon.getFlexObjectFactory().saveContent(updateObjId, checkoutProduct.toString());
        }

        addIndexingQue(objId);
    }

    @Deprecated
    private void addPanicbuyId(JSONObject noversionObj, String panicbuyId) throws Exception {
        // Changes noversionObj in place. Duplicates are caught with the same leading-comma check
        // as the group-buy list.
        String panicbuyIds = noversionObj.optString("panicbuyIds");
        if (StringUtils.isBlank(panicbuyIds)) {
            noversionObj.put("panicbuyIds", panicbuyId + ",");
        } else if (("," + panicbuyIds).indexOf("," + panicbuyId + ",") == -1) {
            panicbuyIds = panicbuyIds + panicbuyId + ",";
            noversionObj.put("panicbuyIds", panicbuyIds);
        }
    }

    /**
     * Writes back only when the id occurs in the list. Otherwise the field is left as it was.
     */
    private void deletePanicbuyId(JSONObject noversionObj, String panicbuyId) throws Exception {
        String panicbuyIds = noversionObj.optString("panicbuyIds");
        if (StringUtils.isNotBlank(panicbuyIds)) {
            if (panicbuyIds.indexOf(panicbuyId) != -1) {
                panicbuyIds = panicbuyIds.replaceAll(panicbuyId + ",", "");
                noversionObj.put("panicbuyIds", panicbuyIds);
            }
        }
    }

    //批量修改no-version数据
    public void batchUpdateNoVersionValues(String productId, JSONObject values) throws Exception {
        // Merges the values directly, with no indexing, no list dispatch and no events.
        noVersionObjectService.updateNoVersionObject(productId, values);
    }


    public String getAtomName(String userId, String objId, String date) {
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(objId)) {
            return null;
        }
        if (StringUtils.isBlank(date)) {
            long currTime = System.currentTimeMillis();
            date = DateUtil.getStringDate(currTime, "yyyyMMdd");
        }
        // Example: user "u1", product "p_5" and a blank date give "u1_p_5_" plus the current
        // yyyyMMdd. It returns null if the user or product id is blank.
        String name = userId + "_" + objId + "_" + date;
        return name;
    }

    public long getUserBuysCount(String name) {
        if (StringUtils.isBlank(name)) {
            return 0;
        }
        try {
            // If the read throws, the counter is created at 0 and 0 is returned.
            return pigeon.getAtom().get(name);
        } catch (Exception e) {
            try {
                setUserBuysCount(name, 0);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return 0;
    }

    public boolean setUserBuysCount(String name, int count) throws Exception {
        if (StringUtils.isBlank(name)) {
            return false;
        }
        return pigeon.getAtom().createAndSet(name, count);
    }

    public boolean updateUserBuysCount(String name, int count) throws Exception {
        boolean isOk = true;
        if (StringUtils.isBlank(name)) {
            return false;
        }
        try {
            // Integer.MIN_VALUE is passed as the comparison bound. If the call throws, the counter
            // is created with count as its value, so the first update for a name sets it to count.
            isOk = pigeon.getAtom().greaterAndInc(name, Integer.MIN_VALUE, count);
        } catch (Exception e) {
            try {
                isOk = setUserBuysCount(name, count);
            } catch (Exception e1) {
                isOk = false;
                e1.printStackTrace();
            }
        }
        return isOk;
    }

    /**
     * 更新商品促销标签
     *
     * @param objId
     * @param jPromotionLogo
     * @throws Exception
     */
    public void noversionUpdatePromotionLogo(String objId, JSONArray jPromotionLogo) throws Exception {
        // Stores the array, queues indexing, then fires productPromotionLogoUpdated with the same
        // array.
        noVersionObjectService.updateNoVersionObject(objId, "promotionLogo", jPromotionLogo);
        addIndexingQue(objId);

        //触发商品标签修改事件
        JSONObject jProduct = getProduct(objId);
        HashMap ctx = new HashMap();
        ctx.put("productId", objId);
        ctx.put("merchantId", jProduct.optString("merchantId"));
        ctx.put("promotionLogo", jPromotionLogo);
        AdvancedEventBus.fire("productPromotionLogoUpdated", ctx);
    }

    //已经购买商品的用户列表
    public void addAlreadyBuyUsers(String objId, String userId) throws Exception {
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(userId)) {
            return;
        }
        // The key uses the purchase time in seconds in reverse order, with the user id as objid,
        // in the list "<objId>_already_buy_user_list".
        long dateTime = System.currentTimeMillis();
        dateTime = dateTime / 1000; //转换成秒来处理
        //key前加入购买时间排序
        String key = CommonTools.getRevertComparableString(dateTime, 11);
        SortListObject sObj = new SortListObject();
        sObj.setObjid(userId);
        sObj.setKey(key);
        String listName = objId + "_already_buy_user_list";
        ISortList iSortList = getList(listName);
        iSortList.add(sObj);
    }

    //已经购买商品的用户列表
    public ISortList getAlreadyBuyUsers(String objId) throws Exception {
        if (StringUtils.isBlank(objId)) {
            return null;
        }
        String listName = objId + "_already_buy_user_list";
        return getList(listName);
    }

    //获取标准商品对应的子商品列表
    public ISortList getStandardProductChildrenList(String standardProductId) throws Exception {
        if (StringUtils.isBlank(standardProductId)) {
            return null;
        }
        // Example: "sp_1" gives the list "sp_1_standardProductChildrenList", where the child
        // product id is both key and objid.
        String listName = standardProductId + "_standardProductChildrenList";
        return getList(listName);
    }

    //添加商品id到标准商品的子商品列表
    public void add2StandardProductChildrenList(String standardProductId, String productId) {
        try {
            if (StringUtils.isBlank(standardProductId)) {
                return;
            }
            SortListObject sObj = new SortListObject();
            sObj.setObjid(productId);
            sObj.setKey(productId);
            ISortList iSortList = getStandardProductChildrenList(standardProductId);
            iSortList.add(sObj);
        } catch (Exception e) {
        }
    }

    /**
     * 加入商品认证价格列表
     *
     * @param productId  商品id
     * @param merchantId 商家id
     */
    public boolean add2PriceCertifyList(String productId, String merchantId) throws Exception {
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(merchantId)) {
            return false;
        }
        // The price-certify list is the column list "c_9901" of the merchant, so it is named
        // "<merchantId>_c_9901_Products". Both methods return false for blank arguments.
        ISortList iList = getList("c_9901", merchantId);
        SortListObject sObj = new SortListObject();
        sObj.setKey(productId);
        sObj.setObjid(productId);
        iList.add(sObj);

        return true;
    }

    /**
     * 从商品认证价格列表删除
     *
     * @param productId
     * @param merchantId
     * @return
     * @throws Exception
     */
    public boolean deleteFromPriceCertifyList(String productId, String merchantId) throws Exception {
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(merchantId)) {
            return false;
        }

        ISortList iList = getList("c_9901", merchantId);
        SortListObject sObj = new SortListObject();
        sObj.setKey(productId);
        sObj.setObjid(productId);
        iList.delete(sObj);

        return true;
    }

    /**
     * 获取商品认证价格列表
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    public ISortList getPriceCertifyList(String merchantId) throws Exception {
        if (StringUtils.isBlank(merchantId)) {
            return null;
        }

        return getList("c_9901", merchantId);
    }

    /**
     * 获取图片
     * @param jProduct
     * @return
     * @throws Exception
     */
    public List<Pic> getPics(JSONObject jProduct) throws Exception {
        List<Pic> result = new ArrayList<Pic>();
        JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
        if (dynaAttrs == null) {
            return result;
        }
        JSONObject attrValue = dynaAttrs.optJSONObject("attr_10000");
        if (attrValue != null) {
            // The pictures come from the "value" array of "attr_10000" in DynaAttrs.
            JSONArray picList = attrValue.getJSONArray("value");
            List<String> oriFileIds = new ArrayList<String>();
            for (int i = 0; i < picList.length(); i++) {
                JSONObject jPic = picList.optJSONObject(i);
                if (jPic == null) {
                    // A null placeholder keeps the id positions aligned, and the lookup is asked
                    // to keep nulls too.
                    oriFileIds.add(null);
                } else {
                    oriFileIds.add(jPic.optString("id"));
                }
            }
            //获取原始对象文件
            List<JSONObject> allOriFiles = IsoneBaseEngine.fileService.getListDataByIds(oriFileIds, true);
            for (int i = 0; i < allOriFiles.size(); i++) {
                Pic pic = new Pic();
                JSONObject jFile = allOriFiles.get(i);
                // Files that were not found are skipped, so the result can be shorter than the
                // picture array.
                if (jFile == null) {
                    //do nothing
                } else {
                    String pigeonFileId = jFile.optString("fileId");
                    pic.setFileId(pigeonFileId);
                    //获取水印文件
                    if (jFile.optJSONObject("relFile_wm") != null) {
                        JSONObject jRelFile_wm = jFile.optJSONObject("relFile_wm");
                        pic.setWatermarkFileId(jRelFile_wm.optString("fileId"));

                    }
                    result.add(pic);
                }
            }
        }
        if(result.size() > 0) {//加入logo
            // The first Pic bean is stored as a JSONObject under "logo". getLogoOfProducts stores
            // a URL string under the same key.
            jProduct.put("logo", new JSONObject(result.get(0)));
        }
        return result;
    }

    /** 获取商品第一张图片作为logo
     * @param products
     * @param spec
     * @throws Exception
     */
    public void getLogoOfProducts(List<JSONObject> products, String spec) throws Exception {
        List<String> fileIds = new ArrayList<String>();
        List<Integer> posList = new ArrayList<Integer>();
        List<String> logos = new ArrayList<String>();
        // Collects only the first picture of each product, and posList records the product index
        // for each file. Example: if only product 1 has pictures, fileIds is [f] and posList is
        // [1].
        for(int i=0; i<products.size(); i++) {
            JSONObject jProduct = products.get(i);
            JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
            if (dynaAttrs != null) {
                JSONObject attrValue = dynaAttrs.optJSONObject("attr_10000");
                if (attrValue != null) {
                    JSONArray picList = attrValue.getJSONArray("value");
                    if(picList != null && picList.length() > 0) {
                        try {
                            fileIds.add(picList.getJSONObject(0).optString("id"));
                            posList.add(i);
                        }catch (Exception e){

                        }

                    }
                }
            }
        }
        // One batch lookup for all products. keepNull true keeps the results aligned with posList.
        List<JSONObject> allFiles = IsoneBaseEngine.fileService.getListDataByIds(fileIds, true);
        for(int i=0; i<allFiles.size(); i++) {
            JSONObject jFile = allFiles.get(i);
            if(jFile != null) {
                String fileId = jFile.optString("fileId");
                String logo = IsoneBaseEngine.fileService.getRelatedUrl(fileId, spec);
                // Maps the file result back to its product, and a missing file leaves that product
                // without a logo.
                int pos = posList.get(i);
                JSONObject jProduct = products.get(pos);
                jProduct.put("logo", logo);
            }
        }
    }

    /** 获取商品多张图片
     * @param products
     * @param spec
     * @throws Exception
     */
    public void getLogosOfProducts(List<JSONObject> products, String spec) throws Exception {
        for(int i=0; i<products.size(); i++) {
            // Looks up each product's files in a separate call. Products without pictures get no
            // "logos" key.
            List<String> fileIds = new ArrayList<String>();
            JSONObject jProduct = products.get(i);
            JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
            if (dynaAttrs != null) {
                JSONObject attrValue = dynaAttrs.optJSONObject("attr_10000");
                if (attrValue != null) {
                    JSONArray picList = attrValue.getJSONArray("value");
                    if(picList != null && picList.length() > 0) {
                        for(int j=0; j<picList.length(); j++) {
                            fileIds.add(picList.getJSONObject(j).optString("id"));
                        }
                        // Only files that were found produce URLs, so "logos" can hold fewer
                        // entries than there are pictures.
                        List<JSONObject> allFiles = IsoneBaseEngine.fileService.getListDataByIds(fileIds, true);
                        List<String> logos = new ArrayList<String>();
                        for(int k=0; k<allFiles.size(); k++) {
                            JSONObject jFile = allFiles.get(k);
                            if(jFile != null) {
                                String fileId = jFile.optString("fileId");
                                String logo = IsoneBaseEngine.fileService.getRelatedUrl(fileId, spec);
                                logos.add(logo);
                            }
                        }
                        //增加logos字段
                        jProduct.put("logos", logos);
                    }
                }
            }
        }
    }

    @Override
    public JSONObject getDefaultConfig() throws Exception {
        JSONObject jExportCheckBoxConfig_Default = null;
        try {
            // Returns null if the stored "ProductExportCheckBoxConfig_Default" object cannot be
            // read.
            jExportCheckBoxConfig_Default = CommonTools.getObject("ProductExportCheckBoxConfig_Default", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jExportCheckBoxConfig_Default;
    }

}
