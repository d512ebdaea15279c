/*
 * Contract for looking up one SKU's inventory as a JSONObject, either by product id or by an
 * already loaded product object.
 */
package net.taltevan.isone.modules.product.inventory;

import org.json.JSONObject;

public interface IProductInventoryService {
	
	public JSONObject getSkuInventory(String productId , JSONObject jSku) throws Exception;
	
	public JSONObject getSkuInventory(JSONObject jProduct,JSONObject jSku) throws Exception;

}
