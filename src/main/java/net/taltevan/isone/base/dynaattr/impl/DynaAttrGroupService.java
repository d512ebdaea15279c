/*
 * Manages attribute groups through the pigeon engine. Each group is a JSON string stored under its
 * id and listed in the shared "allAttrGroups" sort list. Every object keeps its linked groups in
 * an objId + "_grps" list, a per-link config under objId + "_" + groupId + "_grpconf", excluded
 * groups in objId + "_excludegrps", and its inheritance flag under objId + "_grpconf".
 * addAttrGroupToColumn and removeAttrGroupFromObject write and drop links. getEffectiveGroups
 * joins an object's own links with inheritable groups that getInheritableAttrGroups collects up
 * the parent chain.
 */
package net.taltevan.isone.base.dynaattr.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.base.dynaattr.IDynaAttrGroupService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DynaAttrGroupService implements IDynaAttrGroupService {

    /**
     * Every read and write in this class goes through this engine's id generator, flex object
     * factory or list factory, so it must be set before any call.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    /**
     * Used only by getEffectiveGroups to find the starting object's parentId.
     */
    IColumnService columnService;

    public IColumnService getColumnService() {
        return columnService;
    }

    public void setColumnService(IColumnService columnService) {
        this.columnService = columnService;
    }


    @Override
    public String getNewAttrGroupId() throws Exception {
        // deleteAttrGroup acts only on ids that carry this "attrgrp_" prefix, so a caller-supplied
        // id without it cannot be deleted there.
        String id = "attrgrp_" + pigeon.getIdGenerator().getId("attrgrp");
        return id;
    }

    @Override
    public void newAttrGroup(JSONObject jgroup) throws Exception {
        // A caller-supplied id is kept; only a missing or blank one is replaced, and the new id is
        // written back into the caller's JSON object.
        String id = jgroup.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewAttrGroupId();
            jgroup.put("id", id);
        }
        pigeon.getFlexObjectFactory().saveContent(id, jgroup.toString());

        // Key and objid are both the id, so allAttrGroups is ordered by id, and deleteAttrGroup
        // builds an entry with the same pair to remove it.
        ISortList allGroups = pigeon.getListFactory().getList("allAttrGroups", true);
        SortListObject obj = new SortListObject();
        obj.setObjid(id);
        obj.setKey(id);
        allGroups.add(obj);
    }

    @Override
    public ISortList getAllAttrGroups()
            throws Exception {
        ISortList allGroups = pigeon.getListFactory().getList("allAttrGroups", true);
        return allGroups;
    }

    @Override
    public void linkGroupsToObject(String objId, String groupIds, JSONObject jconfig) throws Exception {
        // Each id in the comma-separated string is linked on its own and any failure is swallowed,
        // so later ids are still tried; the same jconfig is passed every time and gets that
        // group's id and groupId written into it before saving.
        String ids[] = groupIds.split(",");
        for (String groupId : ids) {
            try {
                addAttrGroupToColumn(groupId, objId, jconfig);
            } catch (Exception ex) {
            }
        }
    }


    @Override
    public JSONObject getAttrGroup(String groupId) {
        // Returns null when loading fails, after printing the stack trace, instead of throwing.
        JSONObject jGroup = null;
        try {
            jGroup = CommonTools.getObject(groupId, pigeon.getFlexObjectFactory());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jGroup;
    }

    @Override
    public void deleteAttrGroup(String groupId) {
        // Blank ids and ids without the "attrgrp_" prefix are ignored without notice.
        if (StringUtils.isBlank(groupId) || (!groupId.startsWith("attrgrp_"))) {
            return;
        }
        try {
            ISortList slist = getAllAttrGroups();
            SortListObject obj = new SortListObject();
            obj.setObjid(groupId);
            obj.setKey(groupId);
            // Only the global entry and the content are removed; links in objects' _grps lists
            // stay, and getEffectiveGroups deletes them once the group can no longer be loaded.
            slist.delete(obj);

            // Saving null content is how this class clears a stored object; errors here are
            // printed, not thrown.
            pigeon.getFlexObjectFactory().saveContent(groupId, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void saveAttrGroup(JSONObject jgroup) throws Exception {

        // getString throws if "id" is absent; unlike newAttrGroup this only overwrites the content
        // and leaves allAttrGroups as it is.
        String id = jgroup.getString("id");

        pigeon.getFlexObjectFactory().saveContent(id, jgroup.toString());
    }

    @Override
    public void addAttrGroupToColumn(
            String groupId,
            String objId,
            JSONObject jgroupConfig) throws Exception {
        ISortList slist = pigeon.getListFactory().getList(objId + "_grps", true);

        SortListObject sobj = new SortListObject();

        // optInt yields 0 for a missing "pos", so a missing or zero position both become 100; e.g.
        // an empty config is listed with a key built from 100.
        int pos = jgroupConfig.optInt("pos");
        if (pos == 0) {
            pos = 100;
        }
        // The config is written back into the caller's object with its own id and the group id,
        // then saved as a separate JSON string beside the link.
        String groupConfigId = objId + "_" + groupId + "_grpconf";
        jgroupConfig.put("id", groupConfigId);
        jgroupConfig.put("groupId", groupId);
        pigeon.getFlexObjectFactory().saveContent(groupConfigId, jgroupConfig.toString());

        sobj.setObjid(groupId);
        // The list key is the position, not the group id, so entries sort by position and finding
        // a group's entry later needs a scan by objid.
        sobj.setKey(CommonTools.getComparableString(pos, 5));
        slist.add(sobj);
    }

    @Override
    public void removeAttrGroupFromObject(String groupId, String objId) throws Exception {
        ISortList slist = pigeon.getListFactory().getList(objId + "_grps", true);

        // A snapshot of every entry is scanned because the key is a position; each entry whose
        // objid matches is deleted.
        List<SortListObject> lst = slist.getRange(0, (int) slist.getSize());

        for (SortListObject sobj : lst) {
            if (sobj.getObjid().equals(groupId)) {
                slist.delete(sobj);
            }
        }

        String groupConfigId = objId + "_" + groupId + "_grpconf";
        // The link's config is cleared as well, so getGroupConfig returns null for this pair
        // afterwards.
        pigeon.getFlexObjectFactory().saveContent(groupConfigId, null);
    }

    /**
     * Returns null when nothing or only blank text is stored for the pair, otherwise the parsed
     * JSON.
     */
    public JSONObject getGroupConfig(String objId, String groupId) throws Exception {
        String groupConfigId = objId + "_" + groupId + "_grpconf";
        String configString = pigeon.getFlexObjectFactory().getContent(groupConfigId);
        if (StringUtils.isBlank(configString)) {
            return null;
        }
        JSONObject jgroupconfig = new JSONObject(configString);
        return jgroupconfig;
    }

    @Override
    public ISortList getObjectGroups(String objId) throws Exception {
        ISortList slist = pigeon.getListFactory().getList(objId + "_grps", true);
        return slist;
    }

    @Override
    public void updateGroupConfig(String groupId, String objId, JSONObject jgroupConfig) throws Exception {
        int pos = jgroupConfig.optInt("pos");
        if (pos == 0) {
            pos = 100;
        }




        // Removing and re-adding is what gives the entry a new position key; the config is cleared
        // and then saved again from jgroupConfig.
        removeAttrGroupFromObject(groupId, objId);
        addAttrGroupToColumn(groupId, objId, jgroupConfig);
    }

    @Override
    public void setShouldInheritGroups(String objId, boolean shouldInherit) throws Exception {
        // Read-modify-write, so other keys already stored under this id are kept.
        String id = objId + "_grpconf";
        String obj = pigeon.getFlexObjectFactory().getContent(id);

        JSONObject jobj = null;
        if (StringUtils.isBlank(obj)) {
            jobj = new JSONObject();
        } else {
            jobj = new JSONObject(obj);
        }

        jobj.put("shouldInherit", shouldInherit);
        pigeon.getFlexObjectFactory().saveContent(id, jobj.toString());
    }

    @Override
    public boolean getShouldInheritGroups(String objId) throws Exception {
        String id = objId + "_grpconf";
        String obj = pigeon.getFlexObjectFactory().getContent(id);
        // With nothing stored the object inherits by default; once something is stored, a missing
        // "shouldInherit" reads as false through optBoolean.
        if (StringUtils.isBlank(obj)) {
            return true;
        }
        JSONObject jobj = new JSONObject(obj);
        Boolean bInherit = jobj.optBoolean("shouldInherit");
        if (bInherit == null) {
            return true;
        }

        return bInherit.booleanValue();
    }

    @Override
    public void addExcludeGroupToObject(String groupId, String objId) throws Exception {
        SortListObject sobj = new SortListObject();
        // Key and objid are both the group id, so removal can build an equal entry and the exclude
        // filters can match by objid.
        sobj.setKey(groupId);
        sobj.setObjid(groupId);

        getObjectExcludeGroups(objId).add(sobj);
    }

    @Override
    public void removeExcludeGroupFromObject(String groupId, String objId) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setKey(groupId);
        sobj.setObjid(groupId);

        getObjectExcludeGroups(objId).delete(sobj);

    }

    @Override
    public ISortList getObjectExcludeGroups(String objId) throws Exception {
        String id = objId + "_excludegrps";

        ISortList slist = pigeon.getListFactory().getList(id, true);

        return slist;
    }


    /**
     * Collects objId's linked groups whose config is marked inheritable, then, if objId inherits,
     * recurses to the parentId stored in its flex object, so groups come nearest first up the
     * chain. Each level filters the whole accumulated list, its own groups and its ancestors', by
     * its own exclude list. Example: if parent P excludes group g that grandparent G marks
     * inheritable, g leaves the list when the call for P returns.
     */
    private List<JSONObject> getInheritableAttrGroups(String objId) throws Exception {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        ISortList groups = getObjectGroups(objId);
        ISortList excludeGroups = getObjectExcludeGroups(objId);
        List<SortListObject> lstGroups = groups.getRange(0, (int) groups.getSize());
        List<SortListObject> lstExcludeGroups = excludeGroups.getRange(0, (int) excludeGroups.getSize());
        for (SortListObject sobj : lstGroups) {
            String groupid = sobj.getObjid();
            JSONObject jgroupconfig = getGroupConfig(objId, groupid);

            // A config that lacks "inheritable" or holds a non-boolean value counts as false.
            if (jgroupconfig.optBoolean("inheritable") == false) {
                continue;
            }
            JSONObject jgroup = CommonTools.getObject(groupid, pigeon.getFlexObjectFactory());
            if (jgroup == null) {
                continue;
            }
            // The group's stored JSON and its link config are merged through
            // CommonTools.copyObject, and the config object is what goes into the result.
            CommonTools.copyObject(jgroupconfig, jgroup);
            result.add(jgroupconfig);
        }

        if (getShouldInheritGroups(objId)) {
            JSONObject jobj = CommonTools.getObject(objId, pigeon.getFlexObjectFactory());
            String parentId = jobj.optString("parentId");
            if (StringUtils.isNotBlank(parentId)) {
                result.addAll(getInheritableAttrGroups(parentId));
            }

        }

        // Compares each collected entry's "id" with the excluded objids; getString throws if an
        // entry lacks "id".
        for (Iterator it = result.iterator(); it.hasNext(); ) {
            JSONObject group = (JSONObject) it.next();
            String groupId = group.getString("id");
            for (SortListObject sobj : lstExcludeGroups) {
                if (groupId.equals(sobj.getObjid())) {
                    it.remove();
                }
            }

        }

        return result;
    }

    @Override
    public List<JSONObject> getEffectiveGroups(String objId) throws Exception {
        // When this is false only the object's own links are returned.
        boolean inherited = getShouldInheritGroups(objId);
        ISortList groups = getObjectGroups(objId);
        ISortList excludeGroups = getObjectExcludeGroups(objId);
        List<SortListObject> lstGroups = groups.getRange(0, (int) groups.getSize());
        List<SortListObject> lstExcludeGroups = excludeGroups.getRange(0, (int) excludeGroups.getSize());
        Vector result = new Vector();
        // Own groups come first in list order, by position key, whatever their inheritable flag,
        // and the exclude list is never applied to them.
        for (SortListObject sobj : lstGroups) {
            String groupid = sobj.getObjid();
            JSONObject jgroupconfig = getGroupConfig(objId, groupid);

            JSONObject jgroup = CommonTools.getObject(groupid, pigeon.getFlexObjectFactory());
            // Deleting from the live list here works because the loop walks the snapshot taken by
            // getRange.
            if (jgroup == null) {
                // the group itself no longer exists, drop the stale link
                groups.delete(sobj);
                continue;
            }
            CommonTools.copyObject(jgroupconfig, jgroup);
            result.add(jgroupconfig);
        }
        if (inherited == false) {
            return result;
        }

        // Here the parent comes from the column service, while deeper levels read parentId from
        // the flex object store; a missing column or blank parentId leaves only own groups.
        JSONObject jcolumn = columnService.getColumn(objId);
        if (jcolumn != null) {
            String parentId = jcolumn.optString("parentId");
            if (StringUtils.isNotBlank(parentId)) {
                List<JSONObject> inheritableGroups = getInheritableAttrGroups(parentId);

                // Inherited entries are flagged so callers can tell them from the object's own
                // links.
                for (JSONObject group : inheritableGroups) {
                    group.put("inherited", true);
                }

                // The object's own exclude list also filters everything inherited, on top of the
                // filtering already done at each ancestor level.
                for (Iterator it = inheritableGroups.iterator(); it.hasNext(); ) {
                    JSONObject group = (JSONObject) it.next();
                    String groupId = group.getString("id");
                    for (SortListObject sobj : lstExcludeGroups) {
                        if (groupId.equals(sobj.getObjid())) {
                            it.remove();
                        }
                    }

                }

                result.addAll(inheritableGroups);
            }
        }

        return result;
    }

}
