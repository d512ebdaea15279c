/*
 * Manages merchant records held as two linked stored objects: a versioned JSON document with head
 * and checkout copies, and an unversioned state object that readers merge into it under the
 * "noversion" key. Creation writes both objects, then, when checked in, adds the head copy to
 * merchant lists, fires add events and queues the id for search indexing. Updates check the
 * merchant out, write it, check it in and then redo list dispatch, indexing and "merchantUpdated"
 * events to match the certify state. Per-column ordered lists, per-merchant virtual-column lists
 * and grade range objects live in the pigeon engine's list factory and flex object store.
 * Multi-step writes to one merchant or range object run under the engine's lock, keyed by that
 * object's id.
 */
package net.taltevan.isone.modules.merchant.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.MerchantIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.merchant.IMerchantService;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantAddEventHelper;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.versionobject.INoVersionObjectService;
import net.taltevan.isone.modules.versionobject.IVersionedObjectService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the three collaborators, which are injected through setters and
 * must all be set before any other method is called.
 */
public class NormalMerchantService implements IMerchantService {
    /**
     * Storage engine that supplies the lock, the sorted-list factory, the flex object store read
     * by key and the id generator.
     */
    IPigeonEngine pigeon;
    /**
     * Keeps the versioned merchant document; its head copy is read directly below under the key id
     * + "_hd" and its checkout copy under id + "_cko".
     */
    IVersionedObjectService versionObjectService;
    /**
     * Keeps unversioned state such as certify, enable and publish state. getId maps a merchant id
     * to the key under which this object is stored.
     */
    INoVersionObjectService noVersionObjectService;

    @Override
    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Callers lock with a merchant or object id and always unlock the same id in a finally block,
     * so a thrown exception never leaves the id locked.
     */
    public IResourceLock getLocker() {
        return pigeon.getLock();
    }

    public void setVersionObjectService(IVersionedObjectService versionObjectService) {
        this.versionObjectService = versionObjectService;
    }

    public void setNoVersionObjectService(INoVersionObjectService noVersionObjectService) {
        this.noVersionObjectService = noVersionObjectService;
    }


    @Override
    public String addSimpleMerchant(JSONObject jMerchant, String userId, boolean isDoCheckin) throws Exception {
        // A caller-supplied id is kept; only a blank id gets a fresh "m_" id, which is also
        // written back into the JSON so the stored document carries it.
        String id = jMerchant.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
            jMerchant.put("id", id);
        }

        // Unversioned state starts from the certify, enable, publish and buy defaults, plus a
        // fixed workspace range set id.
        JSONObject jNoVersionMerchant = new JSONObject();
        setDefaultState(jNoVersionMerchant);
        jNoVersionMerchant.put("publishState", "0");
        jNoVersionMerchant.put("workspaceRangeSetId", "rs_100"); //设置该商家可管理的范围

        jMerchant.put("createTime", String.valueOf(System.currentTimeMillis()));
        jMerchant.put("createUserId", userId);

        // The last argument is the inverse of isDoCheckin. addMerchantNoCheckin passes true and
        // leaves the object checked out, while addMerchant passes false and then reads the head
        // copy straight away.
        versionObjectService.addObject(jMerchant, id, userId, !isDoCheckin);
        noVersionObjectService.updateNoVersionObject(id, jNoVersionMerchant);

        // Without checkin there is no head copy to dispatch yet, so list dispatch, the add event
        // and indexing are all left to a later checkin.
        if (isDoCheckin) {
            JSONObject headMerchant = versionObjectService.getHeadCopy(id);
            IsoneModulesEngine.merchantListDispatch.doDispatchListForAdd(headMerchant);

            MerchantAddEventHelper.addSimpleMerchantAfterEvent(id);
            addIndexingQue(id);
        }

