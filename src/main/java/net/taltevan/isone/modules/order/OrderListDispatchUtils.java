/*
 * Static entry points that place orders into order lists. Two of the methods hand the order
 * straight to dispatchers held on IsoneOrderEngine; the third writes the order id into three lists
 * itself.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.IsoneOrderEngine;

import org.json.JSONObject;

public final class OrderListDispatchUtils {

	public static void orderListDispatchForUpdateOrder(JSONObject jOrder, String userId) throws Exception {
		IsoneOrderEngine.orderListDispatchForUpdateOrder.doDispatch(jOrder, userId);
	}

	public static  void orderListDispatchForAddOrder(JSONObject jOrder, String userId) throws Exception {
		IsoneOrderEngine.orderListDispatchForAddOrder.doDispatch(jOrder, userId);
	}

	/**
	 * Indexes the order in the head-merchant list, the seller's list and the user's list, each
	 * keyed by creation time in milliseconds. Exceptions are printed and not rethrown, so entries
	 * added before a failure stay in place.
	 */
	public static void addOrderToList(JSONObject jOrder, String userId) throws Exception {
		try{
			// 将订单放入list
			String orderId = OrderUtil.getOrderId(jOrder);
			String sellerId = OrderUtil.getSellerId(jOrder);
	        long lCreateTime = OrderUtil.getOrderCreateTimeMilli(jOrder);
	        IsoneOrderEngine.orderService.add2List(orderId, lCreateTime, "head_merchant", "c_o_1000", "all");
	        IsoneOrderEngine.orderService.add2List(orderId, lCreateTime, sellerId, "c_o_m_1000", "all");
	        IsoneOrderEngine.orderService.add2List(orderId, lCreateTime, userId, "c_o_u_1000", "all");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
