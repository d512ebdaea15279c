/*
 * Stores the link between user groups and roles twice in the pigeon engine's sorted lists, once
 * keyed by role and once keyed by user group, so either side can be listed directly. Assign and
 * remove each write both lists to keep them mirrored. Both keys include the merchant id, so the
 * same role id is linked separately in each merchant.
 */
package net.taltevan.saas.privilege.services.impl;

import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.saas.privilege.services.IRoleAssignService;

public class NormalRoleAssignService implements IRoleAssignService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Key example: merchant m1 and role r3 give "role2usergroups_m1_r3", and user group g2 gives
     * "usergroup2roles_m1_g2".
     */
    ISortList getRoleUserGroupList(String merchantId, String roleId) throws Exception {
        return pigeon.getListFactory().getList("role2usergroups_" + merchantId + "_" + roleId, true);
    }

    ISortList getUserGroupRoleList(String merchantId, String userGroupId) throws Exception {
        return pigeon.getListFactory().getList("usergroup2roles_" + merchantId + "_" + userGroupId, true);
    }

    @Override
    public void assignUserGroupToRole(String merchantId, String userGroupId, String roleId) throws Exception {
        getRoleUserGroupList(merchantId, roleId).add(new SortListObject(userGroupId, userGroupId));
        getUserGroupRoleList(merchantId, userGroupId).add(new SortListObject(roleId, roleId));
    }

    @Override
    public void removeUserGroupFromRole(String merchantId, String userGroupId, String roleId) throws Exception {
        getRoleUserGroupList(merchantId, roleId).delete(new SortListObject(userGroupId, userGroupId));
        getUserGroupRoleList(merchantId, userGroupId).delete(new SortListObject(roleId, roleId));
    }

    /**
     * Reads the list over the range 0 to -1 and takes the id of each entry.
     */
    @Override
    public List<String> getUserGroupsOfRole(String merchantId, String roleId) throws Exception {
        return Util.getIds(getRoleUserGroupList(merchantId, roleId).getRange(0, -1));
    }

    @Override
    public List<String> getRolesOfUserGroup(String merchantId, String userGroupId) throws Exception {
        return Util.getIds(getUserGroupRoleList(merchantId, userGroupId).getRange(0, -1));
    }
}
