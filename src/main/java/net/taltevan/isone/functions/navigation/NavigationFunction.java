/*
 * Loads navigation entries from the navigation service and passes them through
 * NavigationUtil.setTitle before returning them, either singly by id or as the full sorted list
 * for a column and merchant.
 */
package net.taltevan.isone.functions.navigation;

import java.util.List;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.navigation.NavigationUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NavigationFunction {
	public static JSONObject getNavigation(String id) throws Exception {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		JSONObject jObj = IsoneModulesEngine.navigationService.getNavigation(id);
		if(jObj != null) {
			return NavigationUtil.setTitle(jObj);
		}
		return null;
	}

	public static ConcurrentHashMapExt getNavigationList(String columnId, String merchantId) {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			// Blank ids return null here, while an exception later returns the model, possibly
			// without its "list" and "mid" keys, so callers must handle both.
			if (StringUtils.isBlank(columnId) || StringUtils.isBlank(merchantId))
				return null;
			ISortList isortList = IsoneModulesEngine.navigationService.getList(columnId, merchantId);

			List<SortListObject> list = isortList.getRange(0, -1);
			List<JSONObject> result = IsoneModulesEngine.navigationService.getListData(list, false);
			result = NavigationUtil.setTitle(result);
			// Entries are stored under "list", while the page manager models in this package use
			// "lists".
			model.put("list", result);
			model.put("mid", merchantId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
}
