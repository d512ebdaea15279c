/*
 * Decides privileges by collecting the action group ids a user holds in a merchant. It uses the
 * user-group and role services read from SaasPrivilegeEngine's static fields and the role-assign
 * service injected here. The id, rule-name and URL checks all reuse that collecting step. The URL
 * check first asks the action-group service which groups cover the URL.
 */
package net.taltevan.saas.privilege.services.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.saas.SaasPrivilegeEngine;
import net.taltevan.saas.privilege.bean.ActionGroup;
import net.taltevan.saas.privilege.services.IPrivilegeChecker;
import net.taltevan.saas.privilege.services.IRoleAssignService;

/**
 * A user holds the action groups of the roles assigned to his user groups (and their ancestors)
 * in the merchant. Holding an app's "_all" group grants every action group of that app.
 */
public class NormalPrivilegeChecker implements IPrivilegeChecker {
    IRoleAssignService roleAssignService;

    public IRoleAssignService getRoleAssignService() {
        return roleAssignService;
    }

    public void setRoleAssignService(IRoleAssignService roleAssignService) {
        this.roleAssignService = roleAssignService;
    }

    /**
     * user -> user groups -> roles -> action group ids
     */
    Set<String> getActionGroupIdsOfUser(String userId, String merchantId) throws Exception {
        // The set merges ids across all groups and roles, so an id reached through several roles
        // appears once. Nothing is cached, and each check reads all the links again.
        Set<String> result = new HashSet<String>();
        for (String userGroupId : SaasPrivilegeEngine.saasUserGroupService.getEffectiveUserGroupIdsOfUser(userId, merchantId)) {
            for (String roleId : roleAssignService.getRolesOfUserGroup(merchantId, userGroupId)) {
                result.addAll(SaasPrivilegeEngine.roleService.getActionGroupsOfRole(roleId));
            }
        }
        return result;
    }

    /**
     * Passes when the user holds the id itself or the app's "_all" id; for example, holding
     * "shop_all" grants "shop_edit".
     */
    @Override
    public boolean hasPrivilege(String actionGroupId, String appId, String userId, String merchantId, HttpServletRequest request) throws Exception {
        Set<String> actionGroupIds = getActionGroupIdsOfUser(userId, merchantId);
        return actionGroupIds.contains(actionGroupId) || actionGroupIds.contains(appId + "_all");
    }

    @Override
    public boolean hasStockPrivilege(String ruleName, String appId, String userId, String merchantId, HttpServletRequest request) throws Exception {
        // stock action group ids are appId + "_" + the rule id of the app's meta.json
        return hasPrivilege(appId + "_" + ruleName, appId, userId, merchantId, request);
    }

    /**
     * A URL that no group covers is denied. For each candidate, the app's "_all" id grants at
     * once. Otherwise the user must hold that exact group and one of its patterns must match the
     * whole url, so a held group whose patterns all miss, or that has no patterns, grants nothing.
     */
    @Override
    public boolean hasUrlPrivilege(String url, String userId, String merchantId, HttpServletRequest request) throws Exception {
        List<ActionGroup> actionGroups = SaasPrivilegeEngine.actionGroupService.searchActionGroupByUrl(merchantId, url);
        if (actionGroups.isEmpty()) {
            return false;
        }
        Set<String> actionGroupIds = getActionGroupIdsOfUser(userId, merchantId);
        for (ActionGroup ag : actionGroups) {
            if (actionGroupIds.contains(ag.getAppId() + "_all")) {
                return true;
            }
            if (!actionGroupIds.contains(ag.getId()) || ag.getUrlSpec() == null) {
                continue;
            }
            for (String pattern : ag.getUrlSpec()) {
                if (Pattern.matches(pattern, url)) {
                    return true;
                }
            }
        }
        return false;
    }
}
