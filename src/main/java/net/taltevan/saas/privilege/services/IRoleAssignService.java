/*
 * Declares the many-to-many link between user groups and roles within a merchant, readable from
 * either side.
 */
package net.taltevan.saas.privilege.services;

import java.util.List;

public interface IRoleAssignService {

    /**
     * 赋予某个角色组中的某个角色
     */
    public void assignUserGroupToRole(String merchantId, String userGroupId, String roleId) throws Exception;

    /**
     * 删除某个角色组中的某个角色
     */
    public void removeUserGroupFromRole(String merchantId, String userGroupId, String roleId) throws Exception;

    /**
     * Both lookups return ids, not loaded objects.
     */
    public List<String> getUserGroupsOfRole(String merchantId, String roleId) throws Exception;

    public List<String> getRolesOfUserGroup(String merchantId, String userGroupId) throws Exception;
}
