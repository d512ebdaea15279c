package net.taltevan.isone.modules.freegroup;

import org.json.JSONObject;

/**
 *
 * 团品列表，用于设置团品进列表或者从列表删除(如删除团品)
 */
public interface IFreeGroupListDispatch {

	/**
	 * 向列表加入团品对象
	 * @param jFreeGroup
	 * @throws Exception
	 */
	public void doDispatchList(JSONObject jFreeGroup) throws Exception;

    /**
	 * 从列表删除团品对象
	 * @param jFreeGroup
	 * @throws Exception
	 */
	public void doRemoveFromListForDelete(JSONObject jFreeGroup) throws Exception;
}
