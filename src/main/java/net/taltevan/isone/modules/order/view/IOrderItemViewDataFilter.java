/*
 * Contract for transforming one order item's JSON in the context of its parent order.
 */
package net.taltevan.isone.modules.order.view;

import org.json.JSONObject;

public interface IOrderItemViewDataFilter {
	public JSONObject doFilter(JSONObject jOrder,JSONObject jItem)throws Exception;
}
