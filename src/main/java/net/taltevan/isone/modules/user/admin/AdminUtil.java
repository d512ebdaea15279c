/*
 * Decides whether a user JSON object holds system, organization or merchant admin rights, reading
 * the per-user lists of the admin services on IsoneModulesEngine and, for system admins, roles
 * from RoleUtil. Each check first grants the user id "u_0" outright. It then tests direct
 * assignments and system-admin roles, in an order that differs per method. isBackEndAdmin chains
 * the three single-argument checks, and setShowSwitchMerchantState turns the merchant result into
 * response flags.
 */
package net.taltevan.isone.modules.user.admin;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.role.RoleUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class AdminUtil {

	/**
	 * Short-circuits in system, organization, merchant order, so a system admin never reaches the
	 * later list lookups.
	 */
	public static boolean isBackEndAdmin(JSONObject jUser) throws Exception{
		if (isSystemAdmin(jUser)){
			return true;
		}else if (isOrganizationAdmin(jUser)){
			return true;
		}else if (isMerchantAdmin(jUser)){
			return true;
		}
		return false;		
	}
	
	public static boolean isSystemAdmin(JSONObject jUser) throws Exception{
		// A null user is simply not a system admin here.
		if(jUser==null){
			return false;
		}
		String userId = jUser.optString("id");
		if(userId.equals("u_0")){
			return true;
		}
		// Apart from the "u_0" id, a system admin needs both isAdminEnable equal to "1" and at
		// least one entry in the system-type merchant-by-admin list.
		final boolean isAdminEnable = isEnable(jUser);
		if(isAdminEnable){
			ISortList list = IsoneModulesEngine.systemAdminService.getMerchantByAdmin(userId);
			if(list.getSize()>0){
				return true;
			}
		}
		return false;
	}
	
	
	public static boolean isOrganizationAdmin(JSONObject jUser) throws Exception{
		final String userId = jUser.optString("id");
		if(userId.equals("u_0")){
			return true;
		}
		
		// A direct organization assignment returns before any system-admin or role lookup is made.
		ISortList list = IsoneModulesEngine.organizationAdminService.getMerchantByAdmin(userId);
		if(list.getSize()>0){
			return true;
		}
		final boolean isSystemAdmin = isSystemAdmin(jUser);
		// 具备系统管理员身份的用户如果担任超级机构角色，也视为机构管理员
		if(isSystemAdmin){
			List<String> roleIds = RoleUtil.getMerchantRoles(userId,"all_organization");
			if(RoleUtil.isSuperOrganizationRole(roleIds)){
				return true;
			}			
		}
		return false;
	}
	
	public static boolean isOrganizationAdmin(String organizationId,JSONObject jUser) throws Exception{
		final String userId = jUser.optString("id");
		if(userId.equals("u_0")){
			return true;
		}
		final boolean isSystemAdmin = isSystemAdmin(jUser);
		if(isSystemAdmin){
			// 具备系统管理员身份的用户如果担任超级机构角色，可管理任一机构
			List<String> roleIds = RoleUtil.getMerchantRoles(userId,"all_organization");
			if(RoleUtil.isSuperOrganizationRole(roleIds)){
				return true;
			}			
		}
		
		// Column path of the organization within "col_merchant_all"; each entry's "id" is compared
		// below against the organizations this user administers.
		List<JSONObject> allParents = IsoneBaseEngine.columnService.getColumnPath(organizationId, "col_merchant_all");
		final ISortList list = IsoneModulesEngine.organizationAdminService.getMerchantByAdmin(userId);
		List<SortListObject> allOrg = list.getRange(0, -1);
		
		// 管理该机构本身或其任一上级机构即可
		for (SortListObject obj : allOrg) {
			final String orgId = obj.getObjid();
			if(orgId.equals(organizationId)){
				return true;
			}
			// Example: path ids [A, B] for organization C and an admin list holding A return true
			// on A, even though C itself is not in the list.
			for (JSONObject jParent : allParents) {
				final String parentId = jParent.optString("id");
				if(orgId.equals(parentId)){
					return true;
				}
			}
		}

		return false;
	}
	
	public static boolean isMerchantAdmin(JSONObject jUser) throws Exception{
		final String userId = jUser.optString("id");
		if(userId.equals("u_0")){
			return true;
		}
		List<JSONObject> merchants = IsoneModulesEngine.merchantAdminService.getAllEnableMerchantByAdmin(userId);
		if(merchants.size()>0){
			return true;
		}
		final boolean isSystemAdmin = isSystemAdmin(jUser);
		// 具备系统管理员身份的用户如果担任超级商家角色，也视为商家管理员
		if(isSystemAdmin){
			List<String> roleIds = RoleUtil.getMerchantRoles(userId,"all_merchant");
			if(RoleUtil.isSuperMerchantRole(roleIds)){
				return true;
			}
		}
		return false;
	}

	public static boolean isMerchantAdmin(String merchantId,JSONObject jUser) throws Exception{
		final String userId = jUser.optString("id");
		if(userId.equals("u_0")){
			return true;
		}
		
		final boolean isSystemAdmin = isSystemAdmin(jUser);
		// 具备系统管理员身份的用户只要在所有商家下担任任一角色，即可管理任一商家
		if(isSystemAdmin){
			// Unlike the single-argument isMerchantAdmin, any role under "all_merchant" suffices
			// here, not only a super merchant role.
			List<String> roleIds = RoleUtil.getMerchantRoles(userId,"all_merchant");
			if(roleIds.size()>0){
				return true;
			}
		}
		
		// Only enabled, undeleted merchants count, matched on each entry's "objId".
		List<JSONObject> merchants = IsoneModulesEngine.merchantAdminService.getAllEnableMerchantByAdmin(userId);
		
		for (JSONObject jMer : merchants) {
			final String mid = jMer.optString("objId");
			if(mid.equals(merchantId)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 设置是否显示切换商家状态
	 * @param jResult 返回，状态值如下：<br/>
	 *               isShow_SwitchMerchant=Y（显示切换商家）<br/>
	 *               isMerchantAdmin=Y（是商家管理员）
	 */
	public static void setShowSwitchMerchantState(JSONObject jResult, JSONObject jUser) throws Exception {
		// Flags are only ever set to "Y" and never cleared, so callers must read an absent key as
		// no.
		final String userId = jUser.optString("id");
		if(userId.equals("u_0")){
			jResult.put("isShow_SwitchMerchant", "Y");
			jResult.put("isMerchantAdmin", "Y");
			return;
		}
		final boolean isSystemAdmin = isSystemAdmin(jUser);
		// 具备系统管理员身份的用户如果担任超级商家角色，可在后台切换到任一商家
		if(isSystemAdmin){
			List<String> roleIds = RoleUtil.getMerchantRoles(userId,"all_merchant");
			if(RoleUtil.isSuperMerchantRole(roleIds)){
				jResult.put("isShow_SwitchMerchant", "Y");
				// 超级商家角色也具备商家管理员权限
				jResult.put("isMerchantAdmin", "Y");
				return;
			}
		}
		
		// 当前用户管理多个启用中的商家时才显示切换商家
		List<JSONObject> merchants = IsoneModulesEngine.merchantAdminService.getAllEnableMerchantByAdmin(userId);
		int size = merchants.size();
		// Example: one enabled merchant sets only isMerchantAdmin; two or more also set
		// isShow_SwitchMerchant; none leaves jResult untouched.
		if(size>0){
			jResult.put("isMerchantAdmin", "Y");
			if(size>1){
				jResult.put("isShow_SwitchMerchant", "Y");
			}
		}
	}
	
	
	public static boolean isEnable(JSONObject jUser) throws Exception{
		if(jUser!=null){
			String isAdminEnable = jUser.optString("isAdminEnable");
			// Only the exact string "1" enables; a missing key yields the empty string from
			// optString and so false.
			if(isAdminEnable.equals("1")){
				return true;
			}
		}
		return false;
	}

	
}
