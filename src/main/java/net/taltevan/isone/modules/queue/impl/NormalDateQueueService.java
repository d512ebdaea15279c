/*
 * Implements the date-partitioned queue on a pigeon engine's list factory. addQueue puts the
 * object id into the list named type_day, keyed by the current millisecond time. It then calls
 * addQueueRecord, which checks isExist and adds the day to the type_QueueRecordList list only if
 * it is not already there. setPigeon must be called before any other method, since every one of
 * them reaches the engine through the pigeon field.
 */
package net.taltevan.isone.modules.queue.impl;

import net.taltevan.isone.modules.queue.IDateQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

@Deprecated
public class NormalDateQueueService implements IDateQueueService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public void addQueue(String queueType, String yyyymmdd, String objId) throws Exception {
        SortListObject sObj = new SortListObject();
        sObj.setObjid(objId);
        // The key is the add time in milliseconds as a string, so objects added in the same
        // millisecond share a key.
        sObj.setKey(String.valueOf(System.currentTimeMillis()));
        getList(queueType, yyyymmdd, true).add(sObj);
        addQueueRecord(queueType, yyyymmdd);//添加记录库
    }

    @Override
    public ISortList getList(String queueType, String yyyymmdd) throws Exception {
        return getList(queueType, yyyymmdd, false);
    }

    @Override
    public ISortList getList(String queueType, String yyyymmdd, boolean create) throws Exception {
        // For type OrderAutoClose and day D the list name is OrderAutoClose_D.
        String listName = queueType + "_" + yyyymmdd;
        if (create) {
            return pigeon.getListFactory().getList(listName, true);
        } else {
            return pigeon.getListFactory().getList(listName, false);
        }
    }

    //队列队别记录,不包括 yyyymmdd
    public void addQueueRecord(String queueType, String yyyymmdd) throws Exception {

        // Skipping known days keeps a single record entry per day, however many objects are queued
        // for it.
        if (isExist(queueType, yyyymmdd)) {
            return;
        }

        SortListObject sObj = new SortListObject();
        sObj.setObjid(yyyymmdd);
        sObj.setKey(yyyymmdd);
        getQueueRecordList(queueType).add(sObj);
    }

    //队列队别记录,不包括 yyyymmdd
    @Override
    public void removeQueueRecord(String queueType, String listName) throws Exception {
        SortListObject sObj = new SortListObject();
        sObj.setObjid(listName);
        sObj.setKey(listName);

        getQueueRecordList(queueType).delete(sObj);
    }

    public boolean isExist(String queueType, String listName) throws Exception {
        // Looks up by key; addQueueRecord uses the day as both key and id, so passing a day string
        // finds its entry.
        SortListObject sObj = getQueueRecordList(queueType).getSortListObject(listName);
        if (sObj == null) {
            return false;
        } else {
            return true;
        }

    }

    @Override
    public ISortList getQueueRecordList(String queueType) throws Exception {
        // Any engine failure is passed on to the caller as an exception.
        try {
            String listName = queueType + "_QueueRecordList";
            // Passes true, the same flag the three-argument getList passes when create is set.
            return pigeon.getListFactory().getList(listName, true);
        } catch (Exception e) {
            throw e;
        }
    }
}
