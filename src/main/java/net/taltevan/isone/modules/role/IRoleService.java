/*
 * Declares storage of role records grouped by role type, together with the type codes and the ids
 * of the three built-in super roles that RoleUtil checks for.
 */
package net.taltevan.isone.modules.role;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IRoleService {
    /**
     * 系统级角色
     */
    public static final String ROLE_TYPE_SYS = "sys";
    /**
     * 平台商户角色(普通角色)
     */
    public static final String ROLE_TYPE_MERCHANTGRADE = "mg";
    /**
     * 组织机构角色(普通角色)
     */
    public static final String ROLE_TYPE_ORGANIZATION = "og";
    /**
     * 超级管理员角色
     */
    public static final String ROLE_SUPER_ADMIN = "role_superAdmin";
    /**
     * 超级平台商户角色
     */
    public static final String ROLE_SUPER_MERCHANT = "role_superMerchant";
    /**
     * 超级组织机构角色
     */
    public static final String ROLE_SUPER_ORGANIZATION = "role_superOrganization";

    /**
     * Returns the id under which the role was stored; roleType selects the list the role is filed
     * in.
     */
    public String addRole(JSONObject jRole, String roleType) throws Exception;

    public void deleteRole(String id) throws Exception;

    public void updateRole(JSONObject jRole) throws Exception;

    public JSONObject getRole(String id) throws Exception;

    public ISortList getList(String roleType) throws Exception;

    /**
     * Unlike getList, returns the role objects themselves rather than the list of ids.
     */
    public List<JSONObject> getRoleList(String roleType) throws Exception;

    /**
     * 通过一批ID获得角色列表
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

}
