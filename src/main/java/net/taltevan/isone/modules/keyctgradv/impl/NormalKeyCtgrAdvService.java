package net.taltevan.isone.modules.keyctgradv.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.keyctgradv.IKeyCtgrAdvService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the implementation of IKeyCtgrAdvService.
 */
public class NormalKeyCtgrAdvService implements IKeyCtgrAdvService {

    /**
     * All state lives in this engine. Named lists index ads by merchant, product category and
     * status, and flex objects hold each ad's JSON under its id. It must be set before any method
     * runs.
     */
    IPigeonEngine pigeonEngine;

    public IPigeonEngine getPigeonEngine() {
        return pigeonEngine;
    }

    public void setPigeonEngine(IPigeonEngine pigeonEngine) {
        this.pigeonEngine = pigeonEngine;
    }

    private String getNewKCAId() throws Exception {
        // Ids take the form keyCtgrAdv_ followed by the generator's next id, and the same string
        // is the flex object key of the ad.
        return "keyCtgrAdv_" + pigeonEngine.getIdGenerator().getId("keyCtgrAdv");
    }

    /**
     * Every list entry is addressed by this id and key pair. Removals rebuild the pair, so the key
     * given on delete has to equal the one given on add: "KEY_DEFAULT", "BLACKMARK", a padded
     * price or a yyyyMMdd day string.
     */
    private SortListObject produceSortListObject(String sobjId, String sobjKey) {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(sobjId);
        sobj.setKey(sobjKey);
        return sobj;
    }

    /**
     * Get the clicked IPs for key category advertisements
     *
     * @return
     * @throws Exception
     */
    @Override
    public String getKCAClickedIPsObject() throws Exception {
        return pigeonEngine.getFlexObjectFactory().getContent("kcaClickedIPs");
    }

    /**
     * Save the clicked IPs for key category advertisements
     *
     * @param value
     * @throws Exception
     */
    @Override
    public void updateKCAClickedIPsObject(String value) throws Exception {
        pigeonEngine.getFlexObjectFactory().saveContent("kcaClickedIPs", value);
    }

    /**
     * get keyCtgrAdv merchants list
     *
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getAllKCAMerList() throws Exception {
        return pigeonEngine.getListFactory().getList("keyCtgrAdvMerList", true);
    }

    /**
     * remove from key category advertisement merchants list
     *
     * @param merchantId
     * @throws Exception
     */
    private void removeFromAllKCAMerLIst(String merchantId) throws Exception {
        ISortList slist = getAllKCAMerList();
        if (slist != null) {
            slist.delete(produceSortListObject(merchantId, "KEY_DEFAULT"));
        }
    }

    /**
     * Get key category advertisement list
     *
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getAllKCAList() throws Exception {
        return pigeonEngine.getListFactory().getList("keyCtgrAdvList", true);
    }

    /**
     * Remove from all key category advertisement list
     *
     * @param kcaId
     * @throws Exception
     */
    private void removeFromAllKCAList(String kcaId) throws Exception {
        ISortList slist = getAllKCAList();
        if (slist != null) {
            slist.delete(produceSortListObject(kcaId, "KEY_DEFAULT"));
        }
    }

    /**
     * Get product category's  ordered merchants list
     *
     * @param productCtgrId
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getPCAllMerList(String productCtgrId) throws Exception {
        // Each entry pairs a merchant id with that merchant's padded price as key.
        return pigeonEngine.getListFactory().getList("keyCtgrAdvOrderedMerList_" + productCtgrId, true);
    }

    /**
     * Remove from product category ordered merchant list
     *
     * @param productCtgrId
     * @param merchantId
     * @param selfDefPrice
     * @throws Exception
     */
    @Override
    public void removeFromPCAllMerList(String productCtgrId, String merchantId, String selfDefPrice) throws Exception {
        ISortList slist = getPCAllMerList(productCtgrId);
        if (slist != null) {
            // The key is padded here, and callers already pass a padded price. Since a
            // 20-character key comes back unchanged, the result is the same either way. The price
            // must be the one used when the entry was added.
            slist.delete(produceSortListObject(merchantId, constructPCMerKey(selfDefPrice)));
        }
    }

    /**
     * merchant key category advertisement list
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getMerAllKCAList(String merchantId) throws Exception {
        return pigeonEngine.getListFactory().getList("keyCtgrAdvList_" + merchantId, true);
    }

    /**
     * remove from merchant key category advertisement lists
     *
     * @param merchantId
     * @param kcaId
     * @throws Exception
     */
    private void removeFromMerAllKCAList(String merchantId, String kcaId) throws Exception {
        ISortList slist = getMerAllKCAList(merchantId);
        if (slist != null) {
            slist.delete(produceSortListObject(kcaId, "KEY_DEFAULT"));
        }
    }

    /**
     * Get day records id list
     *
     * @param merchantId
     * @param kcaId
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getClickedRecordsList(String merchantId, String kcaId) throws Exception {
        // Entries are day record ids keyed by their yyyyMMdd day.
        return pigeonEngine.getListFactory().getList("keyCtgrAdvCostRecords_" + merchantId + "_" + kcaId, true);
    }

    /**
     * remove from day records id list
     *
     * @param merchantId
     * @param kcaId
     * @throws Exception
     */
    private void removeAllFromClickedRecordsList(String merchantId, String kcaId) throws Exception {
        ISortList slist = pigeonEngine.getListFactory().getList("keyCtgrAdvCostRecords_" + merchantId + "_" + kcaId, true);
        // Entries are copied out with getRange first, so deleting each one does not disturb the
        // loop.
        List<SortListObject> list = slist.getRange(0, (int) slist.getSize());
        for (SortListObject sobj : list) {
            slist.delete(sobj);
        }
    }

    /**
     * judge if a day records id is existed in day records id list
     *
     * @param merchantId
     * @param kcaId
     * @param dayRecId
     * @return
     * @throws Exception
     */
    public boolean isExistedInClickedRecordsList(String merchantId, String kcaId, String dayRecId) throws Exception {
        // Scans the whole list. Null entries met before a match are deleted on the way, and a
        // match returns at once.
        ISortList slist = pigeonEngine.getListFactory().getList("keyCtgrAdvCostRecords_" + merchantId + "_" + kcaId, true);
        List<SortListObject> list = slist.getRange(0, (int) slist.getSize());
        for (SortListObject sobj : list) {
            if (sobj != null && sobj.getObjid().equals(dayRecId)) {
                return true;
            }
            if (sobj == null) {
                slist.delete(sobj);
            }
        }
        return false;
    }

    /**
     * Get key category advertisement blacklist
     *
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getBlacklist() throws Exception {
        return pigeonEngine.getListFactory().getList("keyCtgrAdvBlacklist", true);
    }

    /**
     * Add to key category advertisement blacklist
     *
     * @param merchantId
     * @throws Exception
     */
    @Override
    public void addToBlacklist(String merchantId) throws Exception {
        // Blacklist entries use the key BLACKMARK, which removeFromBlacklist must match. Adding a
        // merchant also clears that merchant's effective ads.
        getBlacklist().add(produceSortListObject(merchantId, "BLACKMARK"));

        //clear merchant all effective key category advertisement when add to blacklist
        clearEffectiveKCAs(merchantId);
    }

