/*
 * Stores asynchronous events in the pigeon engine, with one queue per ASYNDealType. Each event
 * body is serialized into the flex object store under a generated id, and that id is also added to
 * a sorted list named after the deal type. registerEvent writes the body and then the list entry;
 * removeEvent deletes the list entry and then saves null over the body. pullEvents reads a range
 * of ids from the list and loads their bodies in one batch through getEventList and
 * getEventObjListByIds. The pigeon field must be set before any call.
 */
package net.taltevan.isone.modules.order.ordereventbus.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.order.ordereventbus.IASYNEventService;
import net.taltevan.isone.modules.order.ordereventbus.bean.ASYNDealType;
import net.taltevan.isone.modules.order.ordereventbus.bean.ASYNEvent;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

public class ASYNEventService implements IASYNEventService {

    /**
     * Supplies the id generator, the flex object store and the list factory used by every method.
     */
    IPigeonEngine pigeon;

    /**
     * Builds "ASYNEvent_<merId>_<n>", where n comes from a generator keyed by the prefix, so each
     * merchant has its own counter. Example: merId "m1" and n 7 give "ASYNEvent_m1_7".
     */
    public String getNewId(String merId) throws Exception {
        StringBuilder sb = new StringBuilder(64);
        sb.append("ASYNEvent_");
        sb.append(merId);
        sb.append("_");
        long newId = this.pigeon.getIdGenerator().getId(sb.toString());
        sb.append(newId);
        return sb.toString();
    }

    @Override
    public void registerEvent(ASYNEvent event) throws Exception {
        String newEventId = getNewId(event.getMerId());

        // The id is set before serialization so the stored body carries its own id.
        event.setId(newEventId);

        this.pigeon.getFlexObjectFactory().addContent(event.getId(), Util.beanToJson(event));

        SortListObject sortListObject = new SortListObject();
        // Key and object id are both the event id, so removeEvent can rebuild an equal entry from
        // the event alone.
        sortListObject.setKey(newEventId);
        sortListObject.setObjid(newEventId);
        getEventSortList(event.getDealType()).add(sortListObject);
    }

    @Override
    public void removeEvent(ASYNEvent event) throws Exception {

        SortListObject sortListObject = new SortListObject();
        sortListObject.setObjid(event.getId());
        sortListObject.setKey(event.getId());
        // The event's dealType must be the same one used at registration, or the delete goes to a
        // different queue.
        getEventSortList(event.getDealType()).delete(sortListObject);

        this.pigeon.getFlexObjectFactory().saveContent(event.getId(), null);
    }

    @Override
    public ISortList getEventSortList(ASYNDealType dealType) throws Exception {
        // Example: deal type X maps to the list "ASYNEvent_X_queue".
        String listName = "ASYNEvent_" + dealType.name() + "_queue";
        return this.pigeon.getListFactory().getList(listName, Boolean.TRUE);
    }

    @Override
    public List<ASYNEvent> pullEvents(ASYNDealType dealType, int start, int limit) throws Exception {
        // A limit of zero or less returns an empty list without touching the store, and a negative
        // start is clamped to 0.
        if (limit <= 0) {
            return new ArrayList<ASYNEvent>();
        }

        if (0 > start) {
            start = 0;
        }

        ISortList lm = this.getEventSortList(dealType);

        return this.getEventList(lm.getRange(start, limit));
    }

    @Override
    public List<ASYNEvent> getEventList(List<SortListObject> sortListObjectList) throws Exception {
        if (null == sortListObjectList || sortListObjectList.size() == 0) {
            return new ArrayList<ASYNEvent>();
        }

        List<String> scriptIdList = new ArrayList<String>(sortListObjectList.size());
        for (SortListObject sortListObject : sortListObjectList) {
            // Null entries are skipped, so the id list can be shorter than the range.
            if (null == sortListObject) {
                continue;
            }
            scriptIdList.add(sortListObject.getObjid());
        }
        return this.getEventObjListByIds(scriptIdList);
    }

    @Override
    public boolean emptyEvents(ASYNDealType dealType) throws Exception {
        return getEventSortList(dealType).getSize() == 0;
    }

    @Override
    public boolean compCapacity(ASYNDealType dealType, int capacity) throws Exception {
        // True only when the size is strictly greater: a size of 10 with a capacity of 10 gives
        // false.
        return getEventSortList(dealType).getSize() > capacity;
    }

    public List<ASYNEvent> getEventObjListByIds(List<String> eventIdList) throws Exception {
        List<FlexObjectEntry> flexObjects = this.pigeon.getFlexObjectFactory().getFlexObjects(eventIdList);
        if (null == flexObjects || flexObjects.size() == 0) {
            return new ArrayList<ASYNEvent>();
        }

        List<ASYNEvent> eventList = new ArrayList<ASYNEvent>(flexObjects.size());
        ASYNEvent asynEvent = null;
        for (FlexObjectEntry flexObjectEntry : flexObjects) {
            // Missing or empty entries are skipped, so the result can hold fewer events than ids
            // requested.
            if (null == flexObjectEntry || FlexObjectEntry.isEmpty(flexObjectEntry)) {
                continue;
            }
            asynEvent = (ASYNEvent) Util.bytesToBean(flexObjectEntry.getBytes(), ASYNEvent.class);
            eventList.add(asynEvent);
        }

        return eventList;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
