/*
 * Expands each free-group item of an order into separate child order items. doSplitCombineItems
 * walks the order's virtual items, reads the combiProducts array of every freeGroup item that has
 * a product id, and passes those entries to doBuildCombineItems. That method first runs checkData,
 * which validates each entry and fills two lookup maps of product and sku JSON. It then compares
 * the parent's total price with the sum of child prices before handing everything to
 * FreeGroupProductSplitHelper. All resulting children are gathered first, and only then given new
 * item ids and written into the order's items object.
 */
package net.taltevan.isone.modules.order.combinesplitpolicy.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.FreeGroupProductSplitHelper;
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

public class FreeGroupCombineSplit  implements ICombineSplitPolicy {

	/**
	 * Children are collected across every free group first, so no item id is drawn and the items
	 * object is untouched unless at least one group yields children.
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
		String freeGroupId = null;
		// The buyer id is passed on to both helper calls that price and build the children.
		String buyerUserId = OrderUtil.getBuyerId(jOrder);
		for (int i = 0; i < length; i++) {
			jItem = jItems.optJSONObject(i);
			if (jItem == null) {
				continue;
			}
			objectType = OrderItemUtil.getItemObjectType(jItem);
			// Only freeGroup items are expanded; every other item type is skipped.
			if (objectType != null && objectType == OrderItemObjectType.freeGroup) {
				// 找到其中的包含子商品套装商品
				freeGroupId = OrderItemUtil.getProductId(jItem);
				if (StringUtils.isBlank(freeGroupId)) {
					// 套装商品的ID是必须的
					continue;
				}
				// A group with no combiProducts array, or an empty one, is skipped rather than
				// treated as an error.
				JSONArray combiProducts = OrderItemUtil.getCombiProducts(jItem);
				if (combiProducts == null) {
					continue;
				}
				combItems = getFreeGroupProducts(combiProducts);
				if (combItems == null || combItems.size() == 0) {
					continue;
				}

				// Any validation failure thrown here aborts the split for the whole order before
				// any child item is added to the order's items.
				reCombItems = doBuildCombineItems(buyerUserId, jItem,
						combItems);
				if (reCombItems == null || reCombItems.size() == 0) {
					continue;
				}

				allCombItems.addAll(reCombItems);
			}
		}

		if (allCombItems.size() == 0) {
			// 没有地合组合商品
			return;
		}

		// 否则就对组合的商品清单进行重新生成对应的商品ID
		// 要求就算是重复的商品也要产生新的商品ID
		JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
		// order item is a jsonobject
		String itemId = null;
		for (JSONObject jsonItem : allCombItems) {
			// A fresh id per child keeps two identical children from landing on the same key,
			// where the later put would replace the earlier child.
			itemId = IsoneOrderEngine.orderService.getNewItemId(orderType);
			OrderItemUtil.setOrderItemId(jsonItem, itemId);
			jOrderItems.put(itemId, jsonItem);
		}
	}

	/**
	 * Validates the group's entries, then decides whether configured child prices can be used: a
	 * parent totalPrice of 10000 against a child sum of 10000 keeps them, while a sum of 9000 sets
	 * the flag to false.
	 */
	public List<JSONObject> doBuildCombineItems(String buyerUserId,JSONObject jParentItem, List<JSONObject> jCombItems)
			throws Exception {

		Map<String, JSONObject> productId2productObj = new ConcurrentHashMapExt<String, JSONObject>();
		Map<String, JSONObject> skuId2skuObj = new ConcurrentHashMapExt<String, JSONObject>();

		// checkData must run first because it fills the two maps that the helper later reads for
		// product and sku details.
		checkData(jCombItems, productId2productObj, skuId2skuObj);

		// 由于套装商品在购买的时候就有价格，而且是以此价格为准的，后续针对套装商品进行改价的时候也要以此价格为准
		// 如果套装商品中的商品清单里面的价格之和等于该套装价格，那么就直接使用其中的子商品价格
		// 如果不等，则不使用配置里面的商品价格
		JSONObject jParentItemPriceInfo = OrderItemUtil
				.getItemPriceInfo(jParentItem);
		long parentUnitPrice = OrderPriceUtil.getPriceLongValue(
				jParentItemPriceInfo, OrderItemPriceKey.totalPrice);

		long subItemSumPrice = FreeGroupProductSplitHelper.getSubItemSumPrice(buyerUserId,jCombItems);
		// The computed child sum is stored on the parent as its originalUnitPrice even when it
		// differs from the parent's totalPrice.
		OrderPriceUtil.setPriceLongValue(jParentItemPriceInfo,
				OrderItemPriceKey.originalUnitPrice, subItemSumPrice);
		// 是否使用配置里面的商品价格

		boolean isUseConfigPrice = Boolean.TRUE;
		if (subItemSumPrice != parentUnitPrice) {
			isUseConfigPrice = Boolean.FALSE;
		}
		return FreeGroupProductSplitHelper.doBuildCombineItems(buyerUserId,jParentItem,
				jCombItems, productId2productObj, skuId2skuObj,
				isUseConfigPrice);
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
			Map<String, JSONObject> skuId2skuObj) throws Exception {

		String productId = null;
		String skuId = null;
		JSONObject jProduct = null;
		JSONObject jProductSku = null;
		JSONObject jSku = null;
		long combAmount = 0l;
		// Entries are checked in order and the first bad one throws; a null entry, which
		// getFreeGroupProducts yields for any non-object element, is skipped.
		for (JSONObject jCombItem : jCombItems) {
			if (jCombItem == null) {
				continue;
			}
			// optLong gives 0 for a missing or non-numeric amount, so only an explicitly negative
			// amount is rejected and zero passes.
			combAmount = jCombItem.optLong("amount");
			if (combAmount < 0) {
				throw new Exception("403");
			}
			productId = jCombItem.optString("productId");
			// 每个productId都是存在的，否则抛出异常
			if (StringUtils.isBlank(productId)) {
				throw new Exception("401");
			}
			// Each product is fetched at most once per call; the maps are local to one group, so a
			// product shared by two groups is fetched again.
			if (!productId2productObj.containsKey(productId)) {
				// 加入常见数据对象“缓存”
				jProduct = IsoneModulesEngine.productService
						.getProduct(productId);
				if (jProduct == null) {
					throw new Exception("401");
				}
				productId2productObj.put(productId, jProduct);
			}
			skuId = jCombItem.optString("skuId");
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


	/**
	 * Copies the array's elements into a list in order; a null array gives an empty list, and an
	 * exception during the copy is printed and the entries read so far are returned.
	 */
	public static List<JSONObject> getFreeGroupProducts(JSONArray combiProducts){
		List<JSONObject> result=new ArrayList<JSONObject>();
		JSONObject jSubProduct =null;
		try {
			if (combiProducts == null) {
				return result;
			}
			for (int i = 0; i < combiProducts.length(); i++) {
				jSubProduct = combiProducts.optJSONObject(i);
				result.add(jSubProduct);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
