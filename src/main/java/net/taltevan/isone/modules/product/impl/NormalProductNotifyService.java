/*
 * Stores product notifications as JSON content and indexes each one in three sorted lists: one for
 * the user, one for the merchant and one for head_merchant, each named by the owner id plus
 * "_ProductNotifyList". addProductNotify assigns a fresh id, stamps owner fields and createTime,
 * saves the content, queues the id on the normal notify queue, then adds it to the three lists.
 * deleteProductNotify removes those list entries by rebuilding the same createTime key. Both queue
 * services are optional: when either is unset, adding to it does nothing.
 */
package net.taltevan.isone.modules.product.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.product.IProductNotifyService;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalProductNotifyService implements IProductNotifyService {

    IPigeonEngine pigeon;
    IQueueService normalNotifyQueService;
    IQueueService smsNotifyQueService;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public IQueueService getNormalNotifyQueService() {
        return normalNotifyQueService;
    }

    public void setNormalNotifyQueService(IQueueService normalNotifyQueService) {
        this.normalNotifyQueService = normalNotifyQueService;
    }

    public IQueueService getSmsNotifyQueService() {
        return smsNotifyQueService;
    }

    public void setSmsNotifyQueService(IQueueService smsNotifyQueService) {
        this.smsNotifyQueService = smsNotifyQueService;
    }

    public void addNotifyQue(String objId) throws Exception {
        if (this.normalNotifyQueService != null) {
            this.normalNotifyQueService.addQueue(objId);
        }
    }

    /**
     * SMS queueing is not triggered by addProductNotify; callers must invoke it themselves.
     */
    public void addSmsNotifyQue(String objId) throws Exception {
        if (this.smsNotifyQueService != null) {
            this.smsNotifyQueService.addQueue(objId);
        }
    }


    public String addProductNotify(String merchantId, String userId, String productId, String skuId, JSONObject jProductNotify) throws Exception {
        // Any id already in the input is replaced by a new "pnotify_" id, so each call creates a
        // new record, and the caller's JSON object is modified in place.
        String id = this.getNewId();
        jProductNotify.put("id", id);
        jProductNotify.put("merchantId", merchantId);
        jProductNotify.put("userId", userId);
        jProductNotify.put("productId", productId);
        jProductNotify.put("skuId", skuId);
        // createTime is stored as a string of milliseconds; add2List and deleteFromList read it
        // back with optLong, which parses that string into the same number.
        jProductNotify.put("createTime", String.valueOf(System.currentTimeMillis()));
        this.pigeon.getFlexObjectFactory().saveContent(id, jProductNotify.toString());

        // The content is saved before the id is queued, so it already exists when the id enters
        // the queue.
        addNotifyQue(id);


        this.add2List(userId, jProductNotify);
        this.add2List(merchantId, jProductNotify);
        this.add2List("head_merchant", jProductNotify);
        return id;
    }

    public void updateProductNotify(JSONObject jProductNotify) throws Exception {
        String id = jProductNotify.optString("id");

        // Records without an id are ignored; the whole stored JSON is replaced without re-queueing
        // or touching list entries, so a changed createTime would no longer match the keys
        // deleteFromList rebuilds.
        if (StringUtils.isBlank(id)) {
            return;
        }

        this.pigeon.getFlexObjectFactory().saveContent(id, jProductNotify.toString());
    }

    public JSONObject getProductNotify(String id) throws Exception {

        if (StringUtils.isBlank(id)) {
            return null;
        }

        String s = this.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }


    public void add2List(String objId, JSONObject jProductNotify) throws Exception {
        String id = jProductNotify.optString("id");
        // The key is built from createTime in milliseconds with width 14; a missing createTime
        // reads as 0.
        String key = this.getPosKey(jProductNotify.optLong("createTime"));
        SortListObject sobj = new SortListObject();
        sobj.setKey(key);
        sobj.setObjid(id);

        ISortList sortList = this.getList(objId);
        sortList.add(sobj);
    }

    public void deleteFromList(String objId, JSONObject jProductNotify) throws Exception {
        String id = jProductNotify.optString("id");
        // Rebuilds exactly the key and id that add2List produced, so the entry matches only if
        // createTime and id are unchanged since it was added.
        String key = this.getPosKey(jProductNotify.optLong("createTime"));
        SortListObject sobj = new SortListObject();
        sobj.setKey(key);
        sobj.setObjid(id);

        ISortList sortList = this.getList(objId);
        sortList.delete(sobj);

    }

    public boolean deleteProductNotify(String notifyId) throws Exception {

        // A missing notification counts as deleted and returns true; otherwise the three list
        // entries are removed while the stored content stays in place.
        JSONObject jProductNotify = getProductNotify(notifyId);
        if (jProductNotify == null) {
            return true;
        }
        String merchantId = jProductNotify.optString("merchantId");
        String id = jProductNotify.optString("id");

        long currentTime = jProductNotify.optLong("createTime");
        String userId = jProductNotify.optString("userId");
        SortListObject sobj = new SortListObject();
        sobj.setKey(getPosKey(currentTime));
        sobj.setObjid(id);

        deleteFromList(userId, jProductNotify);
        deleteFromList(merchantId, jProductNotify);
        deleteFromList("head_merchant", jProductNotify);
        return true;
    }

    public ISortList getList(String objId) throws Exception {
        String listName = getListName(objId);
        return this.pigeon.getListFactory().getList(listName, true);
    }

    /**
     * For example "u_1" yields "u_1_ProductNotifyList"; user, merchant and head_merchant lists
     * share this naming, so equal owner ids of different kinds map to one list.
     */
    public String getListName(String objId) throws Exception {
        return objId + "_ProductNotifyList";
    }

    public String getNewId() throws Exception {
        return "pnotify_" + this.pigeon.getIdGenerator().getId("ProductNotify");
    }

    private String getPosKey(long dateTime) throws Exception {
        return CommonTools.getComparableString(dateTime, 14);
    }

    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (sortList.size() == 0) {
            return result;
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    /**
     * With keepNull true, each blank content becomes a null placeholder; with false, blanks are
     * dropped and the result can be shorter than ids. Empty ids return an empty list without
     * reading storage.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = this.pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                JSONObject jObj = new JSONObject(s);
                result.add(jObj);
            }

        }
        return result;
    }

}
