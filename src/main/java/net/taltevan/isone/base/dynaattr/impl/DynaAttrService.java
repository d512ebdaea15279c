/*
 * Stores dynamic attribute definitions and their per-group configuration as JSON content in a
 * Pigeon engine, indexed by sort lists. New attributes get ids from the engine's id generator and
 * are appended to the shared "allattrs" list. Each group keeps its own list named groupId +
 * "_attrs" whose entries point at attribute ids. Group-specific settings live as separate content
 * under groupId + "_" + attrId, and the readers merge or filter them by fields such as
 * isInventoryProperty, important or userOperation. setPigeon must be called before any other
 * method, since every method reads through that engine.
 */
package net.taltevan.isone.base.dynaattr.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.base.dynaattr.IDynaAttrService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DynaAttrService implements IDynaAttrService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    IColumnService columnService;

    public IColumnService getColumnService() {
        return columnService;
    }

    public void setColumnService(IColumnService columnService) {
        this.columnService = columnService;
    }

    /**
     * Loads the JSON for each entry of the "attrtypes" list. Entries whose content no longer loads
     * are deleted from the list, so later calls see only types that still exist.
     */
    public List<JSONObject> getAttrTypes() throws Exception {
        ISortList slTypes = pigeon.getListFactory().getList("attrtypes", true);
        List<SortListObject> lstTypes = slTypes.getRange(0, (int) slTypes.getSize());
        List<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lstTypes) {
            JSONObject jtype = CommonTools.getObject(sobj.getObjid(), pigeon.getFlexObjectFactory());
            if (jtype!=null){
                result.add(jtype);
            }else{
                slTypes.delete(sobj);
            }
        }

        return result;
    }


    /**
     * Writes the new id into the caller's object before saving. It then appends an entry to
     * "allattrs" whose key and objid are both that id.
     */
    public String addAttr(JSONObject jattr) throws Exception {
        String id = newId();
        jattr.put("id", id);
        pigeon.getFlexObjectFactory().saveContent(id, jattr.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(id);
        getAllAttrs().add(sobj);
        return id;
    }

    public void updateAttr(String id, JSONObject jattr) throws Exception {
        pigeon.getFlexObjectFactory().saveContent(id, jattr.toString());
    }

    /**
     * optString returns an empty string when "id" is absent, so a missing or blank id takes the
     * add path and gets a generated id.
     */
    public String saveAttr(JSONObject jattr) throws Exception {
        String id = jattr.optString("id");
        if(StringUtils.isBlank(id)) {
            return addAttr(jattr);
        }else{
            updateAttr(id, jattr);
            return id;
        }
    }

    public JSONObject getAttr(String id) throws Exception {
        return CommonTools.getObject(id, pigeon.getFlexObjectFactory());
    }

    /**
     * For example, a generator value of 17 yields "attr_17".
     */
    public String newId() throws Exception {
        return "attr_" + pigeon.getIdGenerator().getId("attr");
    }

    public ISortList getAllAttrs() throws Exception {
        String listId = "allattrs";
        return pigeon.getListFactory().getList(listId, true);
    }

    /**
     * Resolves each group member in two passes: first by the attribute's own id, then by the
     * group-scoped config id for any gaps. Example: with members a1 and a2 where a2 has no
     * content, attrIds becomes ["g_a2"] and pos becomes [1], so the second fetch fills result
     * index 1. This relies on getObjects returning results in the same order and count as the ids
     * passed in.
     */
    public List<JSONObject> getGroupAttrs(String groupId) throws Exception {
        ISortList slAttrs = getAttrList(groupId);
        List<SortListObject> attrs = slAttrs.getRange(0, -1);
        List<String> ids = new ArrayList<String>();
        for (SortListObject sobj : attrs) {
            ids.add(sobj.getObjid());
        }
        List<JSONObject> result = CommonTools.getObjects(ids, pigeon.getFlexObjectFactory());

        List<String> attrIds = new ArrayList<String>();
        List<Integer> pos = new ArrayList<Integer>();
        for(int i = 0; i < result.size(); i++) {
            JSONObject jattr = result.get(i);
            if(jattr == null) {
                attrIds.add(groupId + "_" + attrs.get(i).getObjid());
                pos.add(i);
            }else{
                // Only attributes found in the first pass get their plain id written back;
                // group-scoped fallbacks keep the "id" they were stored with.
                jattr.put("id", attrs.get(i).getObjid());
            }
        }

        List<JSONObject> jattrs = new ArrayList<JSONObject>();

        jattrs = CommonTools.getObjects(attrIds, pigeon.getFlexObjectFactory());

        for(int i = 0; i < jattrs.size(); i++) {
            int idx = pos.get(i);
            JSONObject jattr = jattrs.get(i);
            result.set(idx, jattr);
        }

        return result;
    }

    /**
     * getAttrConfig substitutes an empty object for missing content. Its "id" is then overwritten
     * here and optBoolean reads false, so such an attribute is left out of the result.
     */
    public List<JSONObject> getInventoryPropertyAttrs(String groupId) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        ISortList slAttrs = getAttrList(groupId);
        List<SortListObject> attrs = slAttrs.getRange(0, -1);

        for(SortListObject sobj:attrs){
            String attrId = sobj.getObjid();
            JSONObject jattr = getAttrConfig(groupId,attrId);
            if(jattr==null){
                continue;
            }
            jattr.put("id",attrId);
            boolean isInventoryProperty = jattr.optBoolean("isInventoryProperty");
            if( isInventoryProperty ){
                result.add(jattr);
            }else{
                continue;
            }
        }

        return result;
    }

    public List<JSONObject> getInputOnlyPropertyAttrs(String groupId) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        ISortList slAttrs = getAttrList(groupId);
        List<SortListObject> attrs = slAttrs.getRange(0, -1);
        if(null==attrs || attrs.size()==0){
            return result;
        }
        List<String> attrIdList = new Vector<String>();
        String attrId = null;
        for(SortListObject sobj:attrs){
            if(sobj==null){
                continue;
            }
            attrId = sobj.getObjid();
            if(StringUtils.isNotBlank(attrId)){
                attrIdList.add(attrId);
            }
        }//end for
        // Fetches all group-scoped configs in one call, with each "id" relabelled to the plain
        // attribute id before filtering.
        List<JSONObject> attrObjList = getAttrConfigs(groupId,attrIdList);
        if(null==attrObjList || attrObjList.size()==0){
            return result;
        }
        String userOperation = null;
        for(JSONObject jAttr:attrObjList){
            if(null==jAttr){
                continue;
            }
            userOperation = jAttr.optString("userOperation");
            if(null!=userOperation && "inputonly".equals(userOperation)){
                result.add(jAttr);
            }else{
                continue;
            }
        }
        return result;
    }//end method

    public List<JSONObject> getImportantPropertyAttrs(String groupId) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        ISortList slAttrs = getAttrList(groupId);
        List<SortListObject> attrs = slAttrs.getRange(0, (int) slAttrs.getSize());

        for(SortListObject sobj:attrs){
            String attrId = sobj.getObjid();
            JSONObject jattr = getAttrConfig(groupId,attrId);
            if(jattr==null){
                continue;
            }
            jattr.put("id",attrId);
            boolean isImportantProperty = jattr.optBoolean("important");
            if( isImportantProperty ){
                result.add(jattr);
            }else{
                continue;
            }
        }

        return result;
    }

    /**
     * Deletes every entry whose objid matches, so duplicates are all removed.
     */
    public void deleteAttrFromGroup(String groupId, String attrId) throws Exception {
        ISortList slAttrs = getAttrList(groupId);
        List<SortListObject> attrs = slAttrs.getRange(0, -1);
        for (SortListObject sobj : attrs) {
            if (attrId.equals(sobj.getObjid())) {
                slAttrs.delete(sobj);
            }
        }
    }

    /**
     * Synchronized so the delete-then-add sequence of one call cannot interleave with another call
     * on this instance. A missing "pos" reads as 0, and a missing "id" makes getString throw
     * before the list is touched. The key is built from pos, so the group's list orders members by
     * position rather than by id.
     */
    public synchronized void addOrUpdateAttrToGroup(String attrGroupId, JSONObject jattr) throws Exception {
        int pos = jattr.optInt("pos");
        String id = jattr.getString("id");
        SortListObject sobj = new SortListObject();
        sobj.setKey(CommonTools.getComparableString(pos, 4));
        sobj.setObjid(id);
        ISortList attrList = getAttrList(attrGroupId);
        List<SortListObject> attrs = attrList.getRange(0, -1);
        for (SortListObject obj : attrs) {
            if (obj.getObjid().equals(id)) {
                attrList.delete(obj);
            }
        }
        attrList.add(sobj);
    }

    /**
     * Never returns null. When no content exists under the composite id, such as "g1_a2", it
     * returns a fresh object carrying only that id.
     */
    JSONObject getAttrConfig(String groupId, String attrId) throws Exception {
        String id = groupId + "_" + attrId;
        JSONObject jconfig = CommonTools.getObject(id, pigeon.getFlexObjectFactory());
        if(jconfig == null) {
            jconfig = new JSONObject();
            jconfig.put("id", id);
        }
        return jconfig;
    }//end method

    List<JSONObject> getAttrConfigs(String groupId,List<String> attrIdList) throws Exception {
        List<String> idList = new Vector<String>();
        // Maps each composite id back to its attribute id so the loaded configs can be relabelled.
        Map<String,String> gaId2attrIdMap = new HashMap<String,String>(attrIdList.size());
        StringBuilder sb = null;
        String id = null;
        for(String attrId:attrIdList){
            sb = new StringBuilder(20);
            sb.append(groupId);
            sb.append("_");
            sb.append(attrId);
            id = sb.toString();
            gaId2attrIdMap.put(id,attrId);
            idList.add(id);
        }//end for
        // Returns an empty list instead of null when the fetch yields null. Null elements stay in
        // place and are skipped when relabelling, which depends on each stored "id" matching its
        // composite id.
        List<JSONObject> configObjList = CommonTools.getObjects(idList,pigeon.getFlexObjectFactory());
        if(configObjList==null){
            return new Vector<JSONObject>();
        }
        for(JSONObject jConfigObj:configObjList){
            if(null==jConfigObj){
                continue;
            }
            id = jConfigObj.optString("id");
            id = gaId2attrIdMap.get(id);
            jConfigObj.put("id",id);
        }
        return configObjList;
    }//end method

    /**
     * For example, group "g1" uses the list "g1_attrs".
     */
    public ISortList getAttrList(String groupId) throws Exception {
        String listId = groupId + "_attrs";
        return pigeon.getListFactory().getList(listId, true);
    }
}//end class
