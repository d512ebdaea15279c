/*
 * Manages attribute templates for columns, and the ordered attribute groups inside each template,
 * in a Pigeon engine. Each column keeps a sort list "attrtemplates_" + columnId whose entries
 * point at template JSON and are keyed by creation time in seconds. A template's id is also the
 * name of the list holding its groups, keyed by position. A separate record under groupId + "@" +
 * templateId + "_Group2TemplatePos" stores the same position key. Deleting a template only blanks
 * its content, and the readers later prune list entries whose content is blank or missing.
 */
package net.taltevan.isone.base.dynaattr.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.dynaattr.IDynaAttrTemplateService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalDynaAttrTemplateService implements IDynaAttrTemplateService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getNewId() throws Exception {
        return "attrTemplate_" + pigeon.getIdGenerator().getId("attrTemplate");
    }

    public ISortList getAttrTemplateList(String columnId) throws Exception {
        ISortList sortList = pigeon.getListFactory().getList("attrtemplates_" + columnId, true);
        return sortList;
    }

    /**
     * Reads with keepNull set so results stay index-aligned with the sort entries, and each null
     * marks the entry to delete. idx advances for every element, removed or not, to keep that
     * alignment.
     */
    public synchronized List<JSONObject> getAttrTemplates(String columnId) throws Exception {
        ISortList sortlist = getAttrTemplateList(columnId);
        List<SortListObject> templates = sortlist.getRange(0, -1);
        List<JSONObject> result = getAttrTemplateListData(templates, true);
        int idx = 0;
        for (Iterator it = result.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (o == null) {
                it.remove();
                sortlist.delete(templates.get(idx));
            }
            idx++;
        }
        return result;
    }

    public List<JSONObject> getAttrTemplateListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = new Vector<String>();
        for (SortListObject sobj : sortList) {
            String objId = sobj.getObjid();
            objIds.add(objId);
        }
        return getAttrTemplateListDataByIds(objIds, keepNull);
    }

    /**
     * Relies on getContents returning one string per id, in order. Blank content, which
     * deleteTemplate leaves behind, becomes null when keepNull is true and is dropped otherwise,
     * so the result can then be shorter than ids.
     */
    public List<JSONObject> getAttrTemplateListDataByIds(List<String> ids, boolean keepNull) throws Exception {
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
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }


    /**
     * Returns null unless the id is non-blank and starts with "attrTemplate_".
     */
    public ISortList getAttrGroupList(String templateId) throws Exception {
        if (!StringUtils.isBlank(templateId) && templateId.startsWith("attrTemplate_")) {
            ISortList sortlist = pigeon.getListFactory().getList(templateId, true);
            return sortlist;
        }
        return null;
    }

    /**
     * Uses the same prune-on-read pattern as getAttrTemplates. Groups whose objects fail to load
     * are removed from both the result and the template's list, which relies on getObjects keeping
     * one result per id, in order.
     */
    public List<JSONObject> getAttrGroups(String templateId) throws Exception {
        ISortList sortlist = pigeon.getListFactory().getList(templateId, true);
        List<SortListObject> groupIds = sortlist.getRange(0, -1);
        List<String> objIds = new ArrayList<String>();
        for (SortListObject sobj : groupIds) {
            objIds.add(sobj.getObjid());
        }
        List result = CommonTools.getObjects(objIds, pigeon.getFlexObjectFactory());
        int idx = 0;
        for (Iterator it = result.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (o == null) {
                it.remove();
                sortlist.delete(groupIds.get(idx));
            }
            idx++;
        }
        return result;
    }

    /**
     * A null id gets a generated one. createTime is stored as a string of milliseconds, while the
     * list key uses seconds; removeTemplateFromColumn rebuilds that key from the stored value.
     */
    public void addTemplate(String id, String columnId, JSONObject jtemplate) throws Exception {
        if (id == null) {
            id = getNewId();
        }
        long createTime = System.currentTimeMillis();
        jtemplate.put("id", id);
        jtemplate.put("createTime", String.valueOf(createTime));

        pigeon.getFlexObjectFactory().saveContent(id, jtemplate.toString());

        ISortList sortlist = getAttrTemplateList(columnId);
        SortListObject sobj = new SortListObject();

        sobj.setKey(getTemplatePosKey(createTime));

        sobj.setObjid(id);

        sortlist.add(sobj);
    }

    /**
     * Works like addTemplate, and also saves the template id under flag + "_pro_" + pCid through
     * StaticPigeonEngine.pigeon; getTemplateIdByThird reads it back. For flag "x" and pCid "42",
     * the key is "x_pro_42".
     */
    public String getAddTemplateId(String flag, String id, String columnId, JSONObject jtemplate, String pCid) throws Exception {
        if (id == null) {
            id = getNewId();
        }
        long createTime = System.currentTimeMillis();
        jtemplate.put("id", id);
        jtemplate.put("createTime", String.valueOf(createTime));

        pigeon.getFlexObjectFactory().saveContent(id, jtemplate.toString());
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(flag + "_pro_" + pCid, id);
        ISortList sortlist = getAttrTemplateList(columnId);
        SortListObject sobj = new SortListObject();

        sobj.setKey(getTemplatePosKey(createTime));

        sobj.setObjid(id);

        sortlist.add(sobj);

        return id;
    }

    public String getTemplateIdByThird(String flag, String pCid) throws Exception {
        String templateId = pigeon.getFlexObjectFactory().getContent(flag + "_pro_" + pCid);
        return templateId;
    }

    /**
     * Removing first keeps a group from appearing twice. The position record is written before the
     * list entry is added.
     */
    public void addAttrGroupToTemplate(String templateId, String groupId, int pos) throws Exception {
        removeGroupFromTemplate(templateId, groupId);
        ISortList groups = pigeon.getListFactory().getList(templateId, true);
        SortListObject obj = new SortListObject();
        obj.setObjid(groupId);
        obj.setKey(getPosKey(pos));
        updateGroupPos(templateId, groupId, pos);
        groups.add(obj);

    }

    public void removeGroupFromTemplate(String templateId, String groupId) throws Exception {
        ISortList sortList = pigeon.getListFactory().getList(templateId, true);
        List<SortListObject> groups = sortList.getRange(0, -1);
        for (SortListObject group : groups) {
            if (group.getObjid().equals(groupId)) {
                sortList.delete(group);
            }
        }
    }

    /**
     * A template leaves a column's list only when getAttrTemplates prunes it or
     * removeTemplateFromColumn is called.
     */
    public void deleteTemplate(String templateId) throws Exception {
        pigeon.getFlexObjectFactory().saveContent(templateId, "");
    }

    public JSONObject getAttrTemplate(String templateId) throws Exception {
        return CommonTools.getObject(templateId, pigeon.getFlexObjectFactory());
    }

    /**
     * Deletion needs a matching key, so it is rebuilt from the stored createTime, which optLong
     * reads back from its string form. When that value is missing or not positive, the template id
     * itself is tried as the key. If the template no longer loads, nothing is deleted.
     */
    public void removeTemplateFromColumn(String columnId, String templateId) throws Exception {
        JSONObject jTemplate = getAttrTemplate(templateId);
        if (jTemplate == null) {
            return;
        }
        String key = templateId;
        long createTime = jTemplate.optLong("createTime");
        if (createTime > 0L) {
            key = getTemplatePosKey(createTime);
        }
        ISortList sortlist = getAttrTemplateList(columnId);
        SortListObject sobj = new SortListObject();
        sobj.setKey(key);
        sobj.setObjid(templateId);
        sortlist.delete(sobj);
    }

    /**
     * Dividing by 1000 gives the key second precision, formatted at width 11.
     */
    private String getTemplatePosKey(long createTime) {
        return CommonTools.getRevertComparableString(createTime / 1000L, 11);
    }

    /**
     * Returns silently for blank ids or group ids without the "attrgrp_" prefix. Otherwise it
     * moves the group the same way addAttrGroupToTemplate does.
     */
    public void updatePosTemplateGroup(String groupId, int pos, String templateId, String userId, String columnId, String merchantId) throws Exception {
        if (StringUtils.isBlank(groupId) || StringUtils.isBlank(templateId)) {
            return;
        }

        if (!groupId.startsWith("attrgrp_")) {
            return;
        }
        removeGroupFromTemplate(templateId, groupId);

        SortListObject newObj = new SortListObject();
        newObj.setKey(getPosKey(pos));
        newObj.setObjid(groupId);

        updateGroupPos(templateId, groupId, pos);

        ISortList list = pigeon.getListFactory().getList(templateId, true);
        list.add(newObj);
    }

    private String getPosKey(int pos) throws Exception {
        String key = CommonTools.getComparableString(pos, 5);
        return key;
    }

    /**
     * For group "attrgrp_3" in template "attrTemplate_9", this yields
     * "attrgrp_3@attrTemplate_9_Group2TemplatePos".
     */
    private String getGroupPosObjId(String templateId, String groupId) {
        return groupId + "@" + templateId + "_Group2TemplatePos";
    }

    public JSONObject getGroupPos(String templateId, String groupId) throws Exception {
        String listName = getGroupPosObjId(templateId, groupId);
        return CommonTools.getObject(listName, pigeon.getFlexObjectFactory());
    }

    /**
     * Returns null when no bytes are stored or they are empty; otherwise decodes them as UTF-8
     * JSON.
     */
    public JSONObject getTemplate(String templateId) throws Exception {
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(templateId);
        if ((bytes == null) || (bytes.length == 0)) {
            return null;
        }
        String s = new String(bytes, "utf-8");
        return new JSONObject(s);
    }

    /**
     * Returns null for a blank argument or a missing template. The previous name is kept in
     * "lastOldName", and "lastModifyTime" is saved as a millisecond number rather than a string.
     */
    public JSONObject updateTemplate(String templateId, String templateName) throws Exception {
        if (StringUtils.isBlank(templateId) || StringUtils.isBlank(templateName)) {
            return null;
        }
        JSONObject templateJson = getTemplate(templateId);
        if (null == templateJson) {
            return null;
        }
        String oldTemplateName = templateJson.optString("name");
        long currentTime = System.currentTimeMillis();
        templateJson.put("lastOldName", oldTemplateName);
        templateJson.put("lastModifyTime", currentTime);
        templateJson.put("name", templateName);
        pigeon.getFlexObjectFactory().saveContent(templateId, templateJson.toString());
        return templateJson;
    }

    /**
     * Reuses any existing record so its other fields survive. Only "pos" is overwritten, with the
     * same key getPosKey gives the list entry.
     */
    private void updateGroupPos(String templateId, String groupId, int pos) throws Exception {
        JSONObject jPos = getGroupPos(templateId, groupId);
        if (jPos == null) {
            jPos = new JSONObject();
        }
        String posKey = getPosKey(pos);
        jPos.put("pos", posKey);
        String listName = getGroupPosObjId(templateId, groupId);

        pigeon.getFlexObjectFactory().saveContent(listName, jPos.toString());

    }

}
