/*
 * Keeps, for each merchant, product number and hex brand name, the list of product ids that share
 * them. The list is stored as a JSON string in the pigeon flex object store under the key built by
 * getId, in the form {"id": key, "productIds": [...]}. saveProductNumberRelationValue reads, edits
 * and writes that record while holding a pigeon lock, so concurrent add and delete calls on the
 * same product number cannot overwrite each other's changes.
 */
package net.taltevan.isone.modules.product;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductNumberUtil {

	private static IPigeonEngine getPigeon() throws Exception {
		return IsoneModulesEngine.productService.getPigeon();
	}

	public static String getId(String merchantId, String productNumber, String brandNameHex)
			throws Exception {
		// Example: merchant "m1", number "A100" and brand hex "abc" give the key
		// "PN2ProductIds_m1_A100_abc".
		String id = "PN2ProductIds_" + merchantId + "_" + productNumber + "_" + brandNameHex;
		return id;
	}

	public static void saveProductNumberRelation(String merchantId, String productNumber, String brandNameHex, JSONObject jRelation)
			throws Exception {
		String id = getId(merchantId, productNumber, brandNameHex);
		getPigeon().getFlexObjectFactory().saveContent(id, jRelation.toString());
	}

	public static JSONObject getProductNumberRelation(String merchantId, String productNumber, String brandNameHex)
			throws Exception {
		String id = getId(merchantId, productNumber, brandNameHex);
		String s = getPigeon().getFlexObjectFactory().getContent(id);
		// Blank or missing content yields null, so a caller must handle a relation that was never
		// saved.
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		} else
			return null;
	}

	/**
	 * 增加或者删除productId
	 * 
	 * @param productNumber
	 * @param productId
	 * @param action
	 * @throws Exception
	 */
	public static void saveProductNumberRelationValue(String merchantId, String productNumber, String brandNameHex, String productId,
			String action) throws Exception {
		// The lock key uses only the product number, so calls for different merchants or brands
		// with the same number also wait on each other.
		final String lockId = "ProductNumberUtilLockId_" + productNumber;
		try {
			getPigeon().getLock().Lock(lockId);
			JSONObject jRelation = ProductNumberUtil.getProductNumberRelation(merchantId, productNumber,brandNameHex);
			if (jRelation == null) {
				jRelation = new JSONObject();
				// A new record stores its own key under "id", which the final save reads back to
				// know where to write.
				String id = getId(merchantId,productNumber,brandNameHex);
				jRelation.put("id", id);
			}
			JSONArray productIds = jRelation.optJSONArray("productIds");
			if (productIds == null) {
				productIds = new JSONArray();
				jRelation.put("productIds", productIds);
			}

			// Delete rebuilds the array without any entry equal to productId; add appends only
			// when the id is absent, so ids stay unique. Any other action leaves the list as it is
			// but still saves the record, creating an empty one if none existed.
			if (action.equals("delete")) {
				JSONArray newProductIds = new JSONArray();
				for (int i = 0; i < productIds.length(); i++) {
					String oldId = productIds.optString(i);
					if (oldId.equals(productId)) {
						continue;
					}
					newProductIds.put(oldId);
				}
				jRelation.put("productIds", newProductIds);
			} else if (action.equals("add")) {
				boolean isExist = false;
				for (int i = 0; i < productIds.length(); i++) {
					String oldId = productIds.optString(i);
					if (oldId.equals(productId)) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					productIds.put(productId);
				}

			}
			getPigeon().getFlexObjectFactory().saveContent(jRelation.optString("id"), jRelation.toString());
		} finally {
			// Unlock runs in finally, so a failed read or save still releases the lock.
			getPigeon().getLock().Unlock(lockId);
		}

	}

}
