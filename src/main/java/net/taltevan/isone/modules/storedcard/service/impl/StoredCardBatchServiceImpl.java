/*
 * Stores stored-card batches as JSON content keyed by id and keeps several sorted lists in step
 * with each record. Batches are listed by card type, by object type under their own merchant, and
 * by object type under "head_merchant", plus a per-card-type list of batch codes used for code
 * lookups. Adding writes the content first, then the list entries, then queues the id for search
 * indexing. Deleting rebuilds the same list entries from the stored record to remove them.
 * Enabling or disabling locks every selected batch, re-reads it, checks its state, then saves and
 * logs each one. A shared counter ("atom") behind its own lock tracks a card-number range.
 */
package net.taltevan.isone.modules.storedcard.service.impl;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.commons.WebCacheGlobal;
import net.taltevan.isone.lucene.task.StoredCardBatchIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.log.ObjectLogHelper;
import net.taltevan.isone.modules.storedcard.bean.StoredCardBatch;
import net.taltevan.isone.modules.storedcard.bean.StoredCardState;
import net.taltevan.isone.modules.storedcard.service.IStoredCardBatchService;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardBatchComparator;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoredCardBatchServiceImpl implements IStoredCardBatchService {

    /**
     * Storage engine that supplies content, lists, locks, counters and id generation; it is set
     * through setPigeon and must be set before any other method is called.
     */
    IPigeonEngine pigeon;

    String getNewId() throws Exception {
        // Ids take the form "scb_" plus the next value the engine issues for the "storedCardBatch"
        // sequence.
        return "scb_" + pigeon.getIdGenerator().getId("storedCardBatch");
    }

    @Override
    public JSONArray getObjTypes() {
        JSONArray result = new JSONArray();
        try{
            JSONObject jObjType = CommonTools.getObject("StoredCardObjType", pigeon.getFlexObjectFactory());
            // Copying into a TreeMap returns the object types in ascending key order. On any
            // exception the stack trace is printed and the array built so far is returned, which
            // may be empty.
            TreeMap treeMap = new TreeMap(jObjType.getObjectMap());
            Iterator it = treeMap.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry entry = (Map.Entry) it.next();
                JSONObject value = (JSONObject) entry.getValue();
                result.put(value);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }


    /**
     * The entry uses the batch code as both object id and key, so checkStoredCardBatchCodeUnique
     * can find it by code within one card type.
     */
    void addStoredCardBatchToUniqueList(String batchCoding, String scTypeId) throws Exception{
        SortListObject sobj = new SortListObject();
        sobj.setObjid(batchCoding);
        sobj.setKey(batchCoding);
        getStoredCardBatchUniqueList(scTypeId).add(sobj);
    }
    ISortList getStoredCardBatchUniqueList(String scTypeId) throws Exception {
        String listName = "storedCardBatchUnique_" + scTypeId;
        return pigeon.getListFactory().getList(listName, true);
    }


    void addStoredCardBatchToBatchList(StoredCardBatch storedCardBatch) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(storedCardBatch.getId());
        // The key is built from the creation time in whole seconds with width 10, e.g. 5000 ms
        // gives 5. createTime must be set, or unboxing throws. The delete path derives the key the
        // same way, so createTime must not change after the batch is added.
        sobj.setKey(CommonTools.getRevertComparableString(storedCardBatch.getCreateTime() / 1000, 10));

        //scType下的卡列表
        getStoredCardBatchList(storedCardBatch.getScTypeId()).add(sobj);

        /**
         *objType下的卡列表
         */
        String merchantId = storedCardBatch.getMerchantId();
        getStoredCardBatchList(storedCardBatch.getObjType(), storedCardBatch.getMerchantId()).add(sobj);
        // When the batch already belongs to "head_merchant", the list above is the head list, so
        // this skips adding the entry a second time.
        if (!StringUtils.equals("head_merchant", merchantId)) {
            getStoredCardBatchList(storedCardBatch.getObjType(), "head_merchant").add(sobj);
        }
    }


    @Override
    public String addStoredCardBatch(StoredCardBatch storedCardBatch) throws Exception {
        if (StringUtils.isBlank(storedCardBatch.getId())) {
            storedCardBatch.setId(getNewId());
        }
        long currTime = System.currentTimeMillis();
        // A caller-supplied createTime is kept. Otherwise it takes the same timestamp as
        // lastModifyTime, so a new batch starts with both times equal.
        if (storedCardBatch.getCreateTime() == null)
            storedCardBatch.setCreateTime(currTime);
        storedCardBatch.setLastModifyTime(currTime);

        // The content is written before the list entries, so any id a list holds points to a
        // stored record.
        pigeon.getFlexObjectFactory().addContent(storedCardBatch.getId(), Util.beanToJson(storedCardBatch));
        addStoredCardBatchToBatchList(storedCardBatch);
        addStoredCardBatchToUniqueList(storedCardBatch.getCode(), storedCardBatch.getScTypeId());
        addIndexingQue(storedCardBatch.getId());
        return storedCardBatch.getId();
    }

    @Override
    public void updateStoredCardBatch(StoredCardBatch storedCardBatch) throws Exception {
        // A blank id makes this a silent no-op. Only the content and the index change here; the
        // list entries keep the type, merchant, object type and code from when the batch was
        // added.
        if (StringUtils.isNotBlank(storedCardBatch.getId())) {
            storedCardBatch.setLastModifyTime(System.currentTimeMillis());
            pigeon.getFlexObjectFactory().saveBytes(storedCardBatch.getId(), Util.beanToJson(storedCardBatch));

            addIndexingQue(storedCardBatch.getId());
        }
    }

    /**
     * Removes the batch from the same three lists that addStoredCardBatchToBatchList filled, then
     * clears its content and removes its code from the card type's unique list. The entry values
     * are rebuilt from the stored record, so a record whose fields changed since it was added may
     * miss its original entries.
     */
    void deleteStoredCardBatchToBatchList(StoredCardBatch storedCardBatch) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(storedCardBatch.getId());
        sobj.setKey(CommonTools.getRevertComparableString(storedCardBatch.getCreateTime() / 1000, 10));

        getStoredCardBatchList(storedCardBatch.getScTypeId()).delete(sobj);
        getStoredCardBatchList(storedCardBatch.getObjType(), storedCardBatch.getMerchantId()).delete(sobj);
        if (!StringUtils.equals("head_merchant", storedCardBatch.getMerchantId())) {
            getStoredCardBatchList(storedCardBatch.getObjType(), "head_merchant").delete(sobj);
        }
        pigeon.getFlexObjectFactory().saveContent(storedCardBatch.getId(), null);

        sobj = new SortListObject();
        sobj.setObjid(storedCardBatch.getCode());
        sobj.setKey(storedCardBatch.getCode());
        getStoredCardBatchUniqueList(storedCardBatch.getScTypeId()).delete(sobj);
    }

    @Override
    public void deleteStoredCardBatch(String id) throws Exception {
        // An unknown or blank id returns quietly, with nothing removed.
        StoredCardBatch storedCardBatch = getStoredCardBatch(id);
        if (storedCardBatch == null) {
            return;
        }

        deleteStoredCardBatchToBatchList(storedCardBatch);
    }

    @Override
    public StoredCardBatch getStoredCardBatch(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        // A missing or zero-length byte array is reported as null rather than passed to the
        // deserializer.
        if ((bytes == null) || (bytes.length == 0)) {
            return null;
        }
        return (StoredCardBatch) Util.bytesToBean(bytes, StoredCardBatch.class);
    }

    @Override
    public List<StoredCardBatch> getStoredCardBatchByIds(List<String> ids) throws Exception {
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(ids);
        Vector<StoredCardBatch> result = new Vector<StoredCardBatch>();
        for (int i=0; i<flexObjects.size(); i++) {
            FlexObjectEntry flexObject = flexObjects.get(i);
            // Empty entries are skipped, so the result may be shorter than ids and its positions
            // need not match ids.
            if (FlexObjectEntry.isEmpty(flexObject))
                continue;
            StoredCardBatch storedCardBatch = (StoredCardBatch) Util.bytesToBean(flexObject.getBytes(), StoredCardBatch.class);
            result.add(storedCardBatch);
        }
        return result;
    }


    @Override
    public ISortList getStoredCardBatchList(String typeId) throws Exception {
        // The list name depends only on the card-type id, so every call with the same id reaches
        // the same list that add and delete use.
        String listName = "storedCardBatchList_" + typeId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public ISortList getStoredCardBatchList(String objType, String merchantId) throws Exception {
        // E.g. objType "A" with merchant "head_merchant" gives
        // "allStoredCardBatchList_A_head_merchant", the list that collects batches of every
        // merchant for that object type.
        String listName = "allStoredCardBatchList_" + objType + "_" + merchantId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public boolean checkStoredCardBatchCodeUnique(String scTypeId, String batchCode) throws Exception {
        ISortList iSortList = getStoredCardBatchUniqueList(scTypeId);
        SortListObject sObj1 = iSortList.getSortListObject(batchCode);

        // Returns true when the code already has an entry in the card type's list and false when
        // it does not.
        if (sObj1 == null) {
            return false;
        }
        return true;
    }

    @Override
    public void addToLogs(String objId, String oldValue, String newValue, String reason, String ip, String modifyUserId) {
        // Any failure, including the user lookup, is printed and swallowed, so a failed log never
        // stops the state change that called it.
        try {
            JSONObject objectLog = new JSONObject();
            /**
             * 在log表中操作人为真实姓名 <br>
             */
            JSONObject jLogUser = IsoneModulesEngine.userService.getUser(modifyUserId);
            // The log records the user's real name rather than the user id.
            String realNameStr = UserUtil.getRealName(jLogUser);
            objectLog.put("modifyUser", realNameStr);
            objectLog.put("modifyTime", String.valueOf(System.currentTimeMillis()));
            objectLog.put("ip", ip);
            objectLog.put("description", reason);
            objectLog.put("oldValue", oldValue);
            objectLog.put("newValue", newValue);
            ObjectLogHelper.addLog("objectLog",objId, "ObjLogType_storedCardBatch_update", objectLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateState(List<StoredCardBatch> storedCardBatchList, int state, String operatorId, String oldValue, String newValue, String reason) throws Exception {
        for (StoredCardBatch storedCardBatch : storedCardBatchList) {
            storedCardBatch.setState(state);
            storedCardBatch.setModifyUserId(operatorId);
            updateStoredCardBatch(storedCardBatch);

            // The client IP is read from engine content under the key named by
            // WebCacheGlobal.httpRequest_ip. Every batch in the call gets the same old and new
            // labels and reason.
            String ip = pigeon.getFlexObjectFactory().getContent(WebCacheGlobal.httpRequest_ip.name());
            addToLogs(storedCardBatch.getId(), oldValue, newValue, reason, ip, operatorId);
        }
    }

    /**
     * Returns false as soon as any batch already has checkState. An empty list passes.
     */
    private boolean checkStoredCardBatchState(List<StoredCardBatch> storedCardBatchList, int checkState) throws Exception {
        boolean isPass = true;
        for (StoredCardBatch storedCardBatch : storedCardBatchList) {
            Integer state = storedCardBatch.getState();
            // Integer state is unboxed for this comparison.
            if (checkState == state) {
                isPass = false;
                break;
            }
        }
        return isPass;
    }

    /**
     * Status codes used by the enable and disable methods: "0" success, "-1" empty id list, "-2" a
     * batch already in the target state, "-3" exception.
     */
    private JSONObject setResultInfo(String status, String msg) {
        JSONObject jResult = new JSONObject();
        try {
            jResult.put("status", status);
            jResult.put("msg", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jResult;
    }

    @Override
    public JSONObject enableStoredCardBatch(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "设置可用状态失败");
        }
        List<StoredCardBatch> storedCardBatchList = getStoredCardBatchByIds(ids);
        try {
            // Sorting with StoredCardBatchComparator fixes the order in which the batch locks are
            // taken.
            Collections.sort(storedCardBatchList, new StoredCardBatchComparator());

            List<String> lockedIds = new Vector<String>();
            for (StoredCardBatch storedCardBatch : storedCardBatchList) {
                pigeon.getLock().Lock(storedCardBatch.getId());
                lockedIds.add(storedCardBatch.getId());
            }
            // The batches are re-read after locking, so the state check and the update act on the
            // stored values and not on the copies loaded before the locks were held.
            List<StoredCardBatch> lockedBatchList = getStoredCardBatchByIds(lockedIds);

            //检查批次状态
            boolean isPass = checkStoredCardBatchState(lockedBatchList, StoredCardState.STATE.ENABLE.key);
            // If even one batch is already enabled, the call returns "-2" and no batch is changed.
            // The finally block still releases the locks.
            if (!isPass) {
                return setResultInfo("-2", "选择批次的状态不一致,含用可用状态");
            }

            updateState(lockedBatchList, StoredCardState.STATE.ENABLE.key, operatorId, "禁用", "可用", reason);
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常:" + e.getMessage());
        } finally {
            // Runs on every exit path, including the early "-2" return and the caught exception.
            for (StoredCardBatch storedCardBatch : storedCardBatchList) {
                pigeon.getLock().Unlock(storedCardBatch.getId());
            }
        }
        return setResultInfo("0", "设置可用状态成功");
    }

    @Override
    public JSONObject disableStoredCardBatch(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "设置禁用状态失败");
        }
        List<StoredCardBatch> storedCardBatchList = getStoredCardBatchByIds(ids);
        try {
            Collections.sort(storedCardBatchList, new StoredCardBatchComparator());

            List<String> lockedIds = new Vector<String>();
            for (StoredCardBatch storedCardBatch : storedCardBatchList) {
                pigeon.getLock().Lock(storedCardBatch.getId());
                lockedIds.add(storedCardBatch.getId());
            }
            List<StoredCardBatch> lockedBatchList = getStoredCardBatchByIds(lockedIds);

            //检查批次状态
            boolean isPass = checkStoredCardBatchState(lockedBatchList, StoredCardState.STATE.DISABLE.key);
            if (!isPass) {
                return setResultInfo("-2", "选择批次的状态不一致,含用禁用状态");
            }

            // Each batch is saved and logged in turn. An exception part-way returns "-3" and
            // leaves the earlier batches already changed.
            updateState(lockedBatchList, StoredCardState.STATE.DISABLE.key, operatorId, "可用", "禁用", reason);
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常:" + e.getMessage());
        } finally {
            for (StoredCardBatch storedCardBatch : storedCardBatchList) {
                pigeon.getLock().Unlock(storedCardBatch.getId());
            }
        }
        return setResultInfo("0", "设置禁用状态成功");
    }


    @Override
    public long getSequenceRange() throws Exception {
        String name = getSequenceAtomId();
        Long atom = pigeon.getAtom().get(name);
        if (atom == null) {
            // A counter that has not been created yet reads as 1, the same value addSequenceAtom
            // gives it when it creates it.
            return 1;
        }
        return atom;
    }

    private String getSequenceAtomId(){
        return "sCard_RangeBegin_AtomKey";
    }

    @Override
    public boolean addSequenceAtom(int number) throws Exception {
        boolean isUpdateOk = false;

        String name = getSequenceAtomId();
        try{
            // The lock is held while the counter is created, so two first calls cannot both create
            // it.
            pigeon.getLock().Lock(name);

            Long atom = pigeon.getAtom().get(name);
            if (atom == null) {
                pigeon.getAtom().createAndSet(name,1);
            }

            int minCount = 0;
            // For a negative number, minCount is one less than its magnitude, e.g. -5 gives 4. For
            // zero or a positive number it stays 0. Both values go to greaterAndInc, whose boolean
            // is returned.
            if (number < 0) {
                minCount = Math.abs(number) - 1;
            }
            isUpdateOk = pigeon.getAtom().greaterAndInc(name, minCount, number);
        }finally{
            // An unlock failure is printed and not rethrown, so it never replaces the result or
            // the original exception.
            try{
                pigeon.getLock().Unlock(name);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return isUpdateOk;
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Only the id is queued. The indexing task reads the batch itself later.
        StoredCardBatchIndexingTask.addTaskQueue(objId);
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

}
