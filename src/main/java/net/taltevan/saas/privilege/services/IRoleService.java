/*
 * Declares role storage and sharing. A role can belong to one merchant, be published as public, or
 * be imported by another merchant, and each role links to a set of action groups.
 */
package net.taltevan.saas.privilege.services;

import java.util.List;

import net.taltevan.saas.privilege.bean.Role;

public interface IRoleService {

    public String addRole(Role role) throws Exception;

    public void updateRole(Role role) throws Exception;

    public void deleteRole(String roleId) throws Exception;

    public Role getRole(String roleId) throws Exception;


    /**
     * The list methods page by a start offset and a count, and each kind of list has a matching
     * count method that gives its total.
     */
    public List<Role> getPublicRoles(int start, int count) throws Exception;

    public List<Role> getPrivateRoles(String merchantId, int start, int count) throws Exception;

    public List<Role> getImportedRoles(String merchantId, int start, int count) throws Exception;

    public long getPublicRolesCount() throws Exception;

    public long getPrivateRolesCount(String merchantId) throws Exception;

    public long getImportedRolesCount(String merchantId) throws Exception;


    /**
     * 导入其他商户的角色
     */
    public void importRole(String merchantId, String roleId) throws Exception;

    /**
     * 移除用户导入的角色
     */
    public void removeImportedRole(String merchantId, String roleId) throws Exception;

    /**
     * 设置公共角色
     */
    public void publishRole(String roleId) throws Exception;

    /**
     * 删除公共角色
     */
    public void deleteFromPublicRole(String roleId) throws Exception;

    /**
     * 将一个应用功能增加到角色
     */
    public void addActionGroupToRole(String roleId, String actionGroupId) throws Exception;

    /**
     * 将一个应用功能从角色中删除
     */
    public void removeActionGroupFromRole(String roleId, String actionGroupId) throws Exception;


    /**
     * These two read the link between roles and action groups from either side, as ids.
     */
    public List<String> getActionGroupsOfRole(String roleId) throws Exception;

    public List<String> getRolesOfActionGroup(String actionGroupId) throws Exception;
}
