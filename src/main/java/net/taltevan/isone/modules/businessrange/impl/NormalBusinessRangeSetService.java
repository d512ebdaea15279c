/*
 * Stores business range sets as JSON content under an id and indexes each one in a sorted list per
 * range type, keyed from its creation time. Adding assigns the id, stamps the creator and creation
 * time, adds the list entry and then saves the content. Deleting reads the content back to rebuild
 * the same key and list name before clearing it. Listing reads every entry of a type's list and
 * fetches their contents in one batch, dropping any whose content is gone.
 */
package net.taltevan.isone.modules.businessrange.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessrange.IBusinessRangeSetService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalBusinessRangeSetService implements IBusinessRangeSetService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String addBusinessRangeSet(JSONObject jBusinessRangeSet, String userId) throws Exception {
        String id = jBusinessRangeSet.optString("id");
        // A blank id or "0" gets a freshly generated id; any other supplied id is kept as given.
        if (StringUtils.isBlank(id) || id.equals("0")) {
            id = getNewId();
        }
        // One timestamp feeds both the stored createTime and the list key, so
        // deleteBusinessRangeSet can later recompute the key from the content.
        long curTime = System.currentTimeMillis();
        jBusinessRangeSet.put("id", id);
        jBusinessRangeSet.put("createUserId", userId);
        jBusinessRangeSet.put("createTime", String.valueOf(curTime));

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(getBusinessRangeSetPosKey(curTime));
        // getString throws when rangeType is absent, so such a set is neither listed nor saved.
        getList(jBusinessRangeSet.getString("rangeType")).add(sobj);

        pigeon.getFlexObjectFactory().saveContent(id, jBusinessRangeSet.toString());
        return id;
    }

    @Override
    public void deleteBusinessRangeSet(String id) throws Exception {
        JSONObject jObj = getBusinessRangeSet(id);
        if (jObj != null) {
            // createTime and rangeType must survive updates. A missing createTime reads as 0 and
            // rebuilds a key that does not match the entry, and a missing rangeType makes
            // getString throw.
            long createTime = jObj.optLong("createTime");
            SortListObject sobj = new SortListObject();
            sobj.setObjid(id);
            sobj.setKey(getBusinessRangeSetPosKey(createTime));
            getList(jObj.getString("rangeType")).delete(sobj);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }

    @Override
    public void updateBusinessRangeSet(JSONObject jBusinessRangeSet) throws Exception {
        String id = jBusinessRangeSet.optString("id");
        // Overwrites the whole content; the list entry and its key are not touched.
        pigeon.getFlexObjectFactory().saveContent(id, jBusinessRangeSet.toString());
    }

    @Override
    public JSONObject getBusinessRangeSet(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public ISortList getList(String rangeType) throws Exception {
        String listName = "BusinessRangeSets_" + rangeType;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> getBusinessRangeSetList(String rangeType) throws Exception {
        ISortList slist = getList(rangeType);
        List<SortListObject> lst = slist.getRange(0, -1); //由大到小，目前是由新到旧,
        // Entries whose content is blank are left out rather than returned as null.
        return getListData(lst, false);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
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

    public String getNewId() throws Exception {
        // Ids come from the engine's generator under the name BusinessRangeSet, with an rs_
        // prefix; for example, generator value 42 gives rs_42.
        return "rs_" + pigeon.getIdGenerator().getId("BusinessRangeSet");
    }


    public String getBusinessRangeSetPosKey(long dateTime) {
        // Milliseconds are cut to whole seconds before the key is built, so 1700000000123 becomes
        // 1700000000 and sets created within the same second get equal keys; 11 is passed as the
        // second argument.
        return CommonTools.getRevertComparableString(dateTime / 1000, 11);
    }
}
