/*
 * Marks an existing order as out of stock and records a shortage quantity on each requested order
 * line. There are two entry points: exec, which carries an app merchant ID, and the static
 * updateOrderToOutOfStock, which skips the privilege check. Both end in updateOrder, which
 * validates the identifiers, takes a lock keyed by getLockId and loads the order. It then checks
 * the requested lines, the app's privilege and the process state before handing off to
 * updateOrderState and updateOrderItems. Edits are made to the loaded JSON in memory and saved
 * only after every requested line passes validation. The order work list is dispatched after that
 * save.
 */
package net.taltevan.isone.open.order;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderListDispatchUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderUpdateOutOfStock extends AbstractOrderUpdateState implements IOpenService {
	
	/*
		数据1：
			{
				"appMerchantId": "m_goods",
				"orderId": "ot110627164084c6ddf3444e2b8a94daca9c5944",
				"orderAliasCode": "",
				"items": [
					{
					"skuId": "99170130000004",	物料编码
					"itemId": "ord_item_14965299",
					"shortAmount": 2
					}
				]
			}
		数据2：
			{
				"appMerchantId": "m_goods",
				"orderId": "",
				"orderAliasCode": "ot110627129432c0d97642ac95bfe62f00",
				"items": [
					{
					"skuId": "14241130000003", 物料编码
					"itemId": "ord_item_14965299",
					"shortAmount": 2
					}
				]
			}
		返回值1：
			{
				"errorCode": "0",
				"errorMsg" : "修改成功"
			}
		返回值2:
			{
				"errorCode": "100",
				"errorMsg" : "orderId与orderAliasCode参数不能同时为空"
			}
			{
				"errorCode": "101",
				"errorMsg" : "订单不存在"
			}
			{
				"errorCode": "102",
				"errorMsg" : "当前应用无权操作该订单"
			}
			{
				"errorCode": "103",
				"errorMsg" : "缺货商品行不能为空"
			}
			{
				"errorCode": "111",
				"errorMsg" : "操作被终止，原因是当前订单的状态为【已取消】状态"
			}
			{
				"errorCode": "112",
				"errorMsg" : "操作被终止，原因是当前订单的状态为【已出库】状态"
			}
			{
				"errorCode": "113",
				"errorMsg" : "操作被终止，原因是当前订单的状态为【已签收】状态"
			}
			{
				"errorCode": "114",
				"errorMsg" : "操作被终止，原因是当前订单的商品行为空"
			}
			{
				"errorCode": "115",
				"errorMsg" : "操作被终止，原因是当前订单取不到itemId为{}的商品行"
			}
			{
				"errorCode": "115",
				"errorMsg" : "操作被终止，原因是物料编码为{}的物料缺货数量{}不能大于订购数量{}"
			 }
		返回值3:
			{
				"errorCode": "116",
				"errorMsg" : "修改订单缺货状态失败"
			}
	 */
	
	@Override
	public JSONObject exec(JSONObject jParamInfo)throws Exception 
	{
		// optString yields "" rather than null when appMerchantId is absent, so every request
		// through exec goes through the privilege check in updateOrder.
		String appMerchantId = jParamInfo.optString("appMerchantId");
		String orderId = jParamInfo.optString("orderId");
		String orderAliasCode = jParamInfo.optString("orderAliasCode");
		// optJSONArray gives null when items is missing or is not an array; updateOrder turns that
		// into error 103.
		JSONArray items = jParamInfo.optJSONArray("items");
		
		return updateOrder(appMerchantId,orderId,orderAliasCode,items);
	}
	
	/**
	 * 将订单修改为缺货状态（不做应用鉴权）<br/>
	 * @param orderId
	 * @param orderAliasCode
	 * @param jItems
	 * <pre>
	 * [
	 * 		{
	 * 			"skuId": "99170130000004",	物料编码
	 * 			"itemId": "ord_item_14965299",
	 * 			"shortAmount": 2
	 * 		}
	 * ]
	 * </pre>
	 * @return
	 * <pre>
	 * {
			"errorCode": "0",
			"errorMsg" : "修改成功"
		}
	 * </pre>
	 * 
	 * @throws Exception
	 */
	public static JSONObject updateOrderToOutOfStock(String orderId,String orderAliasCode,JSONArray jItems)throws Exception 
	{
		// A null appMerchantId is the signal updateOrder uses to skip the app privilege check;
		// exec cannot produce it because it reads the field with optString.
		String appMerchantId = null;
		return updateOrder(appMerchantId,orderId,orderAliasCode,jItems);
	}
	
	/**
	 * @param appMerchantId 外部传入的应用所属商店ID，为null时不做权限校验
	 * @param orderId
	 * @param orderAliasCode
	 * @param items
	 * @throws Exception
	 */
	private static JSONObject updateOrder(String appMerchantId,String orderId,String orderAliasCode,JSONArray items)throws Exception 
	{
		//校验基本参数是否符合规范
		if(StringUtils.isBlank(orderId)&&StringUtils.isBlank(orderAliasCode))
		{
			// This check runs before the lock is taken, so a request with neither identifier never
			// reaches the lock service.
			return MessageHelper.getMessage("100","orderId与orderAliasCode参数不能同时为空");
		}
		
		String lockId = getLockId(orderId,orderAliasCode);
		// Lock is called outside the try, so the Unlock in finally only runs once the lock is
		// held; loading, checking and saving the order all happen under it so concurrent updates
		// of the same order cannot interleave.
		StaticPigeonEngine.pigeon.getLock().Lock(lockId);
		
		try{
			JSONObject jOrder = null;
			// orderId wins when both identifiers are given; orderAliasCode is used only when
			// orderId is blank.
			if(StringUtils.isNotBlank(orderId))
			{
				jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			}
			else
			{
				jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
			}
			
			//校验订单是否存在
			if(null == jOrder)
			{
				return MessageHelper.getMessage("101","订单不存在");
			}
			//校验订单缺货行是否为空
			if(null == items)
			{
				return MessageHelper.getMessage("103","缺货商品行不能为空");
			}
			else if(items.length()==0)
			{
				return MessageHelper.getMessage("103","缺货商品行不能为空");
			}
			//校验应用是否有权限操作订单
			String merchantId = OrderUtil.getSellerId(jOrder);
			// A non-null appMerchantId must have privilege over the order's seller, otherwise
			// error 102 is returned before any state is read.
			if(appMerchantId != null)
			{
				boolean checkPrivilegeRlt = AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId);
				if(!checkPrivilegeRlt)
				{
					return MessageHelper.getMessage("102","当前应用无权操作该订单");
				}
			}

			//校验订单状态是否可以修改
			JSONObject jStates = OrderUtil.getStates(jOrder);
			OrderState processState = OrderUtil.getProcessStateValue(jStates);
			
			// Cancelled (p111), shipped (p102) and signed (p112) orders are rejected with 111, 112
			// and 113 respectively; any other process state continues to the shortage update.
			if(processState.equals(OrderState.p111))
			{
				return MessageHelper.getMessage("111","操作被终止，原因是当前订单的状态为【已取消】状态");
			}
			if(processState.equals(OrderState.p102))
			{
				return MessageHelper.getMessage("112","操作被终止，原因是当前订单的状态为【已出库】状态");
			}
			if(processState.equals(OrderState.p112))
			{
				return MessageHelper.getMessage("113","操作被终止，原因是当前订单的状态为【已签收】状态");
			}
			
			//修改订单缺货状态
			return updateOrderState(jOrder,items);
		}
		finally
		{
			// Runs on every return and on any exception thrown after the lock was taken.
			StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
		}
	}

	private static JSONObject updateOrderState(JSONObject jOrder,JSONArray items)throws Exception 
	{
		//标记订单为缺货
		jOrder.put("shortState","1");
		// shortState is set on the in-memory order before the lines are checked; if
		// updateOrderItems rejects a line, that change is never saved because the save comes
		// later.
		return updateOrderItems(jOrder,items);
	}
	
	/**
	 * 修改订单明细行的缺货数量
	 * @param jOrder
	 */
	private static JSONObject updateOrderItems(JSONObject jOrder,JSONArray items)throws Exception 
	{

		//校验订单行是否为空
		JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
		// Error 114 covers both a missing items array on the order and an empty one.
		if(null == jOrderItemArray || jOrderItemArray.length() == 0)
		{
			return MessageHelper.getMessage("114","操作被终止，原因是当前订单的商品行为空");
		}
		
		//校验订单缺货行是否在订单中存在。如果不存在提示异常
		JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
		// Each requested line is matched to an order line by itemId through the map from
		// OrderUtil.getOrderItems; the first mismatch or excess returns immediately, and lines
		// already marked in this loop are discarded with the unsaved order.
		for (int i = 0; i < items.length(); i++) {
			JSONObject jItem = items.optJSONObject(i);
			String itemId = jItem.optString("itemId");
			JSONObject jOrderItem = jOrderItems.optJSONObject(itemId);
			if(null == jOrderItem)
			{
				return MessageHelper.getMessage("115","操作被终止，原因是当前订单取不到itemId为"+itemId+"的商品行");
			}
			
			long itemAmount = OrderItemUtil.getItemAmount(jOrderItem);
			// optInt yields 0 when shortAmount is missing, which passes the check below for any
			// non-negative ordered amount.
			int shortAmount = jItem.optInt("shortAmount");
			// Example: ordered 2 with shortAmount 2 passes and marks the line; shortAmount 3
			// returns 115 naming the line's skuId, which is used only in this message.
			if(shortAmount > itemAmount)
			{
				return MessageHelper.getMessage("115","操作被终止，原因是物料编码为"+jItem.optString("skuId")+"的物料缺货数量"+shortAmount+"不能大于订购数量"+itemAmount);
			}
			
			jOrderItem.put("shortState", "1");
			OrderItemUtil.setItemShortAmount(jOrderItem, shortAmount);
		}
		
		//订单数据入库
		String userId = "u_sys";
		// The id is read back from the loaded order, so a request that gave only orderAliasCode
		// still saves under the real order id.
		String orderId = OrderUtil.getOrderId(jOrder);
		boolean isOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
		if(!isOk)
		{
			// On a failed save the work list is not dispatched.
			return MessageHelper.getMessage("116","修改订单缺货状态失败");
		}
		
		//写订单工作列表
		OrderListDispatchUtils.orderListDispatchForUpdateOrder(jOrder, userId);
		
		return MessageHelper.getMessage("0","修改成功");
	}


}
