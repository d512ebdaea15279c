/*
 * Removes a single SKU's special-price entries from its product's shared price record, and returns
 * a JSON result with code "0" on success or an error code and message otherwise. The request names
 * the SKU by internal skuId, or by merchantId plus outerId. That ID is resolved to a product, the
 * product's access is checked when an app merchant ID is given, and the SKU is found in the
 * product's SKU list. Under a lock keyed on the product's priceId, the price record is read and
 * edited, then written back. The edit removes entries by priceValueId, by ERP promotion ID, or,
 * when neither is sent, removes every matching special-price entry. Any exception is turned into
 * code "100".
 */
package net.taltevan.isone.open.product;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.PriceValueUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除SKU特价
 * 
 */
public class SkuDeleteSpecialPrice extends AbstractSkuUpdate implements IOpenService {
	/**
	 * Passes the caller's app merchant ID from the request so the product's merchant can be
	 * checked against it.
	 */
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		return deleteSkuSpecialPrice(appMerchantId, jParamInfo);
	}

	/**
	 * Passes a null app merchant ID, which makes the privilege check below skip.
	 */
	public static JSONObject deleteSkuSpecialPrice(JSONObject jParamInfo) throws Exception {
		return deleteSkuSpecialPrice(null, jParamInfo);
	}

	// outerId : 外部ID
	private static JSONObject deleteSkuSpecialPrice(String appMerchantId, JSONObject jPriceInfo) {
		JSONObject jResult = new JSONObject();
		try {
			// Step 1. 参数解析
			String merchantId = jPriceInfo.optString("merchantId");
			String skuId = jPriceInfo.optString("skuId");
			String outerId = jPriceInfo.optString("outerId");
			String priceValueId = jPriceInfo.optString("priceValueId"); // 价格版本ID:priceValueId
			String erpPromotionId = jPriceInfo.optString("erpPromotionId"); // ERP活动ID

			// Set only when the SKU was given by outerId; step 3 uses it to pick the matching
			// field.
			boolean isPerOuterId = false;
			// Step 2. 商品参数验证
			String productId = null;
			// skuId takes precedence; when it is sent, outerId and merchantId play no part in the
			// lookup.
			if (StringUtils.isNotBlank(skuId)) {
				productId = IsoneModulesEngine.code2ProductService.getProductIdBySkuId(skuId);
				if (StringUtils.isBlank(productId)) {
					return MessageHelper.getMessage("101", "SKU内部ID为【" + skuId + "】找不到对应的商品ID");
				}
			} else if (StringUtils.isNotBlank(outerId)) {
				if (StringUtils.isBlank(merchantId)) {
					return MessageHelper.getMessage("110", "outerId对应的merchantId参数为空");
				}
				productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, outerId);
				// A miss is checked against deleted products so the caller can tell code 111
				// (deleted) from 102 (not found).
				if (StringUtils.isBlank(productId)) {
					productId = IsoneProductEngine.normalCode2DeletedProductService.getProductIdByRealSkuId(merchantId,
							outerId);
					if (StringUtils.isNotBlank(productId)) {
						return MessageHelper.getMessage("111", "SKU外部ID为【" + outerId + "】的商品已经被删除");
					} else {
						return MessageHelper.getMessage("102", "SKU外部ID为【" + outerId + "】找不到对应的商品ID");
					}
				}
				isPerOuterId = true;
			} else {
				return MessageHelper.getMessage("103", "参数skuId与outerId不能同时为空");
			}
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
			if (jProduct == null) {
				return MessageHelper.getMessage("107", "商品不存在");
			}
			// From here the product's own merchant is used for the privilege check and the update,
			// not the request value.
			merchantId = ProductValueUtil.getMerchantId(jProduct);

			if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
				return MessageHelper.getMessage("108", "当前应用无权操作该商品");
			}

			// Step 3. SKU验证
			List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
			JSONObject jSku = null;
			if (isPerOuterId) {
				jSku = SkuUtil.getSkuByRealSkuId(skus, outerId);
				if (jSku == null) {
					return MessageHelper.getMessage("109", "外部ID为【" + outerId + "】的SKU信息不存在");
				}
			} else {
				jSku = SkuUtil.getSkuBySkuId(skus, skuId);
				if (jSku == null) {
					return MessageHelper.getMessage("110", "内部ID为【" + skuId + "】的SKU信息不存在");
				}
			}

			// 获取skuId, outerId
			skuId = jSku.optString("id");
			outerId = jSku.optString("skuId");

			// Step 5. 获取商品的价格数据
			String priceId = ProductValueUtil.getPriceId(jProduct);
			String userId = "u_sys";// 系统用户ID
			// Without a priceId there is nothing to delete; this returns before the lock is taken.
			if (StringUtils.isBlank(priceId)) {
				String title = getSkuTitle(skuId, outerId);
				return MessageHelper.getMessage("110", title + "对应的商品未设置价格，无需删除");
			}

			// 加锁
			StaticPigeonEngine.pigeon.getLock().Lock(priceId);
			try {
				// Step 6. 获取商品对应的价格
				JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
				if (jPrice == null) {
					return MessageHelper.getMessage("119", "priceId为【" + priceId + "】的价格不存在");
				}

				// Step 7. 删除记录
				boolean isUpdated = false;
				String entityTypeId = "entitytype_usergroup";
				String entityId = "c_101";
				// Exactly one branch runs, in this order of priority: priceValueId, then
				// erpPromotionId, then the bulk removal.
				if (StringUtils.isNotBlank(priceValueId)) { // priceValueId不为空
					// Only the SKU's having price entries is checked before the record is marked
					// for write-back.
					boolean isExist = PriceUtil.isExistPriceValue(jPrice, skuId);
					if (isExist) {
						PriceUtil.removePriceValue(jPrice, skuId, entityTypeId, entityId, priceValueId);
						isUpdated = true;
					}
				} else if (StringUtils.isNotBlank(erpPromotionId)) { // priceValueId为空，erpPromotionId不为空
					isUpdated = removePriceValueByErpPromotionId(jPrice, skuId, entityTypeId, entityId, erpPromotionId);
				} else { // priceValueId与erpPromotionId都为空
					String moneyTypeId = "moneytype_RMB";
					String direction = "0";
					String scope = "1";
					// 删除所有满足条件的特价
					List<JSONObject> resultList = getAllSpecialPriceValue(jPrice, skuId, entityTypeId, entityId,
							moneyTypeId, direction, scope);

					// Matches are collected first and removed afterwards by their priceValueId, so
					// the array is not changed while it is being scanned.
					for (JSONObject jPriceValue : resultList) {
						PriceUtil.removePriceValue(jPrice, skuId, entityTypeId, entityId,
								jPriceValue.optString("priceValueId"));
					}
					isUpdated = true;
				}

				// Step 9. 更新商品价格
				if (isUpdated) {
					IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, userId, merchantId, false);
				}
			} finally {
				// 解锁
				StaticPigeonEngine.pigeon.getLock().Unlock(priceId);
			}

			jResult.put("code", "0");
			jResult.put("productId", productId);
			jResult.put("skuId", skuId);
			jResult.put("outerId", outerId);

			jResult.put("msg", "删除成功");
		} catch (Exception e) {
			// Any failure becomes code 100 with the exception message; a JSONException while
			// building that reply is dropped.
			e.printStackTrace();
			try {
				jResult.put("code", "100");
				jResult.put("msg", "添加特价失败，原因是：" + e.getMessage());
			} catch (JSONException e1) {
			}
		}
		return jResult;
	}

	/**
	 * Joins whichever IDs are non-blank into a message label; with neither set it is empty.
	 */
	private static String getSkuTitle(String skuId, String outerId) throws Exception {
		String result = "";
		if (StringUtils.isNotBlank(skuId)) {
			result += "SKU内部ID为【" + skuId + "】";
		}
		if (StringUtils.isNotBlank(outerId)) {
			result += "SKU外部ID为【" + outerId + "】";
		}
		return result;
	}

	// 删除指定ERP活动ID的价格
	public static boolean removePriceValueByErpPromotionId(JSONObject jPrice, String skuId, String entityTypeId,
			String entityId, String erpPromotionId) throws Exception {
		// Descends values, skuId and the entity key, returning false at the first missing level,
		// and true only when some entry was removed.
		if (jPrice == null) {
			return false;
		}
		JSONObject values = jPrice.optJSONObject("values");
		if (values == null) {
			return false;
		}
		JSONObject prices = values.optJSONObject(skuId);
		if (prices == null) {
			return false;
		}

		String key = PriceUtil.getPriceValueKey(entityTypeId, entityId);
		JSONArray priceValues = prices.optJSONArray(key);
		if (priceValues == null) {
			return false;
		}
		boolean isRemoved = false;

		// Removing at i shifts later entries left, so i steps back; for [A:p1, B:p1, C:p2] and p1,
		// A and B are both removed at index 0 and C is kept.
		for (int i = 0; i < priceValues.length(); i++) {
			JSONObject tempPriceValue = priceValues.optJSONObject(i);
			String tempErpPromotionId = PriceValueUtil.getPriceValueDynaValue(
					tempPriceValue, "erpPromotionId");
			tempErpPromotionId = getErpPromotionId(tempErpPromotionId);
			// Entries with a missing or blank promotion ID never match.
			if (StringUtils.isNotBlank(tempErpPromotionId)) {
				if (erpPromotionId.equals(tempErpPromotionId)) {
					priceValues.remove(i);
					// 删除后下标回退，避免跳过下一个元素
					i--;
					isRemoved = true;
				}
			}
		}

		if (isRemoved == false) {
			return false;
		}

		// An emptied array drops its key, and a SKU left with no keys drops out of values.
		if (priceValues.length() == 0) {
			prices.remove(key);
		}

		if (prices.getObjectMap().size() == 0) {
			values.remove(skuId);
		}
		return true;
	}

	private static List<JSONObject> getAllSpecialPriceValue(JSONObject jPrice, String skuId, String entityTypeId,
			String entityId, String moneyTypeId, String direction, String scope) throws Exception {
		// Returns entries without removing them; any missing level yields the empty list.
		List<JSONObject> result = new ArrayList<JSONObject>();
		if (jPrice == null) {
			return result;
		}
		JSONObject values = jPrice.optJSONObject("values");
		if (values == null) {
			return result;
		}
		JSONObject prices = values.optJSONObject(skuId);
		if (prices == null) {
			return result;
		}
		String key = PriceUtil.getPriceValueKey(entityTypeId, entityId);
		JSONArray priceValues = prices.optJSONArray(key);
		if (priceValues == null) {
			return result;
		}
		JSONObject jPriceValue = null;
		String tempMoneyTypeId = null;
		String tempDirection = null;
		String tempIsSpecialPrice = null;
		// For [{RMB, dir 0, Y}, {RMB, dir 1, Y}, {RMB, dir 0, N}] with scope matching, only the
		// first passes: the second fails direction and the third fails the special-price flag.
		for (int i = 0; i < priceValues.length(); i++) {
			jPriceValue = priceValues.optJSONObject(i);
			// 按moneyTypeId过滤
			tempMoneyTypeId = jPriceValue.optString("moneyTypeId");
			// A blank moneyTypeId disables this filter.
			if (StringUtils.isNotBlank(moneyTypeId)) {
				if (!tempMoneyTypeId.equals(moneyTypeId)) {
					continue;
				}
			}
			// 按scope过滤
			if (!PriceUtil.isMatchScope(jPriceValue, scope)) {
				continue;
			}
			// 按direction过滤
			tempDirection = jPriceValue.optString("direction");
			// A blank direction is treated as "0"; with the caller's "0" this never fires.
			if (StringUtils.isBlank(direction)) {
				direction = "0";
			}
			if (!tempDirection.equals(direction)) {
				continue;
			}

			// 按是否特价过滤
			tempIsSpecialPrice = jPriceValue.optString("isSpecialPrice");
			// Only entries flagged exactly "Y" count as special prices; equals is case-sensitive,
			// so "y" is skipped.
			if (!tempIsSpecialPrice.equals("Y")) {
				continue;
			}
			result.add(jPriceValue);
		}
		return result;
	}

	/**
	 * Keeps the part before the first '|', e.g. "P100|2" gives "P100"; null gives "", which never
	 * matches.
	 */
	private static String getErpPromotionId(String erpPromotionInfo) throws Exception {
		if (erpPromotionInfo != null) {
			String[] erpInfo = erpPromotionInfo.split("[|]");
			return erpInfo[0];
		} else {
			return "";
		}
	}
}
