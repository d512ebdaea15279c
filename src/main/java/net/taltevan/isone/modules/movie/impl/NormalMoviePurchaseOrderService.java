/*
 * Stores movie purchase orders as JSON content in the pigeon engine and keeps each order listed in
 * sorted lists. Adding an order saves its content, places it in both its merchant/column list and
 * the fixed head_merchant/col_Movie_017 list, and queues its id for indexing. Each list membership
 * has a small meta record under objId@listName that holds the current sort key, so a later move or
 * removal can find and delete the exact old entry. Deleting an order takes it out of both lists
 * and leaves its content stored. A separate per-merchant list records export files.
 */
package net.taltevan.isone.modules.movie.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.movie.IMoviePurchaseOrderService;
import net.taltevan.isone.modules.movie.tools.CinemaUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 影票采购单的存储与管理。
 */
public class NormalMoviePurchaseOrderService implements IMoviePurchaseOrderService {

    /**
     * Storage engine for content, sorted lists and id generation; set through its setter before
     * any other method is called.
     */
    IPigeonEngine pigeon;

    /**
     * Optional: when null, addIndexingQue does nothing.
     */
    IQueueService queueService;

    public IQueueService getQueueService() {
        return queueService;
    }

    public void setQueueService(IQueueService queueService) {
        this.queueService = queueService;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /*******************************************************************************
     * purchaseOrder code
     *******************************************************************************/

    @Override
    public String addPurchaseOrder(JSONObject jPurchaseOrder,String userId,String merchantId,String columnId) throws Exception {
        // Missing or blank id gets a fresh "mpo_" id; a caller-supplied id is kept, so saving
        // reuses and overwrites that key.
        String id = jPurchaseOrder.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jPurchaseOrder.put("id", id);

        // optInt yields 0 when "pos" is absent or not numeric, so both cases fall back to 100,
        // stored as the string "100".
        int pos = jPurchaseOrder.optInt("pos");
        if (pos == 0) {
            jPurchaseOrder.put("pos", "100");
            pos = 100;
        }

        long currentTime = System.currentTimeMillis();
        jPurchaseOrder.put("createUserId", userId);
        // createTime is stored as a millisecond string; updatePos later reads it back with
        // Long.valueOf, so it must stay numeric.
        jPurchaseOrder.put("createTime", String.valueOf(currentTime));
        jPurchaseOrder.put("lastModifyUserId", userId);
        jPurchaseOrder.put("lastModifyTime", String.valueOf(currentTime));

        // Content has to be saved before add2List, because updatePos reads createTime from the
        // stored object.
        pigeon.getFlexObjectFactory().saveContent(id, jPurchaseOrder.toString());
        // add2List takes the position from the list's meta record, or 100 when there is none, not
        // from the order's "pos" field.
        add2List(id, merchantId, columnId);
        add2List(id, "head_merchant", "col_Movie_017");
        addIndexingQue(id);
        return id;
    }

    @Override
    public void deletePurchaseOrder(String id,String merchantId,String columnId) throws Exception {
        // Orders that are missing or already flagged deleted by CinemaUtil.isDelete are skipped.
        JSONObject jObj = getPurchaseOrder(id);
        if (jObj == null)
            return;

        deletePurchaseOrderFormList(id,merchantId,columnId);
        deletePurchaseOrderFormList(id, "head_merchant", "col_Movie_017");
        // Content stays stored; only list entries and meta records go, then the id is queued so
        // the index can catch up.
        addIndexingQue(id);
    }

    @Override
    public void updatePurchaseOrder(JSONObject jPurchaseOrder, String userId) throws Exception {
        String id = jPurchaseOrder.optString("id");
        jPurchaseOrder.put("lastModifyUserId", userId);
        jPurchaseOrder.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        // List keys are untouched, so a changed createTime or pos does not reorder the order in
        // any list.
        pigeon.getFlexObjectFactory().saveContent(id, jPurchaseOrder.toString());
        addIndexingQue(id);
    }

    /**
     * Moves objId within listName. It builds the new key from pos and createTime, removes the
     * entry under the key held in the meta record, and adds the new one.
     */
    public void updatePos(String objId, int pos,String listName) throws Exception {
        //add to list
        JSONObject sourceObj = CommonTools.getObject(objId, pigeon.getFlexObjectFactory());
        // createTime is converted from milliseconds to seconds before it goes into the key. A
        // missing or blank value throws NumberFormatException here.
        long dateTime = Long.valueOf(sourceObj.optString("createTime"));
        dateTime /= 1000;
        String newKey = getPosKeyRevertTime(pos, dateTime);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
        String oldKey;
        if (meta != null) {
            oldKey = meta.getString("pos");
        } else {
            meta = new JSONObject();
            // With no meta record this is the first insert, so the delete below targets an entry
            // with an empty key.
            oldKey = "";
        }
        SortListObject oldObj = new SortListObject();
        SortListObject newObj = new SortListObject();
        oldObj.setKey(oldKey);
        newObj.setKey(newKey);
        oldObj.setObjid(objId);
        newObj.setObjid(objId);

        //save meta;
        meta.put("pos", newKey);
        // Meta is written before the list is changed. If the list update then throws, meta already
        // holds the new key.
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, meta.toString());

        //update list
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(oldObj);
        list.add(newObj);
    }

