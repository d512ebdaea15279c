/*
 * Contract for filters that reduce a list of child entries for a user and merchant.
 */
package net.taltevan.isone.modules.privilege.columnfilter;

import java.util.List;

import org.json.JSONObject;

public interface IChildrenFilter {

	public List<JSONObject> getFilterChildren(List<JSONObject> children, String userId, String merchantId)
			throws Exception;
}
