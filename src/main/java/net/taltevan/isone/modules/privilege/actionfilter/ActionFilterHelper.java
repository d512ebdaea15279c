package net.taltevan.isone.modules.privilege.actionfilter;

import java.util.List;

import net.taltevan.isone.modules.privilege.actionfilter.impl.RoleBasedActionFilter;

import org.json.JSONObject;

public class ActionFilterHelper {

	/**
	 * 动作模块过滤
	 * @param actions
	 * @param userId
	 * @param merchantId
	 * @param columnId
	 * @return
	 * @throws Exception
	 */
	public static List<JSONObject> getFilterChildren(List<JSONObject> actions, String userId, String merchantId,
			String columnId) throws Exception {
		// A new role-based filter is built on each call. It keeps only the actions the user may
		// perform in this column.
		IActionFilter childrenFilter = new RoleBasedActionFilter();
		return childrenFilter.getFilterAction(actions, userId, merchantId, columnId);
	}
}