    private String getPosKey(int pos, long dateTime) throws Exception {
        String key = CommonTools.getComparableString(pos, 5)
                + "_" + CommonTools.getComparableString(dateTime, 11);
        return key;
    }

    /**
     * Key is the 5-wide comparable pos, an underscore, then createTime in seconds through
     * getRevertComparableString at width 11. Two orders with the same pos therefore sort by
     * creation time.
     */
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        String key = CommonTools.getComparableString(pos, 5)
                + "_" + CommonTools.getRevertComparableString(dateTime, 11);
        return key;
    }

    /**
     * Recovers the int position from the text before the first "_" of the stored key, or returns
     * the 100 default when the order has no meta record in that list.
     */
    public int getPos(String objId,String listName) throws Exception {
        JSONObject meta = CommonTools.getObject(objId + "@" +listName, pigeon.getFlexObjectFactory());
        if (meta == null)
            return 100;

        String key = meta.getString("pos");
        String[] parts = key.split("_");
        String pos = parts[0];
        // Throws NumberFormatException if the key prefix is not a plain integer.
        return Integer.parseInt(pos);
    }

    @Override
    public JSONObject getPurchaseOrder(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject jCinema = new JSONObject(s);
        if (CinemaUtil.isDelete(jCinema)) {
            return null;
        }

        return jCinema;
    }

    @Override
    public ISortList getList(String merchantId,String columnId) throws Exception {
        String listName = getListName(merchantId, columnId);
        return pigeon.getListFactory().getList(listName, true);
    }

    public String getListName(String merchantId,String columnId) throws Exception {
        // For example, merchant "m1" and column "c2" give "m1_c2_PurchaseOrders".
        return merchantId + "_" + columnId + "_PurchaseOrders";
    }

    /**
     * Calling this again for an order that is already listed keeps its position and rebuilds the
     * key, so the entry is replaced rather than doubled.
     */
    public void add2List(String objId, String merchantId,String columnId) throws Exception {
        String listName = getListName(merchantId,columnId);
        int pos = getPos(objId, listName);
        updatePos(objId, pos, listName);
    }

    public void deletePurchaseOrderFormList(String objId, String merchantId,String columnId) throws Exception {
        // Any failure here is printed and swallowed, so deletePurchaseOrder carries on to the
        // second list even if the first removal fails.
        try {
            String listName = getListName(merchantId,columnId);
            JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon.getFlexObjectFactory());
            if (meta == null)
                return;

            String key = meta.getString("pos");

            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(key);

            ISortList list = pigeon.getListFactory().getList(listName, true);
            list.delete(sobj);
            //delete meta;
            pigeon.getFlexObjectFactory().saveContent(objId + "@"+listName, null);

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public String getNewId() throws Exception {
        return "mpo_" + pigeon.getIdGenerator().getId("PurchaseOrder");
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        if (queueService != null) {
            queueService.addQueue(objId);
        }
    }

    //导出记录存储
    public String getExportListName(String merchantId) throws Exception {
        return merchantId + "_purchaseOrderExports";
    }

    @Override
    public ISortList getExportList(String merchantId) throws Exception {
        String listName = getExportListName(merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public void add2ExportList(String fileId, String merchantId) throws Exception {
        SortListObject newObj = new SortListObject();
        long curTime = System.currentTimeMillis();
        newObj.setKey(fileId);
        // Here the file id is the sort key and the current time in milliseconds is stored as the
        // object id.
        newObj.setObjid(String.valueOf(curTime));
        getExportList(merchantId).add(newObj);
    }


    /*******************************
     * 公共调用接口
     *******************************/

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (sortList.size() == 0)
            return result;

        // Ids are taken from the sort entries and fetched in one batch call.
        List<String> objIds = Util.getIds(sortList);
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);

        for (String s : lists) {
            // Blank content becomes a null entry only when keepNull is set. Otherwise it is
            // dropped, and the result can be shorter than the input. Deleted orders are not
            // filtered out here.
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

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0)
            return result;

        // Same batch fetch as getListData, but from plain ids.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);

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
}
