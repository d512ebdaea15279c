/*
 * Queue service that stores each queue as a named sorted list from the pigeon engine's list
 * factory, with the name built from the queue type. The names are objType_QueueRecordList per
 * type, objType_merchantId_QueueRecordList per merchant, and objType_MerchantIdQueueList for the
 * daily merchant register. Records are SortListObjects whose objid is the object id and whose key
 * is the insertion time in milliseconds. Adds skip ids already present, and peek reads from the
 * start of a list. setPigeon must be called before any other method, since every list lookup goes
 * through the engine.
 */
package net.taltevan.isone.modules.interaction.msgque.impl;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.interaction.msgque.IDataSendQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

public class NormalDataQueueService implements IDataSendQueueService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    public void addQueue(String objType, String objId) throws Exception {
        addQueueRecord(objType, objId);
    }

    public void addMerchantQueue(String objType, String merchantId) throws Exception {
        // For objType "X" this is the list "X_MerchantIdQueueList", created if it does not exist.
        String listName = objType + "_MerchantIdQueueList";
        ISortList midList = getList(listName, true);


        long currentTime = System.currentTimeMillis();
        // The date key is today's date as yyyyMMdd. A merchant is added only when isExists reports
        // no entry for it under that key, so it is registered at most once per day.
        String yyyymmdd = DateUtil.getStringDate(
                new Timestamp(currentTime), "yyyyMMdd");
        if (!midList.isExists(merchantId, yyyymmdd)) {
            SortListObject midSortLO = new SortListObject();
            midSortLO.setKey(yyyymmdd);
            midSortLO.setObjid(merchantId);
            midList.add(midSortLO);
        }

    }

    public ISortList getList(String listName) throws Exception {

        return getList(listName, false);
    }

    /**
     * The one-argument getList uses the name unchanged, so getList("X") and
     * getQueueRecordList("X") refer to different lists.
     */
    public ISortList getList(String listName, boolean create) throws Exception {

        if (create) {
            return pigeon.getListFactory().getList(listName, true);
        } else {
            return pigeon.getListFactory().getList(listName, false);
        }

    }

    public void addQueueRecord(String objType, String objId) throws Exception {
        // 如果该对象已经在记录队列中，则不处理
        if (isExist(objType, objId)) {
            return;
        }

        SortListObject sObj = new SortListObject();
        sObj.setObjid(objId);
        sObj.setKey(String.valueOf(System.currentTimeMillis()));
        getQueueRecordList(objType).add(sObj);
    }

    public void addQueue(String objType, String objId, String merchantId) throws Exception {
        // 如果该对象已经在记录队列中，则不处理
        if (getQueueRecordList(objType, merchantId).getSortListObject(objId) != null) {
            return;
        }

        SortListObject sObj = new SortListObject();
        sObj.setObjid(objId);
        sObj.setKey(String.valueOf(System.currentTimeMillis()));
        getQueueRecordList(objType, merchantId).add(sObj);
    }

    public void removeQueueRecord(String objType, String objId) throws Exception {

        SortListObject sObj = new SortListObject();
        sObj.setObjid(objId);
        sObj.setKey(String.valueOf(System.currentTimeMillis()));
        getQueueRecordList(objType).delete(sObj);
    }

    public boolean isExist(String objType, String objId) throws Exception {
        SortListObject sObj = getQueueRecordList(objType).getSortListObject(objId);
        if (sObj == null) {
            return false;
        } else {
            return true;
        }
    }

    public ISortList getQueueRecordList(String objType) throws Exception {

        String listName = objType + "_QueueRecordList";
        return pigeon.getListFactory().getList(listName, true);

    }

    public boolean isQueEmpty(String objType) throws Exception {
        ISortList slist = getQueueRecordList(objType);
        // Checks only objType_QueueRecordList, not any per-merchant list.
        return slist.getSize() == 0;
    }

    public List<SortListObject> peek(int number, String objType) throws Exception {
        ISortList slist = getQueueRecordList(objType);
        int size = (int) slist.getSize();
        // Clamps the count to the list size: asking for 50 on a list of 20 calls getRange(0, 20).
        if (number > size) {
            number = size;
        }
        return slist.getRange(0, number);
    }

    public ISortList getQueueRecordList(String objType, String merchantId) throws Exception {
        String listName = objType + "_" + merchantId + "_QueueRecordList";
        return pigeon.getListFactory().getList(listName, true);
    }

    public List<SortListObject> peek(int number, String objType, String merchantId) throws Exception {
        ISortList slist = getQueueRecordList(objType);
        int size = (int) slist.getSize();
        if (number > size) {
            number = size;
        }
        return slist.getRange(0, number);
    }

    public void deleteQueue(SortListObject obj, String objType) throws Exception {
        // Works on objType_QueueRecordList, the same list that peek(number, objType) reads.
        getQueueRecordList(objType).delete(obj);
    }
}
