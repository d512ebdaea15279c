/*
 * Keeps only the actions a user may perform in a column. It gathers the user's roles for the
 * merchant context, loads their privileges once, then asks PermissionCheckerHelper about each
 * action's moduleId and actionId with those roles and privileges.
 */
package net.taltevan.isone.modules.privilege.actionfilter.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.privilege.PermissionCheckerHelper;
import net.taltevan.isone.modules.privilege.actionfilter.IActionFilter;
import net.taltevan.isone.modules.role.RoleUtil;

import org.json.JSONObject;

public class RoleBasedActionFilter implements IActionFilter {

	@Override
	public List<JSONObject> getFilterAction(List<JSONObject> actions, String userId, String merchantId, String columnId)
			throws Exception {
		// User "u_0" gets the input list itself back, not a filtered copy.
		if (userId.equals("u_0")) { // 管理员拥有所有动作权限
			return actions;
		}

		// 获取当前上下文的角色
		List<String> myRoles = null;
		if (merchantId.equals("head_merchant")) { // 系统后台
			myRoles = RoleUtil.getSystemRoles(userId, merchantId);
		} else if(merchantId.startsWith("og_")){ // 组织后台
			myRoles = RoleUtil.getMerchantRoles(userId, "all_organization");
			myRoles.addAll(RoleUtil.getMerchantRoles(userId, merchantId));
		} else {
			myRoles = RoleUtil.getMerchantRoles(userId, "all_merchant");
			myRoles.addAll(RoleUtil.getMerchantRoles(userId, merchantId));
		}

		// 获取当前上下文的角色所对就的权限
		JSONObject rolePrivileges = IsoneModulesEngine.rolePrivilegeService.getAllPrivilegesByRoleIds(myRoles);
		// 过滤掉没有权限的动作
		List<JSONObject> children = new Vector<JSONObject>();
		for (JSONObject jAction : actions) {
			if (shouldDisplay(columnId, userId, merchantId, jAction, myRoles, rolePrivileges)) {
				children.add(jAction);
			}
		}

		return children;
	}

	/**
	 * 检查该用户是否有权限查看管理动作
	 * 
	 * @param columnId
	 * @param userId
	 * @param merchantId
	 * @param jAction
	 * @param roleIds
	 * @param rolePrivileges
	 * @return
	 * @throws Exception
	 */
	private boolean shouldDisplay(String columnId, String userId, String merchantId, JSONObject jAction, List<String> roleIds,
			JSONObject rolePrivileges) throws Exception {
		// Null entries are dropped; a missing moduleId or actionId reaches the checker as an empty
		// string through optString.
		if(jAction == null){
			return false;
		}
		if (PermissionCheckerHelper.check(userId, merchantId, columnId, jAction.optString("moduleId"), jAction.optString("actionId"), roleIds,
				rolePrivileges)) {
			return true;
		}
		
		
		return false;
	}
}
