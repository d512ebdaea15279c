/*
 * Chain step that reads the order's categorySufRebatePreferPrice amount and collects the ids of
 * items that OrderItemUtil.checkItemApplySufRebate accepts. It hands both to the injected
 * IResetItemUnitPrice, which changes the item prices. Afterwards the base class passes the order
 * on to the next step, if one is set.
 */
package net.taltevan.isone.modules.order.resetitemunitprice.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.resetitemunitprice.IResetItemUnitPrice;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ResetUnitPriceBySufRebatePreferPrice extends AbstractResetUnitPrice {

	IResetItemUnitPrice resetItemUnitPrice; 

	@Override
	public void resetItemsUnitPrice(JSONObject jOrder) throws Exception {
		// A null or empty order returns before the algorithm check, so such orders pass even when
		// no algorithm is configured.
		if (null == jOrder || jOrder.length() == 0) {
			return;
		}
		// Failing here gives a clear error instead of a NullPointerException inside the delegate
		// call.
		if (resetItemUnitPrice == null){
			throw new RuntimeException("没有为满减分摊实现指定一个算法。");
		}
		//取出订单中的满减分摊货款
		JSONObject jOrderPrice = OrderUtil.getPriceInfo(jOrder);
		long sufRebatePreferPrice = OrderPriceUtil.getPriceLongValue(jOrderPrice,OrderPriceKey.categorySufRebatePreferPrice);
		// A zero amount leaves every item price unchanged. Any non-zero value, negative ones
		// included, goes on to the delegate.
		if (sufRebatePreferPrice ==0){
			return;
		}
		JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
		List<String> itemIdList = getJoinItemList(jOrderItems);
		resetUnitPrice(sufRebatePreferPrice,jOrderItems,itemIdList);
	}

	private void resetUnitPrice(long sufRebatePreferPrice,
			JSONObject jOrderItems, List<String> itemIdList) throws Exception {
		resetItemUnitPrice.resetUnitPrice(sufRebatePreferPrice,jOrderItems,itemIdList);
	}

	/**
	 * 取得参与满减分摊货款的商品列表
	 * @param jOrderItems 当前订单的所有商品
	 * @return
	 * @throws Exception
	 */
	private List<String> getJoinItemList(JSONObject jOrderItems) throws Exception {
		// Ids come from the keys of the item map. Blank keys are skipped, and so are entries whose
		// value is not a JSON object. The list follows the map's key order.
		JSONArray jItemIdArray = jOrderItems.names();
		List<String> itemIdList = new Vector<String>();
		int length = jItemIdArray.length();
		String itemId = null;
		JSONObject jOrderItem = null;
		for (int i = 0; i < length; i++) {
			itemId = jItemIdArray.optString(i);
			if (StringUtils.isBlank(itemId)) {
				continue;
			}
			jOrderItem = jOrderItems.optJSONObject(itemId);
			if (null != jOrderItem && OrderItemUtil.checkItemApplySufRebate(jOrderItem)) {
				itemIdList.add(itemId);
			}
		}
		return itemIdList;
	}

	public IResetItemUnitPrice getResetItemUnitPrice() {
		return resetItemUnitPrice;
	}

	public void setResetItemUnitPrice(IResetItemUnitPrice resetItemUnitPrice) {
		this.resetItemUnitPrice = resetItemUnitPrice;
	}


}
