/*
 * Stores business rules as JSON text in the pigeon engine's flex-object store and indexes each
 * rule id in a sorted list named per merchant and column. Adding a rule writes both the index
 * entry and the content. Deleting removes the index entry and re-saves the content with isDeleted
 * true, so every reader filters those records out. Queries read the whole index, fetch contents by
 * id and filter by isEffected and time fields. The engine must be set through setPigeon before any
 * other method runs.
 */
package net.taltevan.isone.modules.businessrule.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessrule.IBusinessRule;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BusinessRuleService implements IBusinessRule {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String getNewId() throws Exception {
        // The id is "BR" followed by the next value the engine's generator gives for the key
        // "BusinessRulePlan".
        return "BR" + pigeon.getIdGenerator().getId("BusinessRulePlan");
    }

    @Override
    public ISortList getAllList(String merchantId, String columnId) throws Exception {
        // Each merchant and column pair has its own list: merchant "m1" and column "c2" give
        // "BRLm1_c2".
        String listName = "BRL" + merchantId + "_" + columnId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> getNotOutTimeUseingList(String merchantId, String columnId) throws Exception {
        List<JSONObject> returnJson = new Vector<JSONObject>();
        if (merchantId == null || columnId == null) {
            return returnJson;
        }
        List<SortListObject> sortList = getSortListObject(merchantId, columnId);
        List<String> objIds = Util.getIds(sortList);
        List<JSONObject> jsonObjectList = getListByIDS(objIds);
        for (Iterator<JSONObject> it = jsonObjectList.iterator(); it.hasNext(); ) {
            JSONObject jsonObject = it.next();
            // optInt and optLong read missing fields as 0, so a rule without endTime never
            // qualifies. Rules whose beginTime is still ahead are kept here, unlike in
            // getUseingList.
            int isEffected = jsonObject.optInt("isEffected");
            long endTime = jsonObject.optLong("endTime");
            long currentTime = System.currentTimeMillis();
            if (isEffected == 1 && currentTime < endTime) {
                returnJson.add(jsonObject);
            }
        }

        return returnJson;
    }

    @Override
    public List<JSONObject> getUseingList(String merchantId, String columnId) throws Exception {
        List<JSONObject> returnJson = new Vector<JSONObject>();
        if (merchantId == null || columnId == null) {
            return returnJson;
        }
        List<SortListObject> sortList = getSortListObject(merchantId, columnId);
        List<String> objIds = Util.getIds(sortList);
        List<JSONObject> jsonObjectList = getListByIDS(objIds);
        for (Iterator<JSONObject> it = jsonObjectList.iterator(); it.hasNext(); ) {
            JSONObject jsonObject = it.next();
            int isEffected = jsonObject.optInt("isEffected");
            long beginTime = jsonObject.optLong("beginTime");
            long endTime = jsonObject.optLong("endTime");
            long currentTime = System.currentTimeMillis();
            // The comparisons are strict, so a rule is excluded in the exact millisecond it begins
            // or ends. A missing beginTime reads as 0 and counts as already begun.
            if (isEffected == 1 && beginTime < currentTime && currentTime < endTime) {
                returnJson.add(jsonObject);
            }
        }

        return returnJson;
    }

    public List<SortListObject> getSortListObject(String merchantId, String columnId) throws Exception {
        ISortList slist = this.getAllList(merchantId, columnId);
        Long rowsCount = slist.getSize();
        // Requesting the range from 0 to the list size returns every entry in the index.
        return slist.getRange(0, rowsCount.intValue());
    }

    @Override
    public String addObject(JSONObject ruleJson, String userId) throws Exception {
        // The incoming id is read from "ID" but stored under "id". A blank or absent value gets a
        // freshly generated id.
        String id = ruleJson.optString("ID");
        String merchantId = ruleJson.optString("merchantId");
        String columnId = ruleJson.optString("columnId");

        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        ruleJson.put("id", id);
        long currentTime = System.currentTimeMillis();
        ruleJson.put("createUserId", userId);
        // Times are stored as strings. Later reads use optLong, which parses them back to numbers.
        ruleJson.put("createTime", String.valueOf(currentTime));
        ruleJson.put("lastModifiedUserId", userId);
        ruleJson.put("lastModifiedTime", String.valueOf(currentTime));
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // deleteObject rebuilds this key from the stored createTime. Both keys must come from the
        // same millisecond value, or the delete will not find the entry.
        sobj.setKey(getPosKeyRevertCreateTime(currentTime));
        this.getAllList(merchantId, columnId).add(sobj);

        pigeon.getFlexObjectFactory().saveContent(id, ruleJson.toString());
        return id;
    }

    @Override
    public List<JSONObject> getListByIDS(List<String> ids) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty list returns at once without querying the store. A null list would throw here.
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (Iterator<String> it = lists.iterator(); it.hasNext(); ) {
            // Every returned string must be JSON object text, or the constructor throws and the
            // whole call fails.
            JSONObject object = new JSONObject(it.next());
            boolean isDeleted = object.optBoolean("isDeleted");
            if (!isDeleted) {
                result.add(object);
            }
        }
        return result;
    }

    @Override
    public JSONObject getObjectByID(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        JSONObject object = null;
        // Blank content means the id is unknown. Like a soft-deleted rule, it yields null.
        if (StringUtils.isNotBlank(s)) {
            object = new JSONObject(s);
            if (object.optBoolean("isDeleted")) {
                object = null;
            }
        }
        return object;
    }

    @Override
    public void updateObject(JSONObject ruleJson, String userId) throws Exception {
        String ruldID = ruleJson.optString("id");
        if (StringUtils.isBlank(ruldID)) {
            throw new Exception("业务规则不存在");
        } else {
            // The stored record supplies the creator fields, so a caller cannot change them.
            // merchantId and columnId are not checked, and the index entry is left unchanged.
            JSONObject ruleJsonOld = getObjectByID(ruldID);
            if (ruleJsonOld == null) {
                throw new Exception("业务规则不存在");
            }
            long currentTime = System.currentTimeMillis();
            String createUserID = ruleJsonOld.optString("createUserId");
            long createTime = ruleJsonOld.optLong("createTime");
            ruleJson.put("createUserId", createUserID);
            ruleJson.put("createTime", String.valueOf(createTime));
            ruleJson.put("lastModifiedUserId", userId);
            ruleJson.put("lastModifiedTime", String.valueOf(currentTime));
            // The whole ruleJson replaces the stored content, so any field the caller leaves out
            // is lost.
            pigeon.getFlexObjectFactory().saveContent(ruldID, ruleJson.toString());
        }
    }

    @Override
    public void deleteObject(String ruldID) throws Exception {
        JSONObject ruleJson = getObjectByID(ruldID);
        if (ruleJson == null) {
            return;
        }
        // If createTime is missing, optString gives an empty string, and Long.parseLong below
        // throws NumberFormatException.
        String createTime = ruleJson.optString("createTime");
        String merchantId = ruleJson.optString("merchantId");
        String columnId = ruleJson.optString("columnId");
        ruleJson.put("isDeleted", true);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(ruldID);
        sobj.setKey(getPosKeyRevertCreateTime(Long.parseLong(createTime)));
        // The index entry is removed, but the content is kept with isDeleted set. After that,
        // getObjectByID returns null for this id.
        this.getAllList(merchantId, columnId).delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(ruldID, ruleJson.toString());
    }

    // Reversed, comparable sort key built from the creation time in seconds.
    private String getPosKeyRevertCreateTime(long createTime) throws Exception {
        // Integer division drops the milliseconds, so 12345 becomes 12.
        long time = createTime / 1000;
        return CommonTools.getRevertComparableString(time, 11);
    }
}
