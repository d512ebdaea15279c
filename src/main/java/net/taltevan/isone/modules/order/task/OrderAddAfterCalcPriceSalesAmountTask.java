/*
 * Background job that, after an order is added, raises the sales count on the price-list values
 * its items were priced with. addTaskQueue stores the order id as the task parameter and submits
 * the task to the order task runner. exec reloads the order and checks each item whose price info
 * names a priceValueId. It finds the matching value in the price list for the item's sku, or else
 * for the product's head sku. Only values flagged isSpecialPrice "Y" are counted. The new count is
 * written into the price fetched without a version id and saved through the price service's
 * content store.
 */
package net.taltevan.isone.modules.order.task;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更新订单中使用的价表商品销量
 *
 */
public class OrderAddAfterCalcPriceSalesAmountTask implements ITask {

	private String  orderId;
	
	/* (non-Javadoc)
	 * @see net.taltevan.isone.modules.jobs.ITask#init(java.lang.String)
	 */
	@Override
	public void init(String params) throws Exception {
		this.orderId = params;
	}

	/* (non-Javadoc)
	 * @see net.taltevan.isone.modules.jobs.ITask#getParams()
	 */
	@Override
	public String getParams() throws Exception {
		return this.orderId;
	}
	
	/**
	 * 放入任务队列
	 * @param orderId
	 * @throws Exception
	 */
	public static void addTaskQueue(String orderId) throws Exception {
		if (StringUtils.isBlank(orderId)) {
			return;
		}
		OrderAddAfterCalcPriceSalesAmountTask task = new OrderAddAfterCalcPriceSalesAmountTask();
		task.init(orderId);
		// init and getParams carry only the order id, so the task rebuilds everything else from
		// the order when it runs.
		IsoneJobsEngine.orderTaskRunner.submit(task, 0);
	}
	
	/* (non-Javadoc)
	 * @see net.taltevan.isone.modules.jobs.ITask#exec()
	 */
	@Override
	public void exec() throws Exception {
		//取得订单信息
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(this.orderId);
		if(jOrder == null){
			return;
		}
		//价表自动更新销量
		JSONArray items = OrderUtil.getItems(jOrder);
		for(int i=0;i<items.length();i++){
			JSONObject item = items.optJSONObject(i);
			JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(item);
			String productId = OrderItemUtil.getProductId(item);
			String skuId = OrderItemUtil.getSkuId(item);
			String priceId = jPriceInfo.optString("priceId"); 
			String priceVersionId = jPriceInfo.optString("priceVersionId");
			String priceValueId = jPriceInfo.optString("priceValueId");
			String entityTypeId = jPriceInfo.optString("entityTypeId");
			String entityId = jPriceInfo.optString("entityId");
			// Items with a blank priceValueId are skipped, because the lookups below need it to
			// pick out one value entry.
			if(!StringUtils.isBlank(priceValueId)){
				// The "_hd" part is removed from the id before both the versioned and the
				// unversioned lookups.
				priceId = priceId.replace("_hd", "");
				JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId, priceVersionId);

				if(jPrice != null){					
					String priceSkuId = skuId;
					JSONObject jPriceValue = PriceUtil.getPriceValue(jPrice, priceSkuId, entityTypeId, entityId, priceValueId);
					// If the item's own sku has no value in this price list, the product's head
					// sku is tried. priceSkuId keeps whichever sku was used, so the update below
					// writes to the same sku entry.
					if(jPriceValue == null){
						JSONObject jHeadSku = SkuUtil.getHeadSku(productId);
						priceSkuId = jHeadSku.optString("id");
						jPriceValue = PriceUtil.getPriceValue(jPrice, priceSkuId, entityTypeId, entityId, priceValueId);
					}
					if(jPriceValue != null){
						//优惠价时，才自动更新销量
						String isSpecialPrice = jPriceValue.optString("isSpecialPrice");
						if(isSpecialPrice.equals("Y")){
							// The old count comes from the latest price and this item's amount
							// is added, for example 12 + 3 = 15. The result is stored as the
							// string "15".
							long salesAmount = jPriceValue.optInt("salesAmount") + OrderItemUtil.getItemAmount(item);
							
							// The count is first based on the version the item was priced with. It
							// is recomputed from the price fetched without a version whenever that
							// price holds the same value. Only this unversioned price is modified
							// and saved. If it lacks the value, the version-based count is passed
							// on instead.
							JSONObject jNewPrice = IsoneModulesEngine.priceService.getPrice(priceId);
							if(jNewPrice != null){
								JSONObject jNewPriceValue = PriceUtil.getPriceValue(jNewPrice, priceSkuId, entityTypeId, entityId, priceValueId);
								if(jNewPriceValue != null){
									salesAmount = jNewPriceValue.optInt("salesAmount") + OrderItemUtil.getItemAmount(item);
								}
								updatePriceValue( jNewPrice, String.valueOf(salesAmount), priceSkuId, entityTypeId, entityId, priceValueId);
								// The whole price JSON is saved as text under the price's own id,
								// with salesAmount stored as a string.
								IsoneModulesEngine.priceService.getPigeon().getFlexObjectFactory().saveContent(jNewPrice.optString("id"), jNewPrice.toString());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Walks from values to the sku id, then to the key PriceUtil builds from the entity type and
	 * id, then to an array of value objects. It returns quietly when any level is missing. It sets
	 * salesAmount on the first entry whose priceValueId matches, and later entries with the same
	 * id are left unchanged.
	 */
	private void updatePriceValue(JSONObject jPrice, String salesAmount, String skuId, String entityTypeId, String entityId, String priceValueId) throws Exception{
		if(jPrice == null){
			return;
		}
		JSONObject values = jPrice.optJSONObject("values");
		if(values==null){
			return;
		}
		JSONObject prices = values.optJSONObject(skuId);
		if(prices==null){
			return;
		}
		String key = PriceUtil.getPriceValueKey(entityTypeId, entityId);
		JSONArray entityPrices = prices.optJSONArray(key);
		if(entityPrices==null){
			return;
		}
		for(int i=0;i<entityPrices.length();i++){
			JSONObject entityPrice = entityPrices.optJSONObject(i);
			String tempPriceValueId = entityPrice.optString("priceValueId");
			if(tempPriceValueId.equals(priceValueId)){
				entityPrice.put("salesAmount", salesAmount);
				break;
			}
		}
	}
	

}
