/*
 * Stores SaaS roles as JSON objects under generated ids and indexes them in sorted id lists from
 * the Pigeon engine: private roles per creator merchant, imported roles per merchant, one public
 * list, and a pair of lists linking roles and action groups in both directions. Every list entry
 * is a SortListObject whose two fields are the same id. The paged readers turn a list back into
 * Role beans through Util and the flex object factory.
 */
package net.taltevan.saas.privilege.services.impl;

import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.saas.SaasPrivilegeEngine;
import net.taltevan.saas.privilege.bean.Role;
import net.taltevan.saas.privilege.services.IRoleService;

public class NormalRoleService implements IRoleService {

    /**
     * Supplies the list factory, id generator and flex object factory; setPigeon must run before
     * the other methods.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    ISortList getPrivateRoleList(String merchantId) throws Exception {
        return pigeon.getListFactory()
                .getList("privateRoles_" + merchantId, true);
    }

    ISortList getImportedRoleList(String merchantId) throws Exception {
        return pigeon.getListFactory()
                .getList("importedRoles_" + merchantId, true);
    }

    ISortList getPublicRoleList() throws Exception {
        return pigeon.getListFactory()
                .getList("publicRoles", true);
    }

    @Override
    public String addRole(Role role) throws Exception {
        // A generator value of 42 gives "saasrole_42", which carries the prefix getRole insists on
        // and is listed under "privateRoles_" plus the creator merchant id.
        String id = "saasrole_" + pigeon.getIdGenerator().getId("saasrole");
        role.setId(id);
        getPrivateRoleList(role.getCreatorMerchantId()).add(new SortListObject(id, id));
        pigeon.getFlexObjectFactory().addContent(id, Util.beanToJson(role));
        return id;
    }

    @Override
    public void updateRole(Role role) throws Exception {
        Role old = this.getRole(role.getId());
        if (old == null) {
            throw new Exception("no such role exists.");
        }
        // The creator merchant id is copied from the stored role, so an update cannot move the
        // role to another merchant; deleteRole relies on it to find the private list the role was
        // added to.
        role.setCreatorMerchantId(old.getCreatorMerchantId());
        pigeon.getFlexObjectFactory().saveBytes(role.getId(), Util.beanToJson(role));
    }

    @Override
    public void deleteRole(String roleId) throws Exception {
        // The role is loaded first because its creator merchant id names both the private list and
        // the merchant whose user group links are removed; an unknown id throws before anything
        // changes.
        Role role = getRole(roleId);
        if (role == null) {
            throw new Exception("no such role exists.");
        }
        getPrivateRoleList(role.getCreatorMerchantId()).delete(new SortListObject(role.getId(), role.getId()));
        // The role's action groups, its assignments to the creator merchant's user groups and its
        // public entry go with it, so that no user keeps the deleted role's privileges.
        for (String actionGroupId : getActionGroupsOfRole(roleId)) {
            // This also drops the role from that action group's reverse list.
            removeActionGroupFromRole(roleId, actionGroupId);
        }
        for (String userGroupId : SaasPrivilegeEngine.roleAssignService.getUserGroupsOfRole(role.getCreatorMerchantId(), roleId)) {
            SaasPrivilegeEngine.roleAssignService.removeUserGroupFromRole(role.getCreatorMerchantId(), userGroupId, roleId);
        }
        deleteFromPublicRole(roleId);
        // The stored object is cleared only after the list entries above are removed.
        pigeon.getFlexObjectFactory().saveBytes(role.getId(), null);
    }

    @Override
    public Role getRole(String roleId) throws Exception {
        // Ids without the "saasrole_" prefix are refused before storage is read; a null id ends
        // here in a NullPointerException.
        if (!roleId.startsWith("saasrole_")) {
            throw new Exception("not saas roleId.");
        }
        return (Role) Util.getObject(roleId, Role.class, pigeon.getFlexObjectFactory());
    }

    @Override
    public List<Role> getPublicRoles(int from, int num) throws Exception {
        return Util.getObjects(getPublicRoleList(), from, num, Role.class, pigeon.getFlexObjectFactory());
    }

    @Override
    public List<Role> getPrivateRoles(String merchantId, int from, int num) throws Exception {
        return Util.getObjects(getPrivateRoleList(merchantId), from, num, Role.class, pigeon.getFlexObjectFactory());
    }

    @Override
    public List<Role> getImportedRoles(String merchantId, int from, int num) throws Exception {
        return Util.getObjects(getImportedRoleList(merchantId), from, num, Role.class, pigeon.getFlexObjectFactory());
    }

    @Override
    public long getPublicRolesCount() throws Exception {
        return getPublicRoleList().getSize();
    }

    @Override
    public long getPrivateRolesCount(String merchantId) throws Exception {
        return getPrivateRoleList(merchantId).getSize();
    }

    @Override
    public long getImportedRolesCount(String merchantId) throws Exception {
        return getImportedRoleList(merchantId).getSize();
    }

    @Override
    public void importRole(String merchantId, String roleId) throws Exception {
        // Only the id enters the merchant's imported list; the role stays in its creator's private
        // list and is read from the same store.
        getImportedRoleList(merchantId).add(new SortListObject(roleId, roleId));
    }

    @Override
    public void removeImportedRole(String merchantId, String roleId) throws Exception {
        getImportedRoleList(merchantId).delete(new SortListObject(roleId, roleId));
    }

    @Override
    public void publishRole(String roleId) throws Exception {
        getPublicRoleList().add(new SortListObject(roleId, roleId));
    }

    @Override
    public void deleteFromPublicRole(String roleId) throws Exception {
        getPublicRoleList().delete(new SortListObject(roleId, roleId));
    }

    ISortList getRoleActionGroupList(String roleId) throws Exception {
        return pigeon.getListFactory()
                .getList("roleActions_" + roleId, true);
    }

    ISortList getActionGroupRoleList(String actionGroupId) throws Exception {
        // The key is "actionRoles" joined directly to the action group id, with no separator;
        // stored entries are found only under that exact form.
        return pigeon.getListFactory()
                .getList("actionRoles" + actionGroupId, true);
    }

    @Override
    public void addActionGroupToRole(String roleId, String actionGroupId) throws Exception {
        // Both directions are written so that getActionGroupsOfRole and getRolesOfActionGroup
        // agree; removeActionGroupFromRole deletes the same pair.
        getRoleActionGroupList(roleId).add(new SortListObject(actionGroupId, actionGroupId));
        getActionGroupRoleList(actionGroupId).add(new SortListObject(roleId, roleId));
    }

    @Override
    public void removeActionGroupFromRole(String roleId, String actionGroupId) throws Exception {
        getRoleActionGroupList(roleId).delete(new SortListObject(actionGroupId, actionGroupId));
        getActionGroupRoleList(actionGroupId).delete(new SortListObject(roleId, roleId));
    }

    @Override
    public List<String> getActionGroupsOfRole(String roleId) throws Exception {
        return Util.getIds(getRoleActionGroupList(roleId).getRange(0, -1));
    }

    @Override
    public List<String> getRolesOfActionGroup(String actionGroupId) throws Exception {
        return Util.getIds(getActionGroupRoleList(actionGroupId).getRange(0, -1));
    }
}
