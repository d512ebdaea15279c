/*
 * Stores each role as a JSON string in the flex object store under a role_ prefixed id and files
 * the id in a sorted list named Roles_ plus the role type. Adding writes the list entry before the
 * content. Deleting removes the list entry found through the stored roleType, then clears the
 * content. getRoleList prunes list entries whose content is gone as it reads them.
 */
package net.taltevan.isone.modules.role.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.role.IRoleService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalRoleService implements IRoleService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String addRole(JSONObject jRole, String roleType) throws Exception {
        String id = jRole.optString("id");
        // A blank id or "0" requests a generated id; any other id is kept, so re-adding with an
        // existing id overwrites that role's content.
        if (StringUtils.isBlank(id) || id.equals("0")) {
            id = getNewId();
        }

        // roleType is written into jRole, since deleteRole reads "roleType" with getString
        // to find the list the entry was added to.
        jRole.put("id", id);
        jRole.put("roleType", roleType);

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        // List entries share one fixed key, and deleteRole rebuilds the same key to match the
        // entry.
        getList(roleType).add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, jRole.toString());
        return id;
    }

    @Override
    public void deleteRole(String id) throws Exception {
        JSONObject jObj = getRole(id);
        if (jObj == null) return;

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        // getString fails when roleType is absent, so the stored role must keep the roleType that
        // addRole wrote.
        getList(jObj.getString("roleType")).delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    @Override
    public void updateRole(JSONObject jRole) throws Exception {
        // Rewrites only the content; the role stays in the list it was first added to, even if its
        // roleType changes.
        String id = jRole.optString("id");
        pigeon.getFlexObjectFactory().saveContent(id, jRole.toString());
    }

    @Override
    public JSONObject getRole(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) return null;
        return new JSONObject(s);
    }

    @Override
    public ISortList getList(String roleType) throws Exception {
        String listName = "Roles_" + roleType;
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * 获取角色列表，同时从列表中删除已无内容的无效项
     */
    @Override
    public List<JSONObject> getRoleList(String roleType) throws Exception {
        ISortList slist = getList(roleType);
        // Reads the whole list, from 0 up to its current size.
        List<SortListObject> lst = slist.getRange(0, (int) slist.getSize());
        Vector<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lst) {
            String id = sobj.getObjid();
            JSONObject jObj = getRole(id);
            if (jObj == null) {
                // Entries whose role content is gone are deleted from the list during the read, so
                // listing also changes the stored index.
                slist.delete(sobj);
                continue;
            }
            result.add(jObj);
        }
        return result;
    }


    public String getNewId() throws Exception {
        String id = "role_" + pigeon.getIdGenerator().getId("Role");
        return id;
    }

    /**
     * 通过ID直接获得角色列表
     *
     * @param keepNull 是否保留空数值(保证ID与角色列表一一对应)
     */
    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty id list returns at once without a storage call.
        if(ids.size()==0) return result;
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull, ids a, b and c where b has no content give [A, null, C]; without
                // it they give [A, C] and positions no longer match ids.
                if (keepNull)
                    result.add(null);
                continue;
            }
            JSONObject obj = new JSONObject(s);
            result.add(obj);
        }
        return result;
    }
}
