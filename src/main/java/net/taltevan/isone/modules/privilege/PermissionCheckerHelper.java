/*
 * Chooses the permission checker for a merchant id and forwards permission checks to it. Three
 * checkers are built into a shared map on first use; "head_merchant" gets the system checker, ids
 * starting with "og_" the organization checker, and every other id the merchant checker.
 * isSuperRole tells whether a role list holds the top role for a given target.
 */
package net.taltevan.isone.modules.privilege;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.privilege.impl.MerchantPermissionChecker;
import net.taltevan.isone.modules.privilege.impl.OrganizationPermissionChecker;
import net.taltevan.isone.modules.privilege.impl.SystemPermissionChecker;

import org.json.JSONObject;

public class PermissionCheckerHelper {

	public static final String TARGET_SYSTEM = "system";
	public static final String TARGET_MERCHANT = "merchant";
	public static final String TARGET_ORGANIZATION = "organization";

	/**
	 * Null until the first getPermissionChecker call; the map is filled locally and only then
	 * assigned, so a reader that sees it non-null sees all three entries.
	 */
	private static volatile Map permissionCheckers = null;

	private static void init(Map permissionCheckers) {
		permissionCheckers.put("head_merchant", new SystemPermissionChecker());
		permissionCheckers.put("merchant_common", new MerchantPermissionChecker());
		permissionCheckers.put("organization_common", new OrganizationPermissionChecker());
	}

	/**
	 * merchantId must not be null, since it is compared with equals. Example: "og_12" starts with
	 * "og_" and gets the organization checker, while "m_5" falls through to the merchant checker.
	 */
	public static IPermissionChecker getPermissionChecker(String merchantId) throws Exception {
		if (permissionCheckers == null) {
			Map checkers = new ConcurrentHashMapExt();
			init(checkers);
			permissionCheckers = checkers;
		}
		if (merchantId.equals("head_merchant")) { // 系统级别
			return (IPermissionChecker) permissionCheckers.get("head_merchant");
		} else if(merchantId.startsWith("og_")){
			return (IPermissionChecker) permissionCheckers.get("organization_common");
		} else { // 商家级别
			return (IPermissionChecker) permissionCheckers.get("merchant_common");
		}
	}

	public static boolean check(String userId, String merchantId, String columnId, String moduleId, String actionId)
			throws Exception {
		IPermissionChecker checker = getPermissionChecker(merchantId);
		return checker.check(userId, merchantId, columnId, moduleId, actionId);
	}
	
	/**
	 * Same as the check above, but takes role ids and their privileges already loaded, which the
	 * filters in this package fetch once and pass to many checks.
	 */
	public static boolean check(String userId, String merchantId, String columnId, String moduleId, String actionId, List<String> roleIds, JSONObject rolePrivileges) throws Exception{
		IPermissionChecker checker = getPermissionChecker(merchantId);
		return checker.check(userId, merchantId, columnId, moduleId, actionId, roleIds, rolePrivileges);
	}

	/**
	 * 判断list中是否包含target的高级别角色
	 * 
	 * @param roles
	 * @param target
	 *            system or merchant or organization
	 * @return
	 */
	public static boolean isSuperRole(List<String> roles, String target) {
		// Each role is compared only with the role id for the given target, so a role id meant for
		// another target does not count; an empty list or unknown target gives false.
		for (String roleId : roles) {
			if (target.equals(TARGET_SYSTEM) && roleId.equals("role_superAdmin")) {
				return true;
			}
			if (target.equals(TARGET_MERCHANT) && roleId.equals("role_superMerchant")) {
				return true;
			}
			if (target.equals(TARGET_ORGANIZATION) && roleId.equals("role_superOrganization")) {
				return true;
			}
		}

		return false;
	}
}
