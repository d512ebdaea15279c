/*
 * Adds one special price to a single SKU's price record, addressed by internal skuId or by
 * merchantId plus external outerId. The SKU is resolved to its product, the calling app's
 * ownership of that product is checked, and then a special-price value is built for a user-group
 * entity. Under a lock keyed by the product's price id, the value is checked against the head
 * SKU's security sell price and against existing values, and then the price record is added or
 * updated. Every outcome is returned as JSON with "code" and "msg"; validation failures get their
 * own codes and exceptions become code "100".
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

/**
 * getPriceTime, addPriceId and isExistErpPromotionId are called unqualified and are not declared
 * here, so they are inherited.
 */
public class SkuAddSpecialPrice extends AbstractSkuUpdate implements
        IOpenService {
	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		// The service entry passes the app's merchant id, so the ownership check at the privilege
		// step runs.
		String appMerchantId = jParamInfo.optString("appMerchantId");
		return addSkuSpecialPrice(appMerchantId, jParamInfo);
	}

	public static JSONObject addSkuSpecialPrice(JSONObject jParamInfo)
			throws Exception {
		// Passing a null appMerchantId skips the privilege check entirely.
		return addSkuSpecialPrice(null, jParamInfo);
	}

	private static JSONObject addSkuSpecialPrice(String appMerchantId,
                                                 JSONObject jPriceInfo) {
		JSONObject jResult = new JSONObject();

		try {
			String merchantId = jPriceInfo.optString("merchantId");
			String skuId = jPriceInfo.optString("skuId");// 商品SKU内部编码
			String outerId = jPriceInfo.optString("outerId");// 商品SKU外部编码
			String erpPromotionId = jPriceInfo.optString("erpPromotionId");
			String beginTime = getPriceTime(jPriceInfo, "特价开始时间",
					"beginTime");
			String endTime = getPriceTime(jPriceInfo, "特价结束时间", "endTime");
			String price = jPriceInfo.optString("price");// 特价
			String execWhenDuplicateTime = jPriceInfo
					.optString("execWhenDuplicateTime");
			String priceName = jPriceInfo.optString("priceName");
			String userGroupId = jPriceInfo.optString("userGroupId");
			String userId = jPriceInfo.optString("operatorUserId");
			// Records saved without an operator are attributed to "u_sys".
			if (StringUtils.isBlank(userId))
				userId = "u_sys";
			if (StringUtils.isBlank(price)) {
				return MessageHelper.getMessage("106",
						"参数price不能为空");
			}
			// Parsing only validates the text; the original string is what gets converted later. A
			// value like "abc" throws, which the outer catch turns into code "100".
			try {
				Double.parseDouble(price);
			} catch (NumberFormatException e) {
				throw new Exception("特价【" + price + "】格式不正确，必须为整数或者小数");
			}
			JSONObject jProduct = null;
			String productId = null;
			boolean isPerOuterId = false;
			// A non-blank skuId takes precedence, and outerId is then ignored for the lookup.
			if (StringUtils.isNotBlank(skuId)) {
				productId = IsoneModulesEngine.code2ProductService
						.getProductIdBySkuId(skuId);
				if (StringUtils.isBlank(productId)) {
					return MessageHelper.getMessage("101",
							"SKU内部ID为【" + skuId + "】找不到对应的商品ID");
				}
			} else {
				if (StringUtils.isNotBlank(outerId)) {
					if (StringUtils.isBlank(merchantId)) {
						return MessageHelper.getMessage(
								"110",
								"outerId对应的merchantId参数为空");
					}
					productId = IsoneModulesEngine.code2ProductService
							.getProductIdByRealSkuId(merchantId, outerId);
					if (StringUtils.isBlank(productId)) {
						// The deleted-product lookup only decides whether the caller gets "111"
						// (deleted) or "102" (unknown).
						productId = IsoneProductEngine.normalCode2DeletedProductService
								.getProductIdByRealSkuId(merchantId, outerId);
						if (StringUtils.isNotBlank(productId)) {
							return MessageHelper.getMessage(
									"111", "SKU外部ID为【"
											+ outerId + "】的商品已经被删除");
						}
						return MessageHelper.getMessage(
								"102", "SKU外部ID为【"
										+ outerId + "】找不到对应的商品ID");
					}
					isPerOuterId = true;
				} else {
					return MessageHelper.getMessage(
							"103",
							"参数skuId与outerId不能同时为空");
				}
			}

			jProduct = IsoneModulesEngine.productService.getProduct(productId);
			if (jProduct == null) {
				return MessageHelper.getMessage(
						"107", "商品不存在");
			}
			// The merchant id is replaced by the product's owner, so the request's merchantId only
			// matters for the outerId lookup.
			merchantId = ProductValueUtil.getMerchantId(jProduct);
			if (appMerchantId != null) {
				// 如果appMerchantId不为空则检验商品是否属于appMerchantId
				if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId,
						merchantId)) {
					return MessageHelper.getMessage(
							"108",
							"当前应用无权操作该商品");
				}
			}

			List<JSONObject> skus = IsoneModulesEngine.pskuService
					.getAllList(productId);
			// The head SKU carries the security sell price used by checkPriceBySecuritySellPrice.
			JSONObject jHeadSku = SkuUtil.getHeadSku(skus);
			JSONObject jSku;
			if (isPerOuterId) {
				jSku = SkuUtil.getSkuByRealSkuId(skus, outerId);
				if (jSku == null) {
					return MessageHelper.getMessage(
							"109", "外部ID为【" + outerId
							+ "】的SKU信息不存在");
				}
			} else {
				jSku = SkuUtil.getSkuBySkuId(skus, skuId);
				if (jSku == null) {
					return MessageHelper.getMessage(
							"110", "内部ID为【" + skuId
							+ "】的SKU信息不存在");
				}
			}

			// Both ids are normalised from the SKU record, internal from "id" and external from
			// "skuId", whichever one was supplied.
			skuId = jSku.optString("id");
			outerId = jSku.optString("skuId");
			String priceId = ProductValueUtil.getPriceId(jProduct);
			// 如果商品的价格体系不存在，则创建它
			if (StringUtils.isBlank(priceId)) {
				// A missing price id is created before locking, because the lock key is the price
				// id.
				priceId = addPriceId(productId, jProduct);
			}
			// The lock serialises the read-modify-write of this price record; the finally block
			// releases it even on the early returns inside.
			StaticPigeonEngine.pigeon.getLock().Lock(priceId);
			try {
				boolean isAddPrice = false;
				JSONObject jPrice = IsoneModulesEngine.priceService
						.getPrice(priceId);
				// If no record exists yet, a fresh one is built and saved with addPrice instead of
				// updatePrice.
				if (jPrice == null) {
					jPrice = new JSONObject();
					jPrice.put("id", priceId);
					jPrice.put("productId", productId);
					jPrice.put("merchantId", merchantId);
					isAddPrice = true;
				}

				String entityTypeId = "entitytype_usergroup";
				// When no user group is given, the value is attached to entity "c_101".
				String entityId = StringUtils.isBlank(userGroupId) ? "c_101"
						: userGroupId;
				String skuTitle = getSkuTitle(skuId, outerId);
				JSONObject jPriceValue = new JSONObject();
				jPriceValue.put("skuId", skuId);
				jPriceValue.put("entityTypeId", entityTypeId);
				jPriceValue.put("entityId", entityId);
				// The amount is stored through multiply100 as "unitPrice", read back as a long in
				// the security check, and shown there via divide100.
				jPriceValue.put("unitPrice", PriceUtil.multiply100(price));
				jPriceValue.put("moneyTypeId", "moneytype_RMB");
				jPriceValue.put("direction", "0");
				jPriceValue.put("isSpecialPrice", "Y");
				jPriceValue.put("payable", "Y");
				jPriceValue
						.put("priceName", StringUtils.isBlank(priceName) ? ""
								: priceName);

				// 起止时间只在传入时设置
				if (StringUtils.isNotBlank(beginTime)) {
					long longBeginTime = DateUtil.getLongTime(beginTime);
					jPriceValue.put("beginDateTime", longBeginTime);
				}
				if (StringUtils.isNotBlank(endTime)) {
					long longEndTime = DateUtil.getLongTime(endTime);
					jPriceValue.put("endDateTime", longEndTime);
				}
				JSONObject checkResult = checkPriceBySecuritySellPrice(jPrice,
						jHeadSku, jPriceValue);
				// Any code other than "0" from the check becomes "112", prefixed with the SKU
				// title.
				if (!checkResult.optString("code").equals("0")) {
					return MessageHelper.getMessage("112",
							skuTitle + checkResult.optString("msg"));
				}
				// These are the existing values for the same SKU, entity type and entity.
				JSONArray entityPrices = PriceUtil.getPriceValues(jPrice, skuId,
						entityTypeId, entityId);
				if (entityPrices != null) {

					// 如果erpPromotionId已经存在，则提示无法添加
					if (isExistErpPromotionId(entityPrices, erpPromotionId)) {
						return MessageHelper.getMessage(
								"114",
								"线下调价单号为【" + erpPromotionId + "】的特价已经存在");
					}

					// 如果已经存在特价，则判断是否有重叠的时间
					List<String> removeList = new ArrayList<String>();
					// An identical value always aborts with "113" whatever the mode. With "skip",
					// the first overlapping value aborts with its price and period. With
					// "override", the ids of overlapping values are collected. With any other or
					// blank mode, the new value is added alongside existing ones.
					for (int i = 0; i < entityPrices.length(); i++) {
						JSONObject entityPrice = entityPrices.optJSONObject(i);
						boolean isExistIdenticalPrice = PriceUtil
								.compareIdenticalPriceValue(entityPrice,
										jPriceValue);
						if (isExistIdenticalPrice) {
							return MessageHelper
									.getMessage("113", "相同价格相同起止时间的特价已经存在");
						}
						if (StringUtils.isNotBlank(execWhenDuplicateTime)) {

							if (execWhenDuplicateTime.equals("skip")) {
								boolean isExist = PriceUtil.comparePriceValue(
										entityPrice, jPriceValue);
								if (isExist) {
									// With only a begin time the text is just that time; with only
									// an end time it starts with " 至 ".
									String validTime = "";
									long bt1 = entityPrice
											.optLong("beginDateTime");
									long et1 = entityPrice.optLong("endDateTime");
									if (bt1 > 0)
										validTime = DateUtil.getLongDateTime(bt1);
									if (et1 > 0)
										validTime = validTime
												+ " 至 "
												+ DateUtil.getLongDateTime(et1);

									return MessageHelper
											.getMessage(
													"113",
													"已经存在特价起止时间重叠的特价，特价为【"
															+ PriceUtil
															.getMoneyValue(entityPrice)
															+ "】，起止时间为【"
															+ validTime + "】");
								}
							} else if (execWhenDuplicateTime.equals("override")) {
								boolean isExist = PriceUtil.comparePriceValue(
										entityPrice, jPriceValue);
								if (isExist) {
									removeList.add(entityPrice
											.optString("priceValueId"));
								}
							}
						}
					}
					// optString never returns null, so equals is safe here. Removal waits until
					// every existing value has been checked, so an identical match found later in
					// the loop still aborts before anything is removed.
					if (execWhenDuplicateTime.equals("override")) {
						for (String priceValueId : removeList) {
							PriceUtil.removePriceValue(jPrice, skuId,
									entityTypeId, entityId, priceValueId);
						}
					}
				}
				// The promotion id is attached to the new value's dynamic values only when one was
				// supplied.
				if (StringUtils.isNotBlank(erpPromotionId)) {
					JSONObject jPriceDynaValues = new JSONObject();
					jPriceDynaValues.put("erpPromotionId", erpPromotionId);
					PriceValueUtil.setPriceValueDynaValues(jPriceValue,
							jPriceDynaValues);
				}
				// The returned object replaces jPrice and is what gets saved.
				jPrice = PriceUtil.setPriceValue(jPrice, jPriceValue, skuId,
						entityTypeId, entityId);
				if (isAddPrice) {
					IsoneModulesEngine.priceService.addPrice(jPrice, userId,
							merchantId, false);
				} else {
					IsoneModulesEngine.priceService.updatePrice(priceId, jPrice,
							userId, merchantId, false);
				}
			} finally {
				StaticPigeonEngine.pigeon.getLock().Unlock(priceId);
			}

			// The returned ids are the normalised ones, so callers get both codes even if they
			// sent only one.
			jResult.put("code", "0");
			jResult.put("productId", productId);
			jResult.put("skuId", skuId);
			jResult.put("outerId", outerId);
			jResult.put("msg", "修改成功");
		} catch (Exception e) {
			// Any exception becomes code "100" with its message; a failure while writing that
			// error is ignored, so an empty object may be returned.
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
	 * For example, skuId "s1" with outerId "A" gives "SKU内部ID为【s1】SKU外部ID为【A】"; if both are blank
	 * the result is "".
	 */
	private static String getSkuTitle(String skuId, String outerId)
			throws Exception {
		String result = "";
		if (StringUtils.isNotBlank(skuId)) {
			result = result + "SKU内部ID为【" + skuId + "】";
		}
		if (StringUtils.isNotBlank(outerId)) {
			result = result + "SKU外部ID为【" + outerId + "】";
		}
		return result;
	}

	/**
	 * The floor is read from the head SKU's "entitytype_other"/"entity_securitySellPrice" value
	 * and is skipped when the target entity is the security or supply price itself. If no floor
	 * exists, the result is "0". For example, a unitPrice of 1000 against a floor of 1200 returns
	 * "201", while 1200 passes because only a strictly lower price fails.
	 */
	private static JSONObject checkPriceBySecuritySellPrice(JSONObject jPrice,
                                                            JSONObject jHeadSku, JSONObject jPriceInfo) throws Exception {
		String headSkuId = jHeadSku.optString("id");
		String entityId = jPriceInfo.optString("entityId");
		long priceValue = jPriceInfo.optLong("unitPrice");
		JSONObject securitySellPriceValue = PriceUtil.getPriceValue(jPrice,
				headSkuId, "entitytype_other", "entity_securitySellPrice");
		if (securitySellPriceValue != null) {
			if (!entityId.equals("entity_securitySellPrice")
					&& !entityId.equals("entity_supplyPrice")) {
				long ssPrice = securitySellPriceValue.optLong("unitPrice");
				if (priceValue < ssPrice) {
					return MessageHelper.getMessage("201", "价格【"
							+ PriceUtil.divide100(priceValue) + "】小于安全售价【"
							+ PriceUtil.divide100(ssPrice) + "】");
				}
			}
		}
		return MessageHelper.getMessage("0", "验证通过");
	}
}
