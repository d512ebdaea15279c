/*
 * Adds a special supply price to one SKU's price object, either as an open service or through the
 * public static entry point. exec passes the calling app's merchant id to the private worker,
 * while the static overload passes null and so skips the app privilege check. The worker validates
 * the price and resolves the product from either the internal skuId or merchantId plus outerId.
 * Under a lock on the price id it loads or creates the price object, rejects or replaces
 * duplicates, then appends the new value and saves. Known failures return coded messages; any
 * exception becomes code 100.
 */
package net.taltevan.isone.open.product;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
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

public class SkuAddSpecialSupplyPrice extends AbstractSkuUpdate implements
		IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		return addSkuSpecialSupplyPrice(appMerchantId, jParamInfo);
	}

	/**
	 * Passes a null app merchant id, so the privilege check further down is skipped for callers
	 * using this overload.
	 */
	public static JSONObject addSkuSpecialSupplyPrice(JSONObject jParamInfo) throws Exception {
		return addSkuSpecialSupplyPrice(null, jParamInfo);
	}

	private static JSONObject addSkuSpecialSupplyPrice(String appMerchantId, JSONObject jPriceInfo) {
		JSONObject jResult = new JSONObject();
		try {
			String merchantId =jPriceInfo.optString("merchantId");
			
			String skuId = jPriceInfo.optString("skuId"); // 内部skuID
			String outerId = jPriceInfo.optString("outerId");
			String erpPromotionId = jPriceInfo.optString("erpPromotionId"); // 线下单号解决重复提交问题
			String beginTime = getPriceTime(jPriceInfo, "供货特价开始时间", "beginTime");
			String endTime = getPriceTime(jPriceInfo, "供货特价结束时间", "endTime");
			String price = jPriceInfo.optString("price");
			String execWhenDuplicateTime = jPriceInfo.optString("execWhenDuplicateTime");
			String userId = jPriceInfo.optString("operatorUserId");
			// The operator id, or u_sys when blank, is the user recorded by addPrice or
			// updatePrice.
			if (StringUtils.isBlank(userId)) {
				userId = "u_sys";
			}
			if (StringUtils.isBlank(price)) {
				return MessageHelper.getMessage("106", "参数price不能为空");
			}
			try {
				// Parsing only validates the price; the thrown exception reaches the outer catch,
				// so a price such as "abc" yields code 100 with this message.
				Double.parseDouble(price);
			} catch (NumberFormatException e) {
				throw new Exception("供货特价【" + price + "】格式不正确，必须为整数或者小数");
			}

			boolean isPerOuterId = false;
			String productId;
			// skuId wins when both ids are given; outerId needs merchantId because that lookup is
			// made per merchant.
			if (StringUtils.isNotBlank(skuId)) {
				productId = IsoneModulesEngine.code2ProductService.getProductIdBySkuId(skuId);
				if (StringUtils.isBlank(productId)) {
					return MessageHelper.getMessage("101", "SKU内部ID为【" + skuId + "】找不到对应的商品ID");
				}
			} else if (StringUtils.isNotBlank(outerId)) {
				if(StringUtils.isBlank(merchantId)){
					return MessageHelper.getMessage("110", "outerId对应的merchantId参数为空");
				}
				productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, outerId);
				if (StringUtils.isBlank(productId)) {
					// The deleted-product lookup only chooses between code 111 (product deleted)
					// and code 102 (never found).
					productId = IsoneProductEngine.normalCode2DeletedProductService.getProductIdByRealSkuId(
							merchantId, outerId);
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
			// The request's merchantId served only the outerId lookup; from here on the product's
			// own merchant drives the privilege check and the save.
			merchantId = ProductValueUtil.getMerchantId(jProduct);
			if (appMerchantId != null) {
				if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
					return MessageHelper.getMessage("108", "当前应用无权操作该商品");
				}
			}
			List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
			SkuUtil.getHeadSku(skus);
			JSONObject jSku;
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
			// Both ids are taken from the found SKU, where "id" is the internal id and "skuId" the
			// outer id, so the response carries both whichever one was supplied.
			skuId = jSku.optString("id");
			outerId = jSku.optString("skuId");

			String priceId = ProductValueUtil.getPriceId(jProduct);
			// A new priceId is saved to the product under the product's lock, before the priceId lock is taken.
			if (StringUtils.isBlank(priceId)) {
				// 商品还没有价格对象，先分配一个并保存到商品上
				priceId = addPriceId(productId, jProduct);
			}
			// The lock serialises the read-modify-write of this price object; the finally block
			// releases it on the early returns inside as well.
			StaticPigeonEngine.pigeon.getLock().Lock(priceId);
			try {
				boolean isAddPrice = false;
				JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
				if (jPrice == null) {
					jPrice = new JSONObject();
					jPrice.put("id", priceId);
					jPrice.put("productId", productId);
					jPrice.put("merchantId", merchantId);
					isAddPrice = true;
				}
				// This fixed entity type and id pair marks the value as a supply price, and the
				// same triple selects the existing values compared below.
				String entityTypeId = "entitytype_other";
				String entityId = "entity_supplyPrice";
				JSONObject jPriceValue = new JSONObject();
				jPriceValue.put("skuId", skuId);
				jPriceValue.put("entityTypeId", entityTypeId);
				jPriceValue.put("entityId", entityId);
				jPriceValue.put("unitPrice", PriceUtil.multiply100(price));
				jPriceValue.put("moneyTypeId", "moneytype_RMB");
				jPriceValue.put("direction", "0");
				jPriceValue.put("isSpecialPrice", "Y");
				jPriceValue.put("payable", "N");

				long longBeginTime;
				// Blank times leave the field absent, which optLong later reads as 0, treated as
				// unset.
				if (StringUtils.isNotBlank(beginTime)) {
					longBeginTime = DateUtil.getLongTime(beginTime);
					jPriceValue.put("beginDateTime", longBeginTime);
				}
				if (StringUtils.isNotBlank(endTime)) {
					long longEndTime = DateUtil.getLongTime(endTime);
					jPriceValue.put("endDateTime", longEndTime);
				}

				JSONArray entityPrices = PriceUtil.getPriceValues(jPrice, skuId, entityTypeId, entityId);
				if (entityPrices != null) {
					// Runs only when values already exist for this SKU and entity, so a reused ERP
					// number is caught on resubmission.
					if (isExistErpPromotionId(entityPrices, erpPromotionId)) {
						return MessageHelper.getMessage("114", "线下调价单号为【" + erpPromotionId + "】的供货特价已经存在");
					}

					List<String> removeList = new ArrayList<String>();
					for (int i = 0; i < entityPrices.length(); i++) {
						JSONObject entityPrice = entityPrices.optJSONObject(i);
						boolean isExistIdenticalPrice = PriceUtil.compareIdenticalPriceValue(entityPrice, jPriceValue);
						if (isExistIdenticalPrice) {
							return MessageHelper.getMessage("113", "相同价格相同起止时间的供货特价已经存在");
						}
						// "skip" rejects on the first overlapping value, "override" collects every
						// overlapping value, and any other value, blank included, adds without
						// overlap checks.
						if (StringUtils.isNotBlank(execWhenDuplicateTime)) {
							if (execWhenDuplicateTime.equals("skip")) {
								boolean isExist = PriceUtil.comparePriceValue(entityPrice, jPriceValue);
								if (isExist) {
									// With both bounds set, the text is "begin 至 end"; with only
									// an end it starts with " 至 ".
									String validTime = "";
									long bt1 = entityPrice.optLong("beginDateTime");
									long et1 = entityPrice.optLong("endDateTime");
									if (bt1 > 0) {
										validTime = DateUtil.getLongDateTime(bt1);
									}
									if (et1 > 0) {
										validTime = validTime + " 至 " + DateUtil.getLongDateTime(et1);
									}

									return MessageHelper.getMessage("113", "已经存在起止时间重叠的供货特价，供货特价为【"
											+ PriceUtil.getMoneyValue(entityPrice) + "】，起止时间为【" + validTime + "】");
								}
							} else if (execWhenDuplicateTime.equals("override")) {
								boolean isExist = PriceUtil.comparePriceValue(entityPrice, jPriceValue);
								if (isExist) {
									// Ids are collected and removed after the loop so entityPrices
									// is not changed while it is being walked.
									removeList.add(entityPrice.optString("priceValueId"));
								}
							}
						}
					}
					// optString returns an empty string for a missing key, so this equals call
					// cannot see null.
					if(execWhenDuplicateTime.equals("override")){
						for(String priceValueId: removeList){
							PriceUtil.removePriceValue(jPrice, skuId, entityTypeId, entityId, priceValueId);
						}
					}
				}
				// Storing the ERP number in the value's dynamic values is what lets a later
				// isExistErpPromotionId call find it.
				if (StringUtils.isNotBlank(erpPromotionId)) {
					JSONObject jPriceDynaValues = new JSONObject();
					jPriceDynaValues.put("erpPromotionId", erpPromotionId);
					PriceValueUtil.setPriceValueDynaValues(jPriceValue, jPriceDynaValues);
				}
				// isAddPrice, set when no stored price existed, chooses between addPrice and
				// updatePrice.
				jPrice = PriceUtil.setPriceValue(jPrice, jPriceValue, skuId, entityTypeId, entityId);
				if (isAddPrice) {
					IsoneModulesEngine.priceService.addPrice(jPrice, userId, merchantId, false);
				} else {
					IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, userId, merchantId, false);
				}
			} finally {
				StaticPigeonEngine.pigeon.getLock().Unlock(priceId);
			}
			jResult.put("code", "0");
			jResult.put("productId", productId);
			jResult.put("skuId", skuId);
			jResult.put("outerId", outerId);
			jResult.put("msg", "修改成功");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jResult.put("code", "100");
				jResult.put("msg", "添加供货特价失败，原因是：" + e.getMessage());
			} catch (JSONException e1) {
			}
		}
		return jResult;
	}
}
