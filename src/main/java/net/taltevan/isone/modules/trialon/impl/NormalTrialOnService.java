/*
 * Keeps trial records, stored as JSON text in the pigeon flex-object store, placed in many named
 * sorted lists: per merchant, per column, per day, expired, unexpired, unstarted, closed and
 * unclosed. Each list entry is paired with a meta object stored under objId@listName, whose "pos"
 * field holds the exact key the entry was added with. The updatePos methods write that meta, and
 * the delete methods read it back to find the entry again. Create, update and publish methods save
 * the record first, then work out its state through TrialOnUtil and the sellable count, and move
 * it between lists. The file also handles pick-number lists, per-buyer limit objects, purchase
 * counts and the rotating advert image files on disk.
 */
package net.taltevan.isone.modules.trialon.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.trialon.TrialOnFunction;
import net.taltevan.isone.lucene.task.TrialOnIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.trialon.ITrialOnService;
import net.taltevan.isone.modules.trialon.TrialOnUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Implements ITrialOnService entirely on top of the injected pigeon engine and keeps no other
 * state, so setPigeon must be called before any storage, list, lock or id method is used.
 */
public class NormalTrialOnService implements ITrialOnService {
    /**
     * Source of the flex-object store, list factory, lock and id generator; it stays null until
     * setPigeon is called.
     */
    IPigeonEngine pigeon;

