package net.taltevan.isone.modules.privilege;

import java.util.List;

import org.json.JSONObject;

/**
 * Decides whether a user may perform a module action in a column for a merchant. The second form
 * takes roles and privileges the caller has already loaded, so one lookup can serve many checks.
 */
public interface IPermissionChecker {

	/**
	 * 检查权限<br/>
	 * 管理员默认拥有所有权限
	 * 
	 * @param userId
	 *            用户ID
	 * @param merchantId
	 *            商家ID
	 * @param columnId
	 *            栏目ID,系统级权限此栏目ID传入0
	 * @param moduleId
	 *            模块ID
	 * @param actionId
	 *            动作ID
	 * @return 是否拥有权限
	 * @throws Exception
	 */
	public boolean check(String userId, String merchantId, String columnId, String moduleId, String actionId)
			throws Exception;

	/**
	 * 检查权限<br/>
	 * 管理员默认拥有所有权限
	 * 
	 * @param userId
	 *            用户ID
	 * @param merchantId
	 *            商家ID
	 * @param columnId
	 *            栏目ID,系统级权限此栏目ID传入0
	 * @param moduleId
	 *            模块ID
	 * @param actionId
	 *            动作ID
	 * @param roleIds
	 *            角色id列表
	 * @param rolePrivileges
	 *            权限
	 * @return 是否拥有权限
	 * @throws Exception
	 */
	public boolean check(String userId, String merchantId, String columnId, String moduleId, String actionId,
			List<String> roleIds, JSONObject rolePrivileges) throws Exception;
}
