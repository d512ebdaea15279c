/*
 * Decides whether a user may perform an action on a merchant-scoped column. Fixed user and
 * merchant ids and super merchant roles grant access at once; otherwise each role's stored
 * privileges are checked through getPrivilege along the column's ancestor path. The five-argument
 * check loads roles and privileges itself, while the seven-argument one takes them from the
 * caller.
 */
package net.taltevan.isone.modules.privilege.impl;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.role.RoleUtil;

import org.json.JSONObject;

public class MerchantPermissionChecker extends AbstractPermissionChecker {

    @Override
    public boolean check(String userId, String merchantId, String columnId, String moduleId, String actionId) throws Exception {

        if (userId.equals("u_0"))
            return true;
        if (actionId.equals("baseAction"))
            return true;
        if (merchantId.equals("m_100") && userId.equals("u_1"))
            return true;

        List<String> roleIds;
        // Roles under head_merchant are tested first, on their own; the all_merchant and
        // merchant-specific roles are gathered only if none of them is a super role.
        roleIds = RoleUtil.getMerchantRoles(userId, "head_merchant");

        if (RoleUtil.isSuperMerchantRole(roleIds))
            return true;

        // The head_merchant list is replaced here, so those roles take part only in the super-role
        // test above and not in the per-role loop.
        roleIds = RoleUtil.getMerchantRoles(userId, "all_merchant");
        roleIds.addAll(RoleUtil.getMerchantRoles(userId, merchantId));
        if (RoleUtil.isSuperMerchantRole(roleIds))
            return true;
        // 获取用户权限（键为角色id）
        JSONObject privileges = IsoneModulesEngine.rolePrivilegeService.getAllPrivilegesByRoleIds(roleIds);
        // 获取该栏目的父栏目路径
        List<JSONObject> columnParents = RoleUtil.getAllColumnParents(columnId, merchantId);
        for (String roleId : roleIds) {

            // A role missing from the map gives a null object, for which getPrivilege returns -1,
            // and the loop moves on to the next role.
            JSONObject jPrivilege = privileges.optJSONObject(roleId);
            // 先判断是否拥有superAction权限
            int state = getPrivilege(columnId, moduleId, "superAction", jPrivilege, columnParents);
            // Only state 1 grants; 0 or -1 falls through to the requested action, and a
            // superAction grant covers any actionId.
            if (state == 1)
                return true;
            state = getPrivilege(columnId, moduleId, actionId, jPrivilege, columnParents);
            if (state == 1)
                return true;
        }

        return false;
    }

    @Override
    public boolean check(String userId, String merchantId, String columnId, String moduleId, String actionId, List<String> roleIds, JSONObject rolePrivileges) throws Exception {

        // This form has no baseAction shortcut and no head_merchant lookup; it relies on the
        // supplied roleIds, and a null privilege map leaves only the shortcuts below able to
        // grant.
        if (userId.equals("u_0"))
            return true;
        if (merchantId.equals("m_100") && userId.equals("u_1"))
            return true;

        if (RoleUtil.isSuperMerchantRole(roleIds))
            return true;

        if (rolePrivileges == null)
            return false;
        // 获取该栏目的父栏目路径
        List<JSONObject> columnParents = RoleUtil.getAllColumnParents(columnId, merchantId);
        for (String roleId : roleIds) {

            JSONObject jPrivilege = rolePrivileges.optJSONObject(roleId);
            // 先判断是否拥有superAction权限
            int state = getPrivilege(columnId, moduleId, "superAction", jPrivilege, columnParents);
            if (state == 1)
                return true;
            state = getPrivilege(columnId, moduleId, actionId, jPrivilege, columnParents);
            if (state == 1)
                return true;
        }

        return false;
    }
}
