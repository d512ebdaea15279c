/*
 * Contract for spreading one amount across chosen items of an order's item map.
 */
package net.taltevan.isone.modules.order.resetitemunitprice;

import java.util.List;

import org.json.JSONObject;

public interface IResetItemUnitPrice {
	
	void resetUnitPrice(long apportionPrice, JSONObject jOrderItems, List<String> itemIdList) throws Exception;
}
