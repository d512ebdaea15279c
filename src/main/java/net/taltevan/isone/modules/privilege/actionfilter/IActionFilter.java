package net.taltevan.isone.modules.privilege.actionfilter;

import java.util.List;

import org.json.JSONObject;

/**
 * Returns the subset of actions the user may use in the given merchant and column context.
 */
public interface IActionFilter {

	/**
	 * 过滤动作
	 * @param actions
	 * @param userId
	 * @param merchantId
	 * @param columnId
	 * @return
	 * @throws Exception
	 */
	public List<JSONObject> getFilterAction(List<JSONObject> actions, String userId, String merchantId, String columnId)
			throws Exception;
}
