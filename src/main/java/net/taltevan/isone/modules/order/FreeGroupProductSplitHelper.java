/*
 * Splits a bundled (BOM) order item into one child order item per component product, and spreads
 * the parent's total price and gift points across those children. doBuildCombineItems first calls
 * calcAndSetBomItemsUnitPrice. That method looks up market and real-pay prices for each component,
 * has PriceUtil.getItemsAveragePrice share the parent's total over them, and writes marketPrice,
 * originalUnitPrice, unitPrice and totalPrice back onto the component JSON objects. The main loop
 * then reads those fields to build each child item. Two later passes share any leftover price and
 * leftover points by each child's combine percentage, and push the last remainder onto one chosen
 * child. getSubItemSumPrice separately totals real-pay unit price times amount for a list of
 * components.
 */
package net.taltevan.isone.modules.order;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 货物拆分 Free_Group (组装)
 */

public class FreeGroupProductSplitHelper {	
	
	/**
	 * 计算多个子商品的总金额值
	 */
	public static long getSubItemSumPrice(String userId, List<JSONObject> jCombItems) throws Exception {
		// Null entries are skipped, and only the first entry of the RPF lookup is read. When that
		// entry is null the unit price stays 0, so the component adds nothing. For example, unit
		// prices 500 and 250 with amounts 2 and 4 sum to 2000.
		long subItemSumPrice = 0;
		String productId  = null;
		String skuId  = null;
		long combAmount = 0;
		long oldUnitPrice = 0L, oldTotalPrice = 0L;
		JSONObject jRealPayPriceValue;
		for (JSONObject jCombItem : jCombItems) {
			if (jCombItem == null) {       // bom 组合商品中的各种商品的详细数目、价格等信息
				continue;
			} else {
				productId = jCombItem.optString("productId");
				skuId = jCombItem.optString("skuId");
				
				// 获取实际支付价格
				List<JSONObject> priceValues = ProductPriceUtil.getProductPrices(userId, productId, skuId,
						"RPF");
				jRealPayPriceValue = priceValues.get(0);
				// 确定源价格
				oldUnitPrice = 0L;
				if(jRealPayPriceValue != null) {
					oldUnitPrice = jRealPayPriceValue.optLong("unitPrice");
				}
				
				// 订单中实际购买数量
				combAmount = jCombItem.optLong("amount");
				oldTotalPrice = oldUnitPrice * combAmount;
				subItemSumPrice += oldTotalPrice;
			}
		}
		return subItemSumPrice;
	}
	
