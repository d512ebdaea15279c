/*
 * Gets a SKU's stock from the ERP through pskuService.getSkuInventoryFromERP and maps it onto the
 * same keys the other inventory services use. The productId overload loads the product first and
 * then delegates. Counts are filled only when the ERP returns returnCode "0"; otherwise the result
 * stays empty.
 */
package net.taltevan.isone.modules.product.inventory.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.inventory.IProductInventoryService;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.json.JSONObject;

/**
 * 得到普通的erp系统返回的库存信息。
 */
public class NormalERPProductInventoryService  implements IProductInventoryService{

	@Override
	public JSONObject getSkuInventory(String productId, JSONObject jSku)
			throws Exception {
		// If the product is not found, the object overload receives null and returns an empty
		// result.
		JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
		return getSkuInventory(jProduct, jSku);
	}

	@Override
	public JSONObject getSkuInventory(JSONObject jProduct, JSONObject jSku)
			throws Exception {
		JSONObject result = new JSONObject();
		if(jProduct == null){
			return result;
		}
		
		String productId = ProductValueUtil.getProductId(jProduct);
		String skuId = jSku.optString("id");
		// The ERP is queried with the SKU's "skuId", while the local "id" is kept for the security
		// count.
		String realSkuId = jSku.optString("skuId");
		
		JSONObject jResult = IsoneModulesEngine.pskuService.getSkuInventoryFromERP(jProduct, realSkuId);
		if(jResult != null){
			String returnCode = jResult.optString("returnCode");
			// Any other code, or a missing one, leaves the result empty instead of raising an
			// error.
			if(returnCode.equals("0")){
				result.put("zeroSellable", jResult.optString("zeroSellable"));
				result.put("zeroSellCount", String.valueOf(jResult.optInt("zeroSellCount")));
				// The ERP's "quantity" field becomes sellableCount, and a missing value becomes
				// "0".
				result.put("sellableCount", String.valueOf(jResult.optInt("quantity")));
				result.put("securitySellableCount", String.valueOf(IsoneModulesEngine.pskuService.getSecuritySellableCount(productId, skuId)));
			}
		}
		
		return result;
	}

}
