/*
 * Stores navigation records for one column of one merchant through the pigeon engine. Each
 * record's JSON is saved as content under its id, and a sort list named
 * merchantId_columnId_navigation holds an entry for that id, keyed by pos and createTime. Adding,
 * updating, moving and deleting therefore touch both the content and the list, and the old list
 * entry is found by rebuilding its key from the stored pos and createTime. Reads go from sort-list
 * entries to ids to one batched content lookup. setPigeon must be called before any storage
 * method.
 */
package net.taltevan.isone.modules.navigation.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.navigation.INavigationService;
import net.taltevan.isone.modules.navigation.NavigationUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalNavigationService implements INavigationService {

    /**
     * Supplies the content store, the sort lists and the id generator for all storage, list and id
     * operations here.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Returns null without saving when navType is invalid. A missing id gets a new "nav_" id and a
     * missing pos becomes "100"; both are written into the passed object, which is then saved.
     * createTime and lastModifyTime share one timestamp, so later updates rebuild the same key
     * from createTime.
     */
    public String addNavigation(JSONObject jNavigation, String userId, String columnId, String merchantId) throws Exception {
        boolean result = NavigationUtil.validateNavType(jNavigation);
        if (!result) {
            return null;
        }
        String id = jNavigation.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
            jNavigation.put("id", id);
        }
        String pos = jNavigation.optString("pos");
        if (StringUtils.isBlank(pos)) {
            pos = "100";
            jNavigation.put("pos", pos);
        }

        long currentTime = System.currentTimeMillis();
        jNavigation.put("createUserId", userId);
        jNavigation.put("createTime", String.valueOf(currentTime));
        jNavigation.put("lastModifyUserId", userId);
        jNavigation.put("lastModifyTime", String.valueOf(currentTime));

        /** 保存进PigeonList */
        String key = this.getPosKeyRevertTime(Integer.parseInt(pos), currentTime);
        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        sObj.setKey(key);
        this.getList(columnId, merchantId).add(sObj);
        pigeon.getFlexObjectFactory().saveContent(id, jNavigation.toString());
        return id;
    }

    /**
     * Works like addNavigation, except that createTime comes from the record instead of the clock
     * and no user or time fields are written; a missing createTime gives 0.
     */
    public String addNavigationTest(JSONObject jNavigation, String userId, String columnId, String merchantId) throws Exception {
        boolean result = NavigationUtil.validateNavType(jNavigation);
        if (!result) {
            return null;
        }
        String id = jNavigation.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
            jNavigation.put("id", id);
        }
        String pos = jNavigation.optString("pos");
        if (StringUtils.isBlank(pos)) {
            pos = "100";
            jNavigation.put("pos", pos);
        }

        // optLong also parses a numeric string such as "1400000000000", which is the form
        // addNavigation stores.
        long currentTime = jNavigation.optLong("createTime");

        /** 保存进PigeonList */
        String key = this.getPosKeyRevertTime(Integer.parseInt(pos), currentTime);
        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        sObj.setKey(key);
        this.getList(columnId, merchantId).add(sObj);
        pigeon.getFlexObjectFactory().saveContent(id, jNavigation.toString());
        return id;
    }

    /**
     * Returns false for an invalid navType, a blank id, or a navType that differs from the stored
     * record. Each key of jUpdate overwrites the stored value and other stored keys are kept. The
     * lastModify fields are set after the merge, so values for them in jUpdate do not survive.
     */
    public boolean updateNavigation(JSONObject jUpdate, String userId, String columnId, String merchantId) throws Exception {
        boolean result = NavigationUtil.validateNavType(jUpdate);
        if (!result) {
            return false;
        }
        String id = jUpdate.optString("id");
        if (StringUtils.isBlank(id)) {
            return false;
        }

        /** 获取老数据 */
        JSONObject jNavigation = CommonTools.getObject(id, pigeon.getFlexObjectFactory());
        result = NavigationUtil.compareNavType(jNavigation, jUpdate);
        if (!result) {
            return false;
        }

        /** 更新数据 */
        String oldKey = this.getPosKeyRevertTime(jNavigation.optInt("pos", 100), jNavigation.optLong("createTime"));
        Iterator it = jUpdate.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            jNavigation.put(key, jUpdate.opt(key));
        }
        String newKey = this.getPosKeyRevertTime(jNavigation.optInt("pos", 100), jNavigation.optLong("createTime"));
        if (!newKey.equals(oldKey)) {
            SortListObject oldSObj = new SortListObject();
            oldSObj.setObjid(id);
            oldSObj.setKey(oldKey);
            SortListObject newSObj = new SortListObject();
            newSObj.setObjid(id);
            newSObj.setKey(newKey);
            ISortList sList = this.getList(columnId, merchantId);
            sList.delete(oldSObj);
            sList.add(newSObj);
        }

        long currentTime = System.currentTimeMillis();
        jNavigation.put("lastModifyUserId", userId);
        jNavigation.put("lastModifyTime", String.valueOf(currentTime));

        this.pigeon.getFlexObjectFactory().saveContent(id, jNavigation.toString());
        return true;
    }

    /**
     * Deletes the entry keyed by the stored pos and createTime and adds one with the new pos, even
     * when pos is unchanged. Returns false when createTime is absent or null, since the old key
     * could not be rebuilt without it.
     */
    public boolean updatePos(String id, int pos, String userId, String columnId, String merchantId) throws Exception {
        if (StringUtils.isBlank(id)) {
            return false;
        }
        JSONObject jNavigation = CommonTools.getObject(id, pigeon.getFlexObjectFactory());
        if (jNavigation == null) {
            return false;
        }
        if (jNavigation.isNull("createTime")) {
            return false;
        }
        int oldPos = jNavigation.optInt("pos", 100);
        long createTime = jNavigation.optLong("createTime");

        /** 删除旧sObj，添加新sObj */
        String oldKey = this.getPosKeyRevertTime(oldPos, createTime);
        String key = this.getPosKeyRevertTime(pos, createTime);

        SortListObject oldSObj = new SortListObject();
        oldSObj.setObjid(id);
        oldSObj.setKey(oldKey);

        SortListObject newSObj = new SortListObject();
        newSObj.setObjid(id);
        newSObj.setKey(key);

        ISortList sList = this.getList(columnId, merchantId);
        sList.delete(oldSObj);
        sList.add(newSObj);

        /** 保存Content */
        jNavigation.put("pos", String.valueOf(pos));

        long currentTime = System.currentTimeMillis();
        jNavigation.put("lastModifyUserId", userId);
        jNavigation.put("lastModifyTime", String.valueOf(currentTime));

        this.pigeon.getFlexObjectFactory().saveContent(id, jNavigation.toString());
        return true;
    }

    /**
     * Rebuilds the key from the stored pos and createTime to remove the list entry, then saves
     * null content for the id.
     */
    public boolean deleteNavigation(String id, String userId, String columnId, String merchantId) throws Exception {
        JSONObject jNavigation = CommonTools.getObject(id, pigeon.getFlexObjectFactory());
        if (jNavigation == null) {
            return false;
        }

        int pos = jNavigation.optInt("pos");
        long createTime = jNavigation.optLong("createTime");

        /** 获取key，并删除sListObj */
        String key = this.getPosKeyRevertTime(pos, createTime);
        SortListObject sObj = new SortListObject();
        sObj.setObjid(id);
        sObj.setKey(key);

        ISortList sList = this.getList(columnId, merchantId);
        sList.delete(sObj);

        /** 删除Content */
        pigeon.getFlexObjectFactory().saveContent(id, null);
        return true;
    }

    /**
     * Only ids starting with "nav_", the prefix getNewId produces, are looked up; a blank or other
     * id returns null without touching storage.
     */
    public JSONObject getNavigation(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        if (!id.startsWith("nav_")) {
            return null;
        }
        return CommonTools.getObject(id, pigeon.getFlexObjectFactory());
    }

    /**
     * An empty list returns a new empty Vector without any storage access.
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return this.getListDataByIds(objIds, keepNull);
    }

    /**
     * Fetches all ids in one getContents call. With keepNull, each blank content string becomes a
     * null element, so the result keeps one element per returned string in the same order; without
     * it, blank strings are skipped. Non-blank content that is not valid JSON makes the JSONObject
     * constructor throw.
     */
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
                JSONObject jNavigation = new JSONObject(s);
                result.add(jNavigation);
            }
        }
        return result;
    }

    /**
     * For merchant "m1" and column "c2" the name is "m1_c2_navigation".
     */
    public String getListName(String columnId, String merchantId) throws Exception {
        return merchantId + "_" + columnId + "_navigation";
    }

    public ISortList getList(String columnId, String merchantId) throws Exception {
        String listName = this.getListName(columnId, merchantId);
        // Every add, update, move and delete path gets its list through here.
        return pigeon.getListFactory().getList(listName, true);
    }

    private String getNewId() throws Exception {
        return "nav_" + pigeon.getIdGenerator().getId("navigation");
    }

    /**
     * Builds the key as pos formatted to width 5, an underscore, then createTime in seconds
     * formatted to width 11. Milliseconds are divided by 1000 first, so 1400000000123 and
     * 1400000000999 give the same time part.
     */
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        dateTime = dateTime / 1000;
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
    }

    private String getKeyRevertTime(long dateTime) throws Exception {
        return CommonTools.getRevertComparableString(dateTime, 11);
    }

}
