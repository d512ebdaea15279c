/*
 * Supplies one shared JSON action for basic permission, with actionId and actionData both set to
 * BaseActionId. It is built lazily with double-checked locking on the volatile field, so callers
 * share one object.
 */
package net.taltevan.isone.modules.privilege.actionfilter;

import org.json.JSONObject;

public class ActionUtil {

	public static final String BaseActionId = "baseAction";
	public static volatile JSONObject baseAction;

	/**
	 * 获取基础动作数据
	 * 
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getBaseAction() throws Exception {

		if (baseAction == null) {
			synchronized (ActionUtil.class) {
				if (baseAction == null) {
					JSONObject action = new JSONObject();
					action.put("actionId", BaseActionId);	// 基本权限的动作也赋Id
					action.put("actionData",BaseActionId);	//基本权限给actionData赋BaseActionId
					action.put("name", "基本权限");
					baseAction = action;
				}

			}
		}
		return baseAction;
	}
}
