package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.order.bean.OrderSignType;

import org.json.JSONObject;

/**
 * Every method takes the order object itself rather than an id, so the caller has to load the
 * order first.
 */
public interface IOrderSignService {

	/**
	 * 打标签
	 * @param jOrder
	 * @param osType
	 * @return
	 * @throws Exception
	 */
	public boolean doMarking(JSONObject jOrder,OrderSignType osType) throws Exception;
	
	/**
	 * 去掉某个标签
	 * @param jOrder
	 * @param osType
	 * @return
	 * @throws Exception
	 */
	public boolean doUnMarking(JSONObject jOrder,OrderSignType osType) throws Exception;
	
	/**
	 * 判断是否打过某个标签
	 * @param jOrder
	 * @param osType
	 * @return
	 * @throws Exception
	 */
	public boolean isMarking(JSONObject jOrder,OrderSignType osType) throws Exception;
}
