/*
 * Declares access to each role's privilege set, a JSON object whose privileges are keyed by an id
 * built from column, module and action ids. Methods taking a jRolePrivilege work on an object
 * already in memory. A caller loads it with getRolePrivilege and persists changes with
 * saveRolePrivilege.
 */
package net.taltevan.isone.modules.role;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IRolePrivilegeService {
    public ISortList getList(String roleId) throws Exception;

    public List<JSONObject> getRolePrivilegeList(String roleId) throws Exception;

    /**
     * 根据columnId,moduleId,actionId获得权限列表
     */
    public List<JSONObject> getRolePrivileges(List<JSONObject> rolePrivileges, String columnId, String moduleId, String actionId) throws Exception;

    /**
     * 根据columnId,moduleId,actionId获得权限编号privilegeId
     */
    public String getPrivilegeId(String columnId, String moduleId, String actionId) throws Exception;

    public JSONObject getRolePrivilege(String roleId) throws Exception;

    /**
     * Persists the whole privilege object for the role, replacing what was stored; add and remove
     * calls change nothing in storage until this runs.
     */
    public void saveRolePrivilege(String roleId, JSONObject jRolePrivilege) throws Exception;

    /**
     * 为一个角色增加一个权限
     */
    public void addPrivilege(JSONObject jRolePrivilege, JSONObject jPrivilege) throws Exception;

    /**
     * 从某个角色中删除一个权限
     */
    public void removePrivilege(JSONObject jRolePrivilege, String privilegeId) throws Exception;

    /**
     * 从某个角色中删除某模块的所有权限
     */
    public void removeAllModulePrivileges(JSONObject jRolePrivilege, String columnId, String moduleId) throws Exception;

    /**
     * 获取JSONObject{privilegeId=>jPrivilege{String columnId,String moduleId,String actionId}}
     */
    public JSONObject getAllPrivileges(JSONObject jRolePrivilege) throws Exception;

    /**
     * Loads the role's stored privilege object and returns its privileges map, the same result as
     * the JSONObject overload.
     */
    public JSONObject getAllPrivileges(String roleId) throws Exception;

    /**
     * 获取多个角色的所有权限(按角色编号分别返回)
     */
    public JSONObject getAllPrivilegesByRoleIds(List<String> roleIds) throws Exception;

    /**
     * 判断在栏目中某模块是否具有superAction权限
     */
    public boolean isExistSuperAction(JSONObject jRolePrivilege, String columnId, String moduleId) throws Exception;
}
