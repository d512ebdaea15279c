/*
 * Stores each group as JSON under its id. It lists group ids under "ServiceGroup_" plus the string
 * passed, and keeps the members of each group in a list named with the group id plus
 * "_Service2ServiceGroup". Adding a service to a group deletes it from the "GroupOnService_" list,
 * which has the same name as the list NormalServiceService fills, and removing it from one group
 * adds it back. deleteServiceFromAllServiceGroup only edits member lists.
 */
package net.taltevan.isone.im.serviceGroup.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.im.serviceGroup.IServiceGroupService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalServiceGroupService implements IServiceGroupService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String addServiceGroup(JSONObject jServiceGroup, String userId, String merchantId)
            throws Exception {
        SortListObject sobj;
        String id = jServiceGroup.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jServiceGroup.put("id", id);
        jServiceGroup.put("createUserId", userId);
        // Times are stored as millisecond strings.
        jServiceGroup.put("createTime", String.valueOf(System.currentTimeMillis()));
        sobj = new SortListObject();
        sobj.setObjid(id);
        // Every group gets the same fixed key built from 100, and deleteServiceGroup rebuilds that
        // key to find the entry.
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        getList(merchantId).add(sobj);

        // The list entry is added before the content is saved.
        pigeon.getFlexObjectFactory().saveContent(id, jServiceGroup.toString());
        return id;
    }

    @Override
    public void deleteServiceGroup(String serviceGroupId, String merchantId) throws Exception {
        SortListObject sobj;
        JSONObject jObj = getServiceGroup(serviceGroupId);
        // An unknown group is a no-op, and the list is left untouched.
        if (jObj == null) {
            return;
        }
        sobj = new SortListObject();
        sobj.setObjid(serviceGroupId);
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        getList(merchantId).delete(sobj);

        // The group's member list is not cleared here.
        pigeon.getFlexObjectFactory().saveContent(serviceGroupId, null);
    }

    @Override
    public JSONObject getServiceGroup(String serviceGroupId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(serviceGroupId);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public void updateServiceGroup(JSONObject jServiceGroup, String userId) throws Exception {
        // Only the modifier and the time are stamped, and the whole JSON given by the caller
        // replaces the stored record.
        String id = jServiceGroup.optString("id");
        jServiceGroup.put("lastModifiedUserId", userId);
        jServiceGroup.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jServiceGroup.toString());
    }

    @Override
    public ISortList getList(String userId) throws Exception {
        String listName = "ServiceGroup_" + userId;
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    @Override
    public List<JSONObject> getServiceGroupList(String userId) throws Exception {
        ISortList slist = getList(userId);
        List<SortListObject> lst = slist.getRange(0, -1);
        return getListData(lst, false);
    }

    public String getNewId() throws Exception {
        // For example, counter value 7 gives "serg_7".
        long l = pigeon.getIdGenerator().getId("serviceGroup");
        String id = "serg_"  + l;
        return id;
    }

    @Override
    public ISortList getService2GroupList(String serviceGroupId) throws Exception {
        // For example, group "serg_7" uses the list "serg_7_Service2ServiceGroup".
        String listName = serviceGroupId + "_Service2ServiceGroup";
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    @Override
    public void addService2ServiceGroup(String serviceId, String serviceGroupId, String merchantId) throws Exception {
        // Any failure inside is printed and rethrown.
        try{
        SortListObject sobj;
        JSONObject jObj = new JSONObject(pigeon.getFlexObjectFactory().getContent(serviceId));
        if (jObj == null )
            return;
        // Member entries use the same fixed key as both delete paths, so those deletes can match
        // it.
        sobj = new SortListObject(CommonTools.getComparableString(100L, 5), serviceId);
        getService2GroupList(serviceGroupId).add(sobj);
        // The key is rebuilt from the service's pos in the same way as in
        // NormalServiceService.addService, so this delete removes the entry added there.
        sobj = new SortListObject(CommonTools.getRevertComparableString(jObj.getInt("pos"),10), serviceId);
        getGroupOnServiceList(merchantId).delete(sobj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void deleteServiceFromServiceGroup(String serviceId, String serviceGroupId, String merchantId) throws Exception {
        SortListObject sobj;
        // The member entry is removed first, so it is removed even when the service record no
        // longer exists.
        sobj = new SortListObject(CommonTools.getComparableString(100L, 5), serviceId);
        getService2GroupList(serviceGroupId).delete(sobj);
        String content = pigeon.getFlexObjectFactory().getContent(serviceId);
        // Blank content skips the re-add into the group-on list.
        JSONObject jObj = StringUtils.isBlank(content) ? null : new JSONObject(content);
        if (jObj == null )
            return;
        sobj = new SortListObject(CommonTools.getRevertComparableString(jObj.getInt("pos"),10), serviceId);
        // The service is re-added whether or not it still belongs to other groups.
        getGroupOnServiceList(merchantId).add(sobj);
    }

    @Override
    public void deleteServiceFromAllServiceGroup(String serviceId, JSONArray serviceGroups) throws Exception {
        // A null array is a no-op. Entries that are not objects, or that have a blank groupId, are
        // skipped.
        if (serviceGroups == null) {
            return;
        }
        int sGroups = serviceGroups.length();
        for (int i = 0; i < sGroups; i++) {
            JSONObject group = serviceGroups.optJSONObject(i);
            if (group == null) {
                continue;
            }
            String groupId = group.optString("groupId");
            if (StringUtils.isNotBlank(groupId)) {
                // Only the member list changes; the group-on list is not touched.
                getService2GroupList(groupId).delete(new SortListObject(CommonTools.getComparableString(100L, 5), serviceId));
            }
        }
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull)
            throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        // Collects the object ids in list order for a single bulk fetch.
        List<String> objIds = new Vector<String>();
        for (SortListObject sobj : sortList) {
            String objId = sobj.getObjid();
            objIds.add(objId);
        }
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
            throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists;

        // Blank contents become null entries when keepNull is true and are skipped otherwise.
        lists = pigeon.getFlexObjectFactory().getContents(ids);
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

    private ISortList getGroupOnServiceList(String merchantId) throws Exception {
        // This name matches NormalServiceService.getGroupOnServiceList, so both classes share the
        // list.
        String listName = "GroupOnService_" + merchantId;
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

}
