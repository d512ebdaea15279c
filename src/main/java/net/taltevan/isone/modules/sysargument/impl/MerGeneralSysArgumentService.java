/*
 * Keeps a shared sorted list of general system-argument ids and stores each argument as a JSON
 * string under that same id in the flex object store. Writing goes through addMerGeneralObject,
 * which saves the content first and then adds the id to the list. Reading pages through the list
 * with getMerGeneralSysArgObjList, which maps list entries to object ids, fetches their contents
 * in one batch and parses each into a JSONObject. Every method reaches storage through pigeon, so
 * setPigeon must be called before any of them.
 */
package net.taltevan.isone.modules.sysargument.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.sysargument.IMerGeneralSysArgumentService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MerGeneralSysArgumentService implements   IMerGeneralSysArgumentService {

    /**
     * Store key of the one sorted list that holds every general argument id; all instances share
     * it.
     */
    public static final String GENERAL_MERCHANT_SYS_ARGUMENT_LIST = "general_mer_sysargument_list";

    IPigeonEngine pigeon;

    /**
     * Key and objid are both the argument id, so a given id always produces the same list entry.
     */
    public boolean addMerGeneralSysArgToList(String generalSysArgId) throws Exception {
        ISortList merGeneralSysArgSortList = getMerGeneralSysArgumentList();
        SortListObject sortListObject = new SortListObject();
        sortListObject.setKey(generalSysArgId);
        sortListObject.setObjid(generalSysArgId);
        return merGeneralSysArgSortList.add(sortListObject);
    }

    /**
     * Builds an entry in the same form as addMerGeneralSysArgToList, so removal matches on the id
     * alone.
     */
    public boolean deleteMerGeneralSysArgOfList(String generalSysArgId) throws Exception {
        ISortList merGeneralSysArgSortList = getMerGeneralSysArgumentList();
        SortListObject sortListObject = new SortListObject();
        sortListObject.setKey(generalSysArgId);
        sortListObject.setObjid(generalSysArgId);
        return merGeneralSysArgSortList.delete(sortListObject);
    }

    public ISortList getMerGeneralSysArgumentList() throws Exception {
        return pigeon.getListFactory().getList(GENERAL_MERCHANT_SYS_ARGUMENT_LIST, Boolean.TRUE);
    }

    /**
     * Passes keepNull false, so ids with blank stored content are dropped and the result can be
     * shorter than the requested range.
     */
    public List<JSONObject> getMerGeneralSysArgObjList(int start, int limit) throws Exception {
        return getListData(getMerGeneralSysArgumentList().getRange(start, limit), Boolean.FALSE);
    }

    /**
     * Because keepNull is false, an id with no stored content gives an empty JSONObject rather
     * than null.
     */
    public JSONObject getMerGeneralObject(String generalSysArgId) throws Exception {
        return getJONObject(generalSysArgId, Boolean.FALSE);
    }

    /**
     * Writes columnId and id into the caller's object before serialising it. Content is saved
     * before the id is listed, so an exception in the list add leaves the content stored but not
     * listed; true is returned whenever nothing throws.
     */
    public boolean addMerGeneralObject(String generalSysArgId, String merColumnId, JSONObject jMerGeneralObj) throws Exception {
        jMerGeneralObj.put("columnId", merColumnId);
        jMerGeneralObj.put("id", generalSysArgId);
        pigeon.getFlexObjectFactory().saveContent(generalSysArgId, jMerGeneralObj.toString());
        addMerGeneralSysArgToList(generalSysArgId);
        return Boolean.TRUE;
    }

    /**
     * A null or empty input gives a new empty Vector; otherwise object ids are collected in list
     * order and resolved by getListDataByIds.
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull)
            throws Exception {
        if ((sortList == null) || (sortList.size() == 0)) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = new Vector<String>();
        String objId = null;
        for (SortListObject sobj : sortList) {
            objId = sobj.getObjid();
            objIds.add(objId);
        }
        return getListDataByIds(objIds, keepNull);
    }

    /**
     * For each returned content string, a blank one adds null when keepNull is true and nothing
     * otherwise. For example, contents [A, blank, C] give [A, null, C] with keepNull and [A, C]
     * without.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
            throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if ((ids == null) || (ids.size() == 0)) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }

        return result;
    }

    /**
     * Only a null content takes the missing branch; then isKeepNull decides between returning null
     * and returning an empty object.
     */
    private JSONObject getJONObject(String key, boolean isKeepNull)
            throws Exception {
        String content = pigeon.getFlexObjectFactory().getContent(key);
        JSONObject jContent = null;
        if (content == null) {
            if (!isKeepNull) {
                jContent = new JSONObject();
            }
        } else {
            jContent = new JSONObject(content);
        }
        return jContent;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
