/*
 * Stores admin groups as JSON text in the pigeon flex object store, keyed by group id. The sort
 * list "AdminGroup" indexes all group ids. Each group also has a list named
 * "<groupId>_Admin2AdminGroup" that holds its member user ids. Adding or deleting a group changes
 * both the index list and the content, while updating rewrites only the content. Listing reads the
 * ids from the index and fetches their contents in one batch through getListDataByIds. Every list
 * entry is built with the same fixed key from getComparableString(100L, 5), and setPigeon must be
 * called before any other method.
 */
package net.taltevan.isone.modules.user.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.user.IAdminGroupService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalAdminGroupService implements IAdminGroupService {
    /**
     * Null until setPigeon is called; every method dereferences it.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String addAdminGroup(JSONObject jAdminGroup, String userId) throws Exception {
        // optString gives "" for a missing id, so a caller-supplied id is kept and a generated
        // "ag_" id is used otherwise.
        String id = jAdminGroup.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }

        jAdminGroup.put("id", id);
        jAdminGroup.put("createUserId", userId);
        jAdminGroup.put("createTime", String.valueOf(System.currentTimeMillis()));

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // deleteAdminGroup rebuilds an entry with this same id and key to remove it, so the key
        // built here and the one built there must stay alike.
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        getList().add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, jAdminGroup.toString());

        return id;
    }

    @Override
    public void deleteAdminGroup(String adminGroupId) throws Exception {
        // A group with no stored content is treated as absent and nothing is removed.
        JSONObject jObj = this.getAdminGroup(adminGroupId);
        if (jObj == null) {
            return;
        }

        SortListObject sobj = new SortListObject();
        sobj.setObjid(adminGroupId);
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        getList().delete(sobj);
        // The content is overwritten with null, after which getAdminGroup sees it as blank.
        pigeon.getFlexObjectFactory().saveContent(adminGroupId, null);
    }

    @Override
    public JSONObject getAdminGroup(String adminGroupId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(adminGroupId);
        // Blank or missing content yields null instead of a JSON parse error.
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public void updateAdminGroup(JSONObject jAdminGroup, String userId) throws Exception {
        // Only the content is replaced, and the index list is untouched. Fields such as
        // createUserId survive only if the caller's object still carries them, because the whole
        // text is rewritten.
        String id = jAdminGroup.optString("id");

        jAdminGroup.put("lastModifiedUserId", userId);
        jAdminGroup.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));

        pigeon.getFlexObjectFactory().saveContent(id, jAdminGroup.toString());
    }

    @Override
    public ISortList getList() throws Exception {
        String listName = "AdminGroup";
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    @Override
    public List<JSONObject> getAdminGroupList() throws Exception {
        ISortList slist = getList();
        List<SortListObject> lst = slist.getRange(0, -1);
        // keepNull is false, so groups whose content is gone are left out of the result.
        return this.getListData(lst, false);
    }

    public String getNewId() throws Exception {
        String id = "ag_" + pigeon.getIdGenerator().getId("adminGroup");
        return id;
    }

    @Override
    public ISortList getAdmin2GroupList(String adminGroupId) throws Exception {
        // Each group has its own membership list, derived from the group id.
        String listName = adminGroupId + "_Admin2AdminGroup";
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    @Override
    public void addAdmin2AdminGroup(String userId, String adminGroupId) throws Exception {
        try {
            SortListObject sobj = new SortListObject();
            sobj.setObjid(userId);
            sobj.setKey(CommonTools.getComparableString(100L, 5));
            getAdmin2GroupList(adminGroupId).add(sobj);
        } catch (Exception e) {
            throw e;
        }

    }

    @Override
    public void deleteAdminFromAdminGroup(String userId, String adminGroupId) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(userId);
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        // Builds the entry the same way as addAdmin2AdminGroup so it matches the stored one.
        getAdmin2GroupList(adminGroupId).delete(sobj);
    }

    @Override
    public void deleteAdminFromAllAdminGroup(String userId, JSONArray adminGroups) throws Exception {
        // A null array is a no-op. Elements that are not objects, or that have a blank "groupId",
        // are skipped.
        if (adminGroups == null) {
            return;
        }

        for (int i = 0; i < adminGroups.length(); i++) {
            JSONObject group = adminGroups.optJSONObject(i);
            if (group == null) {
                continue;
            }
            String groupId = group.optString("groupId");
            if (StringUtils.isNotBlank(groupId)) {
                SortListObject sobj = new SortListObject();
                sobj.setObjid(userId);
                sobj.setKey(CommonTools.getComparableString(100L, 5));
                getAdmin2GroupList(groupId).delete(sobj);
            }

        }
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // Empty input returns an empty Vector without touching the store.
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = new Vector<String>();
        for (SortListObject sobj : sortList) {
            String objId = sobj.getObjid();
            objIds.add(objId);
        }
        return getListDataByIds(objIds, keepNull);
    }


    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        // All contents are fetched in one call. With keepNull true, each blank content leaves a
        // null in its slot; with false, it is dropped.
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
}
