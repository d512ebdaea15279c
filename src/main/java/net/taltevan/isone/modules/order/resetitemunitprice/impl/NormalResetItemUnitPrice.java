/*
 * Spreads a given amount over a set of order items by reducing their prices. resetUnitPrice builds
 * a PriceRepartition from the listed item ids, each with its amount and current unit price, and
 * passes it to the injected IPriceRepartitionService. It then reads each item's share values back
 * from that object and subtracts them from the item's unit and total prices in the same JSON
 * object.
 */
package net.taltevan.isone.modules.order.resetitemunitprice.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.pricerepartitionpolicy.IPriceRepartitionService;
import net.taltevan.isone.modules.order.pricerepartitionpolicy.bean.PriceRepartition;
import net.taltevan.isone.modules.order.pricerepartitionpolicy.bean.RepartitionItem;
import net.taltevan.isone.modules.order.resetitemunitprice.IResetItemUnitPrice;

import org.json.JSONObject;

public class NormalResetItemUnitPrice implements IResetItemUnitPrice {

	/**
	 * Injected calculator that fills in the per-item shares. resetUnitPrice calls it without a
	 * null check, so it must be set through setPriceRepartitionService before use.
	 */
	IPriceRepartitionService priceRepartitionService;

	@Override
	public void resetUnitPrice(long apportionPrice, JSONObject jOrderItems, List<String> itemIdList)
			throws Exception {
		//构建计算对象
		PriceRepartition priceRepartition = buildPriceRepartition(apportionPrice, jOrderItems, itemIdList);
		//计算应该各商品要分摊多少货款
		priceRepartitionService.calculatePriceShare(priceRepartition);
		//根据计算结果，重置商品的单价
		resetOrderItemUnitPrice(jOrderItems, priceRepartition);			
	}

	/**
	 * 重置商品的单价
	 * @param jOrderItems
	 * @param priceRepartition
	 * @throws Exception
	 */
	private void resetOrderItemUnitPrice(JSONObject jOrderItems, PriceRepartition priceRepartition) throws Exception {
		List<RepartitionItem> itemList = priceRepartition.getItemList();
		JSONObject jItem = null;
		JSONObject jItemPrice = null;
		long unitPrice = 0;
		long totalPrice = 0;
		long newUnitPrice = 0;
		long newTotalPrice = 0;
		// An entry is skipped and keeps its prices when it is null, when the order map has no
		// object for its id, or when that object has no price info.
		for(RepartitionItem item:itemList ){
			if (null == item){
				continue;
			}
			jItem = jOrderItems.optJSONObject(item.getItemId());
			if (null == jItem){
				continue;
			}
			jItemPrice = OrderItemUtil.getItemPriceInfo(jItem);
			if (null == jItemPrice){
				continue;
			}
			unitPrice = OrderPriceUtil.getPriceLongValue(jItemPrice,OrderItemPriceKey.unitPrice);
			totalPrice = OrderPriceUtil.getPriceLongValue(jItemPrice,OrderItemPriceKey.totalPrice);
			// The unit price drops by the per-unit share and the total price by the item's whole
			// share, and each is clamped at 0. For example, a unit price of 1000 with a share of
			// 250 becomes 750, while a share of 1200 gives 0 instead of -200.
			newUnitPrice = unitPrice - item.getSharePrice();
			newTotalPrice = totalPrice - item.getAllSharePrice();
			OrderPriceUtil.setPriceLongValue(jItemPrice, OrderItemPriceKey.unitPrice,(newUnitPrice<0) ? 0 : newUnitPrice);
			OrderPriceUtil.setPriceLongValue(jItemPrice, OrderItemPriceKey.totalPrice,(newTotalPrice<0) ? 0 : newTotalPrice);
		}
	}

	/**
	 * 构建PriceRepartition对象。
	 * @param sufRebatePreferPrice 商品分摊货款
	 * @param jOrderItems 当前订单的所有商品
	 * @param itemIdList 需要参与分摊货款的商品id列表 
	 * @return
	 * @throws Exception
	 */
	private PriceRepartition buildPriceRepartition(long sufRebatePreferPrice,
			JSONObject jOrderItems, List<String> itemIdList) throws Exception{
		PriceRepartition priceRepartition = new PriceRepartition();
		priceRepartition.setRepartitionPrice(sufRebatePreferPrice);
		JSONObject jItem = null;
		JSONObject jItemPrice = null;
		// Ids with no object in the order map are dropped here, so the service only sees items
		// that exist. An empty id list gives an empty item list, with the full amount still set.
		List<RepartitionItem> itemList = new Vector<RepartitionItem>();
		for (String itemId : itemIdList){
			jItem = jOrderItems.optJSONObject(itemId);
			if (null == jItem){
				continue;
			}
			jItemPrice = OrderItemUtil.getItemPriceInfo(jItem);
			// Each entry carries the item id read from the item's own JSON, its amount and its
			// current unit price, which are the inputs the share calculation works from.
			RepartitionItem item = new RepartitionItem(OrderItemUtil.getOrderItemId(jItem),
					OrderItemUtil.getItemAmount(jItem),
					OrderPriceUtil.getPriceLongValue(jItemPrice,OrderItemPriceKey.unitPrice));
			itemList.add(item);
		}
		priceRepartition.setItemList(itemList);
		return priceRepartition;
	}

	public IPriceRepartitionService getPriceRepartitionService() {
		return priceRepartitionService;
	}

	public void setPriceRepartitionService(
			IPriceRepartitionService priceRepartitionService) {
		this.priceRepartitionService = priceRepartitionService;
	}
	
	

}
