/*
 * Declares lookups from a merchant-scoped real SKU id or barcode to a product id. Each key has a
 * string getter, a JSON-object getter, a save and a reset, all keyed by the pair (merchantId,
 * code).
 */
package net.taltevan.isone.modules.product;

import org.json.JSONObject;

public interface ICode2DeletedProductService {
	public String getProductIdByRealSkuId(String merchantId, String realSkuId) throws Exception;

	public JSONObject getRealSkuId2ProductIdObject(String merchantId, String realSkuId) throws Exception;

	/**
	 * The save takes both a productId and a skuId for the code, while the matching reset below
	 * takes only the productId.
	 */
	public void saveRealSkuId2ProductId(String merchantId, String realSkuId, String productId, String skuId)
			throws Exception;

	public void resetRealSkuId2ProductId(String merchantId, String realSkuId, String productId) throws Exception;


	public String getProductIdByBarcode(String merchantId, String barcode) throws Exception;

	public JSONObject getBarcode2ProductIdObject(String merchantId, String barcode) throws Exception;

	public void saveBarcode2ProductId(String merchantId, String barcode, String productId, String skuId)
			throws Exception;

	public void resetBarcode2ProductId(String merchantId, String barcode, String productId) throws Exception;
}
