/*
 * Serves as a global registry for the privilege and user-group services. Each setter writes a
 * static field, so once the setters run on any one instance, other code reads the services
 * straight from the class. NormalPrivilegeChecker does this with the user-group, role and
 * action-group services. A field stays null until its setter has run.
 */
package net.taltevan.saas;

import net.taltevan.saas.privilege.services.IActionGroupService;
import net.taltevan.saas.privilege.services.IPrivilegeChecker;
import net.taltevan.saas.privilege.services.IRoleAssignService;
import net.taltevan.saas.privilege.services.IRoleService;
import net.taltevan.saas.usergroup.service.ISaasUserGroupService;
import net.taltevan.saas.usergroup.service.ISaasUserMerchantService;

public class SaasPrivilegeEngine {
    /**
     * 所有service list 全局提供
     */
    public static ISaasUserMerchantService saasUserMerchantService;
    public static ISaasUserGroupService saasUserGroupService;
    public static IActionGroupService actionGroupService;
    public static IRoleService roleService;
    public static IRoleAssignService roleAssignService;
    public static IPrivilegeChecker privilegeChecker;


    /**
     * Getters read the static fields, so every instance returns the same services.
     */
    public ISaasUserMerchantService getSaasUserMerchantService() {
        return saasUserMerchantService;
    }

    /**
     * Calling a setter swaps the service for all callers at once, including instances created
     * earlier.
     */
    public void setSaasUserMerchantService(ISaasUserMerchantService saasUserMerchantService) {
        SaasPrivilegeEngine.saasUserMerchantService = saasUserMerchantService;
    }

    public ISaasUserGroupService getSaasUserGroupService() {
        return saasUserGroupService;
    }

    public void setSaasUserGroupService(ISaasUserGroupService saasUserGroupService) {
        SaasPrivilegeEngine.saasUserGroupService = saasUserGroupService;
    }

    public IActionGroupService getActionGroupService() {
        return actionGroupService;
    }

    public void setActionGroupService(IActionGroupService actionGroupService) {
        SaasPrivilegeEngine.actionGroupService = actionGroupService;
    }

    public IRoleService getRoleService() {
        return roleService;
    }

    public void setRoleService(IRoleService roleService) {
        SaasPrivilegeEngine.roleService = roleService;
    }

    public IRoleAssignService getRoleAssignService() {
        return roleAssignService;
    }

    public void setRoleAssignService(IRoleAssignService roleAssignService) {
        SaasPrivilegeEngine.roleAssignService = roleAssignService;
    }

    public IPrivilegeChecker getPrivilegeChecker() {
        return privilegeChecker;
    }

    public void setPrivilegeChecker(IPrivilegeChecker privilegeChecker) {
        SaasPrivilegeEngine.privilegeChecker = privilegeChecker;
    }
}
