/*
 * Keeps one JSON record per role, stored under roleId_RolePrivileges. Its privileges member maps a
 * privilege id of the form columnId_moduleId_actionId to a privilege object. The add, remove and
 * removeAllModulePrivileges methods only change a record passed in, so a caller loads it with
 * getRolePrivilege, edits it, and writes it back with saveRolePrivilege. getAllPrivilegesByRoleIds
 * fetches many records in one batch and returns each role's privilege map keyed by role id.
 */
package net.taltevan.isone.modules.role.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.role.IRolePrivilegeService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalRolePrivilegeService implements IRolePrivilegeService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Storage key for a role's privilege record: role_7 becomes role_7_RolePrivileges.
     */
    public String getId(String roleId) throws Exception {
        return roleId + "_RolePrivileges";
    }

    @Override
    public String getPrivilegeId(String columnId, String moduleId, String actionId) throws Exception {
        // Joins the three ids with underscores: column c1, module news and action edit give
        // c1_news_edit. Add, remove and the superAction check all look privileges up by this id.
        return columnId + "_" + moduleId + "_" + actionId;
    }

    @Override
    public void saveRolePrivilege(String roleId, JSONObject jRolePrivilege) throws Exception {
        String id = getId(roleId);
        pigeon.getFlexObjectFactory().saveContent(id, jRolePrivilege.toString());
    }

    /**
     * 向一个角色添加一条权限信息
     * 必须包含columnId ,moduleId ,actionId 三个属性
     */
    @Override
    public void addPrivilege(JSONObject jRolePrivilege, JSONObject jPrivilege) throws Exception {
        if (jPrivilege == null) return;
        //有的角色权限其中列表为空
        JSONObject privileges = getAllPrivileges(jRolePrivilege);
        // A record without a privileges member gets an empty one attached, even if the privilege
        // below turns out to be invalid and is not added.
        if (privileges == null) {
            privileges = new JSONObject();
            jRolePrivilege.put("privileges", privileges);
        }

        String cid = jPrivilege.optString("columnId");
        String mid = jPrivilege.optString("moduleId");
        String aid = jPrivilege.optString("actionId");
        // A privilege missing any of the three ids is ignored without error.
        if (StringUtils.isBlank(cid) || StringUtils.isBlank(mid) || StringUtils.isBlank(aid)) return;

        String privilegeId = getPrivilegeId(cid, mid, aid);

        //检验权限是否存在
        JSONObject tempPrivilege = privileges.optJSONObject(privilegeId);
        // An existing entry with the same id is kept unchanged, so adding twice does nothing and
        // the later fields are not merged.
        if (tempPrivilege != null) return;

        // The computed id is also written into the passed jPrivilege, so the caller's object is
        // changed.
        jPrivilege.put("id", privilegeId);
        privileges.put(privilegeId, jPrivilege);
    }

    /**
     * 从一个角色删除一个权限
     */
    @Override
    public void removePrivilege(JSONObject jRolePrivilege, String privilegeId) throws Exception {
        if (jRolePrivilege == null) return;
        JSONObject privileges = getAllPrivileges(jRolePrivilege);
        if (privileges == null) return;
        // Removing an id that is not present leaves the map unchanged.
        privileges.remove(privilegeId);
    }

    /**
     * 删除某个角色中，针对某个栏目下某模块的所有权限
     */
    @Override
    public void removeAllModulePrivileges(JSONObject jRolePrivilege, String columnId, String moduleId) throws Exception {
        if (jRolePrivilege == null) return;
        JSONObject privileges = getAllPrivileges(jRolePrivilege);
        if (privileges == null) return;
        // Only action ids listed by the module service for moduleId are removed; privileges for
        // this column and module with any other action id stay.
        List<JSONObject> actions = IsoneBaseEngine.moduleService.getActions(moduleId);
        for (JSONObject jActions : actions) {
            String actionId = jActions.optString("actionId");
            String privilegeId = getPrivilegeId(columnId, moduleId, actionId);
            privileges.remove(privilegeId);
        }
    }

    @Override
    public JSONObject getRolePrivilege(String roleId) throws Exception {
        String id = getId(roleId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // A missing or blank record gives null, and getAllPrivileges(roleId) then also returns
        // null.
        if (StringUtils.isBlank(s)) return null;
        return new JSONObject(s);
    }

    /**
     * 此方法直接返回权限列表
     */
    @Override
    public JSONObject getAllPrivileges(JSONObject jRolePrivilege) throws Exception {
        if (jRolePrivilege == null) return null;
        // Returns the privileges member held inside jRolePrivilege itself, so changes made through
        // it land in that record; addPrivilege relies on this.
        return jRolePrivilege.optJSONObject("privileges");
    }

    /**
     * 此方法直接返回权限列表
     */
    @Override
    public JSONObject getAllPrivileges(String roleId) throws Exception {
        JSONObject jRolePrivilege = getRolePrivilege(roleId);
        return getAllPrivileges(jRolePrivilege);
    }


    public String addRolePrivilege(JSONObject jRolePrivilege) throws Exception {
        return null;
    }

    public void deleteRolePrivilege(String id) throws Exception {
        return;
    }

    public void updateRolePrivilege(JSONObject jRolePrivilege) throws Exception {
        return;
    }

    @Override
    public ISortList getList(String roleId) throws Exception {
        return null;
    }

    /**
     * 此方法不实现，请勿引用
     */
    @Override
    public List<JSONObject> getRolePrivilegeList(String roleId) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        JSONObject privileges = getAllPrivileges(roleId);
        if (privileges == null) return result;
        Map priMap = privileges.getObjectMap();

        for (Iterator<Map.Entry<String, String>> it = priMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
        }
        return result;
    }


    /**
     * 从权限列表中取出与columnId,moduleId,actionId相符的权限
     */
    @Override
    public List<JSONObject> getRolePrivileges(List<JSONObject> rolePrivileges, String columnId, String moduleId, String actionId) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        for (int i = 0; i < rolePrivileges.size(); i++) {
            JSONObject rolePrivilege = rolePrivileges.get(i);
            String cid = rolePrivilege.optString("columnId");
            String mid = rolePrivilege.optString("moduleId");
            String aid = rolePrivilege.optString("actionId");
            // A privilege matches only when all three ids are exactly equal; matches keep the
            // input order.
            if (cid.equals(columnId) && mid.equals(moduleId) && aid.equals(actionId)) {
                result.add(rolePrivilege);
            }
        }
        return result;
    }

    /**
     * 获取多个角色的所有权限(按角色编号分别返回)
     */
    @Override
    public JSONObject getAllPrivilegesByRoleIds(List<String> roleIds) throws Exception {
        JSONObject result = new JSONObject();
        // Null or empty roleIds give an empty object without touching storage.
        if (roleIds == null || roleIds.size() == 0) return result;
        List<String> privilegeIds = new Vector<String>();
        for (String roleId : roleIds)
            privilegeIds.add(getId(roleId));
        // Content i is paired with roleIds.get(i), so this relies on getContents returning
        // contents in the order of the requested ids.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(privilegeIds);
        for (int i = 0; i < lists.size(); i++) {
            String s = lists.get(i);
            // Roles with no stored record or no privileges member are left out of the result
            // rather than mapped to null.
            if (StringUtils.isNotBlank(s)) {
                JSONObject jRolePrivilege = new JSONObject(s);
                JSONObject jPrivilege = getAllPrivileges(jRolePrivilege);
                if (jPrivilege != null) {
                    result.put(roleIds.get(i), jPrivilege);
                }
            }
        }
        return result;
    }

    /**
     * 在指定某个栏目columnId下的某个模块moduleId是否拥有superAction权限
     */
    @Override
    public boolean isExistSuperAction(JSONObject jRolePrivilege, String columnId, String moduleId) throws Exception {
        // For column c1 and module news this looks up c1_news_superAction; only whether the entry
        // exists counts.
        String superActionId = getPrivilegeId(columnId, moduleId, "superAction");
        JSONObject jAllPrivileges = getAllPrivileges(jRolePrivilege);
        if (jAllPrivileges != null) {
            JSONObject jPrivilege = jAllPrivileges.optJSONObject(superActionId);
            if (jPrivilege != null) {
                return true;
            }
        }
        return false;
    }
}
