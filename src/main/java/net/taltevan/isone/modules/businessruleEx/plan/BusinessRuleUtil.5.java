package net.taltevan.isone.modules.businessruleEx.plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.functions.panicbuy.PanicBuyFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.LowPriceBuytResult;
import net.taltevan.isone.modules.filemanagement.ImageRelatedFileUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.panicbuy.PanicBuyUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessRuleUtil {
	private static void loadCombiProductSubItems(JSONObject jsonItem, BuyItem item)
			throws Exception {
		String columnIds = jsonItem.optString("columnIds");
		item.setColumnId(columnIds);

		JSONArray subItems = jsonItem.optJSONArray("subItems");


		ArrayList<String> ids = new ArrayList<String>();
		// With no sub-items the method returns here, so only the column id is set and the
		// combination's weight, volume and children stay unset.
		if (subItems == null) return;

		for (int i = 0; i < subItems.length(); i++) {
			JSONObject subItem = subItems.optJSONObject(i);

			ids.add(subItem.optString("productId"));
		}

		List<JSONObject> jSubProducts = IsoneModulesEngine.productService
				.getListDataByIds(ids, true);

		String spec = jsonItem.optString("subSpec");
		spec = StringUtils.isBlank(spec) ? jsonItem.optString("spec") : spec;
		if (StringUtils.isBlank(spec)) {
			ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jSubProducts, "40X40", "/upload/nopic_40.gif");
		} else {
			// The first two characters of the spec pick the placeholder image, so "40X40" gives
			// "/upload/nopic_40.gif". A spec shorter than two characters makes substring throw.
			String iSpec = spec.substring(0, 2);
			ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jSubProducts, spec,"/upload/nopic_" + iSpec + ".gif");
		}
		List<BuyItem> combiItems = new ArrayList<BuyItem>();
		long totalWeight = 0;
		long totalVolume = 0;
		for (int j = 0; j < jSubProducts.size(); j++) {
			JSONObject jSubProduct = jSubProducts.get(j);
			// Sub-item JSON is read by the same index as the loaded product, so both lists are
			// assumed to be in the same order.
			JSONObject jsonSubItem = subItems.optJSONObject(j);

			BuyItem subItem = new BuyItem();
			subItem.setProductName(jSubProduct.optString("name"));
			subItem.setProductVersionId(jSubProduct.optString("_v"));
			subItem.setBrandId(jSubProduct.optString("brandColumnId"));
			subItem.setColumnId(jSubProduct.optString("columnId"));
			subItem.setProductId(jSubProduct.optString("objId"));
			subItem.setSkuId(jsonSubItem.optString("skuId"));
			subItem.setRealSkuId(jsonSubItem.optString("realSkuId"));//设定真实skuId
			subItem.setIcon(jSubProduct.optString("image0"));
			subItem.setNumber(new BigDecimal(jsonSubItem.optLong("amount")));
			subItem.setColumnIds(ProductUtil
					.getStringColumnIds(subItem.getProductId()));
			// totalPrice and unitPrice must be numeric strings, or the BigDecimal constructor
			// throws and the whole combination fails.
			subItem.setTotalPrice(new BigDecimal(jsonSubItem
					.optString("totalPrice")));
			subItem.setUnitPrice(new BigDecimal(jsonSubItem
					.optString("unitPrice")));
			subItem.setUnitWeight(ShoppingCartUtil
					.getOneProductWeight(jSubProduct));
			subItem.setTotalWeight(subItem.getUnitWeight()
					* subItem.getNumber().longValue());
			subItem.setUnitVolume(ShoppingCartUtil
					.getOneProductVolume(jSubProduct));
			subItem.setTotalVolume(subItem.getUnitVolume()
					* subItem.getNumber().longValue());

			totalWeight += subItem.getTotalWeight();
			totalVolume += subItem.getTotalVolume();

			// 设置subItem的完整属性名称描述
			List<JSONObject> skus = IsoneModulesEngine.pskuService
					.getAllList(subItem.getProductId());
			JSONObject sku = SkuUtil.getSkuBySkuId(skus, subItem.getSkuId());
			if (sku != null) {
				JSONArray jAttrsConfigs = DynaAttrUtil
						.getProductInventoryPropertyAttrs(jSubProduct);
				String attrString = DynaAttrUtil.getAttrStringAndFillSku(
						jSubProduct, jAttrsConfigs, sku);
				subItem.setAttrsString(attrString);
			}

			subItem.setCombiProductId(item.getProductId());
			subItem.setCombiNumber(item.getNumber());

			combiItems.add(subItem);
		}
		// A combination's unit weight is the sum of its sub-items' totals. For example, A at 200×2
		// plus B at 50×1 gives 450, and 3 combinations give 1350.
		if (item.isCombiProduct()) {
			item.setUnitWeight(totalWeight);
			item.setUnitVolume(totalVolume);
			item.setTotalVolume(totalVolume * item.getNumber().longValue());
			item.setTotalWeight(totalWeight * item.getNumber().longValue());
			item.setCombiItems(combiItems);
		}
	}

	public static void statCartOrOrder(BuyOrderOrCart oc, String userId,
			boolean checkedOnly) throws Exception {

		long totalWeight = 0;
		long totalVolume = 0;

		List<String> productIds = new ArrayList<String>();

		if (oc.getBuyItems() != null) {
			for (BuyItem item : oc.getBuyItems()) {
				if (item.isFreeGroupProduct()) {
					continue;
				}
				if (item.isCombiProduct()) {
					continue;
				}
				productIds.add(item.getProductId());
			}
		}

		List<JSONObject> jProducts = IsoneModulesEngine.productService
				.getListDataByIds(productIds, true);

		try {
			if (StringUtils.isBlank(oc.getSpec()))
				ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(
						jProducts, "60X60", "/upload/nopic_60.gif");
			else
				ImageRelatedFileUtil
						.getProductsFirstRelatedSizeImageFullPath(jProducts,
								oc.getSpec(), "/upload/nopic_60.gif");
		} catch (Exception e) {
			// A failure to resolve images is only logged, so pricing still runs.
			e.printStackTrace();
		}

		// tempCount is the position in jProducts. It advances only for items that were put into
		// productIds. Every loop that reads jProducts must skip exactly the free-group and
		// combination items skipped above, or items get another product's data.
		int tempCount = 0;
		Iterator<BuyItem> itItem = oc.getBuyItems().iterator();
		while (itItem.hasNext()) {
			BuyItem item = itItem.next();

			if (item.isCombiProduct()) {

				if (item.isChecked() && item.getCombiItems() != null) {
					for (BuyItem subItem : item.getCombiItems()) {
						totalWeight = totalWeight + subItem.getTotalWeight();
						totalVolume = totalVolume + subItem.getTotalVolume();
					}
				}
				continue;
			}

			if (item.isFreeGroupProduct()) {
				// 重量，体积
				if (item.isChecked()) {
					// Unlike combination items, free-group items are assumed to always carry a
					// non-null sub-item list when checked.
					for (BuyItem subItem : item.getCombiItems()) {
						totalWeight = totalWeight + subItem.getTotalWeight();
						totalVolume = totalVolume + subItem.getTotalVolume();
					}
				}
				continue;
			}

			JSONObject jProduct = jProducts.get(tempCount++);

			// A publish state of "0" means unpublished. Such items are dropped when only checked
			// items are wanted; otherwise they stay but are unchecked.
			if (!ProductUtil.getPublishState(jProduct).equals("0")) {
				// 已上架
				item.setPublishState(true);
			} else {
				if (checkedOnly) {
					itItem.remove();
				} else {
					item.setChecked(false);
					item.setPublishState(false);
				}
			}
			// 是否多属性
			List<JSONObject> skus = IsoneModulesEngine.pskuService
					.getAllList(jProduct.getString("objId"));
			if (skus.size() > 1) {
				item.setHasMultiSkus(true);
			} else {
				item.setHasMultiSkus(false);
			}
			// 商品版本号
			item.setProductVersionId(jProduct.optString("_v"));
			// 品牌ID
			item.setBrandId(jProduct.optString("brandColumnId"));
			// 商品分类ID
			item.setColumnId(jProduct.optString("columnId"));
			// 商品单位名称
			item.setSellUnitName(jProduct.optString("sellUnitName"));
			// 图标
			item.setIcon(jProduct.optString("image0"));
			// 重量
			item.setUnitWeight(ShoppingCartUtil.getOneProductWeight(jProduct));
			item.setTotalWeight(item.getNumber().longValue()
					* item.getUnitWeight());
			// 体积
			item.setUnitVolume(ShoppingCartUtil.getOneProductVolume(jProduct));
			item.setTotalVolume(item.getNumber().longValue()
					* item.getUnitVolume());
			// 总重量和总体积
			if (item.isChecked() && item.isPublishState()) {
				totalWeight = totalWeight + item.getTotalWeight();
				totalVolume = totalVolume + item.getTotalVolume();
			}

			// The sku id and sku list are attached to the product for the price policy. This is
			// why the context later sets notNeed_getSkus.
			jProduct.put("price_skuId", item.getSkuId());
			jProduct.put("price_skus", skus);
		}

		BigDecimal orderTotalTaxPrice = BigDecimal.ZERO;
		// 价格
		if (!oc.getOrderType().equals(OrderType.group)
				&& !oc.getOrderType().equals(OrderType.panic)
				&& !oc.getOrderType().equals(OrderType.tryuse)) {
			// The order of factories fixes the order of priceValues: index 0 is the sale price, 1
			// the integral price and 2 the market price.
			String priceContext = "{factories:["
					+ "{factory:RPF},{factory:RPF,moneyTypeId:'moneytype_INTEGRAL',direction:'1'},{factory:MF}"
					+ "]}";
			if ("mobile".equals(oc.getBuyingDevice())) {
				priceContext = "{scope:'2',factories:["
						+ "{factory:RPF},{factory:RPF,moneyTypeId:'moneytype_INTEGRAL',direction:'1'},{factory:MF}"
						+ "]}";
			}

			// Reserve orders replace the context even for mobile. With only two factories, the
			// market price moves to index 1.
			if (oc.getOrderType().equals(OrderType.reserve)) {
				priceContext = "{factories:[{factory:BPF},{factory:MF}]}";
			}
			tempCount = 0;
			for (int i = 0; i < oc.getBuyItems().size(); i++) {
				BuyItem item = oc.getBuyItems().get(i);
				if (item.isFreeGroupProduct()) {
					continue;
				}
				if (item.isCombiProduct()) {
					continue;
				}
				JSONObject jProduct = jProducts.get(tempCount++);
				if (jProduct == null)
					continue;
				// 针对购物车设定priceContext
				String currPriceContext = getPriceContext(item.getObjType(),
						priceContext);
				JSONObject jContext = new JSONObject(currPriceContext);
				jProduct.put("price_factories", jContext.optJSONArray("factories"));
			}

			JSONObject jContext = new JSONObject(priceContext);
			Map ctx = jContext.getObjectMap();
			ctx.put("notNeed_getSkus", "true");

			// 预先查询用户及其有效分组，供价格策略使用
			JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
			if (jUser != null) {
				JSONArray groupIds = IsoneModulesEngine.memberService
						.getAllEffectiveGroupIdsByCache(jUser);
				jUser.put("effectiveGroupIds", groupIds);

				ctx.put("jUser", jUser);
			}
			PricePolicyHelper.getPriceValueList(jProducts, oc.getBuyerId(),
					oc.getMerchantId(), ctx, "normalPricePolicy");

			tempCount = 0;
			for (int i = 0; i < oc.getBuyItems().size(); i++) {
				BuyItem item = oc.getBuyItems().get(i);
				if (item.isFreeGroupProduct()) {
					continue;
				}
				if (item.isCombiProduct()) {
					continue;
				}
				JSONObject jProduct = jProducts.get(tempCount++);
				if (jProduct == null) {
					continue;
				}
				JSONArray jPriceValues = jProduct.optJSONArray("priceValues");
				// Without price values the item is left unpriced and the remaining fields are not
				// reset.
				if (jPriceValues == null || jPriceValues.length() == 0) {
					item.setTotalPrice(null);
					continue;
				}

				List<JSONObject> prices = new ArrayList<JSONObject>();
				for (int k = 0; k < jPriceValues.length(); k++) {
					JSONObject object = jPriceValues.optJSONObject(k);
					if (object == null || object.length() == 0) {
						prices.add(null);
					} else {
						prices.add(object);
					}

				}

				item.setProductName(jProduct.optString("name"));
				JSONObject jPrice = prices.get(0);
				// These fields are cleared first so that a null first price leaves no values from
				// an earlier pass.
				item.setTotalPrice(null);
				item.setUnitPrice(null);
				item.setTotalPoints(null);
				item.setUnitPoints(null);
				item.setSpecialPrice(false);
				if (jPrice != null) {
					String isSpecialPrice = jPrice.optString("isSpecialPrice");
					if (StringUtils.equals(isSpecialPrice, "Y")) {
						item.setSpecialPrice(true);
					}
					// Prices arrive in hundredths and are multiplied by quantity before scaling.
					// For example, 1999 × 3 = 5997 becomes 59.97.
					long totalProductPrice = jPrice.optLong("totalPrice");
					long totalIntegralPrice = jPrice
							.optLong("totalIntegralPrice");
					totalProductPrice = totalProductPrice
							* item.getNumber().longValue();
					totalIntegralPrice = totalIntegralPrice
							* item.getNumber().longValue();

					long totalDepositPrice = jPrice.optLong("totalDepositPrice");
					long totalBalancePrice = jPrice.optLong("totalBalancePrice");
					totalDepositPrice = totalDepositPrice * item.getNumber().longValue();
					totalBalancePrice = totalBalancePrice * item.getNumber().longValue();

					item.setTotalPrice(PriceUtil.divide100(new BigDecimal(
							totalProductPrice)));
					item.setUnitPrice(PriceUtil.divide100(new BigDecimal(jPrice
							.optLong("unitPrice"))));
					item.setPriceId(jPrice.optString("priceId"));
					item.setPriceVersionId(jPrice.optString("priceVersionId"));
					item.setPriceValueId(jPrice.optString("priceValueId"));
					item.setPriceEntityId(jPrice.optString("entityId"));
					item.setPriceEntityTypeId(jPrice
							.optString("entityTypeId"));
					item.setMoneyTypeId(jPrice.optString("moneyTypeId"));
					item.setMoneyTypeName(jPrice.optString("moneyTypeName"));
					item.setLimitCount(jPrice.optInt("limitCount"));
					item.setIntegralPrice(new BigDecimal(jPrice
							.optLong("integralPrice")));
					item.setTotalIntegralPrice(new BigDecimal(
							totalIntegralPrice));

					item.setDepositPrice(PriceUtil.divide100(new BigDecimal(jPrice
							.optLong("depositPrice"))));
					item.setTotalDepositPrice(PriceUtil.divide100(new BigDecimal(
							totalDepositPrice)));
					item.setBalancePrice(PriceUtil.divide100(new BigDecimal(jPrice
							.optLong("balancePrice"))));
					item.setTotalBalancePrice(PriceUtil.divide100(new BigDecimal(
							totalBalancePrice)));

					// 税率可能为空，为空时不计算税额
					if (item.getTaxRate() != null) {
						BigDecimal taxPrice, totalTaxPrice;//单品税额，订单税额
						taxPrice = item.getUnitPrice().multiply(item.getTaxRate());//计算单品税额
						totalTaxPrice = taxPrice.multiply(item.getNumber());//计算各单品税额
						orderTotalTaxPrice = orderTotalTaxPrice.add(totalTaxPrice);//计算各单品税额之和为订单税额
						item.setTaxPrice(taxPrice);//设置单品税额
						item.setTotalTaxPrice(totalTaxPrice);//设置单品总税额
					}
				}
				// For reserve orders index 1 is the market price, matching the two-factory
				// context.
				if (oc.getOrderType().equals(OrderType.reserve)) {
					JSONObject jMarketPrice = prices.get(1);
					if (jMarketPrice != null) {
						item.setMarketUnitPrice(PriceUtil
								.divide100(new BigDecimal(jMarketPrice
										.optLong("unitPrice"))));
					}
				} else {
					// 积分
					JSONObject jPoints = prices.get(1);

					String merchantId = item.getMerchantId();
					JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
					// Points are granted only when the merchant exists and its state is "1"; a
					// missing merchant counts as "0".
					String canGiveIntegralState = "0";
					if (jMerchant != null) {
						canGiveIntegralState = MerchantValueUtil.getCanGiveIntegralState(jMerchant);
					}
					if (jPoints != null && StringUtils.equals(canGiveIntegralState, "1")) {

						long totalPoints = jPoints.optLong("unitPrice");
						totalPoints = totalPoints * item.getNumber().longValue();
						item.setTotalPoints(PriceUtil.divide100(new BigDecimal(
								totalPoints)));
						item.setUnitPoints(PriceUtil
								.divide100(new BigDecimal(jPoints
										.optLong("unitPrice"))));
					}
					JSONObject jMarketPrice = prices.get(2);
					if (jMarketPrice != null) {
						item.setMarketUnitPrice(PriceUtil
								.divide100(new BigDecimal(jMarketPrice
										.optLong("unitPrice"))));
					}
				}
			}
		} else {
			// Group, panic and try-use orders take the price from the buying activity instead of
			// price policies, using the head merchant's default money type.
			JSONObject moneyTypes = PriceUtil.getDefaultMoneyType("head_merchant");

			for (int i = 0; i < oc.getBuyItems().size(); i++) {
				BuyItem item = oc.getBuyItems().get(i);
				JSONObject jMovement = null;
				BigDecimal movementPrice = null;
				String movementId = item.getObjId();

				if (item.getObjType().equals(OrderItemObjectType.group.name())) {
					jMovement = PanicBuyFunction.getPanicBuy(movementId);
					String tempPrice = PanicBuyUtil.getPrice(jMovement);
					movementPrice = new BigDecimal(tempPrice);

				} else if (item.getObjType().equals(OrderItemObjectType.panic.name())) {
					jMovement = PanicBuyFunction.getPanicBuy(movementId);
					String tempPrice = PanicBuyUtil.getPrice(jMovement);
					movementPrice = new BigDecimal(tempPrice);

				}

				String moneyTypeName = moneyTypes.optString("code");
				String moneyTypeId = moneyTypes.optString("id");

				item.setUnitPrice(PriceUtil.divide100(movementPrice));
				item.setTotalPrice(item.getUnitPrice().multiply(item.getNumber()));

				item.setPriceId(null);
				item.setPriceVersionId(null);
				item.setPriceEntityId(null);
				item.setPriceEntityTypeId(null);
				item.setMoneyTypeId(moneyTypeId);
				item.setMoneyTypeName(moneyTypeName);
				item.setLimitCount(0);
				item.setTotalPoints(null);
				item.setUnitPoints(null);
				item.setIntegralPrice(BigDecimal.ZERO);
				item.setTotalIntegralPrice(BigDecimal.ZERO);

				// jProducts is indexed directly by i here, so these order types assume no
				// free-group or combination items, which would shift the positions.
				JSONObject jProduct = jProducts.get(i);
				item.setProductName(jProduct.optString("name"));
			}
		}

		// Weight and volume include only checked items; tax covers every priced item that has a
		// rate.
		oc.setTotalWeight(new BigDecimal(totalWeight));
		oc.setTotalVolume(new BigDecimal(totalVolume));
		oc.setTotalTaxPrice(orderTotalTaxPrice);//订单税额计算结果存于订单中
	}

	/**
	 * Collects the low-price purchase offers from item-level and order-level rule results, then
	 * fills in each offer's product icon.
	 */
	static void statLowPriceBuys(BuyOrderOrCart oc) throws Exception {
		List<PresentRecord> allLowPrice = new ArrayList();
		List<RuleResult> ruleResults = new ArrayList();
		for (BuyItem item : oc.getBuyItems()) {
			if (item.getAvailableRuleResults() != null) {
				ruleResults.addAll(item.getAvailableRuleResults());
			}
		}
		if (oc.getAvailableRuleResults() != null) {
			ruleResults.addAll(oc.getAvailableRuleResults());
		}
		for (RuleResult ruleResult : ruleResults) {
			if (ruleResult instanceof LowPriceBuytResult) {
				LowPriceBuytResult lowPriceBuytResult = (LowPriceBuytResult) ruleResult;
				if (lowPriceBuytResult.getAvailablePresents() != null) {
					allLowPrice.addAll(lowPriceBuytResult.getAvailablePresents());
				}
			}
		}
		if (allLowPrice.isEmpty()) {
			return;
		}
		// One id is added per record, even when the same product repeats, so jProducts stays
		// aligned with allLowPrice by index.
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < allLowPrice.size(); i++) {
			PresentRecord p = allLowPrice.get(i);
			ids.add(p.getProductId());
		}
		List<JSONObject> jProducts = IsoneModulesEngine.productService.getListDataByIds(
				ids, true);
		// Image lookup failures are ignored; the icons are then read from whatever the products
		// hold.
		try {
			ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(
					jProducts, "40X40", "/upload/nopic_40.gif");
		} catch (Exception e) {
		}
		for (int i = 0; i < allLowPrice.size(); i++) {
			PresentRecord record = allLowPrice.get(i);
			JSONObject jProduct = jProducts.get(i);
			record.setIcon(jProduct.optString("image0"));
		}
	}
}
