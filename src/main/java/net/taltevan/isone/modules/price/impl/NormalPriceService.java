/*
 * Stores prices as versioned JSON objects. The current head of each price lives in the pigeon flex
 * store under its id plus "_hd", and checked-out copies are read under its id plus "_cko".
 * Creation and update write the head, record a version through
 * IsoneBaseEngine.directVersionService and fire events on AdvancedEventBus. Checkout, checkin and
 * versioned reads go through the injected versioned-object service. New prices are also indexed in
 * one global sorted list keyed by creation time. Beside prices, the class keeps a per-merchant
 * product price scale and reads named configuration objects.
 */
package net.taltevan.isone.modules.price.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.price.IPriceService;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.versionobject.IVersionedObjectService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 价格管理
 */
public class NormalPriceService implements IPriceService {
    IPigeonEngine pigeon;

    public IResourceLock getLocker() {
        return locker;
    }

    public void setLocker(IResourceLock locker) {
        this.locker = locker;
    }

    public IVersionedObjectService getVersionObjectService() {
        return versionObjectService;
    }

    public void setVersionObjectService(IVersionedObjectService versionObjectService) {
        this.versionObjectService = versionObjectService;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    IVersionedObjectService versionObjectService;


    IResourceLock locker;


    /**
     * Returns false without changing anything when the price is already checked out. Otherwise it
     * checks the price out for the user against versionId and returns true.
     */
    public boolean checkout(String priceId, String userId, String merchantId, String versionId) throws Exception {
        if (versionObjectService.isCheckedOut(priceId)) {
            return false;
        }

        versionObjectService.checkOut(priceId, userId, versionId);
        return true;
    }

    public boolean isCheckedOut(String priceId) throws Exception {
        return versionObjectService.isCheckedOut(priceId);

    }

    /**
     * Returns null unless the price is currently checked out.
     */
    public JSONObject getCheckoutCopy(String priceId, String userId, String merchantId) throws Exception {
        if (!versionObjectService.isCheckedOut(priceId)){
            return null;
        }
        return versionObjectService.getCheckedOutCopy(priceId);

    }

    /**
     * Returns the head copy as held by the versioned-object service; the two-argument form below
     * reads one stored version instead.
     */
    public JSONObject getPrice(String priceId) throws Exception {
        return versionObjectService.getHeadCopy(priceId);
    }

    public JSONObject getPrice(String priceId, String versionId) throws Exception {
        return versionObjectService.getObject(priceId, versionId);
    }

    public ISortList getAllVersions(String priceId) throws Exception {
        return versionObjectService.getAllVersions(priceId);
    }

    /**
     * Mutates jPrice in place and returns the bare price id. An existing "id" is reused, otherwise
     * one is generated. With counter 42 the id is "price_42", the document's "id" becomes
     * "price_42_hd" and "objId" keeps "price_42". fromVersionId is empty because this is the first
     * version.
     */
    public String addPrice(JSONObject jPrice, String userId, String merchantId, boolean notCheckin) throws Exception {
        String priceId = jPrice.optString("id");
        if (StringUtils.isBlank(priceId)) {
            priceId = getNewId();
        }
        long currentTime = System.currentTimeMillis();

        String _vid = priceId + "_hd";
        jPrice.put("id", _vid);
        jPrice.put("objId", priceId);
        jPrice.put("createUserId", userId);
        jPrice.put("createTime", String.valueOf(currentTime));
        jPrice.put("dateTime", String.valueOf(currentTime));
        jPrice.put("fromVersionId","");
        jPrice.put("_v", IsoneBaseEngine.directVersionService.getVersionId());
        jPrice.put("lastModifyUserId", userId);
        jPrice.put("lastModifyTime", String.valueOf(currentTime));

        // Product snapshots are attached before saving, so both the head content and the recorded
        // version carry them.
        savePriceVersionSku(jPrice);

        pigeon.getFlexObjectFactory().saveContent(_vid, jPrice.toString());
        IsoneBaseEngine.directVersionService.addVersionObject(jPrice, userId);

        //add to Price list
        SortListObject slo = new SortListObject();
        // The list key is built from seconds, not milliseconds: 12,345 ms becomes 12 before
        // conversion.
        currentTime = currentTime / 1000L;
        slo.setObjid(priceId);
        slo.setKey(CommonTools.getRevertComparableString(currentTime, 11));
        getPriceList().add(slo);

        // When notCheckin is true, the price is still saved and listed, but no priceAdded event
        // fires.
        if(!notCheckin)
        {
            HashMap ctx = new HashMap();
            ctx.put("merchantId", merchantId);
            ctx.put("priceId", priceId);
            ctx.put("productId",jPrice.optString("productId"));
            AdvancedEventBus.fire("priceAdded", ctx);
        }

        return priceId;
    }

    /**
     * Copies the product's SKU set and custom standard value into the price. Nothing is added when
     * the product is not found. A null snapshot leaves any earlier value in jPrice in place, so an
     * update can keep the old one.
     */
    private void savePriceVersionSku(JSONObject jPrice) throws Exception
    {
        String productId = jPrice.optString("productId");
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if(jProduct != null)
        {
            JSONObject versionSku = IsoneModulesEngine.pskuService.getProductSku(productId);
            if(versionSku != null)
            {
                jPrice.put("versionSku", versionSku);
            }

            JSONObject customStandardValue = ProductUtil.getCustomStandardValue(jProduct);
            if(customStandardValue != null)
            {
                jPrice.put("versionCustomStandardValue", customStandardValue);
            }
        }
    }

    /**
     * priceChangeBefore receives the price text as passed in. The same context map is fired again
     * as priceChanged, so its "price" entry still holds that pre-update text rather than the saved
     * document.
     */
    public void updatePrice(String priceId, JSONObject jPrice, String userId, String merchantId, boolean notCheckin) throws Exception {
        HashMap ctx = new HashMap();
        ctx.put("merchantId", merchantId);
        ctx.put("price", jPrice.toString());
        ctx.put("priceId", priceId);
        ctx.put("productId", jPrice.optString("productId"));
        AdvancedEventBus.fire("priceChangeBefore",ctx);

        long curTime = System.currentTimeMillis();
        jPrice.put("dateTime", String.valueOf(curTime));
        // This must run before _v is replaced. The incoming version id becomes fromVersionId,
        // which chains the new version to the one it was edited from.
        jPrice.put("fromVersionId", jPrice.optString("_v"));
        jPrice.put("_v",IsoneBaseEngine.directVersionService.getVersionId());
        savePriceVersionSku(jPrice);
        // The head key is built from the priceId argument, not from the document's "id" field.
        String vid = priceId + "_hd";
        pigeon.getFlexObjectFactory().saveContent(vid, jPrice.toString());
        IsoneBaseEngine.directVersionService.addVersionObject(jPrice, userId);

        AdvancedEventBus.fire("priceChanged", ctx);
    }

    /**
     * priceChanged fires whatever checkin returns, and productId is read from the head as it
     * stands after checkin.
     */
    public boolean checkin(String priceId, String userId, String merchantId) throws Exception {
        boolean result = versionObjectService.checkin(priceId, userId);

        JSONObject jPrice = getPrice(priceId);
        HashMap ctx = new HashMap();
        ctx.put("merchantId", merchantId);
        ctx.put("priceId", priceId);
        ctx.put("productId",jPrice.optString("productId"));
        AdvancedEventBus.fire("priceChanged", ctx);

        return result;
    }

    /**
     * Unlike the three-argument form, this does not ask whether the price is checked out; it only
     * rejects a blank id.
     */
    public JSONObject getCheckoutCopy(String objId) throws Exception {
        if (StringUtils.isBlank(objId)) {
            return null;
        }

        JSONObject checkoutCopy = versionObjectService.getCheckedOutCopy(objId);

        return checkoutCopy;
    }

    public String getNewId() throws Exception {
        return "price_" + pigeon.getIdGenerator().getId("Price");

    }

    /**
     * Price value ids come from their own "PriceValue" counter, separate from the one that numbers
     * prices.
     */
    public String getPriceValueId() throws Exception {
        return "pricev_" + pigeon.getIdGenerator().getId("PriceValue");
    }

    public String getProductPriceScaleId(String merchantId) {
        return merchantId + "_ProductPriceScale";
    }

    /**
     * Keeps one scale per merchant. Each save replaces the whole document and stamps
     * lastModifyUserId and lastModifyTime.
     */
    public void saveProductPriceScale(JSONObject jProductPriceScale, String userId, String merchantId) throws Exception {
        String id = this.getProductPriceScaleId(merchantId);
        jProductPriceScale.put("lastModifyUserId", userId);
        jProductPriceScale.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jProductPriceScale.toString());

    }

