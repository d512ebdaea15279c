/*
 * Manages SKU store records as JSON documents in the pigeon flex store, each with a generated id
 * of "skuStore_" plus a counter value. The records are indexed in one sorted list per merchant,
 * named after the merchant id. Adding saves the document first, then inserts a list entry whose
 * key is built from a fixed position and the creation time. Deleting rebuilds that same key from
 * the document's "merchantId" and "createTime" fields to remove the entry, then clears the
 * content. Paged reads take a range of the merchant's list and load the matching documents in one
 * batch.
 */
package net.taltevan.isone.modules.price.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.price.IPSkuStoreService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalPSkuStoreService implements IPSkuStoreService{

    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Mutates the passed JSON by adding id, createUserId and createTime, the time being
     * milliseconds written as a string. The list used here comes from the merchantId argument,
     * while delete finds the list from the document's own "merchantId" field. The two must match,
     * or the entry cannot be removed later.
     */
    @Override
    public String addSkuStore(JSONObject jSkuStore, String merchantId,String createUserId) throws Exception
    {
        String id = getNewId();
        long currentTime = System.currentTimeMillis();

        jSkuStore.put("id", id);
        jSkuStore.put("createUserId", createUserId);
        jSkuStore.put("createTime", String.valueOf(currentTime));

        pigeon.getFlexObjectFactory().saveContent(id, jSkuStore.toString());

        String key = getPosKeyRevertTime(100, currentTime);
        SortListObject newObj = new SortListObject();
        newObj.setKey(key);
        newObj.setObjid(id);

        ISortList list = getSkuStoreList(merchantId);
        list.add(newObj);

        return id;
    }

    /**
     * Only ids with the "skuStore_" prefix are saved. The list entry is left untouched, so a
     * changed merchantId or createTime here would no longer match the key that delete rebuilds.
     */
    @Override
    public boolean updateSkuStore(JSONObject jSkuStore) throws Exception
    {
        String id = jSkuStore.optString("id");
        if(!id.startsWith("skuStore_"))
        {
            return false;
        }

        pigeon.getFlexObjectFactory().saveContent(id, jSkuStore.toString());
        return true;
    }

    @Override
    public JSONObject getSkuStore(String id) throws Exception
    {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if(StringUtils.isNotBlank(s))
        {
            return new JSONObject(s);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns false, leaving storage unchanged, for ids without the prefix or ids with no stored
     * document.
     */
    @Override
    public boolean deleteSkuStore(String id) throws Exception
    {
        if(!id.startsWith("skuStore_"))
        {
            return false;
        }
        
        JSONObject jSkuStore = getSkuStore(id);
        if(jSkuStore == null)
        {
            return false;
        }

        String merchantId = jSkuStore.optString("merchantId");
        // createTime was saved as a string; optLong parses it back so the rebuilt key equals the
        // one made when the record was added.
        long createTime = jSkuStore.optLong("createTime");
        String key = getPosKeyRevertTime(100, createTime);
        SortListObject jObj = new SortListObject();
        jObj.setKey(key);
        jObj.setObjid(id);

        ISortList list = getSkuStoreList(merchantId);
        list.delete(jObj);

        // Saving null content clears the record once its list entry has been removed.
        pigeon.getFlexObjectFactory().saveContent(id, null);
        return true;
    }

    @Override
    public ISortList getSkuStoreList(String merchantId) throws Exception
    {
        String listName = getListName(merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public long getSkuStoreListSize(String merchantId) throws Exception{
        ISortList iSortList = getSkuStoreList(merchantId);
        return iSortList.getSize();
    }

    /**
     * Blank contents are skipped, so the result can be shorter than limit and its positions need
     * not line up with the list range.
     */
    @Override
    public List<JSONObject> getSkuStores(String merchantId, int start, int limit) throws Exception
    {
        List<JSONObject> result = new ArrayList<JSONObject>();

        ISortList sortList  = getSkuStoreList(merchantId);
        List<SortListObject> sobjs = sortList.getRange(start, limit);
        List<String> objIds = Util.getIds(sobjs);

        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (int i = 0; i < lists.size(); i++) {
            String s = lists.get(i);
            if (StringUtils.isNotBlank(s)) {
                result.add(new JSONObject(s));
            }
        }

        return result;
    }

    /**
     * Joins two parts with an underscore: the position padded to width 5, and the time converted
     * by CommonTools at width 11. Add and delete both pass 100, so they produce identical keys for
     * the same creation time.
     */
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
    }

    public String getListName(String merchantId) throws Exception {
        return merchantId + "_AllSkuStores";
    }

    /**
     * Ids come from the engine's "SkuStore" counter. The prefix added here is what update and
     * delete check before acting.
     */
    private String getNewId() throws Exception
    {
        return "skuStore_" + pigeon.getIdGenerator().getId("SkuStore");
    }
}