        return id;
    }

    @Override
    public String addMerchant(JSONObject jMerchant, String columnId, String userId) throws Exception {
        String id = jMerchant.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
            jMerchant.put("id", id);
        }

        JSONObject jNoVersionMerchant = new JSONObject();
        setDefaultState(jNoVersionMerchant);
        jNoVersionMerchant.put("publishState", "0");
        jNoVersionMerchant.put("workspaceRangeSetId", "rs_100"); //设置该商家可管理的范围

        jMerchant.put("createTime", String.valueOf(System.currentTimeMillis()));
        jMerchant.put("createUserId", userId);

        versionObjectService.addObject(jMerchant, id, userId, false);
        noVersionObjectService.updateNoVersionObject(id, jNoVersionMerchant);

        JSONObject headMerchant = versionObjectService.getHeadCopy(id);

        IsoneModulesEngine.merchantListDispatch.doDispatchListForAdd(headMerchant);

        MerchantAddEventHelper.addMerchantAfterEvent(id);
        addIndexingQue(id);

        return id;
    }

    //不用lucene队列
    @Override
    public String addMerchantNoCheckin(JSONObject jMerchant, String columnId, String userId) throws Exception {
        // First half of a two-step create: only the versioned object is written, checked out, with
        // no unversioned state, list entry or index task. addMerchantCheckin finishes it.
        String id = jMerchant.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
            jMerchant.put("id", id);
        }
        versionObjectService.addObject(jMerchant, id, userId, true);
        return id;
    }

    //用lucene队列
    @Override
    public void addMerchantCheckin(String id, JSONObject jMerchant, String userId) throws Exception {
        // Default unversioned state is written only when checkin reports success. List dispatch
        // and indexing run in either case, using whatever head copy exists.
        JSONObject jNoVersionMerchant = new JSONObject();
        setDefaultState(jNoVersionMerchant);
        boolean ok = checkin(id, userId);
        if (ok) {
            noVersionObjectService.updateNoVersionObject(id, jNoVersionMerchant);
        }

        JSONObject headMerchant = versionObjectService.getHeadCopy(id);

        IsoneModulesEngine.merchantListDispatch.doDispatchListForAdd(headMerchant);

        addIndexingQue(id);
    }

    @Override
    public void updatePos(String objId, int pos, String columnId) throws Exception {
        // The lock keeps two position updates for the same merchant from interleaving their reads
        // and writes of the position record and the list.
        getLocker().Lock(objId);
        try {
            JSONObject headMerchant = getMerchant(objId);
            // dateTime is read in milliseconds and cut to seconds before being made into a key.
            // For example, 5000 becomes 5.
            long dateTime = headMerchant.optLong("dateTime");
            dateTime = dateTime / 1000;

            String newKey = getPosKeyRevertTime(pos, dateTime);//首页推荐通用列表中，越新的商家就有越大的dateTime，但是key却要做到越新的KEY越小：所以这里要用倒排序
            // The old key must be read before ObjectPosUtil.updatePos runs; after that it would
            // return the new key and the stale list entry could not be found to delete.
            String oldKey = ObjectPosUtil.getObjectKey(objId, columnId, "head_merchant");

            SortListObject newObj = new SortListObject();
            newObj.setKey(newKey);
            newObj.setObjid(objId);

            ObjectPosUtil.updatePos(objId, columnId, "head_merchant", newKey);

            // A sorted list entry is matched by key plus object id, so moving a merchant means
            // deleting the entry under the old key and adding one under the new key.
            ISortList list = pigeon.getListFactory().getList(getListName(columnId), true);
            if (oldKey != null) {
                SortListObject oldObj = new SortListObject();
                oldObj.setKey(oldKey);
                oldObj.setObjid(objId);
                list.delete(oldObj);
            }
            list.add(newObj);

            addIndexingQue(objId);

            // 触发商家位置更新事件
            HashMap ctx = new HashMap();
            ctx.put("merchantId", objId);
            AdvancedEventBus.fire("merchantPosUpdated", ctx);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            getLocker().Unlock(objId);
        }
    }

    /**
     * Same key layout as getPosKeyRevertTime, but time is in ascending order, so older merchants
     * sort first within a position.
     */
    private String getPosKey(int pos, long dateTime) throws Exception {
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getComparableString(dateTime, 11);
    }

    /**
     * Builds a key that sorts by position first, a 5-wide comparable string, then by reversed
     * time, 11 wide. At an equal position, the merchant with the larger dateTime gets the smaller
     * key and is listed first.
     */
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
    }

    @Override
    public int getPos(String objId, String columnId) throws Exception {
        return ObjectPosUtil.getObjectPos(objId, columnId, "head_merchant");
    }

    @Override
    public void deleteMerchant(String merchantId, String columnId, String userId) throws Exception {
        // Returns quietly when no head copy exists. Passing false still finds a merchant already
        // marked deleted, so deleting it again repeats the cleanup.
        JSONObject headMerchant = this.getMerchant(merchantId, false); // false表示获取正式版本的时候，不判断删除的情况
        if (headMerchant == null) {
            return;
        }
        // Name, code and root admin are read from the head copy so their reverse lookups to this
        // merchant id can be reset. Blank code or admin values are skipped.
        String name_cn = MerchantValueUtil.getMerchantName_cn(headMerchant);
        String merchantCode = MerchantValueUtil.getMerchantCode(headMerchant);
        String rootAdminUserId = MerchantValueUtil.getRootAdmin(headMerchant);

        IsoneModulesEngine.code2MerchantService.resetNameCn2MerchantId(merchantId, name_cn);
        if (StringUtils.isNotBlank(rootAdminUserId)) {
            IsoneModulesEngine.code2MerchantService.resetApplyUserId2MerchantId(
                    merchantId,
                    rootAdminUserId);
        }
        if (StringUtils.isNotBlank(merchantCode)) {
            IsoneModulesEngine.code2MerchantService.resetMerchantCode2MerchantId(
                    merchantId,
                    merchantCode);
        }

        // Any pending checkout copy is dropped and the merchant is taken out of every list. The
        // head copy stays, so only the unversioned isDeleted flag marks the merchant as gone.
        versionObjectService.deleteCheckOutObject(merchantId, userId);

        IsoneModulesEngine.merchantListDispatch.doRemoveFromAllListForDelete(headMerchant);

        //标识为删除状态
        noversionUpdateDeleteState(merchantId, true, userId);
        //放入回收站
        IsoneModulesEngine.recycleService.add2RecycleList(merchantId, "head_merchant", "recycle_1001");
        addIndexingQue(merchantId);
    }

    @Override
    public void updateMerchant(String merchantId, JSONObject jMerchant, String userId) throws Exception {
        updateMerchant(merchantId, jMerchant, userId, true);
    }

    @Override
    public void updateMerchant(String merchantId, JSONObject jMerchant, String userId, boolean isDoCheckin) throws Exception {
        // The whole check-out, update and check-in sequence runs under the merchant's lock, so
        // concurrent updates of one merchant are serialised.
        getLocker().Lock(merchantId);
        try {
            if (!versionObjectService.isCheckedOut(merchantId)) {//如果这个商家被CheckOut了，那么就不用再CheckOut了
                // Called through the engine's shared merchantService, not this instance. The
                // checkoutLog of the fresh checkout copy is then carried into the incoming JSON so
                // the update keeps it.
                IsoneModulesEngine.merchantService.checkout(merchantId, userId, "hd");
                //获取checkout 商家信息
                JSONObject checkoutInfo = IsoneModulesEngine.merchantService.getCheckoutCopy(merchantId);
                JSONObject checkoutLog = checkoutInfo.optJSONObject("checkoutLog");

                jMerchant.put("checkoutLog", checkoutLog);
            }

            if (isDoCheckin) {
                // The branch is chosen from the certify state of the current head copy: "0" and
                // "1" keep their state, and any other value is treated as already certified.
                JSONObject headMerchant = this.getMerchant(merchantId);
                String certifyState = MerchantValueUtil.getCertifyState(headMerchant);

                // Unlike the "1" branch, this one fires the add event after checkin.
                if (certifyState.equals("0")) {
                    versionObjectService.update(merchantId, jMerchant, userId);
                    checkin(merchantId, userId);

                    MerchantAddEventHelper.addMerchantAfterEvent(merchantId);
                    JSONObject latestHeadMerchant = this.getMerchant(merchantId);
                    if (headMerchant == null) //表示之前这个商家是被删除了，现在修复了，那么要重新全部列表记录
                    {
                        IsoneModulesEngine.merchantListDispatch.doDispatchListForAdd(latestHeadMerchant);
                    }
                } else if (certifyState.equals("1")) //如果状态为1（可预览，但不可以发布商品）
                {
                    versionObjectService.update(merchantId, jMerchant, userId);
                    checkin(merchantId, userId);
                } else //如果状态已经是被认证了！这时如果作出修改，要恢复为可预览状态：
                {
                    //修改商家的 认证状态，修改原因
                    JSONObject jNoVersionMerchant = MerchantValueUtil.getNoversion(headMerchant);
                    jNoVersionMerchant.put("certifyState", "1");
                    jNoVersionMerchant.put("certifyReason", "");
                    jNoVersionMerchant.put("lastCertifyUserId", "");
                    jNoVersionMerchant.put("lastCertifyTime", "");
                    noVersionObjectService.updateNoVersionObject(merchantId, jNoVersionMerchant);
                    JSONObject jNoversion = noVersionObjectService.getNoVersionObject(merchantId);
                    jMerchant.put("noversion", jNoversion);
                    versionObjectService.update(merchantId, jMerchant, userId);
                    checkin(merchantId, userId);
                    headMerchant = this.getMerchant(merchantId);

                    // Lists are redone from the reloaded head copy because its certify state has
                    // just changed.
                    IsoneModulesEngine.merchantListDispatch.doDispatchListForUpdate(headMerchant);
                }
                // Indexing and the "merchantUpdated" event happen on every checkin path. The
                // no-checkin path below only updates the checkout copy.
                addIndexingQue(merchantId);

                // 触发商家更新事件
                HashMap ctx = new HashMap();
                ctx.put("merchantId", merchantId);
                AdvancedEventBus.fire("merchantUpdated", ctx);
            } else {
                versionObjectService.update(merchantId, jMerchant, userId);
            }

        } finally {
            getLocker().Unlock(merchantId);
        }
    }

    /**
     * Pseudo-merchant for the id "head_merchant"; it is built in memory and has no stored record.
     */
    private JSONObject getHeadMerchant() throws Exception {
        JSONObject headMerchant = new JSONObject();
        headMerchant.put("id", "head_merchant");
        headMerchant.put("name_cn", "平台");
        headMerchant.put("name_en", "System");
        return headMerchant;
    }

    /**
     * Pseudo-merchant for the id "all_merchant", built in memory like the head one.
     */
    private JSONObject getAllMerchant() throws Exception {
        JSONObject allMerchant = new JSONObject();
        allMerchant.put("id", "all_merchant");
        allMerchant.put("name_cn", "所有商家");
        allMerchant.put("name_en", "AllMerchant");
        return allMerchant;
    }

    @Override
    public JSONObject getMerchant(String id) throws Exception {
        return getMerchant(id, true);
    }

    @Override
    public JSONObject getMerchant(String id, boolean checkDeletedState) throws Exception {
        // A blank id gives null. The two reserved ids are answered before any storage read.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        if (id.equals("head_merchant")) {
            return getHeadMerchant();
        }
        if (id.equals("all_merchant")) {
            return getAllMerchant();
        }

        // Head copy and unversioned object are fetched in one batched call and read by position,
        // so the code relies on the results coming back in request order.
        List<String> ids = new ArrayList<String>();
        ids.add(id + "_" + "hd");//hd means head
        ids.add(noVersionObjectService.getId(id));

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);

        String headContent = lists.get(0);
        String noversionContent = lists.get(1);
        // No head copy means no merchant, even if unversioned state exists. Missing unversioned
        // state just leaves "noversion" unset.
        if (StringUtils.isBlank(headContent)) {
            return null;
        }
        JSONObject head = new JSONObject(headContent);
        if (StringUtils.isNotBlank(noversionContent)) {
            JSONObject noversion = new JSONObject(noversionContent);
            head.put("noversion", noversion);
        }

        if (checkDeletedState) {
            //当商家的获取状态为checkDeletedState为true：要检查商家是否已经被删除，如果被删除了，则返回null
            boolean isDeleted = MerchantUtil.isDeleted(head);
            if (isDeleted) {
                return null;
            }
        }

        return head;
    }

    /**
     * Reads a named version straight from the versioned store, with no blank-id, reserved-id or
     * deleted check.
     */
    @Override
    public JSONObject getMerchant(String id, String versionId) throws Exception {
        return versionObjectService.getObject(id, versionId);
    }

    @Override
    public JSONObject getNoVersionMerchant(String merchantId) throws Exception {
        return noVersionObjectService.getNoVersionObject(merchantId);
    }

    @Override
    public void add2List(String objId, String columnId) {
        try {
            // New entries get the default position 100. Any failure is printed and swallowed, so
            // callers are not told when the add fails.
            int pos = 100;
            updatePos(objId, pos, columnId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void deleteFromList(String objId, String columnId) {
        try {
            JSONObject headMerchant = getMerchant(objId);
            String key = ObjectPosUtil.getObjectKey(objId, columnId, "head_merchant");
            // With no recorded key, the key that add2List would have built at position 100 is
            // rebuilt from the merchant's dateTime, so default-position entries can still be
            // removed.
            if (StringUtils.isBlank(key)) {
                long dateTime = headMerchant.optLong("dateTime");
                dateTime = dateTime / 1000;
                key = getPosKeyRevertTime(100, dateTime);
            }

            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(key);

            ISortList list = this.getList(columnId);
            list.delete(sobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ISortList getList(String columnId) throws Exception {
        String listName = getListName(columnId);
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * One sorted list per column. For example, column "c1" uses the list "c1_Merchants".
     */
    public String getListName(String columnId) throws Exception {

        return columnId + "_Merchants";
    }

    @Override
    public ISortList getVirtualColumnList(String merchantId) throws Exception {
        String listName = merchantId + "_Merchant2VirtualColumns";
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Each step has its own try block, so a failure adding to the column list does not stop the
     * virtual-column entry. Both failures are ignored without a trace.
     */
    @Override
    public void add2VirtualColumnList(String merchantId, String columnId) {
        try {
            add2List(merchantId, columnId);
        } catch (Exception e) {
        }

        //添加到该商家的虚拟栏目列表中：虚拟栏目列表名：商家ＩＤ_Merchant2VirtualColumns（存放商家自定类目的列表）
        try {
            // Virtual-column entries use the column id as both key and object id;
            // deleteFromVirtualColumnList rebuilds the same pair to remove one.
            SortListObject sobj = new SortListObject();
            sobj.setObjid(columnId);
            sobj.setKey(columnId);

            getVirtualColumnList(merchantId).add(sobj);
        } catch (Exception e) {
        }
    }

    @Override
    public void deleteFromVirtualColumnList(String merchantId, String columnId) {
        try {
            deleteFromList(merchantId, columnId);
        } catch (Exception e) {
        }

        try {
            SortListObject sobj = new SortListObject();
            sobj.setObjid(columnId);
            sobj.setKey(columnId);

            getVirtualColumnList(merchantId).delete(sobj);
        } catch (Exception e) {
        }
    }


    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // An empty input returns a new empty list without a storage call. Otherwise the sort
        // entries are reduced to their object ids.
        if (sortList.size() == 0) {
            return new ArrayList<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }

        // Two keys are requested per id, head copy then unversioned object, so results are walked
        // in steps of 2. For example, ids [a, b] with b missing give [a, null] when keepNull is
        // true and [a] when it is false.
        List<String> objIds = new ArrayList<String>();
        for (String objId : ids) {
            objIds.add(objId + "_" + "hd");//hd means head
            objIds.add(noVersionObjectService.getId(objId));
        }

        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (int i = 0; i < lists.size(); i += 2) {
            String s = lists.get(i);
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                JSONObject head = new JSONObject(s);
                String ns = lists.get(i + 1);
                if (StringUtils.isNotBlank(ns)) {
                    JSONObject noObj = new JSONObject(ns);
                    head.put("noversion", noObj);
                }
                result.add(head);
            }
        }
        return result;
    }

    /**
     * Returns exactly one entry per id, in order. Each id requests three keys: checkout copy, head
     * copy and unversioned object.
     */
    @Override
    public List<JSONObject> getCheckoutOrHeadCopies(List<String> ids) throws Exception {
        List<String> vids = new ArrayList<String>();
        for (String id : ids) {
            String vid = id + "_" + "cko";
            String hid = id + "_" + "hd";
            String noVid = noVersionObjectService.getId(id);
            vids.add(vid);
            vids.add(hid);
            vids.add(noVid);
        }
        List<String> checkoutCopies = pigeon.getFlexObjectFactory().getContents(vids);

        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < checkoutCopies.size(); i += 3) {
            boolean checkedout = true;
            String s = checkoutCopies.get(i);
            // The checkout copy wins when present. A blank value or the literal string "null"
            // falls back to the head copy, and "checkedout" records which copy was used.
            if (StringUtils.isBlank(s) || "null".equals(s)) {
                checkedout = false;
                s = checkoutCopies.get(i + 1);
            }

            // Neither copy present gives a null placeholder, which keeps the result aligned with
            // the input ids.
            if (StringUtils.isBlank(s) || "null".equals(s)) {
                result.add(null);
            } else {
                JSONObject obj = new JSONObject(s);
                obj.put("checkedout", checkedout);

                String ns = checkoutCopies.get(i + 2);
                if (StringUtils.isNotBlank(ns)) {
                    JSONObject noObj = new JSONObject(ns);
                    obj.put("noversion", noObj);
                }
                result.add(obj);
            }
        }
        return result;
    }

    @Override
    public boolean checkout(String id, String userId, String versionId) throws Exception {
        // Returns false for any blank argument instead of passing it on to the versioned store.
        if (StringUtils.isBlank(id) || StringUtils.isBlank(userId) || StringUtils.isBlank(versionId)) {
            return false;
        }
        return versionObjectService.checkOut(id, userId, versionId);
    }

    @Override
    public boolean checkin(String id, String userId) throws Exception {
        boolean ok = versionObjectService.checkin(id, userId);

        return ok;
    }

    @Override
    public boolean isCheckedOut(String merchantId) throws Exception {
        if (StringUtils.isBlank(merchantId)) {
            return false;
        }
        return versionObjectService.isCheckedOut(merchantId);
    }

    @Override
    public JSONObject getCheckoutCopy(String merchantId) throws Exception {
        if (StringUtils.isBlank(merchantId)) {
            return null;
        }
        return versionObjectService.getCheckedOutCopy(merchantId);
    }


    @Override
    public String getNewId() throws Exception {
        String id = "m_" + pigeon.getIdGenerator().getId("merchant");
        return id;
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        try {
            MerchantIndexingTask.addTaskQueue(objId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDefaultState(JSONObject jNoVersionMerchant) throws Exception {
        // A null target is a no-op. Every other call overwrites the four state fields with their
        // defaults.
        if (jNoVersionMerchant == null) return;
        //增加商家的默认状态为"0" 未认证
        jNoVersionMerchant.put("certifyState", "0");
        //默认可用状态为 是
        jNoVersionMerchant.put("enableState", "Y");

        //默认商品发布状态为未发布
        jNoVersionMerchant.put("publishState", "0");
        //默认商品可购买
        jNoVersionMerchant.put("productCanBuyState", "1");
    }

    @Override
    public void noversionUpdateCertifyState(
            String merchantId,
            JSONObject certifyObj, String userId) throws Exception {
        getLocker().Lock(merchantId);
        try {
            // Both fields are read with getString, which throws if either key is missing. States
            // "0" and "1" return without any change, and the lock is still released by finally.
            String certifyState = certifyObj.getString("certifyState");
            String certifyReason = certifyObj.getString("certifyReason");

            if (certifyState.equals("0") || certifyState.equals("1")) {
                return;
            }

            JSONObject values = new JSONObject();
            values.put("certifyState", certifyState);
            values.put("certifyReason", certifyReason);
            values.put("lastCertifyUserId", userId);
            // The certify time is stored as a millisecond string, like createTime and deleteTime
            // elsewhere in this class.
            values.put("lastCertifyTime", String.valueOf(System.currentTimeMillis()));

            noVersionObjectService.updateNoVersionObject(merchantId, values);
            JSONObject jNoversion = noVersionObjectService.getNoVersionObject(merchantId);
            // The merchant is reloaded with the fresh unversioned object merged in and saved under
            // its plain id, and that merged JSON is then used for list dispatch.
            JSONObject jMerchant = getMerchant(merchantId);
            jMerchant.put("noversion", jNoversion);
            pigeon.getFlexObjectFactory().saveContent(jMerchant.optString("id"), jMerchant.toString());

            // 认证商家，把商家再加入到各个相关的商家列表中去
            IsoneModulesEngine.merchantListDispatch.doDispatchListForCertify(jMerchant);
            addIndexingQue(merchantId);

            HashMap ctx = new HashMap();
            ctx.put("merchantId", merchantId);
            AdvancedEventBus.fire("merchantUpdated", ctx);
        } finally {
            getLocker().Unlock(merchantId);
        }
    }

    @Override
    public void noversionUpdateEnableState(String objId, String enableState, String userId) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "enableState", enableState);
        addIndexingQue(objId);

        HashMap ctx = new HashMap();
        ctx.put("merchantId", objId);
        AdvancedEventBus.fire("merchantUpdated", ctx);
    }

    /**
     * Like the root admin, certify type and range updaters below, this indexes the merchant but
     * fires no "merchantUpdated" event; the enable, grade, template, deposit and sub-domain
     * updaters fire one.
     */
    @Override
    public void noversionUpdatePublishState(String objId, String publishState, String userId) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "publishState", publishState);
        addIndexingQue(objId);

    }

    @Override
    public void noversionUpdateMerchantGrade(String objId, String merchantGradeId, String gradeValidTime) throws Exception {
        JSONObject gradeObj = new JSONObject();
        gradeObj.put("merchantGradeId", merchantGradeId);
        gradeObj.put("gradeValidTime", gradeValidTime);
        noVersionObjectService.updateNoVersionObject(objId, gradeObj);
        addIndexingQue(objId);

        HashMap ctx = new HashMap();
        ctx.put("merchantId", objId);
        AdvancedEventBus.fire("merchantUpdated", ctx);
    }

    @Override
    public void noversionUpdateMerchantRootAdmin(String objId, String rootAdminId) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "rootAdmin", rootAdminId);
        addIndexingQue(objId);
    }

    //更改商家认证方式
    @Override
    public void noversionUpdateMerchantCertifyType(String objId, String InfoCertifyType) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "InfoCertifyType", InfoCertifyType);
        addIndexingQue(objId);
    }

    @Override
    public void noversionUpdateBusinessRange(String objId, String rangeSetId) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "businessRangeSetId", rangeSetId);
        addIndexingQue(objId);
    }

    @Override
    public void noversionUpdateInfoBusinessRange(String objId, String rangeSetId) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "infoBusinessRangeSetId", rangeSetId);
        addIndexingQue(objId);
    }

    @Override
    public void noversionUpdateWorkspaceRange(String objId, String rangeSetId) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "workspaceRangeSetId", rangeSetId);
        addIndexingQue(objId);
    }

    @Override
    public ISortList getAllVersions(String objId, String userId, String columnId) throws Exception {
        return versionObjectService.getAllVersions(objId);
    }

    //标识为删除状态
    private void noversionUpdateDeleteState(String objId, boolean isDeleted, String userId) throws Exception {
        if (StringUtils.isBlank(objId)) {
            return;
        }

        JSONObject jDeleteInfo = new JSONObject();
        jDeleteInfo.put("isDeleted", isDeleted);
        jDeleteInfo.put("deleteUserId", userId);
        jDeleteInfo.put("deleteTime", String.valueOf(System.currentTimeMillis()));

        noVersionObjectService.updateNoVersionObject(objId, jDeleteInfo);

        HashMap ctx = new HashMap();
        ctx.put("merchantId", objId);
        AdvancedEventBus.fire("merchantUpdated", ctx);
    }

    @Override
    @Deprecated
    public void noversionUpdateMerchantTemplate(String objId, String templateId) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "templateId", templateId);

        addIndexingQue(objId);
        HashMap ctx = new HashMap();
        ctx.put("merchantId", objId);
        AdvancedEventBus.fire("merchantUpdated", ctx);
    }

    @Override
    public void noversionUpdateDeposit(String objId, JSONObject jDeposit) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "deposit", jDeposit);
        addIndexingQue(objId);
        HashMap ctx = new HashMap();
        ctx.put("merchantId", objId);
        AdvancedEventBus.fire("merchantUpdated", ctx);
    }

    @Override
    public JSONObject getDepositCordonAndLowerLimit(String merchantId) throws Exception {
        JSONObject jMerchant = getMerchant(merchantId);
        return MerchantValueUtil.getDepositCordonAndLowerLimit(jMerchant);
    }

    @Override
    public boolean isCanCheckin(String objId, String userId, String columnId) throws Exception {
        JSONObject checkoutMerchant = getCheckoutCopy(objId);
        if (checkoutMerchant == null) {
            return false;
        }
        String certifyState = MerchantValueUtil.getCertifyState(checkoutMerchant);
        if (certifyState.equals("0") || certifyState.equals("1")) {
            return false;
        }

        return true;
    }

    @Override
    public JSONObject getMerchantShopTypes() {
        try {
            // A load failure is printed and null is returned, so callers must handle null.
            return CommonTools.getObject("merchantShopTypes", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void noversionUpdateMerchantSubDomain(String objId, String subDomain) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, "subDomain", subDomain);
        addIndexingQue(objId);
        HashMap ctx = new HashMap();
        ctx.put("merchantId", objId);
        AdvancedEventBus.fire("merchantUpdated", ctx);
    }

    @Override
    public void noversionBatchUpdateMerchantStates(String objId, JSONObject jStates) throws Exception {
        noVersionObjectService.updateNoVersionObject(objId, jStates);
        addIndexingQue(objId);
        HashMap ctx = new HashMap();
        ctx.put("merchantId", objId);
        AdvancedEventBus.fire("merchantUpdated", ctx);
    }

    @Override
    public JSONObject getTemplateByMerchantId(String merchantId) throws Exception {
        JSONObject jMerchant = getMerchant(merchantId);
        return getTemplateByMerchant(jMerchant);
    }

    @Override
    public JSONObject getTemplateByMerchant(JSONObject jMerchant) throws Exception {
        if (jMerchant == null) {
            return null;
        }

        String merchantId = jMerchant.optString("id");
        if (StringUtils.isBlank(merchantId)) {
            return null;
        }

        String templateId = "";
        String styleId = "";
        // The platform's template choice is a shared stored object; every other merchant keeps
        // templateId and styleId in its unversioned state. If either value is blank, the result is
        // null.
        if ("head_merchant".equals(merchantId)) {
            JSONObject json = CommonTools.getObject("head_merchant_template", pigeon.getFlexObjectFactory());
            if (json != null) {
                templateId = json.optString("templateId");
                styleId = json.optString("styleId");
            }
        } else {
            JSONObject jNoVersion = MerchantValueUtil.getNoversion(jMerchant);

            templateId = jNoVersion.optString("templateId");
            styleId = jNoVersion.optString("styleId");
        }

        if (StringUtils.isBlank(templateId) || StringUtils.isBlank(styleId)) {
            return null;
        }

        return IsoneModulesEngine.templateService.getTemplate(templateId, styleId);
    }

    @Override
    public boolean setTemplate2Merchant(String merchantId, String templateId, String styleId) throws Exception {
        if (StringUtils.isBlank(merchantId)) {
            return false;
        }
        JSONObject jMerchant = getMerchant(merchantId);
        return setTemplate2Merchant(jMerchant, templateId, styleId);
    }

    @Override
    public boolean setTemplate2Merchant(JSONObject jMerchant, String templateId, String styleId) throws Exception {
        // Rejects a null merchant, and any template and style pair the template service does not
        // report as existing, before anything is written.
        if (jMerchant == null ||
                !IsoneModulesEngine.templateService.hasStyle(templateId, styleId)) {
            return false;
        }
        String merchantId = jMerchant.optString("id");
        if (StringUtils.isBlank(merchantId)) {
            return false;
        }

        JSONObject json = new JSONObject();
        json.put("templateId", templateId);
        json.put("styleId", styleId);

        if ("head_merchant".equals(merchantId)) {
            json.put("id", "head_merchant_template");
            pigeon.getFlexObjectFactory().saveContent("head_merchant_template", json.toString());
        } else {
            // For ordinary merchants the unversioned update is keyed by the JSON's "objId" field,
            // and it returns false when that field is blank, while indexing uses the "id" field.
            String objId = jMerchant.optString("objId");
            if (StringUtils.isBlank(objId)) {
                return false;
            }
            noVersionObjectService.updateNoVersionObject(objId, json);
            addIndexingQue(merchantId);
        }
        return true;
    }

    @Override
    public void updateMerchantGradeBusinessRange(String mainColumnId,
                                                 String gradeId, String rangeType, String rangeSetId) throws Exception {
        // A blank column, grade or range type is a silent no-op, but a blank rangeSetId is allowed
        // and means "remove".
        if (StringUtils.isBlank(mainColumnId) ||
                StringUtils.isBlank(gradeId) ||
                StringUtils.isBlank(rangeType)) {
            return;
        }
        String id = getMerchantGradeBusinessRangeId(mainColumnId, gradeId);
        getLocker().Lock(id);
        try {
            // Read, change and save happen under one lock on the composite id, so concurrent
            // updates to other range types of the same grade are not lost.
            JSONObject jGradeRange = getMerchantGradeBusinessRangeObject(mainColumnId, gradeId);
            if (jGradeRange == null) {
                jGradeRange = new JSONObject();
                jGradeRange.put("id", id);

                jGradeRange.put("mainColumnId", mainColumnId);
                jGradeRange.put("gradeId", gradeId);
            }
            // Each range type is a separate field on the shared object. For example, column "c1",
            // grade "g2" and type "product" store the field "product_rangeSetId" in the object
            // "c1_g2_mGradeBusinessRange".
            String key = rangeType + "_rangeSetId";
            if (StringUtils.isBlank(rangeSetId)) {
                jGradeRange.remove(key);
            } else {
                jGradeRange.put(key, rangeSetId);
            }
            pigeon.getFlexObjectFactory().saveContent(id, jGradeRange.toString());
        } finally {
            getLocker().Unlock(id);
        }
    }

    /**
     * Returns null for blank arguments or when nothing is stored. Otherwise it parses the stored
     * JSON.
     */
    public JSONObject getMerchantGradeBusinessRangeObject(String mainColumnId, String gradeId) throws Exception {
        if (StringUtils.isBlank(mainColumnId) || StringUtils.isBlank(gradeId)) {
            return null;
        }
        String id = getMerchantGradeBusinessRangeId(mainColumnId, gradeId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public String getMerchantGradeBusinessRange(String mainColumnId, String gradeId, String rangeType) throws Exception {
        if (StringUtils.isBlank(rangeType)) {
            return null;
        }
        JSONObject jGradeRange = getMerchantGradeBusinessRangeObject(mainColumnId, gradeId);
        if (jGradeRange == null) {
            return null;
        }
        // optString returns an empty string, not null, when the object exists but has no value for
        // this range type.
        return jGradeRange.optString(rangeType + "_rangeSetId");
    }

    /**
     * Builds the storage key shared by the range getters and the updater, so all three address the
     * same object.
     */
    private String getMerchantGradeBusinessRangeId(String mainColumnId, String gradeId) throws Exception {
        return mainColumnId + "_" + gradeId + "_mGradeBusinessRange";
    }

    private String getMerchantIdByApplyUserId(String userId) throws Exception {
        return userId + "_MerchantId2ApplyUserId";
    }

    @Override
    public List<JSONObject> getMerchantsByColumnId(String columnId, int start, int limit) throws Exception {
        if (StringUtils.isBlank(columnId)) {
            return new ArrayList<JSONObject>();
        }

        ISortList sortList = this.getList(columnId);
        if (sortList == null || sortList.getSize() == 0) {
            return new ArrayList<JSONObject>();
        }

        return this.getListData(sortList.getRange(start, limit), false);
    }
}
