/*
 * Keeps the columns a user may see, where a column is shown once any action of any module of its
 * column type passes the permission check. Roles are collected for the context and privileges are
 * loaded once for all columns; user "u_0" gets the input list back unchanged.
 */
package net.taltevan.isone.modules.privilege.columnfilter.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.privilege.PermissionCheckerHelper;
import net.taltevan.isone.modules.privilege.columnfilter.IChildrenFilter;
import net.taltevan.isone.modules.role.RoleUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基于角色的栏目过滤
 */
public class RoleBasedChildrenFilter implements IChildrenFilter {

	@Override
	public List<JSONObject> getFilterChildren(List<JSONObject> children, String userId, String merchantId)
			throws Exception {
		if (userId.equals("u_0")) { // 管理员拥有所有菜单权限
			return children;
		}

		// 获取当前上下文的角色
		List<String> myRoles = null;
		if (merchantId.equals("head_merchant")) { // 系统
			myRoles = RoleUtil.getSystemRoles(userId, merchantId);
		} else if(merchantId.startsWith("og_")){ // 组织
			// Unlike the action filter, organization and merchant contexts also take the roles the
			// user holds under head_merchant, then the all-organization or all-merchant roles,
			// then those of the specific id.
			myRoles = RoleUtil.getMerchantRoles(userId, "head_merchant");
			myRoles.addAll(RoleUtil.getMerchantRoles(userId, "all_organization"));
			myRoles.addAll(RoleUtil.getMerchantRoles(userId, merchantId));
		} else { // 商家
			myRoles = RoleUtil.getMerchantRoles(userId, "head_merchant");
			myRoles.addAll(RoleUtil.getMerchantRoles(userId, "all_merchant"));
			myRoles.addAll(RoleUtil.getMerchantRoles(userId, merchantId));
		}

		// 获取当前上下文的角色所对就的权限
		JSONObject rolePrivileges = IsoneModulesEngine.rolePrivilegeService.getAllPrivilegesByRoleIds(myRoles);
		// 过滤掉没有权限的栏目
		List<JSONObject> result = new Vector<JSONObject>();
		for (JSONObject jColumn : children) {
			if (shouldDisplay(userId, merchantId, jColumn, myRoles, rolePrivileges)) {
				result.add(jColumn);
			}
		}

		return result;
	}

	/**
	 * 检查该用户是否有权限查看栏目（栏目下任一模块的任一动作有权限即可）
	 * 
	 * @param userId
	 * @param merchantId
	 * @param jColumn
	 * @param roleIds
	 * @param rolePrivileges
	 * @return
	 * @throws Exception
	 */
	private boolean shouldDisplay(String userId, String merchantId, JSONObject jColumn, List<String> roleIds,
			JSONObject rolePrivileges) throws Exception {
		if (jColumn == null) {
			return false;
		}

		String columnId = jColumn.optString("id");
		// 获取栏目的模块id列表
		String columnTypeId = jColumn.optString("columntype");
		String[] moduleIds = IsoneBaseEngine.columnTypeService.getModules(columnTypeId);
		// A column type with no module list hides the column; the array is copied into a list
		// because getListDataByIds takes a list.
		if (moduleIds == null) {
			return false;
		}
		
		List<String> ids = new Vector<String>();
		for (int i = 0; i < moduleIds.length; i++) {
			ids.add(moduleIds[i]);
		}
		
		// 获取当前栏目下的所有模块数据
		List<JSONObject> modules = IsoneBaseEngine.moduleService.getListDataByIds(ids, false);
		for (JSONObject jModule : modules) {
			JSONArray jActions = jModule.optJSONArray("actions");
			// Modules without an actions array, and entries in it that are not objects, are
			// skipped rather than causing an error.
			if (jActions == null) {
				continue;
			}
			
			String moduleId = jModule.optString("id");
			for (int i = 0; i < jActions.length(); i++) {
				JSONObject action = jActions.optJSONObject(i);
				if (action == null) {
					continue;
				}
				// The first permitted action ends the search. Example: a column with one module
				// whose actions are [a1, a2], where a1 is denied and a2 allowed, is shown after
				// two checks; if both are denied, the column is hidden.
				if (PermissionCheckerHelper.check(userId, merchantId, columnId, moduleId, action.optString("actionId"), roleIds,
						rolePrivileges)) {
					return true;
				}
			}
		}

		return false;
	}
}
