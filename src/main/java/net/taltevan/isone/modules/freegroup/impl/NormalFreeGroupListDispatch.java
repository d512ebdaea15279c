/*
 * Adds a group item to, or removes it from, the sort lists for its column by delegating to the
 * engine's normal free-group service. Each change is made twice: once for the item's own merchant
 * id and once for the fixed owner "head_merchant". Both methods ignore a null object.
 */
package net.taltevan.isone.modules.freegroup.impl;

import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.freegroup.IFreeGroupListDispatch;
import net.taltevan.isone.modules.freegroup.tools.FreeGroupValueUtil;

import org.json.JSONObject;

public class NormalFreeGroupListDispatch implements IFreeGroupListDispatch {
	/**
	 * 向列表加入团品对象
	 */
	@Override
	public void doDispatchList(JSONObject jFreeGroup) throws Exception {
		// A null object has no ids to list, so nothing is dispatched.
		if (jFreeGroup == null) {
			return;
		}
		String freeGroupId = FreeGroupValueUtil.getFreeGroupId(jFreeGroup);
		String columnId = FreeGroupValueUtil.getColumnId(jFreeGroup);
		String merchantId = FreeGroupValueUtil.getMerchantId(jFreeGroup);
		IsoneProductEngine.normalFreeGroupService.add2List(freeGroupId, columnId, merchantId);
		// The same item also enters a second list for the column, owned by the fixed id
		// "head_merchant".
		IsoneProductEngine.normalFreeGroupService.add2List(freeGroupId, columnId, "head_merchant");
	}

	@Override
	public void doRemoveFromListForDelete(JSONObject jFreeGroup) throws Exception {
		if (jFreeGroup == null) {
			return;
		}
		// The three ids are read the same way as in doDispatchList, so removal targets exactly the
		// lists that adding filled.
		String freeGroupId = FreeGroupValueUtil.getFreeGroupId(jFreeGroup);
		String columnId = FreeGroupValueUtil.getColumnId(jFreeGroup);
		String merchantId = FreeGroupValueUtil.getMerchantId(jFreeGroup);
		IsoneProductEngine.normalFreeGroupService.deleteFromList(freeGroupId, columnId, merchantId);
		// Both lists are cleared, so neither keeps an entry for the deleted item.
		IsoneProductEngine.normalFreeGroupService.deleteFromList(freeGroupId, columnId, "head_merchant");
	}
}