	//
	// 执行子商品的补充和拆分 和价格均摊 (bom)
	//
	public static List<JSONObject> doBuildCombineItems(
			String buyerUserId,
			JSONObject jParentItem,
			List<JSONObject> jCombItems,
			Map<String,JSONObject> productId2productObj,
			Map<String,JSONObject> skuId2skuObj,
			boolean isUseConfigPrice) throws Exception {
		// Returns one new order item per non-null component, in list order. Each jSku taken from
		// skuId2skuObj gets a jProduct field added, and each jCombItem gets price fields written
		// by calcAndSetBomItemsUnitPrice. A productId missing from productId2productObj, or a
		// skuId missing from skuId2skuObj, ends in a NullPointerException when its fields are
		// read.
		List<JSONObject> jCombOrderItems = new Vector();
		
		JSONObject jCombOrderItem = null;
		String productId = null;
		JSONObject jProduct = null;
		String productName = null;
		String productTitle = null;
		String realSkuId = null;
		String skuId = null;
		JSONObject jSku = null;
		JSONObject jSkuAttrs = null;
		
		String percentage = null; 
		
		JSONObject jOrderItemPriceInfo = null ;

		// 源价格
		long oldUnitPrice = 0L, oldTotalPrice = 0L;
 
		long totalPrice = 0L, unitPrice = 0L;
		 
		// 父订单项ID
		String parentItemId = OrderItemUtil.getOrderItemId(jParentItem);
		
		String parentProductId = jParentItem.optString("productId");
		
		JSONObject jParentItemPriceInfo = OrderItemUtil.getItemPriceInfo(jParentItem);

		// 父订单项的单件赠送积分和单价
		long parentItemProductGiveIntegral = 0l , parentItemUnitPrice = 0l ;	
		parentItemProductGiveIntegral = OrderPriceUtil.getPriceLongValue(jParentItemPriceInfo , OrderItemPriceKey.giveProductIntegral);
		parentItemUnitPrice = OrderPriceUtil.getPriceLongValue(jParentItemPriceInfo , OrderItemPriceKey.unitPrice);
		
		// 单项购买数量 and 订货数量
		long buyAmount = 0l, combAmount = 0l;
		// 市场价
		long marketPrice = 0l,  originalUnitPrice = 0l ;
			
		JSONObject jMarketPrice = null;
		
		JSONObject jBomsAttrs = jParentItem.optJSONObject("bomsAttrs");

		//
		// 拆分项的价格
		//
		
		// 这下面这些变量专门适用于 bom类型的子商品，用于处理子商品总和与父商品价格不等的情况
		long leastBuyAmount = -1;
		
		// Only children with a positive amount and a positive total are considered here.
		// jHigherPriceItem and jHighestPriceItem both end up as the first such child with the
		// largest total, and jLowerPriceItem as the first with the smallest total. The remainder
		// steps after the loop pick one of these.
		long oneItemBuyTotalAmount = 0l, higherPrice = 0l, lowerPrice = -1, highestPrice = 0l, 
				oneProductTotalGivePrice = 0l,  oneProductGivePrice = 0l ;
		
		// leftGivePrice and leftTotalPrice start at the parent's totals and lose each child's
		// share inside the loop. After the loop they hold what the rounded shares failed to cover,
		// which the remainder passes then spread.
		long leftGivePrice = OrderPriceUtil.getPriceLongValue(jParentItemPriceInfo , OrderItemPriceKey.totalGiveProductIntegral);
		long leftTotalPrice = OrderPriceUtil.getPriceLongValue(jParentItemPriceInfo , OrderItemPriceKey.totalPrice);
		JSONObject jLowerPriceItem=null, jHigherPriceItem=null, jHighestPriceItem=null;

		// 获取orderItem中的购买数量
		buyAmount = OrderItemUtil.getItemAmount(jParentItem);
		// 计算组合商品中的各个商品的实际购买价格(价格均摊)
		calcAndSetBomItemsUnitPrice(buyerUserId, jCombItems, leftTotalPrice);
		// This loop reads totalPrice, originalUnitPrice and marketPrice, which
		// calcAndSetBomItemsUnitPrice has just written onto each jCombItem. That call has to stay
		// before the loop.
		for (JSONObject jCombItem : jCombItems) {
			if (jCombItem == null) {       // bom 组合商品中的各种商品的详细数目、价格等信息
				continue;
			} else {
				// 确定商品、sku
				 productId = jCombItem.optString("productId");
				 skuId = jCombItem.optString("skuId");
				 realSkuId = jCombItem.optString("realSkuId");
				
				 jProduct = productId2productObj.get(productId);
				 jSku = skuId2skuObj.get(skuId);				 
				 jSkuAttrs = null;
				// Get sku attrs json value 
				 if(jBomsAttrs != null){  jSkuAttrs = jBomsAttrs.optJSONObject(productId);   }
				
				// Attributes come first from the parent's bomsAttrs keyed by productId, then from
				// the SKU's own attrs. They default to an empty object, so attrs is never null on
				// the child.
				if (jSkuAttrs == null) {
					jSkuAttrs = jSku.optJSONObject("attrs");
				}
				if (jSkuAttrs == null) {
					jSkuAttrs = new JSONObject();
				}
				
				 // 订货数量
				 combAmount = jCombItem.optLong("amount");
					
				productName = jProduct.optString("name");
				 productTitle = jProduct.optString("title");
				
				//
				// 构造订单项
				jCombOrderItem = new JSONObject();
				 
				// 产品基本信息：名称、标题
				jCombOrderItem.put("name", productName);
				jCombOrderItem.put("title", productTitle);

				// 产品用途类型ID、用途类型的名称、订单项的总订货数量
				jCombOrderItem.put("moneyTypeId", jParentItem.optString("moneyTypeId"));
				jCombOrderItem.put("moneyTypeName", jParentItem.optString("moneyTypeName"));
				// Child quantity is sets bought times units per set, e.g. 3 sets with 2 units each
				// gives amount 6.
				jCombOrderItem.put("amount", buyAmount * combAmount);
				
				//
				// 设置商品属性值
				//
				jCombOrderItem.put("attrs", jSkuAttrs);
				
				// 产品属性
				jSku.put("jProduct", jProduct);
				// The SKU passed here carries the product attached on the previous line. That
				// field stays on the shared SKU object from skuId2skuObj after this method
				// returns.
				String inventoryAttrsValue = SkuUtil.getAttrsValueBySku(jSku);				
				jCombOrderItem.put("attrsValue", inventoryAttrsValue);

				 jCombOrderItem.put("productId", productId);
				 jCombOrderItem.put("productVersionId", jProduct.optString("_v"));			 
				 jCombOrderItem.put("skuId", skuId);
				 jCombOrderItem.put("realSkuId", realSkuId);		 

				// 拆分订单项:拆分订单项对应的源订单项的ID、对象类型、对象Id、对象数量、对象的名称
				jCombOrderItem.put("parentItemId", parentItemId);
				// The child is marked as a combine item whose object is the parent product, with
				// the per-set unit count as its object amount.
				OrderItemUtil.setItemObjectType(jCombOrderItem, OrderItemObjectType.combine);
				OrderItemUtil.setItemObjectId(jCombOrderItem, parentProductId);
				OrderItemUtil.setItemObjectAmount(jCombOrderItem, combAmount);
				OrderItemUtil.setItemObjectName(jCombOrderItem, jParentItem.optString("name"));

				jCombOrderItem.put("isPresent", 0);
				jCombOrderItem.put("isProductPresent",  0);
				jCombOrderItem.put("isCategoryPresent",  0);
				jCombOrderItem.put("isOrderPresent",  0);
				
				// Price info
				jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jCombOrderItem);
				
				jOrderItemPriceInfo.put("priceId", "");
				jOrderItemPriceInfo.put("priceVersionId",  "");
				jOrderItemPriceInfo.put("entityTypeId", "");
				jOrderItemPriceInfo.put("entityId", "");
				
				percentage = jCombItem.optString("specialPercentage");
				
				// A blank specialPercentage is treated as "0" before PriceUtil.dv100 converts it.
				// The converted value drives both the gift-point share and, through
				// setItemCombinePercentage, the leftover spread after the loop.
				if(StringUtils.isBlank(percentage) ) {
					percentage = "0";
				}
				
				// 源价格
				oldUnitPrice = jCombItem.optLong("originalUnitPrice");
				oldTotalPrice = jCombItem.optLong("totalPrice");
	
				percentage = PriceUtil.dv100(percentage,4);
								
				// The averaged total from calcAndSetBomItemsUnitPrice is kept as the child's
				// total. The unit price is recomputed over the full child quantity, so it is per
				// single unit rather than per set.
				totalPrice = oldTotalPrice;
				unitPrice = PriceUtil.div(totalPrice, buyAmount * combAmount);
				if(combAmount > 0L) {
					if(totalPrice > 0L ) {
						// 给零头找一个最佳家园	
						if(oneItemBuyTotalAmount < leastBuyAmount || leastBuyAmount < 0) {
							leastBuyAmount = oneItemBuyTotalAmount;
						}  
						
						if( oneItemBuyTotalAmount == leastBuyAmount && totalPrice > higherPrice ) {
							higherPrice = totalPrice;
							jHigherPriceItem = jCombOrderItem;
						}
						
						// 记录总价最低的项
						if( oneItemBuyTotalAmount == leastBuyAmount && ( totalPrice < lowerPrice || lowerPrice < 0) ) {
							lowerPrice = totalPrice;
							jLowerPriceItem = jCombOrderItem;
						} 
						
						// 给零头找一个最大能力的家园 
						if(totalPrice > highestPrice){
							highestPrice = totalPrice;   
							jHighestPriceItem = jCombOrderItem;
						}
						
					}
					
				}
				
				// 扣减剩余总价
				leftTotalPrice -= totalPrice;
				 
				// 计算节省价格
				marketPrice = jCombItem.optLong("marketPrice");
				// originalUnitPrice and objectUnitPrice both take the real-pay unit price stored
				// by calcAndSetBomItemsUnitPrice. It reads as 0 when that lookup returned no
				// entry.
				originalUnitPrice = oldUnitPrice;
					
				// 单项原价
				OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.objectUnitPrice, oldUnitPrice);
				// 单项总价
				OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.objectTotalPrice, oldTotalPrice);
							
