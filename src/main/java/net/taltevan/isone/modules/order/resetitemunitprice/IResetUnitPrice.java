/*
 * Contract for a step that adjusts the item unit prices inside a whole order object.
 */
package net.taltevan.isone.modules.order.resetitemunitprice;

import org.json.JSONObject;

/**
 * 用于重置 订单明细中商品的单价
 *
 */
public interface IResetUnitPrice {

	public void resetUnitPrice(JSONObject jOrder) throws Exception;
}
