/*
 * Expands each combine-type order item into separate child order items built from its bill of
 * materials. doSplitCombineItems looks up the child list of every combine item that has a
 * productId through BomUtil. doBuildCombineItems validates those entries with checkData, compares
 * prices, and delegates construction to CombineProductSplitHelper. Child entries name their
 * product and sku through relObjId and relSkuId. Children from every combine item are collected
 * before each one receives a new item id and is stored in the order's items object under that id.
 */
package net.taltevan.isone.modules.order.combinesplitpolicy.impl;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.order.CombineProductSplitHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.combinesplitpolicy.ICombineSplitPolicy;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalCombineSplit implements ICombineSplitPolicy {

	/**
	 * An exception while building the children of any one combine item stops this method before
	 * the order's items object is changed.
	 */
	public void doSplitCombineItems(JSONObject jOrder)throws Exception{

		OrderType orderType = OrderUtil.getOrderType(jOrder);

		JSONArray jItems = OrderHelper.getVirtualItems(jOrder);
		int length = jItems.length();
		JSONObject jItem = null;
		OrderItemObjectType objectType = null;
		List<JSONObject> combItems = null;
		List<JSONObject> reCombItems = null;
		List<JSONObject> allCombItems = new Vector<JSONObject>();
		String productId = null;
		String buyerUserId = OrderUtil.getBuyerId(jOrder);
		for (int i = 0; i < length; i++) {
			jItem = jItems.optJSONObject(i);
			if (jItem == null) {
				continue;
			}
			objectType = OrderItemUtil.getItemObjectType(jItem);
			// Only combine items are expanded; a blank productId or an empty BOM lookup leaves the
			// item as it is.
			if (objectType != null && objectType == OrderItemObjectType.combine) {
				// 找到其中的包含子商品组合商品
				productId = jItem.optString("productId");
				if (StringUtils.isBlank(productId)) {
					// 组合商品的ID是必须的
					continue;
				}
				combItems = BomUtil.getCombilations(productId);
				if (combItems == null || combItems.size() == 0) {
					continue;
				}

				reCombItems = doBuildCombineItems(buyerUserId, orderType,
						jItem, combItems);
				if (reCombItems == null || reCombItems.size() == 0) {
					continue;
				}

				allCombItems.addAll(reCombItems);
			}
		}

		if (allCombItems == null || allCombItems.size() == 0) {
			// 没有地合组合商品
			return;
		}

		// 否则就对组合的商品清单进行重新生成对应的商品ID
		// 要求就算是重复的商品也要产生新的商品ID
		JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
		// order item is a jsonobject
		String itemId = null;
		for (JSONObject jsonItem : allCombItems) {
			// Each child gets its own new id, even for repeated products, so no child replaces
			// another under the same key.
			itemId = IsoneOrderEngine.orderService.getNewItemId(orderType);
			OrderItemUtil.setOrderItemId(jsonItem, itemId);
			jOrderItems.put(itemId, jsonItem);
		}
	}

	/**
	 * checkData fills the product and sku maps, then the child price sum is written to the
	 * parent's originalUnitPrice, and the helper is told to use configured prices only when that
	 * sum equals the parent's totalPrice: 5000 against 5000 gives true, 5000 against 4800 gives
	 * false.
	 */
	public List<JSONObject> doBuildCombineItems(String buyerUserId,
			OrderType orderType, JSONObject jParentItem,
			List<JSONObject> jCombItems) throws Exception {
		
		Map<String, JSONObject> productId2productObj = new ConcurrentHashMapExt<String, JSONObject>();

		Map<String, JSONObject> skuId2skuObj = new ConcurrentHashMapExt<String, JSONObject>();

		checkData(jCombItems, productId2productObj, skuId2skuObj);

		// 由于组合商品在购买的时候就有价格，而且是以此价格为准的，后续针对组合商品进行改价的时候也要以此价格为准
		// 如果组合商品中的商品清单里面的价格之和等于该组合价格，那么就直接使用其中的子商品价格
		// 如果不等，则不使用配置里面的商品价格
		JSONObject jParentItemPriceInfo = OrderItemUtil
				.getItemPriceInfo(jParentItem);
		// The comparison uses the parent's totalPrice, not a per-unit value.
		long parentUnitPrice = OrderPriceUtil.getPriceLongValue(jParentItemPriceInfo,
				OrderItemPriceKey.totalPrice);

		long subItemSumPrice = CombineProductSplitHelper.getSubItemSumPrice(buyerUserId, jCombItems);
		OrderPriceUtil.setPriceLongValue(jParentItemPriceInfo,
				OrderItemPriceKey.originalUnitPrice, subItemSumPrice);
		// 是否使用配置里面的商品价格

		boolean isUseConfigPrice = Boolean.TRUE;
		if (subItemSumPrice != parentUnitPrice) {
			isUseConfigPrice = Boolean.FALSE;
		}
		return CombineProductSplitHelper.doBuildCombineItems(buyerUserId, jParentItem, jCombItems,
				productId2productObj, skuId2skuObj, isUseConfigPrice);
	}

	/**
	 * 检验订单商品数据
	 * 
	 * @param jCombItems
	 * @param productId2productObj
	 * @param skuId2skuObj
	 */
	private void checkData(List<JSONObject> jCombItems, 
			Map<String, JSONObject> productId2productObj,
			Map<String, JSONObject> skuId2skuObj) throws Exception{

		String productId = null;
		String skuId = null;
		JSONObject jProduct = null;
		JSONObject jProductSku = null;
		JSONObject jSku = null;
		long combAmount = 0l;
		// A null entry is skipped, and the first invalid entry throws and ends validation.
		for (JSONObject jCombItem : jCombItems) {
			if (jCombItem == null) {
				continue;
			}
			// A missing amount reads as 0 and is accepted; only a negative amount is rejected.
			combAmount = jCombItem.optLong("amount");
			if (combAmount < 0) {
				throw new Exception("403");
			}
			productId = jCombItem.optString("relObjId");
			// 每个productId都是存在的，否则抛出异常
			if (StringUtils.isBlank(productId)) {
				throw new Exception("401");
			}
			if (!productId2productObj.containsKey(productId)) {
				// 加入常见数据对象“缓存”
				jProduct = IsoneModulesEngine.productService
						.getProduct(productId);
				// A product that comes back as an empty JSON object is rejected the same way as a
				// null one.
				if (jProduct == null || jProduct.length() == 0) {
					throw new Exception("401");
				}
				productId2productObj.put(productId, jProduct);
			}
			skuId = jCombItem.optString("relSkuId");
			// sku都是存在的，否则抛出异常
			if (!skuId2skuObj.containsKey(skuId)) {
				jProductSku = IsoneModulesEngine.pskuService
						.getProductSku(productId);
				if (jProductSku == null || jProductSku.length() == 0) {
					throw new Exception("402");
				}
				jSku = IsoneModulesEngine.pskuService.getSku(jProductSku,
						skuId);
				if (jSku == null || jSku.length() == 0) {
					throw new Exception("402");
				}
				skuId2skuObj.put(skuId, jSku);
			}
		}

	}

}
