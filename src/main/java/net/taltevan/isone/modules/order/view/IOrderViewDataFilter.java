/*
 * Contract for transforming an order's JSON and returning the order to use afterwards.
 */
package net.taltevan.isone.modules.order.view;

import org.json.JSONObject;

public interface IOrderViewDataFilter {
	public JSONObject doFilter(JSONObject jOrder)throws Exception;
}
