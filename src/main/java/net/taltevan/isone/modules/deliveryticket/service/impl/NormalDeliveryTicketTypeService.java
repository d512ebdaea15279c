/*
 * Stores delivery ticket types as JSON content in the pigeon flex-object store and keeps two sort
 * lists per objType and merchantId. One list holds type ids keyed from creation time, and the
 * other holds type codings used for duplicate checks. addDeliveryTicketType fills in the id and
 * timestamps, writes the content, adds entries to both lists and queues the id for indexing, while
 * updateDeliveryTicketType only rewrites the content. Reads go by "dtt_"-prefixed id, one at a
 * time or in batches. setPigeon must be called before any other method.
 */
package net.taltevan.isone.modules.deliveryticket.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.DeliveryTicketTypeIndexingTask;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketType;
import net.taltevan.isone.modules.deliveryticket.service.IDeliveryTicketTypeService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;

public class NormalDeliveryTicketTypeService implements IDeliveryTicketTypeService {

    /**
     * Injected through setPigeon; every other method dereferences it.
     */
    IPigeonEngine pigeon = null;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getNewId() throws Exception {
        // Ids carry the "dtt_" prefix that getDeliveryTicketType requires, and the generator is
        // asked under the name "ticketType".
        return "dtt_" + pigeon.getIdGenerator().getId("ticketType");
    }

    void addTicketTypeToTypeList(DeliveryTicketType deliveryTicketType,String objType,String merchantId) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(deliveryTicketType.getId());
        // The key is built from the creation time in whole seconds (milliseconds / 1000) and
        // rendered by CommonTools to width 10.
        sobj.setKey(CommonTools.getRevertComparableString(deliveryTicketType.getCreateTime().getTime() / 1000, 10));
        this.getDeliveryTicketTypeList(objType,merchantId).add(sobj);
    }

    // 把类型编码加入到唯一性检查列表中
    void addTicketTypeToUniqueList(String coding,String objType,String merchantId) throws Exception {
        SortListObject sobj = new SortListObject();
        // The coding is both object id and key, so checkTicketTypeCodingUnique can look it up
        // directly by coding.
        sobj.setObjid(coding);
        sobj.setKey(coding);
        this.getTicketTypeUniqueList(objType,merchantId).add(sobj);
    }

    public ISortList getTicketTypeUniqueList(String objType,String merchantId) throws Exception {
        // Example: objType "order" and merchant "m1" give the list "order_m1_ticketTypeUnique".
        String listName = objType+"_"+ merchantId+"_ticketTypeUnique";
        return pigeon.getListFactory().getList(listName, true);
    }


    @Override
    public String addDeliveryTicketType(DeliveryTicketType deliveryTicketType,String objType,String merchantId) throws Exception {
        // A caller-supplied id and createTime are kept, but lastModifyTime is always reset.
        if (StringUtils.isBlank(deliveryTicketType.getId())) {
            deliveryTicketType.setId(getNewId());
        }
        if (deliveryTicketType.getCreateTime() == null) {
            deliveryTicketType.setCreateTime(new Date());
        }
        deliveryTicketType.setLastModifyTime(new Date());
        // Content is written before the list entries and the indexing task, so a listed or queued
        // type already has stored content.
        pigeon.getFlexObjectFactory().addContent(deliveryTicketType.getId(), Util.beanToJson(deliveryTicketType));
        this.addTicketTypeToTypeList(deliveryTicketType,objType,merchantId);
        addTicketTypeToUniqueList(deliveryTicketType.getCoding(),objType,merchantId);
        this.addIndexingQue(deliveryTicketType.getId());
        return deliveryTicketType.getId();
    }

    @Override
    public void updateDeliveryTicketType(DeliveryTicketType deliveryTicketType) throws Exception {
        // A blank id makes the update a silent no-op. Only the stored content is replaced; neither
        // sort list changes, so list entries stay as written at add time.
        if(StringUtils.isNotBlank(deliveryTicketType.getId())){
            deliveryTicketType.setLastModifyTime(new Date());
            pigeon.getFlexObjectFactory().saveBytes(deliveryTicketType.getId(),Util.beanToJson(deliveryTicketType));
        }
    }

    @Override
    public DeliveryTicketType getDeliveryTicketType(String id) throws Exception {
        if(StringUtils.isBlank(id)){
            return null;
        }
        // Ids without the dtt_ prefix return null without reading the store.
        if (!id.startsWith("dtt_")) {
            return null;
        }
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        // Null or empty stored bytes also mean not found.
        if(bytes == null || bytes.length == 0){
            return null;
        }
        return  (DeliveryTicketType)Util.bytesToBean(bytes, DeliveryTicketType.class);
    }

    @Override
    public List<DeliveryTicketType> getDeliveryTicketTypeByIds(List<String> ids) throws Exception {
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(ids);
        Vector result = new Vector();
        // Entries are matched to ids by position. Empty entries are skipped, so the result can be
        // shorter than ids and its positions no longer line up with them.
        for (int i = 0; i < flexObjects.size();i++){
            FlexObjectEntry flexObject = flexObjects.get(i);
            if (FlexObjectEntry.isEmpty(flexObject)) { continue; }
            String id = ids.get(i);
            DeliveryTicketType deliveryTicketType = (DeliveryTicketType) Util.bytesToBean(flexObject
                    .getBytes(), DeliveryTicketType.class);
            result.add(deliveryTicketType);
        }
        return result;
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        DeliveryTicketTypeIndexingTask.addTaskQueue(objId);
    }

    @Override
    public boolean checkTicketTypeCodingUnique(String coding,String objType,String merchantId) throws Exception {
        ISortList iSortList = getTicketTypeUniqueList(objType,merchantId);
        SortListObject sObj1 = iSortList.getSortListObject(coding);
        // Returns true when the coding is already in the unique list and false when it is absent.
        if(sObj1 == null){
            return false;
        }
        return true;
    }

    @Override
    public ISortList getDeliveryTicketTypeList(String objType,String merchantId) throws Exception {
        // Differs from the unique list name only in its suffix, e.g. "order_m1_ticketType".
        String  listName = objType+"_"+ merchantId+"_ticketType";
        return pigeon.getListFactory().getList(listName, true);
    }
}
