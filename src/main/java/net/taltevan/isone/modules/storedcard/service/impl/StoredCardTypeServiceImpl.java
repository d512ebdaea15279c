/*
 * Stores stored-card types as JSON content keyed by id, with two sorted lists for each object type
 * and merchant pair. One list orders the types by creation time, and the other records type codes
 * for lookup. The object type and merchant are passed in by the caller rather than read from the
 * type. Adds write the content, then both lists, then queue indexing; updates change only the
 * content and the index.
 */
package net.taltevan.isone.modules.storedcard.service.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.StoredCardTypeIndexingTask;
import net.taltevan.isone.modules.storedcard.bean.StoredCardType;
import net.taltevan.isone.modules.storedcard.service.IStoredCardTypeService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;

public class StoredCardTypeServiceImpl implements IStoredCardTypeService {

    /**
     * Set through setPigeon and needed by every other method.
     */
    IPigeonEngine pigeon;


    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getNewId() throws Exception {
        // Ids take the form "sct_" plus the next value the engine issues for the "storedCardType"
        // sequence.
        return "sct_" + pigeon.getIdGenerator().getId("storedCardType");
    }

    void addStoredCardTypeToTypeList(StoredCardType storedCardType, String objType, String merchantId) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(storedCardType.getId());
        // The key comes from the creation time in whole seconds at width 10, e.g. 3000 ms gives 5
        // digits' worth of value 3. createTime must be set by then, as addStoredCardType makes
        // sure.
        sobj.setKey(CommonTools.getRevertComparableString(storedCardType.getCreateTime() / 1000, 10));
        getStoredCardTypeList(objType, merchantId).add(sobj);
    }

    ISortList getStoredCardTypeUniqueList(String objType, String merchantId) throws Exception {
        // The name puts the suffix last, e.g. objType "A" and merchant "m1" give
        // "A_m1_storedCardTypeUnique". It is separate from the "storedCardType_" list name below.
        String listName = objType + "_" + merchantId + "_storedCardTypeUnique";
        return pigeon.getListFactory().getList(listName, true);
    }

    void addStoredCardTypeToUniqueList(String code, String objType, String merchantId) throws Exception {
        SortListObject sobj = new SortListObject();
        // The code serves as both object id and key, so checkStoredCardTypeCodingUnique can look
        // it up by code.
        sobj.setObjid(code);
        sobj.setKey(code);
        getStoredCardTypeUniqueList(objType, merchantId).add(sobj);
    }

    @Override
    public String addStoredCardType(StoredCardType storedCardType, String objType, String merchantId) throws Exception {
        // A caller-supplied id is kept, and one is generated only when it is blank.
        if (StringUtils.isBlank(storedCardType.getId())) {
            storedCardType.setId(getNewId());
        }
        // An existing createTime is kept. Otherwise it is set here, before the list key is derived
        // from it.
        if (storedCardType.getCreateTime() == null)
            storedCardType.setCreateTime(System.currentTimeMillis());
        storedCardType.setLastModifyTime(System.currentTimeMillis());

        pigeon.getFlexObjectFactory().addContent(storedCardType.getId(), Util.beanToJson(storedCardType));
        // Unlike batches, a type is listed only under the one object type and merchant pair passed
        // in, with no extra "head_merchant" entry.
        addStoredCardTypeToTypeList(storedCardType, objType, merchantId);
        addStoredCardTypeToUniqueList(storedCardType.getCode(), objType, merchantId);
        addIndexingQue(storedCardType.getId());
        return storedCardType.getId();
    }

    @Override
    public void updateStoredCardType(StoredCardType storedCardType) throws Exception {
        // A blank id makes this a silent no-op. List entries are not touched, so a changed code
        // stays listed under its old value.
        if (StringUtils.isNotBlank(storedCardType.getId())) {
            storedCardType.setLastModifyTime(System.currentTimeMillis());
            pigeon.getFlexObjectFactory().saveBytes(storedCardType.getId(), Util.beanToJson(storedCardType));
            addIndexingQue(storedCardType.getId());
        }
    }

    @Override
    public StoredCardType getStoredCardType(String objId) throws Exception {
        if (StringUtils.isBlank(objId)) {
            return null;
        }
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(objId);
        // A missing or empty byte array is reported as null rather than passed to the
        // deserializer.
        if ((bytes == null) || (bytes.length == 0)) {
            return null;
        }
        return (StoredCardType) Util.bytesToBean(bytes, StoredCardType.class);
    }

    @Override
    public List<StoredCardType> getStoredCardTypeByIds(List<String> ids) throws Exception {
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(ids);
        Vector<StoredCardType> result = new Vector<StoredCardType>();
        for (int i=0; i<flexObjects.size(); i++) {
            FlexObjectEntry flexObject = flexObjects.get(i);
            // Empty entries are skipped, so the result can be shorter than ids and its positions
            // need not match ids.
            if (FlexObjectEntry.isEmpty(flexObject))
                continue;
            String id = ids.get(i);
            StoredCardType storedCardType = (StoredCardType) Util.bytesToBean(flexObject.getBytes(), StoredCardType.class);
            result.add(storedCardType);
        }
        return result;
    }

    @Override
    public boolean checkStoredCardTypeCodingUnique(String coding, String objType, String merchantId) throws Exception {
        ISortList iSortList = getStoredCardTypeUniqueList(objType, merchantId);
        SortListObject sObj1 = iSortList.getSortListObject(coding);

        // Returns true when the code is already in the list for this object type and merchant, and
        // false otherwise.
        if (sObj1 == null) {
            return false;
        }
        return true;
    }

    @Override
    public ISortList getStoredCardTypeList(String objType, String merchantId) throws Exception {
        // Every call with the same object type and merchant reaches the same list that
        // addStoredCardTypeToTypeList fills.
        String listName = "storedCardType_" + objType + "_" + merchantId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Only the id is queued. The type is read again when the task runs.
        StoredCardTypeIndexingTask.addTaskQueue(objId);
    }
}