    /**
     * This is the lock that getPickNumberByNum takes through this accessor; newUpdatePublishState
     * reaches the same lock directly through pigeon.getLock().
     */
    public IResourceLock getLocker() {
        return pigeon.getLock();
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Hands the id to the static queue of TrialOnIndexingTask; updates, deletes, count changes and
     * column-based creation call it after saving.
     */
    public void addIndexingQue(String objId) throws Exception {
        TrialOnIndexingTask.addTaskQueue(objId);
    }

    // 添加试用记录,userId为操作人的id
    public String addTrialOn(JSONObject jTrialOn, String userId,
                             String merchantId) throws Exception {
        // A caller-supplied id is kept, so adding with an existing id writes over that stored
        // record; only a blank id gets a fresh "tri_" id from getNewId.
        String id = jTrialOn.optString("id");
        if (StringUtils.isBlank(id))
            id = getNewId();
        jTrialOn.put("id", id);

        long currentTime = System.currentTimeMillis();
        jTrialOn.put("createUserId", userId);
        jTrialOn.put("createTime", String.valueOf(currentTime));
        jTrialOn.put("lastModifyUserId", userId);
        jTrialOn.put("lastModifyTime", String.valueOf(currentTime));

        // The save must come before the calls below: updatePublishState reloads the record through
        // getTrialOn and returns "" if nothing is stored, and the list methods read the start time
        // back from the store.
        pigeon.getFlexObjectFactory().saveContent(id, jTrialOn.toString());
        // Publishes at once with state "1". This queues the end-of-publication entry and sets
        // unexpired, expired and unstart membership from the trial's current state.
        updatePublishState(id, "1", userId, merchantId);
        add2List(id, merchantId);
        add2NormalList(id, merchantId);
        return id;
    }

    // 添加试用记录,userId为操作人的id
    public String addTrialOnByColumn(JSONObject jTrialOn, String userId,
                                     String columnId, String merchantId) throws Exception {
        String id = jTrialOn.optString("id");
        if (StringUtils.isBlank(id))
            id = getNewId();
        jTrialOn.put("id", id);

        long currentTime = System.currentTimeMillis();
        jTrialOn.put("createUserId", userId);
        jTrialOn.put("createTime", String.valueOf(currentTime));
        jTrialOn.put("lastModifyUserId", userId);
        jTrialOn.put("lastModifyTime", String.valueOf(currentTime));

        pigeon.getFlexObjectFactory().saveContent(id, jTrialOn.toString());
        // Unlike addTrialOn, this goes through the locked newUpdatePublishState, which also
        // maintains the column expired, closed and unstart lists. It skips all list work if the
        // stored publishState already equals "1".
        newUpdatePublishState(id, "1", userId, columnId, merchantId);

        add2List(id, merchantId);
        add2NormalList(id, merchantId);
        add2ListByColumn(id, columnId, merchantId);
        addIndexingQue(id);
        return id;
    }

    /**
     * Reuses the entry's current pos in the merchant list, or 100 for a new entry, so calling it
     * again only re-keys the entry by start time. Any exception is printed and swallowed, so
     * callers cannot tell whether the entry was placed.
     */
    public void add2List(String objId, String merchantId) { // 新建对象时,需要将他加入到试用列表,用于显示在后台及前台
        try {
            String listName = getListName(merchantId);
            int pos = getPos(objId, listName);
            updatePosByStartTime(objId, pos, listName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void add2ListByColumn(String objId, String columnId,
                                 String merchantId) { // 加入到专题的试用列表,用于显示在后台及前台
        try {
            // Same pattern as add2List, applied to the list named
            // "<merchantId>_<columnId>_Trialons".
            String listName = getListNameByColumn(columnId, merchantId);
            int pos = getPos(objId, listName);
            updatePosByStartTime(objId, pos, listName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The pos is read from the merchant's own list, but the entry is written into the
     * head_merchant normal list whatever merchantId is passed, so trials from every merchant land
     * in that one normal list.
     */
    public void add2NormalList(String objId, String merchantId) { // 新建对象时,需要将他加入到正常列表|用于显示在后台及前台
        try {
            String listName = getListName(merchantId);
            int pos = getPos(objId, listName);

            String normalListName = getNormalListName("head_merchant");
            updatePosByStartTime(objId, pos, normalListName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The target list is named by the current date as yyyyMMdd, so an entry only ever lands in
     * today's list. A merchantId equal to "head_merchant", ignoring case, is skipped, although its
     * pos is still looked up first.
     */
    public void add2TodayList(String objId, String merchantId) { // 加入当天列表,总店不加入
        try {
            String listName = getListName(merchantId);
            int pos = getPos(objId, listName);

            String yyyyMMdd = DateUtil.getStringDate(new Date(), "yyyyMMdd");
            String todayListName = getTodayListName(yyyyMMdd);

            // equalsIgnoreCase is called on merchantId, so a null merchantId throws here; the
            // catch below prints it.
            if (!merchantId.equalsIgnoreCase("head_merchant")) {
                updatePosByStartTime(objId, pos, todayListName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void add2TodayByColumnList(String objId, String columnId,
                                      String merchantId) { // 加入专题的当天列表,总店不加入
        try {
            String listName = getListNameByColumn(columnId, merchantId);
            int pos = getPos(objId, listName);
            // The column day list takes the date first and the column second, e.g.
            // "<yyyyMMdd>_<columnId>_Trialons".
            String yyyyMMdd = DateUtil.getStringDate(new Date(), "yyyyMMdd");
            String todayListName = getTodayListNameByColumn(yyyyMMdd, columnId);

            if (!merchantId.equalsIgnoreCase("head_merchant")) {
                updatePosByStartTime(objId, pos, todayListName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like add2NormalList, this writes into the head_merchant unexpired list regardless of
     * merchantId, using the pos the entry has in the merchant's own list.
     */
    public void add2UnExpiredList(String objId, String merchantId) { // 没过期的商家名单
        try {
            String listName = getListName(merchantId);
            int pos = getPos(objId, listName);

            String unListName = getUnExpiredListName("head_merchant");
            updatePosByStartTime(objId, pos, unListName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fixed pos 100 gives every entry in the shared expired list the same pos part of the key,
     * so entries differ only in their time part.
     */
    public void add2ExpiredList(String objId) { // 已过期名单
        try {
            String ExpiredListName = getExpiredListName();
            updatePosByStartTime(objId, 100, ExpiredListName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unstart lists use the ascending time key from getPosKeyTime, while every other list here is
     * keyed through getPosKeyRevertTime.
     */
    public void add2UnStartList(String objId, String merchantId) { // 未开始的商家名单
        try {
            String unStartListName = getUnStartListName(merchantId);
            updatePosByAscStartTime(objId, 100, unStartListName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void add2UnStartListByColumn(String objId, String columnId,
                                        String merchantId) { // 未开始的商家名单
        try {
            String unStartListName = getUnStartListNameByColumn(columnId,
                    merchantId);
            updatePosByAscStartTime(objId, 100, unStartListName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed pos 100, as for the shared expired list, but the list is named per merchant, e.g.
     * "m1_expiredTrialons".
     */
    public void add2MerchantExpiredList(String objId, String merchantId) { // 已过期的商家名单
        try {
            String merchantExpiredListName = getMerchantExpiredListName(merchantId);
            updatePosByStartTime(objId, 100, merchantExpiredListName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void add2MerchantExpiredListByColumn(String objId, String columnId,
                                                String merchantId) { // 已过期的商家专题名单
        try {
            String merchantExpiredListName = getMerchantColumnExpiredListName(
                    columnId, merchantId);
            updatePosByStartTime(objId, 100, merchantExpiredListName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void add2MerchantExpiredListByOldColumn(String objId,
                                                   String columnId, String merchantId) { // 已过期的商家专题名单
        try {
            String merchantExpiredListName = getMerchantColumnExpiredListName(
                    columnId, merchantId);
            updatePosByStartTime(objId, 100, merchantExpiredListName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is a soft delete: the record stays in the store with isDeleted set to true, and
     * getTrialOn returns null for it from then on. A second call therefore stops at the null check
     * without touching any list.
     */
    public void deleteTrialOn(String id, String merchantId) throws Exception { // 删除的所有名单
        JSONObject jTrialOn = getTrialOn(id);
        if (jTrialOn == null)
            return;

        String columnId = jTrialOn.optString("columnId"); // 专题ID

        // Each delete helper returns quietly when no meta object records the entry, so calling
        // them for lists the trial was never in does nothing.
        deleteTrialOnFromNormalList(id, "head_merchant");
        deleteTrialOnFromUnExpiredList(id);
        deleteTrialOnFromList(id, merchantId);
        deleteTrialOnFromListByColumn(id, columnId, merchantId);
        // Day lists are addressed only by the current date, formatted as yyyyMMdd.
        String yyyyMMdd = DateUtil.getStringDate(new Date(), "yyyyMMdd");
        deleteTrialOnFromTodayList(id, yyyyMMdd);
        deleteTrialOnFromTodayListByColumn(id, columnId, yyyyMMdd);
        deleteTrialOnFromExpiredList(id);
        deleteTrialOnFromUnStartList(id, "head_merchant");
        deleteTrialOnFromUnStartList(id, merchantId);
        deleteTrialOnFromUnStartListByColumn(id, columnId, merchantId);

        // 店铺出处,相对管理后台
        String oriMerchantId = jTrialOn.optString("merchantId");
        deleteTrialOnFromMerchantExpiredList(id, oriMerchantId);
        deleteTrialOnFromMerchantColumnExpiredList(id, columnId, oriMerchantId);
        deleteTrialOnFromUnClosedList(id, oriMerchantId, columnId);
        deleteTrialOnFromUnClosedList(id, oriMerchantId, null);
        deleteTrialOnFromMerchantClosedList(id, oriMerchantId, columnId);
        deleteTrialOnFromMerchantClosedList(id, oriMerchantId, null);

        String productId = jTrialOn.optString("productId");
        // deleteTrialOnByProduct only unlinks the product when its noversion data still points at
        // this trial id.
        if (StringUtils.isNotBlank(productId)) {
            deleteTrialOnByProduct(productId, id);
        }
        // The flag is saved after every list removal, and the id is then queued for indexing.
        jTrialOn.put("isDeleted", true);
        pigeon.getFlexObjectFactory().saveContent(id, jTrialOn.toString());

        addIndexingQue(id);
    }

    /**
     * Removing an entry needs the exact key it was added with, and only the meta object
     * objId@listName holds that key. Without the meta the method returns, because the entry cannot
     * be addressed. Every other deleteTrialOnFrom method repeats this pattern with a different
     * list name.
     */
    public void deleteTrialOnFromNormalList(String objId, String merchantId)
            throws Exception { // 从正常列表中删除
        String listName = getNormalListName(merchantId);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        // getString throws if the meta has no "pos" field; meta written by the updatePos methods
        // always puts "pos" before saving.
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        // Clearing the meta makes later getPos calls for this list return the default 100 again.
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    public void deleteTrialOnFromList(String objId, String merchantId)
            throws Exception { // 从商家的列表中删除
        // Uses the list named "<merchantId>_Trialons", the one add2List and updateTrialOn position
        // entries in.
        String listName = getListName(merchantId);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    public void deleteTrialOnFromListByColumn(String objId, String columnId,
                                              String merchantId) throws Exception { // 从专题的列表中删除
        String listName = getListNameByColumn(columnId, merchantId);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    /**
     * The caller must pass the same yyyyMMdd string that was current when the entry was added,
     * because the list name is built from it.
     */
    public void deleteTrialOnFromTodayList(String objId, String yyyyMMdd)
            throws Exception { // 从当天列表中删除
        String listName = getTodayListName(yyyyMMdd);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    /**
     * Note the argument order: getTodayListNameByColumn takes the date first and the column
     * second.
     */
    public void deleteTrialOnFromTodayListByColumn(String objId,
                                                   String columnId, String yyyyMMdd) throws Exception { // 从当天列表中删除
        String listName = getTodayListNameByColumn(yyyyMMdd, columnId);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);

        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    /**
     * Always targets the head_merchant unexpired list, which is the only unexpired list
     * add2UnExpiredList writes.
     */
    public void deleteTrialOnFromUnExpiredList(String objId) throws Exception { // 从未过期列表中删除
        String listName = getUnExpiredListName("head_merchant");
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    /**
     * Removes the entry from the single shared list "expired_Trialons".
     */
    public void deleteTrialOnFromExpiredList(String objId) throws Exception { // 从已过期列表中删除
        String listName = getExpiredListName();
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    public void deleteTrialOnFromMerchantExpiredList(String objId,
                                                     String merchantId) throws Exception { // 从过期商家列表中删除
        String listName = getMerchantExpiredListName(merchantId);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    /**
     * Removes the entry from the per-merchant, per-column expired list, e.g.
     * "m1_c2_expiredTrialons".
     */
    public void deleteTrialOnFromMerchantColumnExpiredList(String objId,
                                                           String columnId, String merchantId) throws Exception { // 从专题过期列表中删除
        String listName = getMerchantColumnExpiredListName(columnId, merchantId);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);

        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    /**
     * Callers invoke this once with their own merchantId and once with "head_merchant", matching
     * the two unstart lists the add paths fill.
     */
    public void deleteTrialOnFromUnStartList(String objId, String merchantId)
            throws Exception { // 从未开始列表中删除
        String listName = getUnStartListName(merchantId);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    public void deleteTrialOnFromUnStartListByColumn(String objId,
                                                     String columnId, String merchantId) throws Exception { // 从专题未开始列表中删除
        String listName = getUnStartListNameByColumn(columnId, merchantId);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    // 更新试用记录,userId为操作人的id
    public void updateTrialOn(JSONObject jTrialOn, String userId,
                              String merchantId) throws Exception {
        // The pos is read before saving, so the entry keeps its pos in the merchant list and only
        // the time part of its key is recomputed.
        String objId = jTrialOn.optString("id");
        String listName = getListName(merchantId);

        int pos = getPos(objId, listName );

        jTrialOn.put("lastModifyUserId", userId);
        jTrialOn.put("lastModifyTime", String.valueOf(System
                .currentTimeMillis()));

        // The save must come before updatePosByStartTime, which reads the start time back from the
        // store; in the other order the entry would be keyed by the old start time.
        pigeon.getFlexObjectFactory().saveContent(objId, jTrialOn.toString());

        updatePosByStartTime(objId, pos, listName);

        String trialonState = TrialOnUtil.getTrialOnState(jTrialOn);
        String publishState = jTrialOn.optString("publishState");

        // 商家出处,可能是总店"head_merchant",也可能是普通的店铺
        String oriMerchantId = jTrialOn.optString("merchantId");
        String productId = jTrialOn.optString("productId"); // 产品ID

        // A trial counts as live only when publishState is "1", its state is "1" or "0", and its
        // sellable count is above zero. For example, a published trial in state "1" with sellable
        // count 0 goes to the else branch and is taken out of the today and unexpired lists.
        long sellableCount = TrialOnFunction.getSellableCount(objId);

        if (publishState.equals("1")
                && (trialonState.equals("1") || trialonState.equals("0"))
                && sellableCount > 0) {// 页面上发布的,满足试用状态

            // The last time, formatted to the minute as yyyyMMddHHmm, is the key under which the
            // id is added to TrialOnPublishEndQue.
            long last = TrialOnUtil.getTrialOnLastTime(jTrialOn);
            String yyyyMMddHHmm = DateUtil
                    .getStringDate(new Date(last), "yyyyMMddHHmm");
            IsoneModulesEngine.dateQueueService.addQueue("TrialOnPublishEndQue",
                    yyyyMMddHHmm, objId);

            deleteTrialOnFromExpiredList(objId);
            deleteTrialOnFromMerchantExpiredList(objId, oriMerchantId);

            // The trial joins the day lists only once it has started (state "1") and only when a
            // product is linked.
            if (StringUtils.isNotBlank(productId) && trialonState.equals("1")) { // 关联产品
                addTrialOnByProduct(productId, objId, merchantId);
            }
            add2UnExpiredList(objId, "head_merchant");
        } else {
            // A published trial that has run out of sellable count only goes to the expired lists
            // if its state is "-1"; otherwise it just leaves the live lists.
            if (trialonState.equals("-1")) {// 过期,放到过期名单中
                add2ExpiredList(objId);
                add2MerchantExpiredList(objId, oriMerchantId);
            }
            String yyyyMMdd=DateUtil.getStringDate(new Date(),"yyyyMMdd");
            deleteTrialOnFromTodayList(objId, yyyyMMdd);
            deleteTrialOnFromUnExpiredList(objId);
            if (StringUtils.isNotBlank(productId)) {
                deleteTrialOnByProduct(productId, objId);
            }
        }
        // Unstart membership depends only on state "0", whatever the publish state, so an
        // unpublished trial that has not started stays in the unstart lists.
        if (trialonState.equals("0")) {
            add2UnStartList(objId, merchantId);
            add2UnStartList(objId, "head_merchant");
        } else {
            deleteTrialOnFromUnStartList(objId, merchantId);
            deleteTrialOnFromUnStartList(objId, "head_merchant");
        }
        addIndexingQue(objId);
    }

    // 更新试用记录
    public void updateTrialOnByColumn(JSONObject jTrialOn, String userId,
                                      String merchantId) throws Exception {
        String objId = jTrialOn.optString("id");
        // The column comes from the stored JSON, not from a parameter, so every column list below
        // is the one for the record's current columnId.
        String columnId = jTrialOn.optString("columnId");
        String listName = getListNameByColumn(columnId, merchantId);
        int pos = getPos(objId, listName );

        jTrialOn.put("lastModifyUserId", userId);
        jTrialOn.put("lastModifyTime", String.valueOf(System
                .currentTimeMillis()));

        // As in updateTrialOn, the save has to come before updatePosByStartTime reads the start
        // time back from the store.
        pigeon.getFlexObjectFactory().saveContent(objId, jTrialOn.toString());

        updatePosByStartTime(objId, pos, listName);

        String trialonState = TrialOnUtil.getTrialOnState(jTrialOn);
        String publishState = jTrialOn.optString("publishState");

        String oriMerchantId = jTrialOn.optString("merchantId");
        String productId = jTrialOn.optString("productId"); // 产品ID

        long sellableCount = TrialOnFunction.getSellableCount(objId);

        if (publishState.equals("1")
                && (trialonState.equals("1") || trialonState.equals("0"))
                && sellableCount > 0) {// 页面上发布的,满足试用状态

            long last = TrialOnUtil.getTrialOnLastTime(jTrialOn);
            String yyyyMMddHHmm = DateUtil
                    .getStringDate(new Date(last), "yyyyMMddHHmm");
            IsoneModulesEngine.dateQueueService.addQueue("TrialOnPublishEndQue",
                    yyyyMMddHHmm, objId);

            deleteTrialOnFromExpiredList(objId);
            deleteTrialOnFromMerchantExpiredList(objId, oriMerchantId);
            deleteTrialOnFromMerchantColumnExpiredList(objId, columnId,
                    oriMerchantId);

            if (StringUtils.isNotBlank(productId) && trialonState.equals("1")) { // 关联产品
                addTrialOnByProductByColumn(productId, objId, columnId,
                        merchantId);
            }

            // Closed and unclosed lists are keyed by the record's merchant. Both the column closed
            // list and the column-less closed list are cleared, and add2UnClosedList fills both
            // unclosed lists.
            deleteTrialOnFromMerchantClosedList(objId, oriMerchantId, columnId);
            deleteTrialOnFromMerchantClosedList(objId, oriMerchantId, null);

            add2UnClosedList(objId, oriMerchantId, columnId);
            add2UnExpiredList(objId, "head_merchant");
        } else {
            if (trialonState.equals("-1")) {// 过期,放到过期名单中
                add2ExpiredList(objId);
                add2MerchantExpiredList(objId, oriMerchantId);
                add2MerchantExpiredListByColumn(objId, columnId, oriMerchantId);
            }

            String yyyyMMdd=DateUtil.getStringDate(new Date(),"yyyyMMdd");
            deleteTrialOnFromTodayList(objId, yyyyMMdd);
            deleteTrialOnFromTodayListByColumn(objId, columnId,
                    yyyyMMdd);
            deleteTrialOnFromUnExpiredList(objId);
            if (StringUtils.isNotBlank(productId)) {
                deleteTrialOnByProduct(productId, objId);
            }

            // add2MerchantClosedList places the entry in both the column closed list and the
            // column-less closed list, matching the two unclosed removals that follow.
            add2MerchantClosedList(objId, oriMerchantId, columnId);
            deleteTrialOnFromUnClosedList(objId, oriMerchantId, columnId);
            deleteTrialOnFromUnClosedList(objId, oriMerchantId, null);
        }
        if (trialonState.equals("0")) {
            add2UnStartList(objId, merchantId);
            add2UnStartListByColumn(objId, columnId, merchantId);
            add2UnStartList(objId, "head_merchant");
        } else {
            deleteTrialOnFromUnStartList(objId, merchantId);
            deleteTrialOnFromUnStartListByColumn(objId, columnId, merchantId);
            deleteTrialOnFromUnStartList(objId, "head_merchant");
        }
        addIndexingQue(objId);
    }

    // 更新Pos
    public void updatePos(String objId, int pos, String listName)
            throws Exception {
        // Keys the entry by createTime instead of start time. Long.valueOf throws when createTime
        // is missing, because optString then gives "", or when it is not a number.
        JSONObject sourceObj = CommonTools.getObject(objId, pigeon
                .getFlexObjectFactory());
        long dateTime = Long.valueOf(sourceObj.optString("createTime"));
        // Milliseconds are cut to whole seconds before building the key, e.g. 12,345,678 ms gives
        // 12345.
        dateTime = dateTime / 1000;
        String newKey = getPosKeyRevertTime(pos, dateTime); // 新的Key
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());

        String oldKey;
        // A missing meta means the entry is new: the old key becomes empty, and the list delete
        // below is still issued with that empty key before the add.
        if (meta != null)
            oldKey = meta.getString("pos");
        else {
            meta = new JSONObject();
            oldKey = "";
        }
        // When the recomputed key matches the stored one, nothing is written, so repeated calls
        // with the same pos and time do no store or list writes.
        if (!newKey.equalsIgnoreCase(oldKey)) {
            SortListObject oldObj = new SortListObject();
            SortListObject newObj = new SortListObject();
            oldObj.setKey(oldKey);
            newObj.setKey(newKey);
            oldObj.setObjid(objId);
            newObj.setObjid(objId);
            meta.put("pos", newKey);
            // The meta is saved before the list changes, so if the delete or add then fails, the
            // meta already names the new key.
            pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName,
                    meta.toString());
            ISortList list = pigeon.getListFactory().getList(listName, true);
            list.delete(oldObj);
            list.add(newObj);
        }
    }

    // 更新Pos
    public void updatePosByStartTime(String objId, int pos, String listName)
            throws Exception {
        JSONObject sourceObj = CommonTools.getObject(objId, pigeon
                .getFlexObjectFactory());
        // The same steps as updatePos, except the time comes from TrialOnUtil.getTrialOnStartTime
        // instead of createTime.
        long dateTime = TrialOnUtil.getTrialOnStartTime(sourceObj);
        dateTime = dateTime / 1000;
        String newKey = getPosKeyRevertTime(pos, dateTime); // 新的Key
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());

        String oldKey;

        if (meta != null) {
            oldKey = meta.getString("pos");
        } else {
            meta = new JSONObject();
            oldKey = "";
        }

        if (!newKey.equalsIgnoreCase(oldKey)) {
            SortListObject oldObj = new SortListObject();
            SortListObject newObj = new SortListObject();
            oldObj.setKey(oldKey);
            newObj.setKey(newKey);
            oldObj.setObjid(objId);
            newObj.setObjid(objId);
            meta.put("pos", newKey);
            pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName,
                    meta.toString());

            ISortList list = pigeon.getListFactory().getList(listName, true);
            list.delete(oldObj);
            list.add(newObj);
        }
    }

    public void updatePosByAscStartTime(String objId, int pos, String listName)
            throws Exception {
        JSONObject sourceObj = CommonTools.getObject(objId, pigeon
                .getFlexObjectFactory());
        long dateTime = TrialOnUtil.getTrialOnStartTime(sourceObj);
        dateTime = dateTime / 1000;
        // The only updatePos variant that builds its key with getPosKeyTime; add2UnStartList and
        // add2UnStartListByColumn use it.
        String newKey = getPosKeyTime(pos, dateTime); // 新的Key
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());

        String oldKey;

        if (meta != null) {
            oldKey = meta.getString("pos");
        } else {
            meta = new JSONObject();
            oldKey = "";
        }

        if (!newKey.equalsIgnoreCase(oldKey)) {
            SortListObject oldObj = new SortListObject();
            SortListObject newObj = new SortListObject();
            oldObj.setKey(oldKey);
            newObj.setKey(newKey);
            oldObj.setObjid(objId);
            newObj.setObjid(objId);
            meta.put("pos", newKey);
            pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName,
                    meta.toString());

            ISortList list = pigeon.getListFactory().getList(listName, true);
            list.delete(oldObj);
            list.add(newObj);
        }
    }

    /**
     * A key is the pos part, an underscore, then the time part, with widths 5 and 11 passed to
     * CommonTools. getPos depends on the text before the first underscore parsing as an int. The
     * two key builders differ only in using getRevertComparableString or getComparableString for
     * the time part.
     */
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        String key = CommonTools.getComparableString(pos, 5)
                + "_"
                + CommonTools.getRevertComparableString(dateTime, 11);
        return key;
    }

    private String getPosKeyTime(int pos, long dateTime) throws Exception {
        String key = CommonTools.getComparableString(pos, 5) + "_"
                + CommonTools.getComparableString(dateTime, 11);
        return key;
    }

    // 从元数据中获取对象在列表中的pos值
    public int getPos(String objId, String listName) throws Exception {
        // Returns 100 when the list holds no meta for the object, so new entries start at pos 100.
        // If the stored key's text before the first underscore is "7", this returns 7; parseInt
        // throws when that part is not numeric.
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());

        if (meta == null) {
            return 100;
        }

        String key = meta.getString("pos");
        String[] parts = key.split("_");
        String pos = parts[0];
        int ipos = Integer.parseInt(pos);
        return ipos;
    }

    // 更新发布状态
    public String updatePublishState(String objId, String publishState,
                                     String userId, String merchantId) throws Exception {
        // Returns "old,new", e.g. "0,1" when publishing a hidden trial, or "" when the record is
        // missing or deleted. Unlike newUpdatePublishState, it takes no lock, still runs the list
        // work when the state is unchanged, and does not check the sellable count.
        String result = "";
        JSONObject jTrialOn = getTrialOn(objId);
        if (jTrialOn == null)
            return result;

        String trialonState = TrialOnUtil.getTrialOnState(jTrialOn);
        String oldPublishState = jTrialOn.optString("publishState");
        result = oldPublishState + "," + publishState;

        jTrialOn.put("publishState", publishState);
        jTrialOn.put("lastModifyPublishStateUserId", userId);
        jTrialOn.put("lastModifyPublishStateTime", String.valueOf(System
                .currentTimeMillis()));
        // The new publishState is saved before any list is touched, so the list methods below,
        // which reload the record, see it.
        pigeon.getFlexObjectFactory().saveContent(objId, jTrialOn.toString());

        String oriMerchantId = jTrialOn.optString("merchantId");
        String productId = jTrialOn.optString("productId"); // 产品ID
        if (publishState.equals("1")
                && (trialonState.equals("1") || trialonState.equals("0"))) {// 页面上发布的,满足试用状态

            long last = TrialOnUtil.getTrialOnLastTime(jTrialOn);
            // Timestamp is a subclass of Date, so the minute string matches the one updateTrialOn
            // builds from a Date.
            String yyyyMMddHHmm = DateUtil.getStringDate(new Timestamp(last),
                    "yyyyMMddHHmm");
            IsoneModulesEngine.dateQueueService.addQueue("TrialOnPublishEndQue",
                    yyyyMMddHHmm, objId);

            if (StringUtils.isNotBlank(productId) && trialonState.equals("1")) { // 关联产品
                addTrialOnByProduct(productId, objId, merchantId);
            }

            deleteTrialOnFromExpiredList(objId);

            deleteTrialOnFromMerchantExpiredList(objId, oriMerchantId);

            add2UnExpiredList(objId, "head_merchant");
        } else {
            String yyyyMMdd=DateUtil.getStringDate(new Date(),"yyyyMMdd");
            deleteTrialOnFromTodayList(objId, yyyyMMdd);
            deleteTrialOnFromUnExpiredList(objId);
            if (StringUtils.isNotBlank(productId)) {
                deleteTrialOnByProduct(productId, objId);
            }
            if (trialonState.equals("-1")) {// 过期,放到过期名单中
                add2ExpiredList(objId);
                add2MerchantExpiredList(objId, oriMerchantId);
            }
        }
        if (trialonState.equals("0")) {
            add2UnStartList(objId, merchantId);
            add2UnStartList(objId, "head_merchant");
        } else {
            deleteTrialOnFromUnStartList(objId, merchantId);
            deleteTrialOnFromUnStartList(objId, "head_merchant");
        }
        return result;
    }

    // 更新发布状态
    public String newUpdatePublishState(String objId, String publishState,
                                        String userId, String columnId, String merchantId) throws Exception {
        String result = "";
        try {
            // Locking on objId serialises publish changes to the same record. The finally block
            // unlocks even after the early returns below, and a failure to unlock is only printed.
            pigeon.getLock().Lock(objId);
            JSONObject jTrialOn = getTrialOn(objId);
            if (jTrialOn == null)
                return result;

            String oldPublishState = jTrialOn.optString("publishState");
            result = oldPublishState + "," + publishState;
            // Setting the same non-blank state again returns early without touching any list, e.g.
            // old "1" and new "1" returns "1,1". A blank old state never takes this early return.
            if (StringUtils.isNotBlank(oldPublishState)
                    && StringUtils.isNotBlank(publishState)
                    && oldPublishState.equals(publishState)) {
                return result;
            }

            String trialonState = TrialOnUtil.getTrialOnState(jTrialOn);
            jTrialOn.put("publishState", publishState);
            jTrialOn.put("lastModifyPublishStateUserId", userId);
            jTrialOn.put("lastModifyPublishStateTime", String.valueOf(System
                    .currentTimeMillis()));
            pigeon.getFlexObjectFactory().saveContent(objId,
                    jTrialOn.toString());

            String oriMerchantId = jTrialOn.optString("merchantId");
            String productId = jTrialOn.optString("productId"); // 产品ID

            long sellableCount = TrialOnFunction.getSellableCount(objId);

            if (publishState.equals("1")
                    && (trialonState.equals("1") || trialonState.equals("0"))
                    && sellableCount > 0) {// 页面上发布的,满足试用状态

                long last = TrialOnUtil.getTrialOnLastTime(jTrialOn);
                String yyyyMMddHHmm = DateUtil.getStringDate(new Timestamp(
                        last), "yyyyMMddHHmm");

                IsoneModulesEngine.dateQueueService.addQueue(
                        "TrialOnPublishEndQue", yyyyMMddHHmm, objId);

                if (StringUtils.isNotBlank(productId)
                        && trialonState.equals("1")) { // 关联产品
                    addTrialOnByProductByColumn(productId, objId, columnId,
                            merchantId);
                }

                deleteTrialOnFromExpiredList(objId);
                deleteTrialOnFromMerchantExpiredList(objId, oriMerchantId);
                deleteTrialOnFromMerchantColumnExpiredList(objId, columnId,
                        oriMerchantId);

                add2UnExpiredList(objId, "head_merchant");

                add2UnClosedList(objId, oriMerchantId, columnId);
                // Lists are updated both for the columnId argument and for the columnId stored in
                // the record. When the two match, the second add finds its key unchanged and
                // writes nothing, and the second delete finds no meta and returns.
                add2UnClosedList(objId, oriMerchantId, jTrialOn.optString("columnId"));
                deleteTrialOnFromMerchantClosedList(objId, oriMerchantId,
                        columnId);
                deleteTrialOnFromMerchantClosedList(objId, oriMerchantId,
                        jTrialOn.optString("columnId"));
                deleteTrialOnFromMerchantClosedList(objId, oriMerchantId, null);
            } else {
                String yyyyMMdd=DateUtil.getStringDate(new Date(),"yyyyMMdd");
                deleteTrialOnFromTodayList(objId, yyyyMMdd);
                deleteTrialOnFromTodayListByColumn(objId, columnId,
                        yyyyMMdd);
                deleteTrialOnFromUnExpiredList(objId);

                if (StringUtils.isNotBlank(productId)) {
                    deleteTrialOnByProduct(productId, objId);
                }

                if (trialonState.equals("-1")) {// 过期,放到过期名单中
                    add2ExpiredList(objId);
                    add2MerchantExpiredList(objId, oriMerchantId);
                    add2MerchantExpiredListByColumn(objId, columnId,
                            oriMerchantId);
                }

                // Same pairing as above, for the closed side: the entry is added under both column
                // ids, then removed from the unclosed lists of both columns and from the
                // column-less unclosed list.
                add2MerchantClosedList(objId, oriMerchantId, columnId);
                add2MerchantClosedList(objId, oriMerchantId, jTrialOn.optString("columnId"));
                deleteTrialOnFromUnClosedList(objId, oriMerchantId, columnId);
                deleteTrialOnFromUnClosedList(objId, oriMerchantId, jTrialOn.optString("columnId"));
                deleteTrialOnFromUnClosedList(objId, oriMerchantId, null);
            }

            // As in updateTrialOnByColumn, unstart membership follows state "0" alone, here using
            // the columnId argument for the column unstart list.
            if (trialonState.equals("0")) {
                add2UnStartList(objId, merchantId);
                add2UnStartListByColumn(objId, columnId, merchantId);
                add2UnStartList(objId, "head_merchant");
            } else {
                deleteTrialOnFromUnStartList(objId, merchantId);
                deleteTrialOnFromUnStartListByColumn(objId, columnId,
                        merchantId);
                deleteTrialOnFromUnStartList(objId, "head_merchant");
            }
            addIndexingQue(objId);
        } finally {
            try {
                pigeon.getLock().Unlock(objId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Clears the product's trial link only when the product's noversion data still names this
     * trial, so a product already relinked to another trial is left alone; the empty string is
     * written as the new trial id.
     */
    private void deleteTrialOnByProduct(String productId, String objId)
            throws Exception { // 删除产品列表中的试用
        JSONObject jProduct = IsoneModulesEngine.productService
                .getProduct(productId);
        JSONObject jNoversion = ProductUtil.getNoversion(jProduct);
        String trialOnId = jNoversion.optString("trialOnId");
        if (StringUtils.isNotBlank(trialOnId) && trialOnId.equals(objId)) {
            IsoneModulesEngine.productService.noversionUpdateTrialOn(productId,
                    "");// 取消关联产品
        }
    }

    /**
     * Linking here means placing the trial in today's lists, called once for the caller's merchant
     * and once for head_merchant.
     */
    private void addTrialOnByProduct(String productId, String objId,
                                     String merchantId) throws Exception { // 关联产品,加入当天列表
        add2TodayList(objId, merchantId);
        add2TodayList(objId, "head_merchant");
    }

    /**
     * Adds the column day list "<yyyyMMdd>_<columnId>_Trialons" on top of the two merchant
     * day-list calls.
     */
    private void addTrialOnByProductByColumn(String productId, String objId,
                                             String columnId, String merchantId) throws Exception { // 关联产品,加入当天列表
        // 日期列表更新,专题更新
        add2TodayList(objId, merchantId);
        add2TodayList(objId, "head_merchant");
        add2TodayByColumnList(objId, columnId, merchantId);
    }

    /**
     * Uses the day-based state from TrialOnUtil.getTrialOnStateByDay rather than getTrialOnState.
     * It only adds to today's lists and never removes from them.
     */
    public void normalToToday(JSONObject jTrialOn, String merchantId)
            throws Exception {
        String objId = jTrialOn.optString("id");

        String trialonStateDay = TrialOnUtil.getTrialOnStateByDay(jTrialOn);
        String publishState = jTrialOn.optString("publishState");

        String productId = jTrialOn.optString("productId"); // 产品ID

        if (trialonStateDay.equals("1") && publishState.equals("1")
                && StringUtils.isNotBlank(productId)) { // 关联产品
            addTrialOnByProduct(productId, objId, merchantId);
        }
    }

    public void normalToTodayByColumn(JSONObject jTrialOn, String columnId,
                                      String merchantId) throws Exception {
        String objId = jTrialOn.optString("id");

        String trialonStateDay = TrialOnUtil.getTrialOnStateByDay(jTrialOn);
        String publishState = jTrialOn.optString("publishState");

        String productId = jTrialOn.optString("productId"); // 产品ID

        if (trialonStateDay.equals("1") && publishState.equals("1")
                && StringUtils.isNotBlank(productId)) { // 关联产品
            addTrialOnByProductByColumn(productId, objId, columnId, merchantId);
        }
    }

    /**
     * Expiry here follows the day-based state alone: "-1" adds the trial to the shared, merchant
     * and merchant-column expired lists, and any other state removes it from all three.
     */
    @Override
    public void normalToExpiredByColumn(JSONObject jTrialOn, String columnId,
                                        String merchantId) throws Exception {
        String objId = jTrialOn.optString("id");

        String trialonStateDay = TrialOnUtil.getTrialOnStateByDay(jTrialOn);
        String publishState = jTrialOn.optString("publishState");

        if (trialonStateDay.equals("-1")) {
            add2ExpiredList(objId);
            add2MerchantExpiredList(objId, merchantId);
            add2MerchantExpiredListByColumn(objId, columnId, merchantId);
        } else {
            deleteTrialOnFromExpiredList(objId);
            deleteTrialOnFromMerchantExpiredList(objId, merchantId);
            deleteTrialOnFromMerchantColumnExpiredList(objId, columnId,
                    merchantId);
        }
    }

    /**
     * Same unstart rule as the update methods: state "0" adds to the merchant's and
     * head_merchant's unstart lists, and any other state removes from both.
     */
    public void normalToUnStart(JSONObject jTrialOn, String merchantId)
            throws Exception { // 未开始列表
        String objId = jTrialOn.optString("id");
        String trialonState = TrialOnUtil.getTrialOnState(jTrialOn);

        if (trialonState.equals("0")) {
            add2UnStartList(objId, merchantId);
            add2UnStartList(objId, "head_merchant");
        } else {
            deleteTrialOnFromUnStartList(objId, merchantId);
            deleteTrialOnFromUnStartList(objId, "head_merchant");
        }
    }

    /**
     * Differs from normalToUnStart in two ways: it uses the day-based state, and it also maintains
     * the column unstart list for the columnId stored in the record.
     */
    public void normalToUnStartByDay(JSONObject jTrialOn, String merchantId)
            throws Exception { // 未开始列表
        String objId = jTrialOn.optString("id");
        String columnId = jTrialOn.optString("columnId");
        String trialonState = TrialOnUtil.getTrialOnStateByDay(jTrialOn);

        if (trialonState.equals("0")) {
            add2UnStartList(objId, merchantId);
            add2UnStartListByColumn(objId, columnId, merchantId);
            add2UnStartList(objId, "head_merchant");
        } else {
            deleteTrialOnFromUnStartList(objId, merchantId);
            deleteTrialOnFromUnStartListByColumn(objId, columnId, merchantId);
            deleteTrialOnFromUnStartList(objId, "head_merchant");
        }
    }

    /**
     * Returns null for a blank id, for empty stored content, or for a record flagged isDeleted.
     * Otherwise it lets TrialOnUtil.setTrialonTitle update the parsed object before returning it.
     */
    public JSONObject getTrialOn(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return null;

        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s))
            return null;

        JSONObject jTrialon = new JSONObject(s);
        boolean isDeleted = jTrialon.optBoolean("isDeleted");
        if (isDeleted)
            return null;
        TrialOnUtil.setTrialonTitle(jTrialon);
        return jTrialon;
    }

    /**
     * Same as getTrialOn, except records flagged isDeleted are still returned.
     */
    public JSONObject getOrderTrialOn(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return null;

        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s))
            return null;

        JSONObject jTrialon = new JSONObject(s);

        TrialOnUtil.setTrialonTitle(jTrialon);
        return jTrialon;
    }

    // 获得试用记录列表名称
    public String getListName(String merchantId) throws Exception {
        // Example: merchant "m1" gives "m1_Trialons".
        String listName = merchantId + "_Trialons";
        return listName;
    }

    // 获得试用记录列表名称
    public String getListNameByColumn(String columnId, String merchantId)
            throws Exception {
        // Example: merchant "m1" and column "c2" give "m1_c2_Trialons".
        String listName = merchantId + "_" + columnId + "_Trialons";
        return listName;
    }

    // 获取正常试用名单列表名称
    public String getNormalListName(String merchantId) throws Exception {
        String listName = merchantId + "_NormalTrialons";
        return listName;
    }

    // 获取在专题中的正常试用名单列表名称
    public String getNormalListNameByColumn(String columnId, String merchantId)
            throws Exception {
        String listName = merchantId + "_" + columnId + "_NormalTrialons";
        return listName;
    }

    // 获取已过期的名单列表名称
    public String getExpiredListName() throws Exception {
        // A single fixed name, so the expired list is shared by all merchants.
        String listName = "expired_Trialons";
        return listName;
    }

    // 获取商家已过期的名单列表名称
    public String getMerchantExpiredListName(String merchantId)
            throws Exception {
        String listName = merchantId + "_expiredTrialons";
        return listName;
    }

    // 获取商家专题已过期的名单列表名称
    public String getMerchantColumnExpiredListName(String columnId,
                                                   String merchantId) throws Exception {
        String listName = merchantId + "_" + columnId + "_expiredTrialons";
        return listName;
    }

    // 获取当天有效的名单列表名称
    public String getTodayListName(String yyyyMMdd) throws Exception {
        // Day lists use the same "_Trialons" suffix as getListName; only the prefix differs, a
        // yyyyMMdd date instead of a merchant id.
        String listName = yyyyMMdd + "_Trialons";
        return listName;
    }

    // 获取当天有效的名单列表名称
    public String getTodayListNameByColumn(String yyyyMMdd, String columnId)
            throws Exception {
        String listName = yyyyMMdd + "_" + columnId + "_Trialons";
        return listName;
    }

    // 获取未过期的名单列表名称
    public String getUnExpiredListName(String merchantId) throws Exception {
        String listName = merchantId + "_UnExpiredTrialons";
        return listName;
    }

    // 获取未开始的名单列表名称
    public String getUnStartListName(String merchantId) throws Exception {
        String listName = merchantId + "_UnStartTrialons";
        return listName;
    }

    // 获取商家在专题中未开始的名单
    public String getUnStartListNameByColumn(String columnId, String merchantId)
            throws Exception {
        String listName = merchantId + "_" + columnId + "_UnStartTrialons";
        return listName;
    }

    // 获取试用记录列表
    public ISortList getList(String merchantId) throws Exception {
        // Each ISortList accessor in this block only resolves the list name through its matching
        // getter and asks the list factory for that list.
        String listName = getListName(merchantId);
        ISortList sortList = pigeon.getListFactory().getList(
                listName, true);
        return sortList;
    }

    public ISortList getListByColumn(String columnId, String merchantId)
            throws Exception {
        String listName = getListNameByColumn(columnId, merchantId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    // 获取试用名单
    public ISortList getNormalList(String merchantId) throws Exception {
        String normalListName = getNormalListName(merchantId);
        ISortList sortList = pigeon.getListFactory().getList(
                normalListName, true);
        return sortList;
    }

    public ISortList getNormalListByColumn(String columnId, String merchantId)
            throws Exception {
        String normalListName = getNormalListNameByColumn(columnId, merchantId);
        ISortList sortList = pigeon.getListFactory().getList(normalListName,
                true);
        return sortList;
    }

    // 获取当天试用名单
    public ISortList getTodayList(String yyyyMMdd) throws Exception {
        String todayListName = getTodayListName(yyyyMMdd);
        ISortList sortList = pigeon.getListFactory().getList(
                todayListName, true);
        return sortList;
    }

    public ISortList getTodayListByColumn(String yyyyMMdd, String columnId)
            throws Exception {
        String todayListName = getTodayListNameByColumn(yyyyMMdd, columnId);
        ISortList sortList = pigeon.getListFactory().getList(todayListName,
                true);
        return sortList;
    }

    // 获取已过期的名单
    public ISortList getExpiredList() throws Exception {
        String expiredListName = getExpiredListName();
        ISortList sortList = pigeon.getListFactory().getList(expiredListName,
                true);
        return sortList;
    }

    // 获取商家已过期的名单
    public ISortList getMerchantExpiredList(String merchantId) throws Exception {
        String listName = getMerchantExpiredListName(merchantId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    // 获取商家专题已过期的名单
    public ISortList getMerchantExpiredListByColumn(String columnId,
                                                    String merchantId) throws Exception {
        String listName = getMerchantColumnExpiredListName(columnId,
                merchantId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    // 获取未过期名单
    public ISortList getUnExpiredList(String merchantId) throws Exception {
        String listName = getUnExpiredListName(merchantId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    // 获取试用未开始名单
    public ISortList getUnStartList(String merchantId) throws Exception {
        String listName = getUnStartListName(merchantId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    // 获取试用未开始名单
    public ISortList getUnStartListByColumn(String columnId, String merchantId)
            throws Exception {
        String listName = getUnStartListNameByColumn(columnId, merchantId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * Ids are "tri_" followed by the next value the pigeon id generator returns for "trialon".
     */
    public String getNewId() throws Exception {
        String id = "tri_" + pigeon.getIdGenerator().getId("trialon");
        return id;
    }

    // 根据对象列表,获取对象的详细信息
    public List<JSONObject> getListData(List<SortListObject> sortList,
                                        boolean keepNull) throws Exception {
        // Empty input returns an empty Vector without touching the store; otherwise the ids are
        // taken out by Util.getIds and loaded by getListDataByIds.
        List<JSONObject> result = new Vector<JSONObject>();
        if (sortList.size() == 0) {
            return result;
        }
        // 获得对象的ID列表
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
            throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        // All contents are fetched in one getContents call instead of one read per id.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            // When keepNull is set, a blank entry becomes a null slot so the result lines up with
            // the fetched contents; otherwise blank entries are dropped. Unlike getTrialOn,
            // records flagged isDeleted are returned here.
            if (StringUtils.isBlank(s)) {
                if (keepNull)
                    result.add(null);
                continue;
            }

            JSONObject jObj = new JSONObject(s);
            TrialOnUtil.setTrialonTitle(jObj);
            result.add(jObj);
        }
        return result;
    }

    // 试用支付成功后将要修改count
    public void setTrialOnCount(String objId, long count) throws Exception {
        // Adds count to the stored count only when count is positive, e.g. stored 3 plus count 2
        // saves 5. A zero or negative count leaves the record untouched.
        JSONObject jTrialOn = getTrialOn(objId);
        long oldCount = getTrialOnCount(jTrialOn);

        if (count > 0) { // 尝试加上一些试用
            jTrialOn.put("count", oldCount + count);
            pigeon.getFlexObjectFactory()
                    .saveContent(objId, jTrialOn.toString());
        }
    }

    // 获取试用成功付款的个数
    public long getTrialOnCount(JSONObject jTrialOn) throws Exception {
        // optLong gives 0 when "count" is absent.
        long count = jTrialOn.optLong("count");
        return count;
    }

    // 获取虚拟的试用成功购买个数
    public long getTrialOnVirtualCount(JSONObject jTrialOn) throws Exception {
        long virtualCount = jTrialOn.optLong("virtualCount");
        return virtualCount;
    }

    /**
     * Moves count and virtualCount by the same delta, and a negative delta may not take
     * virtualCount below zero. With count 10 and virtual 2, a delta of -3 would give virtual -1,
     * so it throws before saving; a delta of -2 saves count 8 and virtual 0. A zero delta does
     * nothing.
     */
    public void updateTrialOnVirtualCount(String objId, long count)
            throws Exception {
        JSONObject jTrialOn = getTrialOn(objId);
        long oldCount = getTrialOnCount(jTrialOn);
        long oldVirtualCount = getTrialOnVirtualCount(jTrialOn);
        if (count != 0L) {
            long newCount = oldCount + count;
            long newVirtualCount = oldVirtualCount + count;
            if (newVirtualCount < 0L) {
                throw new Exception("扣除的虚拟成功购买件数必须小于等于当前虚拟成功购买件数");
            }
            jTrialOn.put("count", newCount);
            jTrialOn.put("virtualCount", newVirtualCount);
            pigeon.getFlexObjectFactory()
                    .saveContent(objId, jTrialOn.toString());
            addIndexingQue(objId);
        }
    }

    public String getTrialOnLimitBuyObjectId(String paperType, String paperId,
                                             String trialonId) {
        // Example: paperType "p", paperId "9" and trial "tri_5" give
        // "p_9_tri_5_TrialOnLimitBuyAmount".
        return paperType + "_" + paperId + "_" + trialonId
                + "_TrialOnLimitBuyAmount";
    }

    public JSONObject getTrialOnLimitBuyObject(String paperType,
                                               String paperId, String trialonId) throws Exception {
        // Any blank key part returns null instead of reading an object under a partial id.
        if (StringUtils.isBlank(paperType) || StringUtils.isBlank(paperId)
                || StringUtils.isBlank(trialonId))
            return null;

        String id = getTrialOnLimitBuyObjectId(paperType, paperId, trialonId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s))
            return null;

        return new JSONObject(s);
    }

    public boolean saveTrialOnLimitBuyObject(String paperType, String paperId,
                                             String trialonId, JSONObject jLimitBuyObject) throws Exception {
        // Returns false without saving when any key part is blank or the object is null; otherwise
        // it saves under the same id the getter reads.
        if (StringUtils.isBlank(paperType) || StringUtils.isBlank(paperId)
                || StringUtils.isBlank(trialonId) || jLimitBuyObject == null)
            return false;

        String id = getTrialOnLimitBuyObjectId(paperType, paperId, trialonId);
        pigeon.getFlexObjectFactory().saveContent(id,
                jLimitBuyObject.toString());

        return true;
    }

    /*
     * 添加取号记录,并加入总列表和有效列表
     */
    @Override
    public String addTrialOnPickNumber(JSONObject jPickNumber, String userId,
                                       String trialonId) throws Exception {

        // Mirrors addTrialOn: a supplied id is kept, otherwise a "pcn_" id is generated. The
        // record is stamped with creator and times, saved, and then listed in both the all list
        // and the valid list of the trial.
        String id = jPickNumber.optString("id");
        if (StringUtils.isBlank(id))
            id = getNewPickNumberId();
        jPickNumber.put("id", id);

        long currentTime = System.currentTimeMillis();
        jPickNumber.put("createUserId", userId);
        jPickNumber.put("createTime", String.valueOf(currentTime));
        jPickNumber.put("lastModifyUserId", userId);
        jPickNumber.put("lastModifyTime", String.valueOf(currentTime));

        pigeon.getFlexObjectFactory().saveContent(id, jPickNumber.toString());
        add2PickNumberAllList(id, trialonId);
        add2PickNumberValidList(id, trialonId);
        return id;
    }

    public String getNewPickNumberId() throws Exception {
        String id = "pcn_" + pigeon.getIdGenerator().getId("pickNumber");
        return id;
    }

    /**
     * Example: trial "tri_5" gives "tri_5_productAllPickNumbers"; the valid list is
     * "tri_5_productValidPickNumbers".
     */
    public String getPickNumberAllListName(String trialonId) {
        return trialonId + "_productAllPickNumbers";
    }

    public String getPickNumberValidListName(String trialonId) {
        return trialonId + "_productValidPickNumbers";
    }

    /**
     * Pick-number lists store the pick-number id as the key with a constant objid "0", unlike the
     * trial lists, so no meta object is needed to remove the entry later. A failure to add is
     * dropped silently by the inner catch.
     */
    public void add2PickNumberAllList(String objId, String trialonId) {

        try {
            String listName = getPickNumberAllListName(trialonId);
            SortListObject sobj = new SortListObject();
            sobj.setObjid("0");
            sobj.setKey(objId);
            try {
                getPickNumberList(listName).add(sobj);
            } catch (Exception ex) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void add2PickNumberValidList(String objId, String trialonId) {
        try {
            String listName = getPickNumberValidListName(trialonId);

            SortListObject sobj = new SortListObject();
            sobj.setObjid("0");
            sobj.setKey(objId);
            try {
                getPickNumberList(listName).add(sobj);
            } catch (Exception ex) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ISortList getPickNumberList(String listName) throws Exception {
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * Must use the same constant objid "0", with the id as key, that the add methods used, or the
     * delete will not match the stored entry.
     */
    public void deleteFormPickNumberList(String objId, String listName)
            throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid("0");
        sobj.setKey(objId);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
    }

    /**
     * Deletes each entry that getRange(0, -1) returns, first from the valid list and then from the
     * all list, skipping nulls. The pick-number records themselves stay in the store.
     */
    public void clearPickNumberList(String trialonId) throws Exception {
        String validListName = getPickNumberValidListName(trialonId);
        ISortList validSortList = getPickNumberList(validListName);

        List<SortListObject> validCodeList = validSortList.getRange(0, -1);
        for (SortListObject slObj : validCodeList) {
            if (slObj == null)
                continue;
            validSortList.delete(slObj);
        }

        // 清除总列表里的数据
        String allListName = getPickNumberAllListName(trialonId);
        ISortList allSortList = getPickNumberList(allListName);

        List<SortListObject> allCodeList = allSortList.getRange(0, -1);
        for (SortListObject slObj : allCodeList) {
            if (slObj == null)
                continue;
            allSortList.delete(slObj);
        }
    }

    /**
     * 在电影码有效列表中拿出count个码,标记为已使用,返回以逗号分隔的码
     */
    @Override
    public String getPickNumberByNum(String trialonId, int count)
            throws Exception {
        // Locked on the trial id so two callers cannot take the same codes from the valid list.
        // The keys of the entries from getRange(0, count) are joined with a trailing comma, e.g.
        // keys a and b give "a,b,". Each matching movie code is marked payState "1" and state "5"
        // as user "u_0".
        getLocker().Lock(trialonId);
        try {
            String ids = "";

            String validListName = getPickNumberValidListName(trialonId);
            ISortList validSortList = getPickNumberList(validListName);

            List<SortListObject> validCodeList = validSortList.getRange(0,
                    count);

            JSONObject jTrialon = IsoneModulesEngine.trialOnService
                    .getTrialOn(trialonId);
            // The trial's stored merchant is the one used to look up each movie code.
            String merchantId = jTrialon.optString("merchantId");
            for (SortListObject sObj : validCodeList) {
                ids += sObj.getKey() + ",";
                JSONObject jMovieCode = IsoneModulesEngine.movieCodeService
                        .getMovieCode(sObj.getKey(), merchantId);
                // A key with no movie code still appears in the returned string and is still
                // removed from the valid list below.
                if (jMovieCode == null)
                    continue;
                jMovieCode.put("payState", "1");
                jMovieCode.put("state", "5");
                IsoneModulesEngine.movieCodeService.updateMovieCode(jMovieCode,
                        "u_0");
            }

            // 把用完的电影码从有效列表中清除
            for (SortListObject sObj : validCodeList) {
                validSortList.delete(sObj);
            }

            return ids;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        } finally {
            // The unlock runs on both success and failure, after the return value has been
            // computed.
            getLocker().Unlock(trialonId);
        }
    }

    @Override
    public JSONObject getPaperType() {
        try {
            // Reads the fixed object "trialonPaperType"; any exception is printed and null is
            // returned.
            return CommonTools.getObject("trialonPaperType", pigeon
                    .getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public JSONObject getTrialonAdv() {
        try {
            // The advert settings live in the single fixed object "trialonAdv", which
            // setTrialonAdv writes.
            return CommonTools.getObject("trialonAdv", pigeon
                    .getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setTrialonAdv(JSONObject jAdv) throws Exception {
        pigeon.getFlexObjectFactory().saveContent("trialonAdv",
                jAdv.toString());
    }

    /**
     * Rotates the two advert images: each active advert slot has its uploaded file moved into the
     * fixed 300 or 728 path, finished adverts are dropped from the settings, and a slot with no
     * active advert gets its default image copied back. It reads and saves the settings through
     * the engine's trialOnService.
     */
    @Override
    public void trialonAdvGoUpdate() throws Exception {
        JSONObject jTrialonAdv = IsoneModulesEngine.trialOnService
                .getTrialonAdv();
        String path_300 = "/data/oncc/upload/trialbuy/300.jpg";
        String path_728 = "/data/oncc/upload/trialbuy/728.jpg";
        String path_300_default = "/data/oncc/upload/trialbuy/300_default.jpg";
        String path_728_default = "/data/oncc/upload/trialbuy/728_default.jpg";
        if (jTrialonAdv != null) {
            boolean isHave_300 = false;
            boolean isHave_728 = false;

            // These flags are read before the loop, so changes the loop makes to them do not
            // affect the default-image checks further down.
            String use_300_default = jTrialonAdv.optString("300isUseDefault");
            String use_728_default = jTrialonAdv.optString("728isUseDefault");

            // Slots Adv1 to Adv6 are checked. Odd numbers feed the 300 image and even numbers the
            // 728 image, e.g. Adv3 goes to 300.jpg and Adv4 to 728.jpg.
            for (int i = 1; i < 7; i++) {
                String id = "Adv" + i;
                JSONObject adv = jTrialonAdv.optJSONObject(id);
                if (adv != null) {
                    String timeData = adv.optString("time");
                    if (StringUtils.isNotBlank(timeData)) {
                        // The time value holds start and end as "yyyy-MM-dd HH:mm:ss", separated
                        // by a comma. A value without a comma makes time[1] throw, which ends the
                        // whole update.
                        String[] time = timeData.split(",");

                        Date startDate = DateUtil.getDateFormatByString(
                                time[0], "yyyy-MM-dd HH:mm:ss");
                        Date lastDate = DateUtil.getDateFormatByString(time[1],
                                "yyyy-MM-dd HH:mm:ss");

                        long startTime = startDate.getTime();
                        long lastTime = lastDate.getTime();
                        long cTime = System.currentTimeMillis();

                        // Strictly inside the window, the slot counts as covered and its file is
                        // moved into place. Once the end has passed, the entry is removed from the
                        // JSON; before the start, nothing changes.
                        if (startTime < cTime && lastTime > cTime) {
                            if (i % 2 == 1) {
                                isHave_300 = true;
                                jTrialonAdv.put("300isUseDefault", "N");
                            } else {
                                isHave_728 = true;
                                jTrialonAdv.put("728isUseDefault", "N");
                            }

                            rename(jTrialonAdv, adv, i, id);
                        } else if (cTime > lastTime) {
                            jTrialonAdv.remove(id);
                        }
                    }
                }
            }
            // The default image is copied only when no active advert covered the slot and the
            // stored flag was "N" or blank, so a slot already on its default ("Y") is not copied
            // again.
            if (!isHave_300
                    && (use_300_default.equals("N") || StringUtils
                    .isBlank(use_300_default))) {
                copyFile(path_300_default, path_300);
                jTrialonAdv.put("300isUseDefault", "Y");
            }
            if (!isHave_728
                    && (use_728_default.equals("N") || StringUtils
                    .isBlank(use_728_default))) {
                copyFile(path_728_default, path_728);
                jTrialonAdv.put("728isUseDefault", "Y");
            }

            IsoneModulesEngine.trialOnService.setTrialonAdv(jTrialonAdv);
        }
    }

    /**
     * Moves an advert's uploaded file, found at the upload root plus its filePath, into the slot's
     * fixed file after deleting the old one, then marks isUse "Y". Adverts already marked "Y" are
     * left alone, so a file is moved only the first time its advert is active.
     */
    private void rename(JSONObject jTrialonAdv, JSONObject adv, int i, String id)
            throws Exception {
        String fullText = "/data/oncc/upload";
        String path_300 = "/data/oncc/upload/trialbuy/300.jpg";
        String path_728 = "/data/oncc/upload/trialbuy/728.jpg";
        String isUse = adv.optString("isUse");
        if (StringUtils.isBlank(isUse) || isUse.equals("N")) {
            String filePath = adv.optString("filePath");
            File file = new File(fullText + filePath);
            if (i % 2 == 1) {
                delFile(path_300);
                file.renameTo(new File(path_300));
            } else {
                delFile(path_728);
                file.renameTo(new File(path_728));
            }
            adv.put("isUse", "Y");
            jTrialonAdv.put(id, adv);
        }
    }

    /**
     * Copies in 1444-byte chunks, printing the running byte count after each chunk. If the source
     * file is missing, nothing is copied and the target keeps its old content.
     */
    private void copyFile(String defaultPath, String path) throws Exception {
        int bytesum = 0;
        int byteread = 0;
        File file = new File(defaultPath);
        if (file.exists()) {
            InputStream inStream = new FileInputStream(defaultPath);
            FileOutputStream fs = new FileOutputStream(path);
            byte[] buffer = new byte[1444];

            while ((byteread = inStream.read(buffer)) != -1) {
                bytesum += byteread;
                System.out.println(bytesum);
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.close();
        }
    }

    /**
     * Deletes the file at the given path; any exception is printed along with a message instead of
     * being thrown.
     */
    public void delFile(String filePathAndName) {
        try {

            String filePath = filePathAndName;

            filePath = filePath.toString();

            File myDelFile = new File(filePath);

            myDelFile.delete();

        } catch (Exception e) {

            System.out.println("删除文件操作出错");

            e.printStackTrace();
        }
    }

    // 从未结束名单中删除
    public void deleteTrialOnFromUnClosedList(String objId, String merchantId,
                                              String columnId) throws Exception {
        // Same meta-based removal as the other delete helpers; passing null for columnId targets
        // the merchant-wide unclosed list.
        String listName = getUnClosedListName(merchantId, columnId);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    /**
     * Merchant "m1" with column "c2" gives "m1_c2_UnClosed_Trialons"; a blank or null column gives
     * "m1_UnClosed_Trialons".
     */
    public String getUnClosedListName(String merchantId, String columnId)
            throws Exception {
        StringBuffer listName = new StringBuffer();
        listName.append(merchantId);
        if (StringUtils.isNotBlank(columnId)) {
            listName.append("_").append(columnId);
        }
        listName.append("_UnClosed_Trialons");

        return listName.toString();
    }

    @Override
    public ISortList getUnClosedList(String merchantId, String columnId)
            throws Exception {
        String listName = getUnClosedListName(merchantId, columnId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * Built the same way as the unclosed name, with a "_Closed_Trialons" suffix, e.g.
     * "m1_c2_Closed_Trialons" or "m1_Closed_Trialons".
     */
    public String getMerchantClosedListName(String merchantId, String columnId)
            throws Exception {
        StringBuffer listName = new StringBuffer();
        listName.append(merchantId);
        if (StringUtils.isNotBlank(columnId)) {
            listName.append("_").append(columnId);
        }
        listName.append("_Closed_Trialons");

        return listName.toString();
    }

    @Override
    public ISortList getMerchantClosedList(String merchantId, String columnId)
            throws Exception {
        String listName = getMerchantClosedListName(merchantId, columnId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * Places the entry in the column list and in the merchant-wide list. With a blank columnId
     * both names are the same, so the second pass finds its key unchanged and writes nothing.
     */
    public void add2UnClosedList(String objId, String merchantId,
                                 String columnId) {
        try {
            String unListName = getUnClosedListName(merchantId, columnId);
            int pos = getPos(objId, unListName);
            updatePosByStartTime(objId, pos, unListName);

            unListName = getUnClosedListName(merchantId, null);
            pos = getPos(objId, unListName);
            updatePosByStartTime(objId, pos, unListName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two-list placement as add2UnClosedList, for the closed lists; any exception is printed
     * and swallowed.
     */
    public void add2MerchantClosedList(String objId, String merchantId,
                                       String columnId) {
        try {
            String merchantClosedListName = getMerchantClosedListName(
                    merchantId, columnId);
            int pos = getPos(objId, merchantClosedListName);
            updatePosByStartTime(objId, pos, merchantClosedListName);

            merchantClosedListName = getMerchantClosedListName(merchantId,
                    null);
            pos = getPos(objId, merchantClosedListName);
            updatePosByStartTime(objId, pos, merchantClosedListName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteTrialOnFromMerchantClosedList(String objId,
                                                    String merchantId, String columnId) throws Exception {
        String listName = getMerchantClosedListName(merchantId,
                columnId);
        JSONObject meta = CommonTools.getObject(objId + "@" + listName, pigeon
                .getFlexObjectFactory());
        if (meta == null) {
            return;
        }
        String key = meta.getString("pos");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        sobj.setKey(key);
        ISortList list = pigeon.getListFactory().getList(listName, true);
        list.delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(objId + "@" + listName, null);
    }

    /**
     * Applies the same live test as the update methods: publishState "1", state "0" or "1", and
     * sellable count above zero. A live trial joins the unclosed lists and leaves both closed
     * lists; any other trial leaves both unclosed lists and joins the closed ones.
     */
    @Override
    public void normalToUnClosed(JSONObject jTrialOn, String columnId,
                                 String merchantId) throws Exception {
        String objId = jTrialOn.optString("id");

        String panicbuyState = TrialOnUtil.getTrialOnState(jTrialOn);
        String publishState = jTrialOn.optString("publishState");

        long sellableCount = TrialOnFunction.getSellableCount(objId);

        if (publishState.equals("1")
                && (panicbuyState.equals("0") || panicbuyState.equals("1"))
                && sellableCount > 0) {
            add2UnClosedList(objId, merchantId, columnId);

            deleteTrialOnFromMerchantClosedList(objId, merchantId, columnId);
            deleteTrialOnFromMerchantClosedList(objId, merchantId, null);
        } else {
            deleteTrialOnFromUnClosedList(objId, merchantId, columnId);
            deleteTrialOnFromUnClosedList(objId, merchantId, null);

            add2MerchantClosedList(objId, merchantId, columnId);
        }
    }
}
