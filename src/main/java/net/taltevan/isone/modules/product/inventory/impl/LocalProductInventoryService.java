/*
 * Builds a SKU's inventory entirely from the local SKU service, with no ERP call. The
 * product-object overload only extracts the product id and delegates to the id overload. jSku must
 * not be null.
 */
package net.taltevan.isone.modules.product.inventory.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.inventory.IProductInventoryService;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.json.JSONObject;

/**
 * 得到本地的库存信息。也就是不对接任何erp .
 */
public class LocalProductInventoryService implements IProductInventoryService {
	
	
	@Override
	public JSONObject getSkuInventory(String productId , JSONObject jSku) throws Exception{
		JSONObject result = new JSONObject();
		String skuId = jSku.optString("id");
		
		// The sellable count is read once and then reused for both sellableCount and
		// zeroSellCount.
		long sellAbleCount = IsoneModulesEngine.pskuService.getSellableCountFromMall(productId,skuId);
		
		result.put("zeroSellable",jSku.optString("zeroSellable"));
		// zeroSellCount includes the sellable stock; for example, 5 units of zero-stock allowance
		// plus 10 sellable gives "15".
		result.put("zeroSellCount",String.valueOf( IsoneModulesEngine.pskuService.getZeroSellCount(productId,skuId) + sellAbleCount));
		result.put("securitySellableCount", String.valueOf(IsoneModulesEngine.pskuService.getSecuritySellableCount(productId,skuId)));
		result.put("sellableCount",String.valueOf(sellAbleCount));
		result.put("isShow", jSku.optString("isShow"));
		
		return result;
	}
	
	@Override
	public JSONObject getSkuInventory(JSONObject jProduct , JSONObject jSku) throws Exception {
		// A null product yields an empty object, so callers get no counts rather than an
		// exception.
		if(jProduct == null){
			return new JSONObject();
		}
		String productId = ProductValueUtil.getProductId(jProduct);
		return getSkuInventory(productId, jSku);
	}
}
