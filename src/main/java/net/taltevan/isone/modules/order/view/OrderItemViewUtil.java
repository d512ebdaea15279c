/*
 * Reads and writes three boolean edit-permission keys on an order item JSON object, and each
 * setter pairs with a getter on the same key. The getters use optBoolean, so an item that no
 * filter has touched reads as not editable for all three, because a missing key yields false.
 */
package net.taltevan.isone.modules.order.view;

import org.json.JSONObject;

public class OrderItemViewUtil {
	public static void setOrderItemPriceEditFlag(JSONObject jOrderItem,boolean canEdit) throws Exception{
		jOrderItem.put("canUnitPriceEdit", canEdit);
	}
	public static boolean getOrderItemPriceEditFlag(JSONObject jOrderItem) throws Exception{
		return jOrderItem.optBoolean("canUnitPriceEdit");
	}
	public static void setOrderItemIntegralEditFlag(JSONObject jOrderItem,boolean canEdit) throws Exception{
		jOrderItem.put("canUnitIntegralEdit", canEdit);
	}
	public static boolean getOrderItemIntegralEditFlag(JSONObject jOrderItem) throws Exception{
		return jOrderItem.optBoolean("canUnitIntegralEdit");
	}
	public static void setOrderItemAmountEditFlag(JSONObject jOrderItem,boolean canEdit) throws Exception{
		jOrderItem.put("canItemAmountEdit", canEdit);
	}
	public static boolean getOrderItemAmountEditFlag(JSONObject jOrderItem) throws Exception{
		return jOrderItem.optBoolean("canItemAmountEdit");
	}
}
