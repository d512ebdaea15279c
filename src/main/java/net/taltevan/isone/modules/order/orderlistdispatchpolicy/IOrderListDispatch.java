/*
 * Contract for dispatching an order to its lists, and for computing its column ids without saving.
 */
package net.taltevan.isone.modules.order.orderlistdispatchpolicy;

import java.util.List;

import org.json.JSONObject;

public interface IOrderListDispatch {
	
	public void doDispatch(JSONObject jOrder, String userId) throws Exception;
	
	public List<String> getOrderColumnList(JSONObject jOrder) throws Exception;
	
}