    /**
     * Returns null when no scale has been saved for the merchant.
     */
    public JSONObject getProductPriceScale(String merchantId) throws Exception {
        String id = this.getProductPriceScaleId(merchantId);
        String s = pigeon.getFlexObjectFactory().getContent(id);

        JSONObject jResult = null;
        if (StringUtils.isBlank(s)) {
            jResult = null;
        } else {
            jResult = new JSONObject(s);
        }

        return jResult;
    }

    /**
     * Any exception from the lookup is printed and swallowed, so callers get null when loading
     * fails.
     */
    public JSONObject getEntityTypes() {
        JSONObject jPriceEntityTypes = null;
        try {
            jPriceEntityTypes = CommonTools.getObject("PriceEntityTypes", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jPriceEntityTypes;
    }


    /**
     * Same handling as getEntityTypes: a failure prints the stack trace and yields null.
     */
    public JSONObject getMoneyTypes() {
        JSONObject jMoneyTypes = null;
        try {
            jMoneyTypes = CommonTools.getObject("MoneyTypes", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jMoneyTypes;
    }


    /**
     * Same handling as getEntityTypes: a failure prints the stack trace and yields null.
     */
    public JSONObject getOtherEntities() {

        JSONObject jOtherEntities = null;
        try {
            jOtherEntities = CommonTools.getObject("OtherEntities", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jOtherEntities;

    }


    /**
     * Same handling as getEntityTypes: a failure prints the stack trace and yields null.
     */
    public JSONObject getPriceTypesConfigDefault() {
        JSONObject jPriceTypesConfig_Default = null;
        try {
            jPriceTypesConfig_Default = CommonTools.getObject("PriceTypesConfig_Default", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jPriceTypesConfig_Default;

    }

    /**
     * An empty list short-circuits to an empty Vector. Otherwise the entries' object ids are
     * loaded as price heads.
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }

        List<String> objIds = Util.getIds(sortList);

        return getListDataByIds(objIds, keepNull);
    }

    /**
     * Each id gets "_hd" appended so the head is read. Blank content becomes a null entry when
     * keepNull is true and is dropped otherwise. For ids a, b, c with b blank, the result is [A,
     * null, C] or [A, C].
     */
    public List<JSONObject> getListDataByIds(List<String> priceIds, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (priceIds.size() == 0) {
            return result;
        }
        List<String> objIds = new Vector<String>();
        for (String objId : priceIds) {
            objIds.add(objId + "_" + "hd");
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    /**
     * Works the same way as getListDataByIds, but reads checkout copies under the "_cko" suffix.
     */
    public List<JSONObject> getCheckoutCopyList(List<String> priceIds, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (priceIds.size() == 0) {
            return result;
        }
        List<String> ckoIds = new Vector<String>();
        for (String objId : priceIds) {
            ckoIds.add(objId + "_" + "cko");
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ckoIds);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    /**
     * This is the single list that addPrice inserts into, shared by every merchant.
     */
    public ISortList getPriceList() throws Exception {
        return pigeon.getListFactory().getList("all_price_list", true);
    }

}
