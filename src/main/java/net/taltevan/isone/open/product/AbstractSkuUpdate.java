/*
 * Writes SKU prices into a price JSON object for product update APIs. addPriceId makes sure the
 * product has a price id, and setPriceValue turns a decimal string into a price value stored
 * through PriceUtil. The check methods decide whether a price is worth writing by comparing it
 * with the head SKU's value, found by getPriceValue. getPriceTime validates time strings before
 * the long setPriceValue overload converts them.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.PriceValueUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractSkuUpdate extends ProductCommon {

	/**
	 * Gives a product without a priceId a new one, saved to the product under the product's lock,
	 * so that two requests at once can't each give it an id. The product is read again under the
	 * lock; when it already has a priceId by then, that one is returned.
	 */
	static String addPriceId(String productId, JSONObject jProduct) throws Exception {
		StaticPigeonEngine.pigeon.getLock().Lock(productId + "_hd");
		try {
			JSONObject jLatestProduct = IsoneModulesEngine.productService.getProduct(productId);
			// If the re-read returns null, the caller's own object is the one given the new id and
			// saved.
			if (jLatestProduct != null) {
				jProduct = jLatestProduct;
			}
			String priceId = ProductValueUtil.getPriceId(jProduct);
			if (StringUtils.isBlank(priceId)) {
				priceId = IsoneModulesEngine.priceService.getNewId();
				jProduct.put("priceId", priceId);
				StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(productId + "_hd", jProduct.toString());
			}
			return priceId;
		} finally {
			StaticPigeonEngine.pigeon.getLock().Unlock(productId + "_hd");
		}
	}

	/**
	 * Passes empty times and no promotion id, so an existing value found by getPriceValueId is
	 * removed before the new one is set.
	 */
	static boolean setPriceValue(boolean isAdded, JSONObject jPrice,
			String skuId, String entityTypeId, String entityId, String payable,
			String value) throws Exception {
		return setPriceValue(isAdded, jPrice, skuId, entityTypeId, entityId,
				payable, value, "", "", "");
	}

	/**
	 * Returns true once a value is written and otherwise returns isAdded unchanged, so one flag
	 * can be threaded through several calls; a blank value writes nothing.
	 */
	static boolean setPriceValue(boolean isAdded, JSONObject jPrice,
			String skuId, String entityTypeId, String entityId, String payable,
			String value, String beginTime, String endTime,
			String erpPromotionId) throws Exception {
		boolean checkPrice = checkPriceValue(value);
		if (checkPrice) {
			long longPrice = PriceUtil.multiply100(value);
			JSONObject priceValue = new JSONObject();
			priceValue.put("skuId", skuId);
			priceValue.put("entityTypeId", entityTypeId);
			priceValue.put("entityId", entityId);
			priceValue.put("unitPrice", longPrice);
			priceValue.put("moneyTypeId", "moneytype_RMB");
			priceValue.put("payable", payable);
			priceValue.put("isSpecialPrice", "N");
			priceValue.put("direction", "0");

			if (StringUtils.isNotBlank(beginTime)) {
				long longBeginTime = DateUtil.getLongTime(beginTime);
				priceValue.put("beginDateTime", longBeginTime);
			}
			if (StringUtils.isNotBlank(endTime)) {
				long longBeginTime = DateUtil.getLongTime(endTime);
				priceValue.put("endDateTime", longBeginTime);
			}

			if (StringUtils.isNotBlank(erpPromotionId)) {
				JSONObject jPriceDynaValues = new JSONObject();
				jPriceDynaValues.put("erpPromotionId", erpPromotionId);
				PriceValueUtil.setPriceValueDynaValues(priceValue,
						jPriceDynaValues);
			}

			// With a begin or end time, an identical existing value means nothing is written, and
			// a differing one is not removed before the new value is set; without times, the
			// existing value is removed and then replaced.
			String priceValueId = PriceUtil.getPriceValueId(jPrice, priceValue, skuId, entityTypeId, entityId);
			if(StringUtils.isNotBlank(priceValueId)){
				if(StringUtils.isNotBlank(beginTime) || StringUtils.isNotBlank(endTime)){
					JSONObject jTempPriceValue = PriceUtil.getPriceValue(jPrice, skuId, entityTypeId, entityId, priceValueId);
					boolean isExistIdenticalPrice  = PriceUtil.compareIdenticalPriceValue(jTempPriceValue, priceValue);
					if(isExistIdenticalPrice){
						return isAdded;
					}
				}else{
					PriceUtil.removePriceValue(jPrice, skuId, entityTypeId, entityId, priceValueId);
				}
			}
			
			PriceUtil.setPriceValue(jPrice, priceValue, skuId, entityTypeId,
					entityId);
			return true;
		} else {
			return isAdded;
		}
	}

	/**
	 * A blank price gives false and isAddIfSamePrice gives true; otherwise the result is true only
	 * when the price differs from the head SKU's. For example, price "10" whose multiply100 result
	 * equals the head SKU's stored unitPrice gives false.
	 */
	static boolean checkPriceValue(JSONObject jPrice, String headSkuId,
			String priceType, String price, boolean isAddIfSamePrice)
			throws Exception {
		boolean result = false;
		if (StringUtils.isBlank(price)) {
			return false;
		}

		if (isAddIfSamePrice)
			return true;

		result = isEqualHeadSkuPrice(jPrice, headSkuId, priceType, price);
		if (result) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The comparison uses the integer form from PriceUtil.multiply100 against the stored
	 * unitPrice; a missing price object, SKU id or stored value counts as not equal.
	 */
	static boolean isEqualHeadSkuPrice(JSONObject jPrice, String headSkuId,
			String priceType, String price) throws Exception {
		if (jPrice == null || headSkuId == null) {
			return false;
		}
		JSONObject priceValue = getPriceValue(jPrice, headSkuId, priceType);
		if (priceValue == null) {
			return false;
		}
		if (StringUtils.isNotBlank(price)) {
			long longPrice = PriceUtil.multiply100(price);
			if (longPrice == priceValue.optLong("unitPrice")) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Maps each known priceType to its entity type, entity id and money type; integralPrice and
	 * giveIntegral differ only in the last argument. Unknown types return null, and priceType must
	 * not be null because equals is called on it.
	 */
	static JSONObject getPriceValue(JSONObject jPrice, String skuId,
			String priceType) throws Exception {
		if (jPrice == null || skuId == null) {
			return null;
		}
		JSONObject priceValue = null;
		if (priceType.equals("supplyPrice")) {
			priceValue = PriceUtil.getPriceValue(jPrice, skuId,
					"entitytype_other", "entity_supplyPrice", "moneytype_RMB",
					"0");
		} else if (priceType.equals("securityPrice")) {
			priceValue = PriceUtil.getPriceValue(jPrice, skuId,
					"entitytype_other", "entity_securitySellPrice",
					"moneytype_RMB", "0");
		} else if (priceType.equals("marketPrice")) {
			priceValue = PriceUtil.getPriceValue(jPrice, skuId,
					"entitytype_other", "entity_marketPrice", "moneytype_RMB",
					"0");
		} else if (priceType.equals("memberPrice")) {
			priceValue = PriceUtil.getPriceValue(jPrice, skuId,
					"entitytype_usergroup", "c_101", "moneytype_RMB", "0");
		} else if (priceType.equals("integralPrice")) {
			priceValue = PriceUtil.getPriceValue(jPrice, skuId,
					"entitytype_usergroup", "c_101", "moneytype_INTEGRAL", "0");
		} else if (priceType.equals("giveIntegral")) {
			priceValue = PriceUtil.getPriceValue(jPrice, skuId,
					"entitytype_usergroup", "c_101", "moneytype_INTEGRAL", "1");
		}
		return priceValue;
	}

	static boolean checkPriceValue(String price) throws Exception {
		if (StringUtils.isBlank(price)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the string itself once it is non-blank and DateUtil.getLongTime gives a non-zero
	 * result; each error names the field and shows the expected format.
	 */
	static String getPriceTime(JSONObject jPriceInfo, String name, String key) throws Exception{
		String time = jPriceInfo.optString(key);
		if (StringUtils.isBlank(time)) {
			throw new Exception(name + "为空，正确格式为2015-02-08 10:10:10");
		}
		long result = DateUtil.getLongTime(time);
		if(result == 0){
			throw new Exception(name + "【"+time+"】格式不正确，正确格式为2015-02-08 10:10:10");
		}
		return time;
	}
	
	/**
	 * A null array or a blank id gives false; entries without an erpPromotionId are skipped, and
	 * the first exact match gives true.
	 */
	static boolean isExistErpPromotionId(JSONArray entityPrices, String erpPromotionId) throws Exception{
		if (entityPrices != null && StringUtils.isNotBlank(erpPromotionId)) {
			for (int i = 0; i < entityPrices.length(); i++) {
				JSONObject entityPrice = entityPrices.optJSONObject(i);
				String tempPid = PriceValueUtil.getPriceValueDynaValue(entityPrice, "erpPromotionId");
				if(StringUtils.isBlank(tempPid)){
					continue;
				}
				if(tempPid.equals(erpPromotionId)){
					return true;
				}
			}
		}
		return false;
	}

}
