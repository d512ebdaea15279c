/*
 * Checks the SaaS privilege chain from a user through user groups and roles to action groups, and
 * the recycle bin of SaaS merchants. Each test creates its own merchant, user, groups and roles
 * under unique ids, so runs and tests do not share grants. The privilege tests grant a role, ask
 * SaasPrivilegeEngine.privilegeChecker, then undo the grant by unassigning or deleting the role
 * and ask again. The last test works only through IsoneModulesEngine.saasMerchantService.
 */
package net.taltevan.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.saasMerchant.ISaasMerchantService;
import net.taltevan.isone.modules.saasMerchant.bean.SaasMerchant;
import net.taltevan.saas.privilege.bean.Role;
import net.taltevan.saas.privilege.services.IPrivilegeChecker;
import net.taltevan.saas.usergroup.bean.SaasUserGroup;

import org.junit.BeforeClass;
import org.junit.Test;

/** SaaS privileges, user -> user groups -> roles -> action groups, and the SaaS merchants' recycle bin. */
public class SaasPrivilegeJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Called only for its side effect: the program context is started once before any test
        // uses the engines' services.
        ProgramContext.get();
    }

    /**
     * The caller reads the group's id through getId after addUserGroup, so this relies on
     * addUserGroup setting the id on the group it was passed.
     */
    private static SaasUserGroup addGroup(String merchantId, String parentId) throws Exception {
        SaasUserGroup group = new SaasUserGroup();
        group.setMerchantId(merchantId);
        group.setParentId(parentId);
        SaasPrivilegeEngine.saasUserGroupService.addUserGroup(group);
        return group;
    }

    // a role assigned to the parent of the user's group grants its action groups, an app's "_all" group all of
    // that app, in that merchant only, until the role is taken from the group
    @Test
    public void privilegeThroughRoleOfUserGroup() throws Exception {
        String merchantId = ShopFixture.unique("m_saas");
        String userId = ShopFixture.unique("u_saas");
        // The user joins the child group, but the role goes to its parent, so the grant must reach
        // the user through the parent.
        SaasUserGroup parent = addGroup(merchantId, null);
        SaasUserGroup group = addGroup(merchantId, parent.getId());
        SaasPrivilegeEngine.saasUserGroupService.addUser2UserGroup(userId, merchantId, group.getId());
        Role role = new Role();
        role.setCreatorMerchantId(merchantId);
        String roleId = SaasPrivilegeEngine.roleService.addRole(role);
        // Action group ids are an app name, an underscore and an action; reports_all stands for
        // every action of reports.
        SaasPrivilegeEngine.roleService.addActionGroupToRole(roleId, "orders_edit");
        SaasPrivilegeEngine.roleService.addActionGroupToRole(roleId, "reports_all");
        SaasPrivilegeEngine.roleAssignService.assignUserGroupToRole(merchantId, parent.getId(), roleId);
        IPrivilegeChecker checker = SaasPrivilegeEngine.privilegeChecker;

        // edit on orders is granted through orders_edit, while delete is not, because only that
        // one action group was added.
        assertTrue(checker.hasStockPrivilege("edit", "orders", userId, merchantId, null));
        assertFalse(checker.hasStockPrivilege("delete", "orders", userId, merchantId, null));
        // reports_export has no action group of its own and is granted through reports_all.
        assertTrue(checker.hasPrivilege("reports_export", "reports", userId, merchantId, null));
        // Another user, or the same user in another merchant, gets nothing.
        assertFalse(checker.hasStockPrivilege("edit", "orders", ShopFixture.unique("u_saas"), merchantId, null));
        assertFalse(checker.hasStockPrivilege("edit", "orders", userId, ShopFixture.unique("m_saas"), null));

        // Taking the role from the parent group revokes the privilege at once.
        SaasPrivilegeEngine.roleAssignService.removeUserGroupFromRole(merchantId, parent.getId(), roleId);
        assertFalse(checker.hasStockPrivilege("edit", "orders", userId, merchantId, null));
    }

    // a deleted role grants nothing more: its action groups, its user groups and its public entry go with it
    @Test
    public void deletedRoleGrantsNothing() throws Exception {
        String merchantId = ShopFixture.unique("m_saas");
        String userId = ShopFixture.unique("u_saas");
        SaasUserGroup group = addGroup(merchantId, null);
        SaasPrivilegeEngine.saasUserGroupService.addUser2UserGroup(userId, merchantId, group.getId());
        Role role = new Role();
        role.setCreatorMerchantId(merchantId);
        String roleId = SaasPrivilegeEngine.roleService.addRole(role);
        SaasPrivilegeEngine.roleService.addActionGroupToRole(roleId, "orders_edit");
        SaasPrivilegeEngine.roleAssignService.assignUserGroupToRole(merchantId, group.getId(), roleId);
        // The role is published before the count is read, so deleting it should lower the public
        // count by exactly one.
        SaasPrivilegeEngine.roleService.publishRole(roleId);
        long publicCount = SaasPrivilegeEngine.roleService.getPublicRolesCount();
        assertTrue(SaasPrivilegeEngine.privilegeChecker.hasStockPrivilege("edit", "orders", userId, merchantId, null));

        // After the delete, the checker refuses, the group lists no roles, orders_edit no longer
        // lists the role, and the public count drops by one.
        SaasPrivilegeEngine.roleService.deleteRole(roleId);
        assertFalse(SaasPrivilegeEngine.privilegeChecker.hasStockPrivilege("edit", "orders", userId, merchantId, null));
        assertTrue(SaasPrivilegeEngine.roleAssignService.getRolesOfUserGroup(merchantId, group.getId()).isEmpty());
        assertFalse(SaasPrivilegeEngine.roleService.getRolesOfActionGroup("orders_edit").contains(roleId));
        assertEquals(publicCount - 1, SaasPrivilegeEngine.roleService.getPublicRolesCount());
    }

    // a deleted SaaS merchant is counted in the recycle bin and no longer among the live ones
    @Test
    public void deletedSaasMerchantsCounted() throws Exception {
        ISaasMerchantService service = IsoneModulesEngine.saasMerchantService;
        String mid = ShopFixture.unique("m_saas");
        // Two SaaS merchants are added under the same id and only the second is deleted, so the
        // deleted count is 1 and the live count is 1.
        service.addSaasM(mid, new SaasMerchant());
        String deleted = service.addSaasM(mid, new SaasMerchant());
        service.deleteSaasM(mid, deleted);

        assertEquals(1, service.getDeletedSaasMCount(mid));
        // The deleted list read from offset 0 with a limit of -1 has as many entries as the
        // deleted count.
        assertEquals(service.getDeletedSaasMs(mid, 0, -1).size(), service.getDeletedSaasMCount(mid));
        assertEquals(1, service.getSaasMCount(mid));
    }
}
