/*
 * Deletes one SKU by skuId after resolving its product, checking that the calling app may act for
 * that product's merchant and confirming that the SKU exists. When a price value exists for the
 * SKU, the call either refuses or first removes and saves that price value before removing the
 * SKU, depending on the checkPrice flag. The result echoes productId, skuId and the SKU's stored
 * skuId as outerId.
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 删除SKU服务类
 */
public class SkuDelete extends AbstractSkuGet implements IOpenService{

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String skuId = jParamInfo.optString("skuId");
		String checkPrice = jParamInfo.optString("checkPrice");
		String appMerchantId = jParamInfo.optString("appMerchantId");
		boolean isNeedCheckPrice = true;
		// Only the exact string "0" turns the price check off; any other or missing value keeps it
		// on.
		if (StringUtils.isNotBlank(checkPrice) && checkPrice.equals("0")){
			isNeedCheckPrice = false;
		}
		return deleteSku(appMerchantId, skuId, isNeedCheckPrice);
	}



	/**
	 * 删除sku，需要检查价格时如果有价格就不允许删除，否则先删除sku的价格
	 * @param appMerchantId
	 * @param skuId
	 * @param isNeedCheckPrice
	 * @return
	 * @throws Exception
	 */

	public static JSONObject deleteSku(String appMerchantId, String skuId, boolean isNeedCheckPrice) throws Exception {

		JSONObject jResult = new JSONObject();
		JSONObject jProduct = null;
		JSONObject jSku = null;

		if (StringUtils.isBlank(skuId)){
			return MessageHelper.getMessage("101", "skuId参数为空");
		}
		String productId = IsoneModulesEngine.pskuService.getProductId(skuId);
		if (StringUtils.isNotBlank(productId)){
			jProduct = IsoneModulesEngine.productService.getProduct(productId);
		}
		if (jProduct == null) {
			return MessageHelper.getMessage("102", "商品不存在");
		}

		String merchantId = ProductValueUtil.getMerchantId(jProduct);
		if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
			return MessageHelper.getMessage("103", "当前应用无权操作该商品");
		}

		List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
		jSku = SkuUtil.getSkuBySkuId(skus, skuId);
		if (jSku == null) {
			return MessageHelper.getMessage("104", "SKU不存在");
		}

		// The stored skuId field is what the response returns as outerId.
		String realSkuId = jSku.optString("skuId");
		String priceId = ProductValueUtil.getPriceId(jProduct);
		JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
		boolean isExistPrice = PriceUtil.isExistPriceValue(jPrice, skuId);
		if (isExistPrice) {
			if(isNeedCheckPrice){
				return MessageHelper.getMessage("105", "SKU存在价格，不允许删除");
			}else{
				// The price update is saved before removeSku runs, so a failed removal (code 106)
				// still leaves the SKU's price values removed.
				PriceUtil.removeSkuPriceValues(jPrice, skuId);
				String userId = "u_sys";
				IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, userId, merchantId, false);
			}

		}

		boolean isOk = IsoneModulesEngine.pskuService.removeSku(productId, skuId);
		if (!isOk) {
			return MessageHelper.getMessage("106", "删除失败");
		}

		jResult.put("code", "0");
		jResult.put("productId", productId);
		jResult.put("skuId", skuId);
		jResult.put("outerId", realSkuId);
		return jResult;
	}
}
