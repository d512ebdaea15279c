/*
 * Stores each organization as a JSON string in the flex object store under its id. For every
 * parent it keeps a sorted list named after the parent id, and each entry pairs a child id with a
 * key built from its position and creation time. Creation writes both the entry and the record.
 * Position changes and deletes rebuild the old key from the stored pos and createTime, so those
 * fields must stay in step with the list. Locked updates save through saveOrganization, which
 * writes only ids with the "og_" prefix.
 */
package net.taltevan.isone.modules.organization.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.organization.IOrganizationService;
import net.taltevan.isone.modules.organization.OrganizationGlobal;
import net.taltevan.isone.modules.organization.OrganizationUtil;
import net.taltevan.isone.modules.privilege.columnfilter.ChildrenFilterHelper;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalOrganizationService implements IOrganizationService {

    /**
     * Both collaborators are injected through the setters and must be set before any method runs.
     */
    IPigeonEngine pigeon;
    IResourceLock locker;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public void setLocker(IResourceLock locker) {
        this.locker = locker;
    }

    @Override
    public JSONObject getOrganization(String organizationId) throws Exception {
        return getOrganization(organizationId, true);
    }

    @Override
    public JSONObject getOrganization(String organizationId, boolean checkDeleteState) throws Exception {
        // A blank id, or stored content that is absent or blank, yields null rather than an
        // exception.
        if (StringUtils.isBlank(organizationId)) return null;
        String s = pigeon.getFlexObjectFactory().getContent(organizationId);

        if (StringUtils.isBlank(s)) return null;

        JSONObject jOrganization = new JSONObject(s);
        // With the check on, a record flagged isDeleted is treated as if it did not exist.
        if (checkDeleteState && OrganizationUtil.isDeleted(jOrganization))
            return null;
        return jOrganization;
    }

    @Override
    public ISortList getChildren(String organizationId) throws Exception {
        if (StringUtils.isBlank(organizationId)) return null;
        // Each parent's children live in a list named by appending "_children" to the parent id,
        // for example "og_12_children".
        String childList = organizationId + "_children";
        return pigeon.getListFactory().getList(childList, true);
    }

    @Override
    public List<JSONObject> getAllOrganizationChildren(String organizationId) throws Exception {
        ISortList slist = getChildren(organizationId);
        // The whole child list is requested from index 0 to -1, and getListData drops entries
        // whose content is blank.
        List<SortListObject> list = slist.getRange(0, -1);
        return getListData(list, false);
    }

    @Override
    public List<JSONObject> getAllOrganizationChildrenByMerchant(String organizationId,String userId, String merchantId) throws Exception {

        // Children are read unfiltered first and then narrowed in two passes by the filter helper
        // for the given user and merchant.
        List<JSONObject> children = IsoneModulesEngine.organizationService.getAllOrganizationChildren(organizationId);

        children = ChildrenFilterHelper.getFilterOrganizationChildren(children, userId, merchantId);

        children = ChildrenFilterHelper.getFilterChildren(children, userId, merchantId);

        return children;
    }

    @Override
    public List<JSONObject> getOrganizationInIdsFilter(List<String> idList, String merchantId) throws Exception {
        List<JSONObject> result;
        // There are three cases: "head_merchant" gets every requested record; an id starting with
        // "og_" gets only records that are that organization or have it on their column path to
        // the root; any other id gets an empty list.
        if (merchantId.equals("head_merchant")) {
            result = IsoneModulesEngine.organizationService.getListDataByIds(idList, false);
        } else if (merchantId.startsWith("og_")) {
            result = new ArrayList<JSONObject>();
            List<JSONObject> tempList = this.getListDataByIds(idList, false);
            for (JSONObject jsonObject : tempList) {
                String oid = jsonObject.optString("id");
                if (oid.equals(merchantId)) {
                    result.add(jsonObject);
                } else {
                    // For example, with merchantId og_3, record og_7 is kept when og_3 is among
                    // the ids on og_7's path, and the break ensures it is added at most once.
                    List<JSONObject> afterColumnParents = IsoneBaseEngine.columnService.getColumnPath(oid, OrganizationGlobal.ORGANIZATION_ROOT);
                    for (JSONObject afterColumnParent : afterColumnParents) {
                        String acoId = afterColumnParent.optString("id");
                        if (merchantId.equals(acoId)) {
                            result.add(jsonObject);
                            break;
                        }
                    }
                }
            }
        } else {
            result = new ArrayList<JSONObject>();
        }

        return result;
    }

    @Override
    public String addToOrganization(String parentId, JSONObject organization, String userId) throws Exception {
        // A caller-supplied id is kept, and a new one is generated only when it is blank.
        String id = organization.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        // A missing or zero pos defaults to 100, so children added without a position share that
        // value and differ only in the time part of their key.
        int pos = organization.optInt("pos");
        if (pos == 0)
            pos = 100;
        organization.put("id", id);
        organization.put("parentId", parentId);
        // pos and createTime are stored as strings, and optInt and optLong read them back as
        // numbers when the same key is rebuilt later.
        organization.put("pos", String.valueOf(pos));
        // The same timestamp goes into both the record and the key, which lets updatePos and
        // deleteOrganization rebuild the key exactly.
        long curTime = System.currentTimeMillis();
        organization.put("createTime", String.valueOf(curTime));
        organization.put("createUserId", userId);

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(getPosKeyRevertTime(pos, curTime));
        // The list entry is added before the record is saved, so if the save throws, readers using
        // keepNull false skip the entry.
        getChildren(parentId).add(sobj);

        // This write goes straight to the store, so it does not apply saveOrganization's "og_"
        // prefix check.
        pigeon.getFlexObjectFactory().saveContent(id, organization.toString());
        return id;
    }

    @Override
    public void updatePos(String organizationId, int pos, String parentId) throws Exception {
        // The lock serialises this read-modify-write with the other locked updates on the same id.
        // addToOrganization does not take it.
        locker.Lock(organizationId);
        try {
            JSONObject jOrganization = getOrganization(organizationId);
            if (jOrganization == null) {
                return;
            }
            // The old entry is identified by rebuilding its key from the stored pos and
            // createTime, the same inputs used when it was added.
            int oldPos = jOrganization.optInt("pos");
            long createTime = jOrganization.optLong("createTime");

            SortListObject oldObj = new SortListObject();
            oldObj.setObjid(organizationId);
            oldObj.setKey(getPosKeyRevertTime(oldPos, createTime));

            SortListObject newObj = new SortListObject();
            newObj.setObjid(organizationId);
            newObj.setKey(getPosKeyRevertTime(pos, createTime));

            // The parent id comes from the caller rather than the record, so it must name the list
            // the organization is actually in.
            ISortList list = getChildren(parentId);
            list.delete(oldObj);
            list.add(newObj);

            jOrganization.put("pos", String.valueOf(pos));
            // The new pos is saved so that later key rebuilds use it instead of the old value.
            saveOrganization(jOrganization);
        } finally {
            locker.Unlock(organizationId);
        }
    }

    @Override
    public void saveOrganization(JSONObject jOrganization) throws Exception {
        // getString throws if the record has no id. An id without the "og_" prefix returns without
        // error, so such records are never rewritten here.
        String id = jOrganization.getString("id");
        if (!id.startsWith("og_")) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(id, jOrganization.toString());
    }

    @Override
    public void deleteOrganization(String organizationId, String userId) throws Exception {
        locker.Lock(organizationId);
        try {
            JSONObject jOrganization = getOrganization(organizationId);
            if (jOrganization == null) return;

            // The entry is removed using the key rebuilt from pos and createTime. The record is
            // then kept but flagged with the deletion time and user, so getOrganization with the
            // default check returns null for it afterwards.
            String parentId = jOrganization.optString("parentId");
            long createTime = jOrganization.optLong("createTime");
            if (parentId != null) {
                SortListObject sobj = new SortListObject();
                sobj.setObjid(organizationId);
                sobj.setKey(getPosKeyRevertTime(jOrganization.optInt("pos"), createTime));
                getChildren(parentId).delete(sobj);

                jOrganization.put("isDeleted", true);
                jOrganization.put("deleteTime", String.valueOf(System.currentTimeMillis()));
                jOrganization.put("deleteUserId", userId);

                pigeon.getFlexObjectFactory().saveContent(organizationId, jOrganization.toString());

                // The id is then passed to the recycle service with fixed arguments.
                IsoneModulesEngine.recycleService.add2RecycleList(organizationId, "head_merchant", "recycle_1006");
            }
        } finally {
            locker.Unlock(organizationId);
        }
    }

    @Override
    public String getNewId() throws Exception {
        // New ids carry the "og_" prefix, which saveOrganization requires before it writes.
        return "og_" + pigeon.getIdGenerator().getId("organization");
    }

    /**
     * The key joins a comparable string built from pos and one built from the time by the
     * reverting helper, with pos first and "_" between them.
     */
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        return CommonTools.getComparableString(pos, 5) + "_" +
                CommonTools.getRevertComparableString(dateTime, 11);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        // An empty id list returns at once without touching the store.
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        // Each blank content becomes a null entry when keepNull is set and is dropped otherwise.
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull)
                    result.add(null);
                continue;
            }
            JSONObject jObj = new JSONObject(s);
            result.add(jObj);
        }
        return result;
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        // The sort entries are reduced to ids and loaded in one batch through getListDataByIds.
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public boolean setTemplate2Organization(String organizationId, String templateId, String styleId) throws Exception {
        locker.Lock(organizationId);
        try {
            if (StringUtils.isBlank(organizationId)) return false;
            JSONObject jOrganization = getOrganization(organizationId);
            if (jOrganization == null) return false;

            // A new object replaces any earlier templateInfo as a whole.
            JSONObject jTemplate = new JSONObject();
            jTemplate.put("templateId", templateId);
            jTemplate.put("styleId", styleId);

            jOrganization.put("templateInfo", jTemplate);

            this.saveOrganization(jOrganization);

            return true;
        } finally {
            locker.Unlock(organizationId);
        }
    }

    @Override
    public JSONObject getTemplateByOrganizationId(String organizationId) throws Exception {
        JSONObject jOrganization = getOrganization(organizationId);
        return getTemplateByOrganization(jOrganization);
    }

    @Override
    public JSONObject getTemplateByOrganization(JSONObject jOrganization) throws Exception {
        // Null is returned at each gap: no record, no id, no templateInfo, or a blank templateId
        // or styleId. Only a complete pair reaches the template service.
        if (jOrganization == null) return null;

        String organizationId = jOrganization.optString("id");
        if (StringUtils.isBlank(organizationId)) return null;

        JSONObject jTemplateInfo = jOrganization.optJSONObject("templateInfo");
        if (jTemplateInfo == null) return null;

        String templateId = jTemplateInfo.optString("templateId");
        String styleId = jTemplateInfo.optString("styleId");

        if (StringUtils.isBlank(templateId) || StringUtils.isBlank(styleId)) return null;

        return IsoneModulesEngine.templateService.getTemplate(templateId, styleId);
    }

    @Override
    public boolean isExistChildren(String organizationId) throws Exception {
        ISortList isList = getChildren(organizationId);

        // The answer comes from the list size alone, without loading any child records.
        long size = isList.getSize();
        if (size > 0) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public boolean updateOrganizationWorkspaceRange(String organizationId, String rangeSetId) throws Exception {
        // A missing or deleted organization returns false; otherwise the range set id is stored
        // and saved under the lock.
        locker.Lock(organizationId);
        try {
            JSONObject jOrganization = getOrganization(organizationId);
            if (jOrganization == null) return false;

            jOrganization.put("workspaceRangeSetId", rangeSetId);
            this.saveOrganization(jOrganization);
            return true;
        } finally {
            locker.Unlock(organizationId);
        }
    }

    @Override
    public boolean updateOrganizationInfoBusinessRange(String organizationId, String rangeSetId) throws Exception {
        // This follows the same locked read-modify-write as the workspace range update, storing
        // infoBusinessRangeSetId instead.
        locker.Lock(organizationId);
        try {
            JSONObject jOrganization = getOrganization(organizationId);
            if (jOrganization == null) return false;
            jOrganization.put("infoBusinessRangeSetId", rangeSetId);
            this.saveOrganization(jOrganization);
            return true;
        } finally {
            locker.Unlock(organizationId);
        }
    }


}