    /**
     * Remove from key category advertisement blacklist
     *
     * @param merchantId
     * @throws Exception
     */
    @Override
    public void removeFromBlacklist(String merchantId) throws Exception {
        ISortList slist = getBlacklist();
        if (slist != null) {
            slist.delete(produceSortListObject(merchantId, "BLACKMARK"));
        }
    }

    /**
     * Get merchant's key category advertisement product category ids list
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getMerAllPCList(String merchantId) throws Exception {
        return pigeonEngine.getListFactory().getList("keyCtgrAdvMerPCsList_" + merchantId, true);
    }

    /**
     * Romove from merchant's key category advertisement product category ids list
     *
     * @param pcId
     * @param merchantId
     * @throws Exception
     */
    public void removeFromMerAllPCList(String pcId, String merchantId) throws Exception {
        ISortList slist = getMerAllPCList(merchantId);
        if (slist != null) {
            slist.delete(produceSortListObject(pcId, "KEY_DEFAULT"));
        }
    }

    /**
     * Judge if a product ctgr id is existed in merchant's key category advertisement product category ids list
     *
     * @param merchantId
     * @param pcId
     * @return
     * @throws Exception
     */
    public boolean isExistedInMerAllPCList(String merchantId, String pcId) throws Exception {
        ISortList slist = pigeonEngine.getListFactory().getList("keyCtgrAdvMerPCsList_" + merchantId, true);
        List<SortListObject> list = slist.getRange(0, (int) slist.getSize());
        for (SortListObject sobj : list) {
            if (sobj != null && sobj.getObjid().equals(pcId)) {
                return true;
            }
            if (sobj == null) {
                slist.delete(sobj);
            }
        }
        return false;
    }

    /**
     * Get effective key category advertisement list
     *
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getAllEffectiveKCA() throws Exception {
        return pigeonEngine.getListFactory().getList("keyCtgrAdvAllEffectiveKCAList", true);
    }

    /**
     * Remove from effective key category advertisement list
     *
     * @param kcaId
     * @throws Exception
     */
    public void removeFromAllEffectiveKCA(String kcaId) throws Exception {
        ISortList slist = getAllEffectiveKCA();
        if (slist != null) {
            slist.delete(produceSortListObject(kcaId, "KEY_DEFAULT"));
        }
    }

    /**
     * clear all effective key category advertisement list
     *
     * @throws Exception
     */
    public void removeAllFromAllEffectiveKCA() throws Exception {
        ISortList slist = pigeonEngine.getListFactory().getList("keyCtgrAdvAllEffectiveKCAList", true);
        List<SortListObject> list = slist.getRange(0, (int) slist.getSize());
        for (SortListObject sobj : list) {
            slist.delete(sobj);
        }
    }

    /**
     * Get all in-effective key category advertisement list
     *
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getAllInEffectiveKCA() throws Exception {
        return pigeonEngine.getListFactory().getList("keyCtgrAdvAllInEffectiveKCAList", true);
    }

    /**
     * Remove from all in-effective key category advertisement list
     *
     * @param kcaId
     * @throws Exception
     */
    public void removeFromAllInEffectiveKCA(String kcaId) throws Exception {
        ISortList slist = getAllInEffectiveKCA();
        if (slist != null) {
            slist.delete(produceSortListObject(kcaId, "KEY_DEFAULT"));
        }
    }

    /**
     * Get merchant's all effective key category advertisement list
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getMerAllEffectiveKCA(String merchantId) throws Exception {
        return pigeonEngine.getListFactory().getList("keyCtgrAdvMerAllEffectiveKCAList_" + merchantId, true);
    }

    /**
     * Remove from merchant's all effective key category advertisement list
     *
     * @param merchantId
     * @param kcaId
     * @throws Exception
     */
    public void removeFromMerAllEffectiveKCA(String merchantId, String kcaId) throws Exception {
        ISortList slist = getMerAllEffectiveKCA(merchantId);
        if (slist != null) {
            slist.delete(produceSortListObject(kcaId, "KEY_DEFAULT"));
        }
    }

    /**
     * Clear merchant's all effective key category advertisement list
     *
     * @param merchantId
     * @throws Exception
     */
    public void removeAllFromMerAllEffectiveKCA(String merchantId) throws Exception {
        ISortList slist = pigeonEngine.getListFactory().getList("keyCtgrAdvMerAllEffectiveKCAList_" + merchantId, true);
        List<SortListObject> list = slist.getRange(0, (int) slist.getSize());
        for (SortListObject sobj : list) {
            slist.delete(sobj);
        }
    }

    /**
     * Get merchant's all in-effective key category advertisement list
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getMerAllInEffectiveKCA(String merchantId) throws Exception {
        return pigeonEngine.getListFactory().getList("keyCtgrAdvMerAllInEffectiveKCAList_" + merchantId, true);
    }

    /**
     * Remove from merchant's all in-effective key category advertisement list
     *
     * @param merchantId
     * @param kcaId
     * @throws Exception
     */
    public void removeFromMerAllInEffectiveKCA(String merchantId, String kcaId) throws Exception {
        ISortList slist = getMerAllInEffectiveKCA(merchantId);
        if (slist != null) {
            slist.delete(produceSortListObject(kcaId, "KEY_DEFAULT"));
        }
    }

    /**
     * Get product category's ordered key category advertisement list
     *
     * @param productCtgrId
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getPCOrderedKCA(String productCtgrId) throws Exception {
        return pigeonEngine.getListFactory().getList("keyCtgrAdvPCOrderedKCAList_" + productCtgrId, true);
    }

    /**
     * Remove from product category's key category advertisement list
     *
     * @param productCtgrId
     * @param kcaId
     * @param selfDefPrice
     * @throws Exception
     */
    @Override
    public void removeFromPCOrderedKCA(String productCtgrId, String kcaId, String selfDefPrice) throws Exception {
        ISortList slist = getPCOrderedKCA(productCtgrId);
        if (slist != null) {
            // Unlike removeFromPCAllMerList, the key is used as given, so callers must pass the
            // same padded price used at add time.
            slist.delete(produceSortListObject(kcaId, selfDefPrice));
        }
    }

    /**
     * Get all product category which has key category advertisement list
     *
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getAllKCAPC() throws Exception {
        return pigeonEngine.getListFactory().getList("keyCtgrAdvPCList", true);
    }

    /**
     * Remove from the product categroy key category advertisement list
     *
     * @param productCtgrId
     * @throws Exception
     */
    public void removeFromAllKCAPC(String productCtgrId) throws Exception {
        ISortList slist = getAllKCAPC();
        if (slist != null) {
            slist.delete(produceSortListObject(productCtgrId, "KEY_DEFAULT"));
        }
    }

