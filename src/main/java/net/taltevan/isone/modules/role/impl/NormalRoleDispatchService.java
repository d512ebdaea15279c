/*
 * Stores each role dispatch as a JSON string in the flex object store under its id and indexes it
 * in two sorted lists. One list per object type, object id and merchant holds dispatch ids; a
 * reverse list per role and object type holds object ids. Adding writes the content, then the
 * forward list entry, then the reverse entry. Deleting reads the stored dispatch to learn its
 * roleId, objType, objId and mid, then undoes the same three steps.
 */
package net.taltevan.isone.modules.role.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.role.IRoleDispatchService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

//角色派发接口实现，objType="u"对应角色派发给用户，objType="ug"对应角色派发给用户组, objType="mg"对应角色派发给平台商户会员等级
public class NormalRoleDispatchService implements IRoleDispatchService {
    /**
     * Injected storage engine; every method here goes through it, so it must be set before any
     * call.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /*
    * 添加一个特定角色至objType对应objId下
    * 在一个列表中不允许添加已存在的角色  在外部处理
    */
    @Override
    public String addRoleDispatch(JSONObject jRoleDispatch, String objType, String objId, String mid) throws Exception {
        String id = jRoleDispatch.optString("id");
        // A blank id or "0" means a new dispatch, which gets a fresh rdch_ id; any other id is
        // reused, overwriting content already stored under it.
        if (StringUtils.isBlank(id) || id.equals("0")) {
            id = getNewId();
        }

        //写入派发编号
        jRoleDispatch.put("id", id);
        //写入需要加入角色的objId(用户或用户组)
        jRoleDispatch.put("objId", objId);
        //取出即将添加的角色ID
        String roleId = jRoleDispatch.optString("roleId");

        // Only id and objId are written in here; objType and mid must already be in jRoleDispatch,
        // because deleteRoleDispatch and RoleUtil read them from the stored content.
        pigeon.getFlexObjectFactory().saveContent(id, jRoleDispatch.toString());

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // Every entry gets the same fixed key; deleteRoleDispatch builds the identical id and key
        // pair to match the entry.
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        getList(objType, objId, mid).add(sobj);

        //将objId加入角色对应的对象列表
        add2RoleToObjectList(roleId, objType, objId);

        return id;
    }

    @Override
    public String addRoleDispatch(JSONObject jRoleDispatch, String objType, String mainColumnId, String gradeId, String mid) throws Exception {
        // Merchant-grade objects are addressed by joining the two ids: mainColumnId c1 and gradeId
        // g2 give objId c1_g2.
        return addRoleDispatch(jRoleDispatch, objType, mainColumnId + "_" + gradeId, mid);
    }

    public void deleteRoleDispatch(String id, String mainColumnId, String gradeId) throws Exception {
        //暂时不实现
    }

    @Override
    public void deleteRoleDispatch(String id) throws Exception {
        JSONObject jRoleDispatch = getRoleDispatch(id);
        // Unknown or already deleted ids are ignored, since the stored record is the only source
        // for which lists to remove from.
        if (jRoleDispatch == null) return;

        //取出角色ID、对象类型和对象ID
        String roleId = jRoleDispatch.optString("roleId");
        String objType = jRoleDispatch.optString("objType");
        String objId = jRoleDispatch.optString("objId");

        //从角色对应的对象列表中删除objId
        deleteFromRoleToObjectList(roleId, objType, objId);

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        getList(objType, objId, jRoleDispatch.optString("mid")).delete(sobj);
        // Content is cleared last by saving null, so getRoleDispatch then returns null for this
        // id.
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    @Override
    public JSONObject getRoleDispatch(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) return null;
        return new JSONObject(s);
    }

    //列表名: RoleDispatchs_objType_objId_merId
    @Override
    public ISortList getList(String objType, String objId, String merId) throws Exception {
        // For objType u, objId 42 and merId m1 the list name is RoleDispatchs_u_42_m1.
        String listName = "RoleDispatchs_" + objType + "_" + objId + "_" + merId;
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    @Override
    public ISortList getList(String objType, String mainColumnId, String gradeId, String merId) throws Exception {
        return getList(objType, mainColumnId + "_" + gradeId, merId);
    }

    /**
     * 获取对象在商户下的全部角色派发信息，内容为空的项以null占位
     */
    @Override
    public List<JSONObject> getRoleDispatchList(String objType, String objId, String merId) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        ISortList isList = getList(objType, objId, merId);
        // Ids are taken in list order and their contents fetched in one batch.
        List<SortListObject> lst = isList.getRange(0, -1);
        //获取objId名下的角色派发列表
        List<String> ids = Util.getIds(lst);
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // A null keeps the result aligned one to one with the ids in the list, so callers
                // must skip nulls.
                result.add(null);
                continue;
            }
            JSONObject obj = new JSONObject(s);
            result.add(obj);
        }
        return result;
    }


    @Override
    public List<JSONObject> getRoleDispatchList(String objType, String mainColumnId, String gradeId, String merId) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        ISortList isList = getList(objType, mainColumnId, gradeId, merId);
        List<SortListObject> lst = isList.getRange(0, -1);
        List<String> ids = Util.getIds(lst);
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                result.add(null);
                continue;
            }
            JSONObject obj = new JSONObject(s);
            result.add(obj);
        }
        return result;
    }


    public String getNewId() throws Exception {
        // Ids come from the generator's RoleDispatch counter with an rdch_ prefix.
        String id = "rdch_" + pigeon.getIdGenerator().getId("RoleDispatch");
        return id;
    }

    /**
     * 获得一个角色对应所有对象列表
     */
    @Override
    public ISortList getRole2ObjectList(String roleId, String objType) throws Exception {
        // Reverse index named Role2ObjectList_roleId_objType, holding object ids rather than
        // dispatch ids.
        String listName = "Role2ObjectList_" + roleId + "_" + objType;
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * 将objId加入角色对应的对象列表
     */
    private void add2RoleToObjectList(String roleId, String objType, String objId) throws Exception {
        // Any failure here is swallowed, so the dispatch stays saved even when the reverse list is
        // not updated.
        try {
            ISortList sortList = getRole2ObjectList(roleId, objType);
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            // The object id is both member and key, and deleteFromRoleToObjectList builds the same
            // pair to match it.
            sobj.setKey(objId);
            sortList.add(sobj);
        } catch (Exception e) {
            //nothing to do
        }

    }

    /**
     * 从角色对应的对象列表中删除objId
     */
    private void deleteFromRoleToObjectList(String roleId, String objType, String objId) throws Exception {
        try {
            ISortList sortList = getRole2ObjectList(roleId, objType);
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(objId);
            sortList.delete(sobj);
        } catch (Exception e) {
            //nothing to do
        }

    }
}
