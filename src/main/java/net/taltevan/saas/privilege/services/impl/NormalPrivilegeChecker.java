package net.taltevan.saas.privilege.services.impl;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.saas.privilege.services.IPrivilegeChecker;
import net.taltevan.saas.privilege.services.IRoleAssignService;

/**
 * Every check in this class returns false whatever its arguments, so no user is granted any
 * privilege.
 */
public class NormalPrivilegeChecker implements IPrivilegeChecker {
    IRoleAssignService roleAssignService;

    public IRoleAssignService getRoleAssignService() {
        return roleAssignService;
    }

    public void setRoleAssignService(IRoleAssignService roleAssignService) {
        this.roleAssignService = roleAssignService;
    }


    @Override
    public boolean hasPrivilege(String actionGroupId, String appId, String userId, String merchantId, HttpServletRequest request) throws Exception {
        // 先禁用所有权限
        return false;
    }

    @Override
    public boolean hasStockPrivilege(String ruleName, String appId, String userId, String merchantId, HttpServletRequest request) throws Exception {
        return false;
    }

    @Override
    public boolean hasUrlPrivilege(String url, String userId, String merchantId, HttpServletRequest request) throws Exception {
        return false;
    }
}
