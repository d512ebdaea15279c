/*
 * Stores delivery ticket batches as JSON objects in the pigeon engine and keeps two sorted lists
 * per ticket type: one listing batch ids keyed by creation time, and one listing batch codings for
 * duplicate checks. Adding a batch writes the object, then both lists, then queues the id for
 * indexing, while updates only rewrite the object and re-queue it. The four status methods
 * (freeze, unfreeze, invalidate, revalidate) share one flow: load the batches, lock and reload
 * them in checkUnanimous, reject the call if any batch already has the target value, save each
 * change and log it, then unlock every batch in a finally block. The engine must be injected
 * through setPigeon before any other call.
 */
package net.taltevan.isone.modules.deliveryticket.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.DeliveryTicketBatchIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketBatch;
import net.taltevan.isone.modules.deliveryticket.service.DeliveryTicketBatchComparator;
import net.taltevan.isone.modules.deliveryticket.service.IDeliveryTicketBatchService;
import net.taltevan.isone.modules.log.ObjectLogHelper;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalDeliveryTicketBatchService implements IDeliveryTicketBatchService {

    /**
     * Injected engine used for id generation, object storage, sorted lists and locks; every method
     * below dereferences it.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public IResourceLock getLock() {
        return pigeon.getLock();
    }

    /**
     * Ids carry the "dtb_" prefix, which getDeliveryTicketBatch requires before it will read from
     * storage.
     */
    public String getNewId() throws Exception {
        return "dtb_" + pigeon.getIdGenerator().getId("ticketBatch");
    }

    /**
     * 把券批次添加到 batchList
     *
     * @param deliveryTicketBatch
     * @throws Exception
     */
    void addTicketBatchToBatchList(DeliveryTicketBatch deliveryTicketBatch) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(deliveryTicketBatch.getId());
        // The key is built from the creation time in whole seconds at width 10; for example, 5,000
        // ms becomes 5 before it is passed to the library. createTime must be non-null here, which
        // addDeliveryTicketBatch ensures before calling this.
        sobj.setKey(CommonTools.getRevertComparableString(deliveryTicketBatch.getCreateTime().getTime() / 1000, 10));

        // The list is per ticket type, so the batch's ticketTypeId picks which list receives the
        // entry.
        ISortList list = getDeliveryTicketBatchList(deliveryTicketBatch.getTicketTypeId());
        list.add(sobj);

    }

    /**
     * 把batchCoding 添加到 唯一列表
     *
     * @param batchCoding
     * @param ticketTypeId
     * @throws Exception
     */
    void addTicketBatchToUniqueList(String batchCoding, String ticketTypeId) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(batchCoding);
        // Both objid and key are the coding itself, so checkTicketBatchCodingUnique can find an
        // entry by coding alone.
        sobj.setKey(batchCoding);

        ISortList sortList = getTicketBatchUniqueList(ticketTypeId);
        sortList.add(sobj);

    }

    /**
     * 取得 TicketBatchCoding 唯一列表
     *
     * @param ticketTypeId
     * @throws Exception
     */
    ISortList getTicketBatchUniqueList(String ticketTypeId) throws Exception {
        String listName = ticketTypeId + "_ticketBatchUnique";
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 添加
     *
     * @param deliveryTicketBatch
     * @return newId
     * @throws Exception
     */
    @Override
    public String addDeliveryTicketBatch(DeliveryTicketBatch deliveryTicketBatch) throws Exception {
        // A caller-supplied id is kept and only a blank one is replaced.
        if (StringUtils.isBlank(deliveryTicketBatch.getId())) {
            deliveryTicketBatch.setId(this.getNewId());
        }
        if (deliveryTicketBatch.getCreateTime() == null) {
            deliveryTicketBatch.setCreateTime(new Date());
        }
        // createTime is set only when missing, but lastModifyTime is stamped on every add.
        deliveryTicketBatch.setLastModifyTime(new Date());

        // The object is stored before the list entries are written, so the ids in the lists point
        // at content that already exists.
        pigeon.getFlexObjectFactory().addContent(deliveryTicketBatch.getId(), Util.beanToJson(deliveryTicketBatch));

        addTicketBatchToBatchList(deliveryTicketBatch);
        // The coding is recorded without checking whether it is already present, so any uniqueness
        // check must happen before this method is called.
        addTicketBatchToUniqueList(deliveryTicketBatch.getBatchCoding(), deliveryTicketBatch.getTicketTypeId());

        addIndexingQue(deliveryTicketBatch.getId());
        return deliveryTicketBatch.getId();
    }

    /**
     * 修改
     *
     * @param deliveryTicketBatch
     * @throws Exception
     */
    @Override
    public void updateDeliveryTicketBatch(DeliveryTicketBatch deliveryTicketBatch) throws Exception {
        // A blank id makes the update do nothing, with no error and no indexing.
        if (StringUtils.isNotBlank(deliveryTicketBatch.getId())) {
            deliveryTicketBatch.setLastModifyTime(new Date());
            pigeon.getFlexObjectFactory().saveBytes(deliveryTicketBatch.getId(), Util.beanToJson(deliveryTicketBatch));

            addIndexingQue(deliveryTicketBatch.getId());
        }
    }

    /**
     * 查询单个 by id
     *
     * @param id
     * @return
     * @throws Exception
     */
    @Override
    public DeliveryTicketBatch getDeliveryTicketBatch(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // Ids without the prefix return null without touching storage.
        if (!id.startsWith("dtb_")) {
            return null;
        }
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        // Missing or zero-length content is treated as "not found" rather than passed to
        // deserialisation.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return (DeliveryTicketBatch) Util.bytesToBean(bytes, DeliveryTicketBatch.class);
    }

    /**
     * 查询多个 by 多个id
     *
     * @param ids
     * @return
     * @throws Exception
     */
    @Override
    public List<DeliveryTicketBatch> getDeliveryTicketBatchByIds(List<String> ids) throws Exception {
        // No prefix filter is applied here, unlike the single-id lookup.
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(ids);
        Vector result = new Vector();
        for (int i = 0; i < flexObjects.size(); i++) {
            FlexObjectEntry flexObject = flexObjects.get(i);
            // Entries with no stored content are skipped, so the result can be shorter than ids. A
            // caller can see an empty list even when ids was non-empty.
            if (FlexObjectEntry.isEmpty(flexObject)) {
                continue;
            }
            DeliveryTicketBatch deliveryTicketType = (DeliveryTicketBatch)
                    Util.bytesToBean(flexObject.getBytes(), DeliveryTicketBatch.class);
            result.add(deliveryTicketType);
        }
        return result;
    }

    /**
     * 添加到索引
     *
     * @param objId
     * @throws Exception
     */
    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Indexing is queued rather than run inline; add and update both call this after saving.
        DeliveryTicketBatchIndexingTask.addTaskQueue(objId);
    }

    /**
     * 提货券批次编码是否唯一
     *
     * @param ticketTypeId
     * @param batchCoding
     * @return
     * @throws Exception
     */
    @Override
    public boolean checkTicketBatchCodingUnique(String ticketTypeId, String batchCoding) throws Exception {
        ISortList iSortList = this.getTicketBatchUniqueList(ticketTypeId);
        SortListObject sObj1 = iSortList.getSortListObject(batchCoding);
        // Returns true when the coding is already in the type's list, and false when it is absent.
        if (sObj1 == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 取得List -- by ticketTypeId
     *
     * @param ticketTypeId
     * @return id-createTime
     * @throws Exception
     */
    @Override
    public ISortList getDeliveryTicketBatchList(String ticketTypeId) throws Exception {
        // Same list that addTicketBatchToBatchList fills, keyed by creation time.
        String listName = ticketTypeId + "_ticketBatch";
        return pigeon.getListFactory().getList(listName, true);
    }
    // 对所有批次加锁，并检查是否没有批次已处于 checkStatus 状态
    private boolean checkUnanimous(List<DeliveryTicketBatch> deliveryTicketBatches,String checkStatus,String optType){
        // A null or empty list returns false, which the status methods report as "-2".
        if(deliveryTicketBatches == null || deliveryTicketBatches.size() ==0){
            return false;
        }
        try {
            // Sorting first means that callers lock overlapping sets of batches in the
            // comparator's order. The list is sorted in place, so the caller's list changes order
            // too.
            Collections.sort(deliveryTicketBatches, new DeliveryTicketBatchComparator());
            for (DeliveryTicketBatch deliveryTicketBatch : deliveryTicketBatches) {
                // Locks are not released here, even on a false return or an exception. Each caller
                // releases them in its own finally block, using the same list.
                getLock().Lock(deliveryTicketBatch.getId());
            }
            // Reload each batch while holding the locks so the check and the later save use current data.
            for (int i = 0; i < deliveryTicketBatches.size(); i++) {
                DeliveryTicketBatch current = getDeliveryTicketBatch(deliveryTicketBatches.get(i).getId());
                // If a reload finds nothing, the originally loaded object stays in its slot.
                if (current != null) {
                    deliveryTicketBatches.set(i, current);
                }
            }
            boolean isNotPass = Boolean.FALSE;
            for (DeliveryTicketBatch deliveryTicketBatch : deliveryTicketBatches) {
                // optType selects which field is compared: "frozen" compares getFrozen and
                // "isInvalid" compares getInvalid. Any other value matches nothing, so the check
                // passes. For example, freezing with checkStatus "1" fails as soon as one batch
                // already has frozen "1".
                if ("frozen".equals(optType)) {
                    if (checkStatus.equals(deliveryTicketBatch.getFrozen())) {
                        isNotPass = Boolean.TRUE;
                        break;
                    }
                } else if ("isInvalid".equals(optType)) {
                    if (checkStatus.equals(deliveryTicketBatch.getInvalid())) {
                        isNotPass = Boolean.TRUE;
                        break;
                    }
                }
            }
            if (isNotPass) {
                return false;
            }else{
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any failure, including a lock or reload error, surfaces to the caller as a
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }

    }
    private void addToLogs(DeliveryTicketBatch deliveryTicketBatch,String oldValue,String newValue,String reason){
        try {
            JSONObject objectLog = new JSONObject();
            // The log user is looked up from modifyUserId, which each status method sets to
            // operatorId just before calling this.
            JSONObject jLogUser = IsoneModulesEngine.userService.getUser(deliveryTicketBatch.getModifyUserId());
            String realNameStr = UserUtil.getRealName(jLogUser);
            objectLog.put("modifyUser", realNameStr);
            objectLog.put("modifyTime", String.valueOf(System.currentTimeMillis()));
            // The IP is a fixed loopback string, and modifyTime is epoch milliseconds stored as
            // text.
            objectLog.put("ip", "127.0.0.1");
            objectLog.put("description", "修改提货券批次" + ":"+reason);
            objectLog.put("oldValue", oldValue);
            objectLog.put("newValue", newValue);
            ObjectLogHelper.addLog("objectLog", deliveryTicketBatch.getId(), "ObjLogType_deliveryTicketBatch_update", objectLog);
        }catch (Exception e){
            // Logging errors are only printed, so a failed log entry does not stop the remaining
            // batches from being updated.
            e.printStackTrace();
        }
    }
    @Override
    public String freezeDeliveryTicketBatch(List<String> ids, String operatorId,String reason) throws Exception {
        // Return codes shared by the four status methods: "-1" no ids, "-2" nothing loaded or some
        // batch already has the target value, "-3" a failure while checking or saving, and "0"
        // success.
        if(ids == null || ids.size() ==0){
            return "-1";
        }
        // This lookup runs outside the try block, so a storage error here propagates as an
        // exception instead of "-3".
        List<DeliveryTicketBatch> deliveryTicketBatches = this.getDeliveryTicketBatchByIds(ids);
        try {
            // After this call the list holds the reloaded, locked objects, and the loop below
            // mutates and saves those.
            boolean isOk = checkUnanimous(deliveryTicketBatches,"1","frozen");
            if(!isOk){
                return "-2";
            }
            // Batches are saved one by one. If a later save throws, the earlier ones stay saved
            // and the method still returns "-3".
            for (DeliveryTicketBatch deliveryTicketBatch : deliveryTicketBatches) {
                deliveryTicketBatch.setFrozen("1");
                deliveryTicketBatch.setModifyUserId(operatorId);
                deliveryTicketBatch.setFrozenTime(new Date());
                deliveryTicketBatch.setFrozenUserId(operatorId);
                this.updateDeliveryTicketBatch(deliveryTicketBatch);
                addToLogs(deliveryTicketBatch,"未冻结","已冻结",reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-3";
        } finally {
            // Unlocks every batch in the list, whether the method returns "-2", "-3" or "0".
            if (deliveryTicketBatches != null) {
                for (DeliveryTicketBatch deliveryTicketBatch : deliveryTicketBatches) {
                    getLock().Unlock(deliveryTicketBatch.getId());
                }
            }
        }
        return "0";
    }
    @Override
    public String unFreezeDeliveryTicketBatch(List<String> ids, String operatorId, String reason) throws Exception {
        if(ids == null || ids.size() ==0){
            return "-1";
        }
        List<DeliveryTicketBatch> deliveryTicketBatches = this.getDeliveryTicketBatchByIds(ids);
        try {
            // Passes when no batch is already unfrozen ("0").
            boolean isOk = checkUnanimous(deliveryTicketBatches,"0","frozen");
            if(!isOk){
                return "-2";
            }
            for (DeliveryTicketBatch deliveryTicketBatch : deliveryTicketBatches) {
                deliveryTicketBatch.setFrozen("0");
                deliveryTicketBatch.setModifyUserId(operatorId);
                // Unfreezing also overwrites frozenTime and frozenUserId, so after this they
                // record the unfreeze time and operator.
                deliveryTicketBatch.setFrozenTime(new Date());
                deliveryTicketBatch.setFrozenUserId(operatorId);
                this.updateDeliveryTicketBatch(deliveryTicketBatch);
                addToLogs(deliveryTicketBatch, "已冻结", "未冻结", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-3";
        } finally {
            if (deliveryTicketBatches != null) {
                for (DeliveryTicketBatch deliveryTicketBatch : deliveryTicketBatches) {
                    getLock().Unlock(deliveryTicketBatch.getId());
                }
            }
        }
        return "0";
    }

    @Override
    public String invalidDeliveryTicketBatch(List<String> ids, String operatorId, String reason) throws Exception {
        if(ids == null || ids.size() ==0){
            return "-1";
        }
        List<DeliveryTicketBatch> deliveryTicketBatches = this.getDeliveryTicketBatchByIds(ids);
        try {
            // Uses the invalid field instead of frozen, and passes only if no batch is already
            // "1".
            boolean isOk = checkUnanimous(deliveryTicketBatches,"1","isInvalid");
            if(!isOk){
                return "-2";
            }
            for (DeliveryTicketBatch deliveryTicketBatch : deliveryTicketBatches) {
                // Unlike freezing, invalidation records no time or operator field on the batch
                // beyond modifyUserId.
                deliveryTicketBatch.setInvalid("1");
                deliveryTicketBatch.setModifyUserId(operatorId);
                this.updateDeliveryTicketBatch(deliveryTicketBatch);
                addToLogs(deliveryTicketBatch,"未作废","已作废",reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-3";
        } finally {
            if (deliveryTicketBatches != null) {
                for (DeliveryTicketBatch deliveryTicketBatch : deliveryTicketBatches) {
                    getLock().Unlock(deliveryTicketBatch.getId());
                }
            }
        }
        return "0";
    }

    @Override
    public String unInvalidDeliveryTicketBatch(List<String> ids, String operatorId, String reason) throws Exception {
        if(ids == null || ids.size() ==0){
            return "-1";
        }
        List<DeliveryTicketBatch> deliveryTicketBatches = this.getDeliveryTicketBatchByIds(ids);
        try {
            // Passes only if no batch already has invalid "0".
            boolean isOk = checkUnanimous(deliveryTicketBatches,"0","isInvalid");
            if(!isOk){
                return "-2";
            }
            for (DeliveryTicketBatch deliveryTicketBatch : deliveryTicketBatches) {
                deliveryTicketBatch.setInvalid("0");
                deliveryTicketBatch.setModifyUserId(operatorId);
                this.updateDeliveryTicketBatch(deliveryTicketBatch);
                addToLogs(deliveryTicketBatch, "已作废", "未作废", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-3";
        } finally {
            if (deliveryTicketBatches != null) {
                for (DeliveryTicketBatch deliveryTicketBatch : deliveryTicketBatches) {
                    getLock().Unlock(deliveryTicketBatch.getId());
                }
            }
        }
        return "0";
    }
}
