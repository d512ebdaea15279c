/*
 * Gets a SKU's stock from an external ERP chosen by the merchant system argument: "1" goes through
 * operateStockService and "2" through operateAngJieStockService. Any other value leaves the result
 * empty. The productId overload loads the product and delegates to the object overload. The ERP
 * answer is a map keyed by merchantId_skuId, and the result is filled only when that entry's
 * returnCode is "0".
 */
package net.taltevan.isone.modules.product.inventory.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.product.inventory.IProductInventoryService;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;

import org.json.JSONObject;

public class AngJieERPProductInventoryService implements IProductInventoryService{

	@Override
	public JSONObject getSkuInventory(String productId, JSONObject jSku)
			throws Exception {
		// A product that cannot be found comes back as null, and the other overload then returns
		// an empty object.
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
		String merchantId = ProductValueUtil.getMerchantId(jProduct);
		String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
		// "id" is the local SKU id used for the security count, while "skuId" is the id sent to
		// the ERP.
		String skuId = jSku.optString("id");
		String realSkuId = jSku.optString("skuId");
		
		JSONObject skuJSON = new JSONObject();
		skuJSON.put("skuId", realSkuId);
		skuJSON.put("merchantId", merchantId);
		
		JSONObject stockInfoJSON = null;
		
		if (thirdERP.equals("1")){
			stockInfoJSON = IsoneModulesEngine.operateStockService.getERPSkuStockInfo(skuJSON, productId, merchantId);
		} else if (thirdERP.equals("2")){
			stockInfoJSON = IsoneModulesEngine.operateAngJieStockService.getAngJieSkuInventory(skuJSON, jProduct, merchantId);
		}	
		
		if(stockInfoJSON != null){
			// The entry is looked up by merchant and ERP SKU id; for example, merchant "m1" and
			// SKU "s9" give the key "m1_s9".
			JSONObject json = stockInfoJSON.optJSONObject(merchantId+"_"+realSkuId);
			if(json != null && json.optString("returnCode").equals("0")){
				result.put("zeroSellable", json.optString("zeroSellable"));
				// optInt yields 0 for a missing field, so an absent count becomes "0" rather than
				// failing.
				result.put("zeroSellCount", String.valueOf(json.optInt("zeroSellCount")));
				result.put("sellableCount", String.valueOf(json.optInt("quantity")));
				// The security count always comes from the local SKU service, even when the other
				// values come from the ERP.
				result.put("securitySellableCount", String.valueOf(IsoneModulesEngine.pskuService.getSecuritySellableCount(productId, skuId)));
			}
		}
		
		return result;
	}

}
