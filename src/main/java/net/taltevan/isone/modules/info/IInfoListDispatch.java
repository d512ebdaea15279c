package net.taltevan.isone.modules.info;

import org.json.JSONObject;

/**
 * Handlers that keep the info lists in step with dispatch messages; each takes the raw message as
 * a JSONObject.
 */
public interface IInfoListDispatch {
	/**
	 * 处理发布到多栏目的分发操作，必须在消息来源中指定栏目ID
	 * @param xMessage
	 * @throws Exception
	 */
	void reDoDispatchVirtualColumnList(JSONObject xMessage) throws Exception;

	/**
	 *  处理多栏目列表
	 * @param xMessage
	 * @throws Exception
	 */
	void doDispatchMultiColumnList(JSONObject xMessage) throws Exception;

	/**
	 *   处理普通删除消息，从全局列表里删除
	 * @param xMessage
	 * @throws Exception
	 */
	void doRemoveFromAllListForDelete(JSONObject xMessage) throws Exception;
}