    private boolean isPCUsedByOtherKCA(String productCtgrId, String kcaId) throws Exception {
        ISortList slist = getAllKCAList();
        List<SortListObject> list = slist.getRange(0, (int) slist.getSize());
        for (SortListObject sobj : list) {
            if (sobj != null && !kcaId.equals(sobj.getObjid())) {
                JSONObject kcaJ = getKeyCtgrAdv(sobj.getObjid());
                if (kcaJ != null && productCtgrId.equals(kcaJ.optString("productCtgrId"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Add key category advertisement controller
     *
     * @param jsonobj
     * @param deposit
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject addKeyCtgrAdv(JSONObject jsonobj, JSONObject deposit) throws Exception {
        JSONObject targetRec = new JSONObject();
        // The id is drawn before the null and duplicate checks, so a rejected call still consumes
        // one id from the generator.
        String newKCAId = getNewKCAId();
        try {
            if (jsonobj == null) {
                targetRec.put("targetId", "NG");
                targetRec.put("operationState", "PN");
                targetRec.put("attachMessage", "Argument is null!");
                return targetRec;
            }
            // Allows one ad per merchant and product category; the merchant's category list is the
            // registry checked here.
            if (isExistedInMerAllPCList(jsonobj.optString("merchantId"), jsonobj.optString("productCtgrId"))) {
                targetRec.put("targetId", "NG");
                targetRec.put("operationState", "KE");
                targetRec.put("attachMessage", "Key category advertisement is already existed in this product category!");
                return targetRec;
            }
            // Must be set before the list updates, because the in-effective branch reads the id
            // back from jsonobj.
            jsonobj.put("id", newKCAId);
            try {
                // Only a UC request is judged against the deposit. Any other status, including a
                // missing one, goes to the in-effective lists.
                if (jsonobj.optString("udcStatus").equals("UC")) {
                    JSONObject depositj = depositJudger(deposit);
                    if (depositj.optString("depositState").equals("SC")) {
                        // UP CARRIAGE
                        removeFromPCAllMerList(jsonobj.optString("productCtgrId"), jsonobj.optString("merchantId"), constructPCMerKey(jsonobj.optString("selfDefPrice")));
                        // The matching removal just above uses the same incoming price, so this
                        // leaves a single entry for the merchant at that price.
                        getPCAllMerList(jsonobj.optString("productCtgrId")).add(produceSortListObject(jsonobj.optString("merchantId"), constructPCMerKey(jsonobj.optString("selfDefPrice"))));
                        getPCOrderedKCA(jsonobj.optString("productCtgrId")).add(produceSortListObject(newKCAId, constructPCMerKey(jsonobj.optString("selfDefPrice"))));
                        getAllEffectiveKCA().add(produceSortListObject(newKCAId, "KEY_DEFAULT"));
                        getMerAllEffectiveKCA(jsonobj.optString("merchantId")).add(produceSortListObject(newKCAId, "KEY_DEFAULT"));

                        targetRec.put("depositState", "SC");
                        targetRec.put("depositMsg", "Succeed!");
                    } else if (depositj.optString("depositState").equals("DNE")) {
                        // DNE and DBAP put the ad in neither the effective nor the in-effective
                        // lists, but still fall through to the general list updates and the save.
                        targetRec.put("depositState", "DNE");
                        targetRec.put("depositMsg", "Deposit not enough, please charge in time!");
                    } else if (depositj.optString("depositState").equals("DBAP")) {
                        targetRec.put("depositState", "DBAP");
                        targetRec.put("depositMsg", "Deposit is below alarm price!");
                    } else {
                        targetRec.put("targetId", "NG");
                        targetRec.put("depositState", "DOF");
                        targetRec.put("attachMessage", "Deposit judgement operation FAILED!");
                        return targetRec;
                    }
                } else {
                    // just add to in-effective list
                    getAllInEffectiveKCA().add(produceSortListObject(jsonobj.optString("id"), "KEY_DEFAULT"));
                    getMerAllInEffectiveKCA(jsonobj.optString("merchantId")).add(produceSortListObject(jsonobj.optString("id"), "KEY_DEFAULT"));
                    targetRec.put("depositState", "");
                    targetRec.put("depositMsg", "Succeed!");
                }

                // update other lists
                removeFromAllKCAMerLIst(jsonobj.optString("merchantId"));
                // Deleting first leaves the merchant listed once however many ads it adds. The
                // all-categories list below follows the same pattern.
                getAllKCAMerList().add(produceSortListObject(jsonobj.optString("merchantId"), "KEY_DEFAULT"));
                getAllKCAList().add(produceSortListObject(newKCAId, "KEY_DEFAULT"));
                getMerAllKCAList(jsonobj.optString("merchantId")).add(produceSortListObject(newKCAId, "KEY_DEFAULT"));
                getMerAllPCList(jsonobj.optString("merchantId")).add(produceSortListObject(jsonobj.optString("productCtgrId"), "KEY_DEFAULT"));
                removeFromAllKCAPC(jsonobj.optString("productCtgrId"));
                getAllKCAPC().add(produceSortListObject(jsonobj.optString("productCtgrId"), "KEY_DEFAULT"));
            } catch (Exception e) {
                // Any failure in the list updates returns LUF before the record is saved. Lists
                // already updated are not undone.
                e.printStackTrace();
                targetRec.put("targetId", "NG");
                targetRec.put("operationState", "LUF");
                targetRec.put("attachMessage", "Udate relative lists FAILED, while operating add operation.");
                return targetRec;
            }
            // The record is saved under the generated id only after every list update has
            // succeeded.
            pigeonEngine.getFlexObjectFactory().saveContent(newKCAId, jsonobj.toString());
            targetRec.put("targetId", newKCAId);
            targetRec.put("operationState", "SC");
            targetRec.put("attachMessage", "Add a new key category advertisement succeed!");
            return targetRec;

        } catch (Exception e) {
            // Covers failures outside the list updates, such as the duplicate check or the final
            // save.
            e.printStackTrace();
            targetRec.put("targetId", "NG");
            targetRec.put("operationState", "FL");
            targetRec.put("attachMessage", "Add a new key category advertisement FAILED!");
            return targetRec;
        }
    }

    /**
     * Update key category advertisement Controller
     *
     * @param jsonobj
     * @param deposit
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject updateKeyCtgrAdv(JSONObject jsonobj, JSONObject deposit) throws Exception {
        JSONObject targetRec = new JSONObject();
        String objId = "";
        try {
            objId = jsonobj.optString("id");
            // optString never returns null and gives "" for a missing key, so this rejects a
            // missing or blank id.
            if (objId == null || objId.trim().equals("")) {
                targetRec.put("targetId", "NG");
                targetRec.put("operationState", "OIN");
                targetRec.put("attachMessage", "Object id is null!");
                return targetRec;
            }
            // getKeyCtgrAdv returns null for a missing record. The next optString call then throws
            // and the outer catch answers UF. A null jsonobj fails on reading its id in the same
            // way.
            JSONObject targetJ = getKeyCtgrAdv(objId);
            // The one-ad-per-category check runs only when the category changes, because the ad's
            // own category is already in the merchant's category list. The all-categories entry is
            // moved at the same time.
            if (!jsonobj.optString("productCtgrId").equals(targetJ.optString("productCtgrId"))) {
                if (isExistedInMerAllPCList(jsonobj.optString("merchantId"), jsonobj.optString("productCtgrId"))) {
                    targetRec.put("targetId", "NG");
                    targetRec.put("operationState", "KE");
                    targetRec.put("attachMessage", "Key category advertisement is already existed in this product category!");
                    return targetRec;
                }
                // update kca-pc list, keeping the old category while another ad uses it
                if (!isPCUsedByOtherKCA(targetJ.optString("productCtgrId"), objId)) {
                    removeFromAllKCAPC(targetJ.optString("productCtgrId"));
                }
                getAllKCAPC().add(produceSortListObject(jsonobj.optString("productCtgrId"), "KEY_DEFAULT"));
            }
            try {
                // Throughout this method, removals read the stored record targetJ and additions
                // read jsonobj. The stored category, merchant and price are the keys the old
                // entries were added with. When the status changes, leaving UC moves the ad from
                // the effective to the in-effective lists. Any other change is treated as putting
                // the ad up and needs a deposit check.
                if (!jsonobj.optString("udcStatus").equals(targetJ.optString("udcStatus"))) {
                    // DOWN CARRIAGE
                    if (targetJ.optString("udcStatus").equals("UC")) {
                        // remove from productCtgr orderedMerchant list
                        removeFromPCAllMerList(targetJ.optString("productCtgrId"), targetJ.optString("merchantId"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                        // remove from p-c ordered list
                        removeFromPCOrderedKCA(targetJ.optString("productCtgrId"), targetJ.optString("id"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                        // remove from all effective list
                        removeFromAllEffectiveKCA(targetJ.optString("id"));
                        // remove from merchant effective list of this object belongs to
                        removeFromMerAllEffectiveKCA(targetJ.optString("merchantId"), targetJ.optString("id"));
                        // add to in effective list
                        getAllInEffectiveKCA().add(produceSortListObject(jsonobj.optString("id"), "KEY_DEFAULT"));
                        getMerAllInEffectiveKCA(jsonobj.optString("merchantId")).add(produceSortListObject(jsonobj.optString("id"), "KEY_DEFAULT"));

                        targetRec.put("depositState", "SC");
                        targetRec.put("depositMsg", "Succeed!");
                    } else {
                        // UP CARRIAGE
                        JSONObject depositj = depositJudger(deposit);
                        if (depositj.optString("depositState").equals("SC")) {
                            // remove from productCtgr orderedMerchant list
                            removeFromPCAllMerList(targetJ.optString("productCtgrId"), targetJ.optString("merchantId"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                            // add to new productCtgr orderedMerchant list
                            getPCAllMerList(jsonobj.optString("productCtgrId")).add(produceSortListObject(jsonobj.optString("merchantId"), constructPCMerKey(jsonobj.optString("selfDefPrice"))));
                            // remove from p-c ordered list
                            removeFromPCOrderedKCA(targetJ.optString("productCtgrId"), targetJ.optString("id"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                            // add to new p-c ordered list
                            getPCOrderedKCA(jsonobj.optString("productCtgrId")).add(produceSortListObject(jsonobj.optString("id"), constructPCMerKey(jsonobj.optString("selfDefPrice"))));
                            // remove from all in effective list
                            removeFromAllInEffectiveKCA(targetJ.optString("id"));
                            // remove from merchant in effective list of this object belongs to
                            removeFromMerAllInEffectiveKCA(targetJ.optString("merchantId"), targetJ.optString("id"));
                            // add to effective list
                            getAllEffectiveKCA().add(produceSortListObject(jsonobj.optString("id"), "KEY_DEFAULT"));
                            getMerAllEffectiveKCA(jsonobj.optString("merchantId")).add(produceSortListObject(jsonobj.optString("id"), "KEY_DEFAULT"));

                            // remove from merchant's product category list
                            removeFromMerAllPCList(targetJ.optString("productCtgrId"), targetJ.optString("merchantId"));
                            // add to merchant's product category list
                            getMerAllPCList(jsonobj.optString("merchantId")).add(produceSortListObject(jsonobj.optString("productCtgrId"), "KEY_DEFAULT"));

                            targetRec.put("depositState", "SC");
                            targetRec.put("depositMsg", "Succeed!");
                        } else if (depositj.optString("depositState").equals("DNE")) {
                            // remove from productCtgr orderedMerchant list
                            removeFromPCAllMerList(targetJ.optString("productCtgrId"), targetJ.optString("merchantId"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                            // remove from p-c ordered list
                            removeFromPCOrderedKCA(targetJ.optString("productCtgrId"), targetJ.optString("id"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                            // remove from all in effective list
                            removeFromAllInEffectiveKCA(targetJ.optString("id"));
                            // remove from merchant in effective list of this object belongs to
                            removeFromMerAllInEffectiveKCA(targetJ.optString("merchantId"), targetJ.optString("id"));

                            targetRec.put("depositState", "DNE");
                            targetRec.put("depositMsg", "Deposit not enough!");
                        } else if (depositj.optString("depositState").equals("DBAP")) {
                            // remove from productCtgr orderedMerchant list
                            removeFromPCAllMerList(targetJ.optString("productCtgrId"), targetJ.optString("merchantId"), constructPCMerKey(targetJ.optString("selfDefPrice")));

                            // remove from p-c ordered list
                            removeFromPCOrderedKCA(targetJ.optString("productCtgrId"), targetJ.optString("id"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                            // remove from all effective list
                            removeFromAllEffectiveKCA(targetJ.optString("id"));
                            // remove from merchant effective list of this object belongs to
                            removeFromMerAllEffectiveKCA(targetJ.optString("merchantId"), targetJ.optString("id"));

                            targetRec.put("depositState", "DBAP");
                            targetRec.put("depositMsg", "Deposit is below alarm price!");
                        } else {
                            targetRec.put("targetId", "NG");
                            targetRec.put("operationState", "DOF");
                            targetRec.put("attachMessage", "Deposit judgement operation FAILED!");
                            return targetRec;
                        }
                    }
                } else {
                    // The status is unchanged, so the deposit is judged again. On SC the
                    // per-category entries of a UC ad move from the stored category and price to
                    // the incoming ones. On DNE or DBAP an ad that was UC is taken out of the
                    // per-category and effective lists, while the status saved below stays as sent.
                    JSONObject depositj = depositJudger(deposit);
                    if (depositj.optString("depositState").equals("SC")) {
                        if (targetJ.optString("udcStatus").equals("UC")) {
                            // remove from productCtgr orderedMerchant list
                            removeFromPCAllMerList(targetJ.optString("productCtgrId"), targetJ.optString("merchantId"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                            // add to new productCtgr orderedMerchant list
                            getPCAllMerList(jsonobj.optString("productCtgrId")).add(produceSortListObject(jsonobj.optString("merchantId"), constructPCMerKey(jsonobj.optString("selfDefPrice"))));
                            // remove from p-c ordered list
                            removeFromPCOrderedKCA(targetJ.optString("productCtgrId"), targetJ.optString("id"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                            // add to new p-c ordered list
                            getPCOrderedKCA(jsonobj.optString("productCtgrId")).add(produceSortListObject(jsonobj.optString("id"), constructPCMerKey(jsonobj.optString("selfDefPrice"))));
                        }

                        // remove from merchant's product category list
                        removeFromMerAllPCList(targetJ.optString("productCtgrId"), targetJ.optString("merchantId"));
                        // add to merchant's product category list
                        getMerAllPCList(jsonobj.optString("merchantId")).add(produceSortListObject(jsonobj.optString("productCtgrId"), "KEY_DEFAULT"));

                        targetRec.put("depositState", "SC");
                        targetRec.put("depositMsg", "Succeed!");
                    } else if (depositj.optString("depositState").equals("DNE")) {
                        // Only a UC ad has per-category and effective entries to remove.
                        if (targetJ.optString("udcStatus").equals("UC")) {
                            // remove from p-c ordered list
                            removeFromPCOrderedKCA(targetJ.optString("productCtgrId"), targetJ.optString("id"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                            // remove from productCtgr orderedMerchant list
                            removeFromPCAllMerList(targetJ.optString("productCtgrId"), targetJ.optString("merchantId"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                            // remove from all effective list
                            removeFromAllEffectiveKCA(targetJ.optString("id"));
                            // remove from merchant effective list of this object belongs to
                            removeFromMerAllEffectiveKCA(targetJ.optString("merchantId"), targetJ.optString("id"));
                        }
                        targetRec.put("depositState", "DNE");
                        targetRec.put("depositMsg", "Deposit not enough");
                    } else if (depositj.optString("depositState").equals("DBAP")) {

                        if (targetJ.optString("udcStatus").equals("UC")) {
                            // remove from p-c ordered list
                            removeFromPCOrderedKCA(targetJ.optString("productCtgrId"), targetJ.optString("id"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                            // remove from productCtgr orderedMerchant list
                            removeFromPCAllMerList(targetJ.optString("productCtgrId"), targetJ.optString("merchantId"), constructPCMerKey(targetJ.optString("selfDefPrice")));
                            // remove from all effective list
                            removeFromAllEffectiveKCA(targetJ.optString("id"));
                            // remove from merchant effective list of this object belongs to
                            removeFromMerAllEffectiveKCA(targetJ.optString("merchantId"), targetJ.optString("id"));
                        }
                        targetRec.put("depositState", "DBAP");
                        targetRec.put("depositMsg", "Deposit is below alarm price!");
                    } else {
                        targetRec.put("operationState", "DOF");
                        targetRec.put("attachMessage", "Deposit judgement operation FAILED!");
                        return targetRec;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                targetRec.put("targetId", "NG");
                targetRec.put("operationState", "LUF");
                targetRec.put("attachMessage", "Udate relative lists failed, while modifying key category advertisement object!");
                return targetRec;
            }

            // The incoming object is saved in place of the stored record, so fields left out of
            // jsonobj are not carried over.
            pigeonEngine.getFlexObjectFactory().saveContent(objId, jsonobj.toString());
            targetRec.put("targetId", jsonobj.optString("id"));
            targetRec.put("operationState", "SC");
            targetRec.put("attachMessage", "Update object succeed!");
            return targetRec;
        } catch (Exception e) {
            e.printStackTrace();
            targetRec.put("targetId", "NG");
            targetRec.put("operationState", "UF");
            targetRec.put("attachMessage", "Update object FAILED!");
            return targetRec;
        }
    }

    /**
     * Up carriage key category advertisement controller
     *
     * @param objId
     * @param deposit
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject ucKeyCtgrAdv(String objId, JSONObject deposit) throws Exception {
        JSONObject targetRec = new JSONObject();
        try {
            // A missing record gives null, and the first optString call throws, which is answered
            // with LUF.
            JSONObject jsonobj = getKeyCtgrAdv(objId);
            JSONObject depositj = depositJudger(deposit);
            // Only SC adds the ad to the effective and per-category lists.
            if (depositj.optString("depositState").equals("SC")) {
                // add to all effective list
                getAllEffectiveKCA().add(produceSortListObject(jsonobj.optString("id"), "KEY_DEFAULT"));
                // add to effective list of this merchant
                getMerAllEffectiveKCA(jsonobj.optString("merchantId")).add(produceSortListObject(jsonobj.optString("id"), "KEY_DEFAULT"));

                // add to productCtgr ordered merchant list
                getPCAllMerList(jsonobj.optString("productCtgrId")).add(produceSortListObject(jsonobj.optString("merchantId"), constructPCMerKey(jsonobj.optString("selfDefPrice"))));
                // add to p - c kca list
                getPCOrderedKCA(jsonobj.optString("productCtgrId")).add(produceSortListObject(jsonobj.optString("id"), constructPCMerKey(jsonobj.optString("selfDefPrice"))));

                targetRec.put("depositState", "SC");
                targetRec.put("depositMsg", "Succeed!");
            } else if (depositj.optString("depositState").equals("DNE")) {
                targetRec.put("depositState", "DNE");
                targetRec.put("depositMsg", "Deposit not enough, up carriage failed!");
            } else if (depositj.optString("depositState").equals("DBAP")) {
                targetRec.put("depositState", "DBAP");
                targetRec.put("depositMsg", "Deposit is below alarm price, up carriage failed!");
            } else {
                targetRec.put("targetId", "NG");
                targetRec.put("depositState", "DOF");
                targetRec.put("attachMessage", "Deposit judgement operation failed!");
                return targetRec;
            }

            // remove from all in-effective list
            removeFromAllInEffectiveKCA(jsonobj.optString("id"));
            // remove from merchant in-effective list of this object belongs to
            removeFromMerAllInEffectiveKCA(jsonobj.optString("merchantId"), jsonobj.optString("id"));

            // change udcStatus filed to UC
            jsonobj.put("udcStatus", "UC");

            pigeonEngine.getFlexObjectFactory().saveContent(jsonobj.optString("id"), jsonobj.toString());
            targetRec.put("targetId", jsonobj.optString("id"));
            targetRec.put("operationState", "SC");
            targetRec.put("attachMessage", "UC object succeed!");
            return targetRec;
        } catch (Exception e) {
            e.printStackTrace();
            targetRec.put("targetId", "NG");
            targetRec.put("operationState", "LUF");
            targetRec.put("attachMessage", "Udate relative lists failed in up carriage segment!");
            return targetRec;
        }
    }

    /**
     * Down carriage key cateogry advertisement controller
     *
     * @param objId
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject dcKeyCtgrAdv(String objId) throws Exception {
        JSONObject targetRec = new JSONObject();
        try {
            // No deposit check is needed to take an ad down. A missing record throws at the first
            // optString call and yields LUF.
            JSONObject jsonobj = getKeyCtgrAdv(objId);
            // remove from p-c ordered list
            removeFromPCOrderedKCA(jsonobj.optString("productCtgrId"), jsonobj.optString("id"), constructPCMerKey(jsonobj.optString("selfDefPrice")));
            // remove from productCtgr orderedMerchant list
            removeFromPCAllMerList(jsonobj.optString("productCtgrId"), jsonobj.optString("merchantId"), constructPCMerKey(jsonobj.optString("selfDefPrice")));
            // remove from all effective list
            removeFromAllEffectiveKCA(jsonobj.optString("id"));
            // remove from merchant effective list of this object belongs to
            removeFromMerAllEffectiveKCA(jsonobj.optString("merchantId"), jsonobj.optString("id"));
            // add to all in-effective list
            getAllInEffectiveKCA().add(produceSortListObject(jsonobj.optString("id"), "KEY_DEFAULT"));
            // add to in-effective list of this merchant
            getMerAllInEffectiveKCA(jsonobj.optString("merchantId")).add(produceSortListObject(jsonobj.optString("id"), "KEY_DEFAULT"));
            // change udcStatus filed to DC
            jsonobj.put("udcStatus", "DC");

            pigeonEngine.getFlexObjectFactory().saveContent(jsonobj.optString("id"), jsonobj.toString());
            targetRec.put("targetId", jsonobj.optString("id"));
            targetRec.put("operationState", "SC");
            targetRec.put("attachMessage", "DC object succeed!");
            targetRec.put("depositState", "SC");
            targetRec.put("depositMsg", "Succeed!");
            return targetRec;
        } catch (Exception e) {
            e.printStackTrace();
            targetRec.put("targetId", "NG");
            targetRec.put("operationState", "LUF");
            targetRec.put("attachMessage", "Udate relative lists failed!");
            return targetRec;
        }
    }

    /**
     * Delete key category advertisement controller
     *
     * @param objId
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject deleteKeyCtgrAdv(String objId) throws Exception {
        JSONObject targetRec = new JSONObject();
        if (objId == null || objId.trim().equals("")) {
            targetRec.put("targetId", "NG");
            targetRec.put("operationState", "OIN");
            targetRec.put("attachMessage", "Object id is null!");
            return targetRec;
        }
        // This read is outside the try, so an exception from it reaches the caller. A null record
        // fails inside the try and returns DF.
        JSONObject jsonobj = getKeyCtgrAdv(objId);
        try {
            // remove from merchant's key category advertisement list
            removeFromMerAllKCAList(jsonobj.optString("merchantId"), jsonobj.optString("id"));
            // remove from all products category list once no other ad uses the category
            if (!isPCUsedByOtherKCA(jsonobj.optString("productCtgrId"), jsonobj.optString("id"))) {
                removeFromAllKCAPC(jsonobj.optString("productCtgrId"));
            }
            // remove from merchant lists
            if (getMerAllKCAList(jsonobj.optString("merchantId")) != null) {
                // The ad was removed from the merchant's list just above. An empty list here means
                // this was the merchant's last ad, so the merchant leaves the all-merchants list.
                if (getMerAllKCAList(jsonobj.optString("merchantId")).getSize() == 0) {
                    removeFromAllKCAMerLIst(jsonobj.optString("merchantId"));
                }
            }
            // remove from all kca list
            removeFromAllKCAList(jsonobj.optString("id"));
            // remove from productCtgr orderedMerchant list
            removeFromPCAllMerList(jsonobj.optString("productCtgrId"), jsonobj.optString("merchantId"), constructPCMerKey(jsonobj.optString("selfDefPrice")));
            // remove from merchant's product category list
            removeFromMerAllPCList(jsonobj.optString("productCtgrId"), jsonobj.optString("merchantId"));
            // remove from p-c ordered list
            removeFromPCOrderedKCA(jsonobj.optString("productCtgrId"), jsonobj.optString("id"), constructPCMerKey(jsonobj.optString("selfDefPrice")));
            // Only the list matching the stored status holds the ad. Any other status leaves both
            // the effective and the in-effective lists alone.
            if (jsonobj.optString("udcStatus").equals("UC")) {
                // remove from all effective list
                removeFromAllEffectiveKCA(jsonobj.optString("id"));
                // remove from merchant effective list of this object belongs to
                removeFromMerAllEffectiveKCA(jsonobj.optString("merchantId"), jsonobj.optString("id"));
            } else if (jsonobj.optString("udcStatus").equals("DC")) {
                // remove from all in-effective list
                removeFromAllInEffectiveKCA(jsonobj.optString("id"));
                // remove from in-effective list of this merchant
                removeFromMerAllInEffectiveKCA(jsonobj.optString("merchantId"), jsonobj.optString("id"));
            }
            targetRec.put("targetId", jsonobj.optString("id"));
            targetRec.put("operationState", "SC");
            targetRec.put("attachMessage", "Delete object succeed!");
            return targetRec;
        } catch (Exception e) {
            e.printStackTrace();
            targetRec.put("targetId", "NG");
            targetRec.put("operationState", "DF");
            targetRec.put("attachMessage", "Udate relative lists failed!");
            return targetRec;
        }
    }

    @Override
    public JSONObject updatePos(JSONObject kca, int pos) {
        return null;
    }

    /**
     * Get key category advertisement object
     *
     * @param kcaId
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject getKeyCtgrAdv(String kcaId) throws Exception {
        // Returns null for a blank id and for an id whose stored content is missing or blank.
        // Callers that use the result without a check end up in their catch blocks.
        if (StringUtils.isBlank(kcaId)) {
            return null;
        }
        String jsonStr = pigeonEngine.getFlexObjectFactory().getContent(kcaId);
        if (StringUtils.isBlank(jsonStr)) {
            return null;
        }
        return new JSONObject(jsonStr);
    }

    /**
     * Clear all merchant effective key category advertisements
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    public JSONObject clearEffectiveKCAs(String merchantId) throws Exception {
        // Takes each of the merchant's UC ads out of the per-category and effective lists. The
        // stored records keep udcStatus UC and are not added to the in-effective lists. Entries
        // with a blank id are skipped, and null entries are deleted from the merchant's list.
        JSONObject clearReport = new JSONObject();
        try {
            // clear key category advertisement lists except blacklist
            //clear merchant key category advertisement lists
            ISortList merAllKCA = getMerAllKCAList(merchantId);
            // The range is copied out first, so deleting entries inside the loop does not disturb
            // the iteration.
            List<SortListObject> merAllKCAList = merAllKCA.getRange(0, (int) merAllKCA.getSize());
            for (SortListObject sobj : merAllKCAList) {
                if (sobj != null && sobj.getObjid() != null) {
                    String objId = sobj.getObjid();
                    if (objId != null && !objId.equals("")) {
                        JSONObject kcaJ = getKeyCtgrAdv(sobj.getObjid());
                        if (kcaJ != null && kcaJ.optString("udcStatus").equals("UC")) {
                            // remove from productCtgr's orderdMerList
                            removeFromPCAllMerList(kcaJ.optString("productCtgrId"), kcaJ.optString("merchantId"), constructPCMerKey(kcaJ.optString("selfDefPrice")));
                            // remove from p-c's ordered KCA list
                            removeFromPCOrderedKCA(kcaJ.optString("productCtgrId"), kcaJ.optString("id"), constructPCMerKey(kcaJ.optString("selfDefPrice")));
                            removeFromAllEffectiveKCA(kcaJ.optString("id"));
                            // remove from merchant effective list of this object belongs to
                            removeFromMerAllEffectiveKCA(kcaJ.optString("merchantId"), kcaJ.optString("id"));
                        }
                    }
                } else {
                    merAllKCA.delete(sobj);
                }
            }
            clearReport.put("depositState", "SC");
            return clearReport;
        } catch (Exception e) {
            e.printStackTrace();
            // A failure stops the loop, and ads handled before it stay removed.
            clearReport.put("depositState", "CAF");
            return clearReport;
        }

    }

    @Override
    public JSONObject resetMerKCAStatus(String merchantId, long depositAmount, long alarmPrice) throws Exception {
        JSONObject resetReport = new JSONObject();
        try {
            // Uses the same thresholds as depositJudger. A deposit of 0 or less is DNE, and one at
            // or below alarmPrice is DBAP. With an alarm price of 100, a deposit of 100 is DBAP
            // and 101 passes.
            if (depositAmount <= 0) {
                resetReport.put("depositState", "DNE");
                return resetReport;
            }
            if (depositAmount <= alarmPrice) {
                resetReport.put("depositState", "DBAP");
                return resetReport;
            }

            //reset merchant key category advertisement lists
            ISortList merAllKCA = getMerAllKCAList(merchantId);
            // Each UC ad of the merchant has its entries removed and added again, with keys built
            // from the stored price, so repeated resets leave one entry each. Ads in other states
            // are not touched.
            List<SortListObject> merAllKCAList = merAllKCA.getRange(0, (int) merAllKCA.getSize());
            for (SortListObject sobj : merAllKCAList) {
                if (sobj != null && sobj.getObjid() != null) {
                    String objId = sobj.getObjid();
                    JSONObject kcaJ = getKeyCtgrAdv(objId);
                    if (kcaJ != null && kcaJ.optString("udcStatus").equals("UC")) {
                        // remove from productCtgr's orderdMerList
                        removeFromPCAllMerList(kcaJ.optString("productCtgrId"), kcaJ.optString("merchantId"), constructPCMerKey(kcaJ.optString("selfDefPrice")));
                        removeFromAllEffectiveKCA(kcaJ.optString("id"));
                        // remove from merchant effective list of this object belongs to
                        removeFromMerAllEffectiveKCA(kcaJ.optString("merchantId"), kcaJ.optString("id"));

                        // add to productCtgr orderdMerList
                        getPCAllMerList(kcaJ.optString("productCtgrId")).add(produceSortListObject(kcaJ.optString("merchantId"), constructPCMerKey(kcaJ.optString("selfDefPrice"))));
                        // add to all effective list
                        getAllEffectiveKCA().add(produceSortListObject(kcaJ.optString("id"), "KEY_DEFAULT"));
                        // add to effective list of this merchant
                        getMerAllEffectiveKCA(kcaJ.optString("merchantId")).add(produceSortListObject(kcaJ.optString("id"), "KEY_DEFAULT"));


                        // remove from p-c's ordered KCA list
                        removeFromPCOrderedKCA(kcaJ.optString("productCtgrId"), kcaJ.optString("id"), constructPCMerKey(kcaJ.optString("selfDefPrice")));
                        // add to p-c's ordered KCA list
                        getPCOrderedKCA(kcaJ.optString("productCtgrId")).add(produceSortListObject(kcaJ.optString("id"), constructPCMerKey(kcaJ.optString("selfDefPrice"))));
                    }
                } else {
                    // Deletes null entries and entries without an object id from the merchant's
                    // list.
                    merAllKCA.delete(sobj);
                }
            }
            resetReport.put("depositState", "SC");
            return resetReport;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, ads already re-added stay as they are.
            resetReport.put("depositState", "FL");
            return resetReport;
        }
    }

    /**
     * Construct key: left-pads the given value with zeros to a length of 20
     *
     * @param key
     * @return
     */
    private String constructPCMerKey(String key) {
        // Pads a price with leading zeros to 20 characters so that string order of non-negative
        // whole numbers matches numeric order. "90" and "100" become 18 zeros plus "90" and 17
        // zeros plus "100", and the first now compares lower. A value of 20 or more characters
        // comes back unchanged, so padding an already padded key does no harm. A null key throws
        // NullPointerException.
        int length = key.length();
        if (length < 20) {
            for (int i = 0; i < 20 - length; i++) {
                key = "0" + key;
            }
        }
        return key;
    }


    /**
     * get statistical message for a key Category ad
     *
     * @param rules
     * @param kcaJ
     * @return
     */
    @Override
    public JSONArray getStcMsg(JSONObject rules, JSONObject kcaJ) {
        JSONArray arrJ = new JSONArray();
        // An unknown or missing type returns an empty array. Dates may carry dashes, which are
        // stripped to leave yyyyMMdd.
        String type = rules.optString("type");
        if (type.equals("typeMoon")) {
            // get messages by month
            String ym = rules.optString("typeMoon");
            ym = ym.replaceAll("-", "");
            // A month is queried as days 01 to 31 whatever its length. The range test only
            // compares numbers, so days that do not exist match nothing.
            arrJ = getStcMsgByTime(ym + "01", ym + "31", kcaJ);
        } else if (type.equals("typeDate")) {
            // get messages from rules
            arrJ = getStcMsgByTime(rules.optString("startDate").replaceAll("-", ""), rules.optString("endDate").replaceAll("-", ""), kcaJ);
        } else if (type.equals("typeAll")) {
            // get all messages
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // The range runs from the creation day through today, both formatted in the default
            // time zone.
            String today = sdf.format(new Date());
            Date date = new Date();
            // createTime must be epoch milliseconds as text. A missing or non-numeric value throws
            // NumberFormatException, which this method does not catch.
            long timeL = Long.valueOf(kcaJ.optString("createTime"));
            date.setTime(timeL);
            String start = sdf.format(date);
            arrJ = getStcMsgByTime(start, today, kcaJ);

        }

        return arrJ;
    }


    /**
     * Get all messages from start Time to end Time
     *
     * @param startDateStr
     * @param endDateStr
     * @param kcaJ
     * @return
     */
    public JSONArray getStcMsgByTime(String startDateStr, String endDateStr, JSONObject kcaJ) {
        JSONArray arrJ = new JSONArray();
        try {
            ISortList slist = getClickedRecordsList(kcaJ.optString("merchantId"), kcaJ.optString("id"));
            List<SortListObject> listel = slist.getRange(0, (int) slist.getSize());
            // Both bounds must parse as int. An 8-digit yyyyMMdd value stays below
            // Integer.MAX_VALUE, 2147483647. A parse failure is caught below and yields an empty
            // array.
            int startI = Integer.valueOf(startDateStr);
            int endI = Integer.valueOf(endDateStr);
            // A single day is read directly by its record id, built the same way saveClickedReport
            // builds it, without scanning the list.
            if (startI == endI) {
                String jsonStr = pigeonEngine.getFlexObjectFactory().getContent("keyCtgrAdvDayRecords_" + kcaJ.optString("id") + "_" + String.valueOf(startI));
                JSONObject jobj = new JSONObject(jsonStr);
                arrJ.put(jobj);
                return arrJ;
            }
            // List keys are the yyyyMMdd strings written by saveClickedReport, and both bounds are
            // inclusive.
            for (SortListObject sobj : listel) {
                // Null entries are pruned while reading.
                if (sobj == null) {
                    slist.delete(sobj);
                    continue;
                }
                int sobjKeyI = Integer.valueOf(sobj.getKey());
                if (sobjKeyI >= startI && sobjKeyI <= endI) {
                    String jsonStr = pigeonEngine.getFlexObjectFactory().getContent(sobj.getObjid());
                    JSONObject jobj = new JSONObject(jsonStr);
                    arrJ.put(jobj);
                }

            }
        } catch (Exception e) {
            // Any failure returns the records collected so far.
            e.printStackTrace();
        }

        return arrJ;
    }


    @Override
    public void saveClickedReport(JSONObject kcaJ, String userId, boolean deductStatus) {
        // Nothing is recorded without an ad.
        if (kcaJ == null) {
            return;
        }
        // A null user is recorded as an empty string.
        if (userId == null) {
            userId = "";
        }
        try {
            //get day time-> yyyymmdd
            String merchantId = kcaJ.optString("merchantId");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String dateStr = sdf.format(new Date());
            // Keeps one record per ad per day. The id joins the ad id with today's yyyyMMdd, and
            // the same date string is the list key that getStcMsgByTime filters on.
            String dayRecId = "keyCtgrAdvDayRecords_" + kcaJ.optString("id") + "_" + dateStr;
            // The first click of the day creates the record and its list entry. Later clicks read
            // and rewrite that record.
            if (!isExistedInClickedRecordsList(merchantId, kcaJ.optString("id"), dayRecId)) {
                //add new record
                JSONObject jobj = new JSONObject();
                jobj.put("id", dayRecId);
                jobj.put("dayClickedAmount", 0);
                jobj.put("dayClickedTotalCost", 0);
                jobj.put("failedClicksAmount", 0);
                jobj.put("dayTime", new Date().getTime());
                jobj.put("records", new JSONArray());
                pigeonEngine.getFlexObjectFactory().saveContent(dayRecId, jobj.toString());
                // add to slist
                getClickedRecordsList(merchantId, kcaJ.optString("id")).add(produceSortListObject(dayRecId, dateStr));
            }

            String dayRecStr = pigeonEngine.getFlexObjectFactory().getContent(dayRecId);
            JSONObject dayRecJ = new JSONObject(dayRecStr);

            // The counters were stored as numbers. optString returns their text, which
            // Integer.valueOf parses back.
            int dayClickedAmount = Integer.valueOf(dayRecJ.optString("dayClickedAmount"));
            int dayClickedTotalCost = Integer.valueOf(dayRecJ.optString("dayClickedTotalCost"));
            int failedClicksAmount = Integer.valueOf(dayRecJ.optString("failedClicksAmount"));

            JSONArray records = dayRecJ.getJSONArray("records");
            //add record
            dayClickedAmount++; //  count clicked amount
            // Every click counts in dayClickedAmount. Failed ones also count in failedClicksAmount
            // and cost 0. For example, three clicks at selfDefPrice 5 with one failed give
            // dayClickedAmount 3, failedClicksAmount 1 and dayClickedTotalCost 10.
            JSONObject clickDetailsJ = new JSONObject();
            clickDetailsJ.put("clickedUserId", userId);
            clickDetailsJ.put("clickedTime", new Date().getTime());
            if (!deductStatus) {
                failedClicksAmount++;
                clickDetailsJ.put("clickedCost", 0);
                dayRecJ.put("failedClicksAmount", failedClicksAmount);
                clickDetailsJ.put("clickStatus", "CF");
            } else {
                // if deduction has succeed , calculating the total cost
                dayClickedTotalCost += Integer.valueOf(kcaJ.optString("selfDefPrice"));
                // The price is added to the day total as an int. A selfDefPrice that is not a
                // whole number throws, and the catch below drops the whole click without saving.
                clickDetailsJ.put("clickedCost", kcaJ.optString("selfDefPrice"));
                clickDetailsJ.put("clickStatus", "CS");
            }
            records.put(clickDetailsJ);
            dayRecJ.put("dayClickedAmount", dayClickedAmount);
            dayRecJ.put("dayClickedTotalCost", dayClickedTotalCost);
            dayRecJ.put("records", records);
            pigeonEngine.getFlexObjectFactory().saveContent(dayRecJ.optString("id"), dayRecJ.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * get deposit operation result
     *
     * @param deposit
     * @return
     */
    public JSONObject depositJudger(JSONObject deposit) throws Exception {
        JSONObject depositeReport = new JSONObject();
        try {
            // A missing totalDeposit reads as 0 and gives DNE. A missing depositCordon reads as 0,
            // so any positive deposit gives SC. Because the zero check comes first, a deposit of 0
            // is DNE even with a negative cordon. A null deposit throws NullPointerException,
            // which the JSONException catch does not handle.
            long depositAmount = deposit.optLong("totalDeposit");
            if (depositAmount <= 0) {
                depositeReport.put("depositState", "DNE");
                return depositeReport;
            }
            long alarmPrice = deposit.optLong("depositCordon");
            if (depositAmount <= alarmPrice) {
                depositeReport.put("depositState", "DBAP");
                return depositeReport;
            }
            depositeReport.put("depositState", "SC");
            return depositeReport;

        } catch (JSONException e) {
            e.printStackTrace();
            depositeReport.put("depositState", "FL");
            return depositeReport;
        }
    }


    /**
     * kca click manager
     *
     * @param ip
     * @param productId
     * @param productCtgrId
     */
    @Override
    public JSONObject clickManager(String ip, String productId, String productCtgrId) throws Exception {
        JSONObject recordJ = new JSONObject();
        try {
            if (StringUtils.isEmpty(ip) || StringUtils.isBlank(ip)) {
                // put returns the same JSONObject, so this returns recordJ with status ERROR.
                return recordJ.put("status", "ERROR");
            }
            if (StringUtils.isEmpty(productId) || StringUtils.isBlank(productId)) {
                return recordJ.put("status", "ERROR");
            }
            if (StringUtils.isEmpty(productCtgrId) || StringUtils.isBlank(productCtgrId)) {
                return recordJ.put("status", "ERROR");
            }

            // The stored text is JSON mapping an hour key yyyyMMddHH to an array of objects whose
            // "value" is ip#productId.
            String clickedIPs = getKCAClickedIPsObject();
            //first check whether this ip has already clicked this product
            if (StringUtils.isEmpty(clickedIPs) || StringUtils.isBlank(clickedIPs)) {
                recordJ.put("status", "NOTEXIST");
            } else {
                // The search runs over the whole stored text, so a pair recorded in any hour
                // counts as EXISTED.
                if (clickedIPs.indexOf("\"" + ip + "#" + productId + "\"") >= 0) {
                    recordJ.put("status", "EXISTED");
                } else {
                    recordJ.put("status", "NOTEXIST");
                }
            }

            // Only a new pair is written. EXISTED returns without touching the store.
            if ("NOTEXIST".equals(recordJ.optString("status"))) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
                Date date = new Date();
                // The bucket is the current hour in the default time zone.
                String dateKey = sdf.format(date);
                JSONObject clickedIPJ = new JSONObject();
                if (!StringUtils.isEmpty(clickedIPs) && !StringUtils.isBlank(clickedIPs)) {
                    clickedIPJ = new JSONObject(clickedIPs);
                }
                JSONArray ipsJArr = clickedIPJ.optJSONArray(dateKey);
                JSONArray newIpPidJArr = new JSONArray();
                JSONObject newIpPidJ = new JSONObject();
                newIpPidJ.put("value", ip + "#" + productId);

                if (ipsJArr != null) {
                    ipsJArr.put(newIpPidJ);
                    clickedIPJ.put(dateKey, ipsJArr);
                } else {
                    newIpPidJArr.put(newIpPidJ);
                    clickedIPJ.put(dateKey, newIpPidJArr);
                }
                updateKCAClickedIPsObject(clickedIPJ.toString());
                // ADDED replaces NOTEXIST once the write has succeeded. A failure instead returns
                // ERROR.
                recordJ.put("status", "ADDED");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return recordJ.put("status", "ERROR");
        }
        return recordJ;
    }
}