				// 原单价、实际单价 和 总价
			    OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.originalUnitPrice, originalUnitPrice);
					
				OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, unitPrice);
				OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, totalPrice);
	
				// 单件节省金额, 购买的套装节省总价
				OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.savedPrice, (marketPrice - unitPrice));
				// This is positive when unitPrice is below marketPrice. For example, (1000 − 800)
				// × 3 sets × 2 = 1200.
				OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalSavedPrice, (marketPrice - unitPrice) * buyAmount * combAmount);
			
				// 市场价格 
				OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice, marketPrice);
			
				//
				// 设置产品赠送积分: 赠送积分根据比例分到具体每个子商品中
				//
				if (parentItemProductGiveIntegral > 0L) { 
						
					  //  构造系数 ， 利用相对于总价的均摊法则 指定赠送积分 
			 				oneProductGivePrice = PriceUtil.mulString(String.valueOf(parentItemProductGiveIntegral) , percentage);
			 				// The parent's per-unit points are scaled by this child's percentage
			 				// and then divided by the per-set count, giving points per single
			 				// child unit. The total multiplies that back by both counts, and the
			 				// sum of these totals is taken off leftGivePrice.
			 				oneProductGivePrice = PriceUtil.div(oneProductGivePrice , combAmount); 
	
			 				// 分摊给每个子商品的赠送积分
				 			oneProductTotalGivePrice =  oneProductGivePrice * combAmount * buyAmount; 
				 				
				 			OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductIntegral, oneProductGivePrice);
				  			OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, oneProductTotalGivePrice);
				  			
				  			// 剩余积分用来平衡零头数额
				  			leftGivePrice = leftGivePrice - oneProductTotalGivePrice;
				  		
				}
				

				// The remainder passes below read this stored percentage back through
				// getItemCombinePercentage.
				OrderItemUtil.setItemCombinePercentage(jCombOrderItem, percentage);
				jCombOrderItems.add(jCombOrderItem);
			
		  }

		}
		
		 // In the price remainder pass, each child gets the full leftTotalPrice times its own
		 // percentage. That share is turned into a whole per-unit amount with PriceUtil.div, then
		 // multiplied back by the child's amount, so unit price and total stay in step. Whatever
		 // this rounding leaves is tracked in subPerLeftTotalPrice.
		 if(leftTotalPrice!=0){
			 
			 	long subPerLeftTotalPrice = leftTotalPrice;
			 	JSONObject jSubItemPrice = null;
				String subPercentage = "1";
				long subItemUnitPrice = 0l, subItemTotalPrice = 0l, subItemAmount = 0l, subItemUseLeftTotalPrice = 0l, subItemUnitPriceUseLeftPrice = 0l;
				
				//处理本金零头	
				for(JSONObject jSubItem : jCombOrderItems){
					subPercentage = OrderItemUtil.getItemCombinePercentage(jSubItem);
					jSubItemPrice = OrderItemUtil.getItemPriceInfo(jSubItem);
					subItemTotalPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice, OrderItemPriceKey.totalPrice);
					subItemUnitPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice, OrderItemPriceKey.unitPrice);
					subItemAmount = OrderItemUtil.getItemAmount(jSubItem);
					
					subItemUseLeftTotalPrice = PriceUtil.mulString(String.valueOf(leftTotalPrice), subPercentage); 
					subItemUnitPriceUseLeftPrice = PriceUtil.div(subItemUseLeftTotalPrice, subItemAmount);
					subItemUseLeftTotalPrice = PriceUtil.mulString(String.valueOf(subItemUnitPriceUseLeftPrice), String.valueOf(subItemAmount));
					
					OrderPriceUtil.setPriceLongValue(jSubItemPrice, OrderItemPriceKey.totalPrice, subItemTotalPrice+subItemUseLeftTotalPrice);
					OrderPriceUtil.setPriceLongValue(jSubItemPrice, OrderItemPriceKey.unitPrice, subItemUnitPrice + subItemUnitPriceUseLeftPrice );
					subPerLeftTotalPrice = subPerLeftTotalPrice - subItemUseLeftTotalPrice;
				}
			 
		 	   if(subPerLeftTotalPrice != 0 ){
			 		// 剩余零头：为正时给总价最低项，为负时给较高价项或最高价项
					JSONObject jItem = subPerLeftTotalPrice > 0 ? jLowerPriceItem :(Math.abs(subPerLeftTotalPrice)  > higherPrice ? jHighestPriceItem : jHigherPriceItem);
					
					buyAmount = OrderItemUtil.getItemAmount(jItem);
					//获取jItem订单项中的价格信息
					jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
					
					totalPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice);
	
					
					OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, totalPrice  + subPerLeftTotalPrice);
					OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, (totalPrice  + subPerLeftTotalPrice)/ buyAmount);
					
		     }
			
		  }

		 // The gift-point remainder pass repeats the price pass on giveProductIntegral and
		 // totalGiveProductIntegral. It also runs when the parent's per-unit points are 0 but its
		 // point total is not, since the main loop then subtracted nothing from leftGivePrice.
		 if(leftGivePrice!=0){
		 
	        long subPerLeftTotalPrice = leftGivePrice;
			JSONObject jSubItemPrice = null;
			String subPercentage = "1";
			long subItemUnitPrice = 0l, subItemTotalPrice = 0l, subItemAmount = 0l, subItemUseLeftTotalPrice = 0l,subItemUnitPriceUseLeftPrice = 0l;
			
			//处理赠送积分零头
			for(JSONObject jSubItem : jCombOrderItems){
				subPercentage = OrderItemUtil.getItemCombinePercentage(jSubItem);
				jSubItemPrice = OrderItemUtil.getItemPriceInfo(jSubItem);
				subItemTotalPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice, OrderItemPriceKey.totalGiveProductIntegral);
				subItemUnitPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice, OrderItemPriceKey.giveProductIntegral);
				subItemAmount = OrderItemUtil.getItemAmount(jSubItem);
				
			    subItemUseLeftTotalPrice = PriceUtil.mulString(String.valueOf(leftGivePrice), subPercentage); 
			    subItemUnitPriceUseLeftPrice = PriceUtil.div(subItemUseLeftTotalPrice, subItemAmount);
			    subItemUseLeftTotalPrice = PriceUtil.mulString(String.valueOf(subItemUnitPriceUseLeftPrice), String.valueOf(subItemAmount));
				
				OrderPriceUtil.setPriceLongValue(jSubItemPrice, OrderItemPriceKey.totalGiveProductIntegral, subItemTotalPrice+subItemUseLeftTotalPrice);
				OrderPriceUtil.setPriceLongValue(jSubItemPrice, OrderItemPriceKey.giveProductIntegral, subItemUnitPrice + subItemUnitPriceUseLeftPrice );
				subPerLeftTotalPrice = subPerLeftTotalPrice - subItemUseLeftTotalPrice;
			}
			
			if(subPerLeftTotalPrice != 0 ){
				// The child for the last point remainder is chosen by the same price-based rule as
				// in the price pass, not by point values.
				JSONObject jItem = subPerLeftTotalPrice > 0 ? jLowerPriceItem :(Math.abs(subPerLeftTotalPrice)  > higherPrice ? jHighestPriceItem : jHigherPriceItem);
				buyAmount = OrderItemUtil.getItemAmount(jItem);
				//获取jItem订单项中的价格信息
				jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
				oneProductTotalGivePrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral);				
	            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, oneProductTotalGivePrice + subPerLeftTotalPrice);
				// Per-unit points are rewritten as the new total over the child's amount, using
				// integer division as in the price pass.
				OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductIntegral, (oneProductTotalGivePrice + subPerLeftTotalPrice)/ buyAmount);
			}
			
		 }
		
		return jCombOrderItems;
		}
	
    //计算组合商品中的各个商品的实际购买价格(价格均摊)
	private static void calcAndSetBomItemsUnitPrice(String userId, List<JSONObject> jCombItems, long realTotalPrice
		) throws Exception {

	    
	    // The MF;RPF lookup is read as entry 0 for the market price and entry 1 for the real-pay
	    // price, both stored as strings that optLong later parses back. A component with no
	    // real-pay entry goes to the averaging without a unitPrice and gets no originalUnitPrice.
	    int length = jCombItems.size();
	    String productId, skuId, amount;
	    JSONObject jBomInfo = new JSONObject() , jSmallItem;
	    JSONArray items = new JSONArray();

	    JSONObject jMarketPriceValue, jRealPayPriceValue;
	    
	    for (JSONObject jBomItem : jCombItems) {
		productId = jBomItem.optString("productId");
		skuId = jBomItem.optString("skuId");
		amount = jBomItem.optString("amount");

		// 单项目
		jSmallItem = new JSONObject();

		// 获取单品的单价
		List<JSONObject> priceValues = ProductPriceUtil.getProductPrices(userId, productId, skuId, "MF;RPF");
		
		jMarketPriceValue = priceValues.get(0);
		jRealPayPriceValue = priceValues.get(1);
		// 设置市场价格
		if(jMarketPriceValue != null) {
			jBomItem.put("marketPrice", jMarketPriceValue.optString("unitPrice"));
		}
		
		// 确定实际支付价格
		if(jRealPayPriceValue != null) {
			jSmallItem.put("unitPrice", jRealPayPriceValue.optString("unitPrice"));
			jBomItem.put("originalUnitPrice", jRealPayPriceValue.optString("unitPrice"));
		} 
		
		jSmallItem.put("amount", amount);
		items.put(jSmallItem);
	    }

	  
	    // sum is the parent's total price, which getItemsAveragePrice spreads over the items. Each
	    // result entry's avgTotalPrice becomes that component's totalPrice.
	    jBomInfo.put("sum",realTotalPrice);
	    jBomInfo.put("items", items);

		// 计算均摊价格
	    items = PriceUtil.getItemsAveragePrice(jBomInfo);
	    
	    // 计算实际单价
	    
	    JSONObject jBomItem;
	    // Result entries are paired with jCombItems by index. This relies on getItemsAveragePrice
	    // returning them in input order, and on jCombItems holding no null entries here.
	    for(int i=0; i<length; i++) {
	    	jBomItem = jCombItems.get(i);
	    	jSmallItem = items.optJSONObject(i);
	    	// The unit price is rounded to a whole number with rounding mode 6 (ROUND_HALF_EVEN),
	    	// e.g. 1000 over amount 3 gives 333. An amount of 0 makes divide throw
	    	// ArithmeticException.
	    	BigDecimal unitPrice = new BigDecimal(jSmallItem.optLong("avgTotalPrice")).divide(new BigDecimal(jBomItem.optInt("amount")) ,  0, 6);
	    	jBomItem.put("unitPrice", unitPrice.toString());
	    	jBomItem.put("totalPrice", jSmallItem.optLong("avgTotalPrice"));

	    }
	}
	

}
