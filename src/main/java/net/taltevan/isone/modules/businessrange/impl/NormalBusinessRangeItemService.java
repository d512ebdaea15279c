/*
 * Stores business range items, each linking one range set to one column. An item's JSON is saved
 * as content under an id built from the two ids, and an entry with that id is added to a sorted
 * list named after the range set. Adding writes the list entry first and the content second;
 * deleting reads the content back to find its set, then removes the entry and clears the content.
 * Listing reads a set's list entries and fetches the contents of their ids in one batch. The
 * pigeon engine must be set before any store access.
 */
package net.taltevan.isone.modules.businessrange.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessrange.IBusinessRangeItemService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalBusinessRangeItemService implements IBusinessRangeItemService {

    /**
     * Engine that supplies the content store, list factory and key helper used for all storage
     * access; injected through setPigeon.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String addBusinessRangeItem(JSONObject jBusinessRangeItem) throws Exception {
        String businessRangeSetId = jBusinessRangeItem.optString("businessRangeSetId");
        String columnId = jBusinessRangeItem.optString("columnId");
        // Both ids are required because they form the item id; if either is blank the method
        // returns null and nothing is written.
        if (StringUtils.isBlank(businessRangeSetId) ||
                StringUtils.isBlank(columnId)) {
            return null;
        }
        // For example, set rs_7 and column c12 give the id rs_7_c12_BusinessRangeItem, so one set
        // and column pair can only ever have one item.
        String id = getBusinessRangeItemId(businessRangeSetId, columnId);
        jBusinessRangeItem.put("id", id);
        // A failure adding the list entry is printed and rethrown. The content is then not saved
        // and no id is returned, so an item cannot exist without a list entry.
        try {
            SortListObject sobj = new SortListObject();
            sobj.setObjid(id);
            sobj.setKey(getBusinessRangeItemPosKey());
            getList(jBusinessRangeItem.optString("businessRangeSetId")).add(sobj);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // Adding again for the same set and column reuses the same id, so this overwrites the
        // earlier content.
        pigeon.getFlexObjectFactory().saveContent(id, jBusinessRangeItem.toString());
        return id;
    }

    @Override
    public void deleteBusinessRangeItem(String id) throws Exception {
        // Only ids ending in the item suffix are handled; any other id returns without touching
        // the store.
        if (!id.endsWith("_BusinessRangeItem")) {
            return;
        }
        // The stored content is needed to learn which set's list holds the entry; if no content is
        // stored, neither the list nor the content is touched.
        JSONObject jObj = getBusinessRangeItem(id);
        if (jObj != null) {
            SortListObject sobj = new SortListObject();
            sobj.setObjid(id);
            // The key must equal the one built in addBusinessRangeItem for the entry to match;
            // both come from getBusinessRangeItemPosKey.
            sobj.setKey(getBusinessRangeItemPosKey());
            getList(jObj.optString("businessRangeSetId")).delete(sobj);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }

    @Override
    public void deleteBusinessRangeItem(String rangeSetId, String columnId, boolean includeOffSpring) throws Exception {
        // Every branch deletes the item for columnId itself. With includeOffSpring and children
        // present it then recurses into each child with the flag still set, so each child's own
        // children are fetched again.
        if (includeOffSpring) { //包含所有子孙节点
            List<JSONObject> children = IsoneBaseEngine.columnService.getAllColumnChildren(columnId);
            if (children.size() > 0) {    //还有子孙节点
                String id = getBusinessRangeItemId(rangeSetId, columnId);
                deleteBusinessRangeItem(id);
                for (JSONObject column : children) {
                    String tempColumnId = column.optString("id");
                    deleteBusinessRangeItem(rangeSetId, tempColumnId, includeOffSpring);
                }
            } else {
                String id = getBusinessRangeItemId(rangeSetId, columnId);
                deleteBusinessRangeItem(id);
            }
        } else {
            String id = getBusinessRangeItemId(rangeSetId, columnId);
            deleteBusinessRangeItem(id);
        }
    }

    @Override
    public void updateBusinessRangeItem(JSONObject jBusinessRangeItem) throws Exception {
        String id = jBusinessRangeItem.optString("id");
        // Only the content is rewritten, under the id taken from the JSON. The set's list entry is
        // left as it is, so changing businessRangeSetId here does not move the item to another
        // list.
        pigeon.getFlexObjectFactory().saveContent(id, jBusinessRangeItem.toString());
    }

    @Override
    public JSONObject getBusinessRangeItem(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // Blank or missing content means there is no item, reported as null.
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public JSONObject getBusinessRangeItem(String rangeSetId, String columnId) throws Exception {
        String id = getBusinessRangeItemId(rangeSetId, columnId);
        return getBusinessRangeItem(id);
    }


    @Override
    public ISortList getList(String rangeSetId) throws Exception {
        // Each range set has its own list; for example, set rs_7 uses BusinessRangeItems_rs_7.
        String listName = "BusinessRangeItems_" + rangeSetId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> getBusinessRangeItemList(String rangeSetId) throws Exception {
        ISortList slist = getList(rangeSetId);
        List<SortListObject> lst = slist.getRange(0, (int) slist.getSize());
        // With keepNull true, each list entry whose content is blank yields a null, so the result
        // has one element per entry.
        return getListData(lst, true);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty id list returns an empty result without calling the content store.
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull false, blank contents are dropped, so result positions no longer
                // line up with the ids.
                if (keepNull) {
                    result.add(null);
                }
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    public String getBusinessRangeItemId(String rangeSetId, String columnId) throws Exception {
        return rangeSetId + "_" + columnId + "_BusinessRangeItem";
    }

    public String getBusinessRangeItemPosKey() {
        // Every item gets the same key, built from the constants 100 and 5, so the key does not
        // tell items apart; add and delete both depend on this method to build matching entries.
        return CommonTools.getRevertComparableString(100L, 5);
    }

}
