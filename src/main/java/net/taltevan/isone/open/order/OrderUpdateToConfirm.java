/*
 * Moves an order's process state to confirmed (p101), either through exec with the app's merchant
 * ID or through the static confirmOrder, which skips the privilege check. doConfirmOrder takes the
 * order lock first and then resolves the order by id or alias code. It checks that the order
 * exists, that the app has privilege over it and that it is not already p101. The write is
 * delegated to the inherited updateOrderState while the lock is still held.
 */
package net.taltevan.isone.open.order;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderUpdateToConfirm extends AbstractOrderUpdateState implements IOpenService {
	
	/*
	 * 请求参数例子：
		{
			"appMerchantId": "m_goods",
			"orderId": "ot110627164084c6ddf3444e2b8a94daca9c5944",
			"orderAliasCode": ""
		}
	返回参数异常例子：
		{
			"errorCode": "10",
			"errorMsg" : "orderId与orderAliasCode参数不能同时为空"
		}
		{
			"errorCode": "11",
			"errorMsg" : "订单不存在"
		}
		{
			"errorCode": "12",
			"errorMsg" : "当前应用无权操作该订单"
		}
		{
			"errorCode": "13",
			"errorMsg" : "当前订单已经是已确认状态"
		}
	 */
	
	@Override
	public JSONObject exec(JSONObject jParamInfo)throws Exception 
	{
		// optString gives "" when appMerchantId is missing, so exec requests never skip the
		// privilege check.
		String appMerchantId = jParamInfo.optString("appMerchantId");
		String orderId = jParamInfo.optString("orderId");
		String orderAliasCode = jParamInfo.optString("orderAliasCode");
		
		return doConfirmOrder(appMerchantId,orderId,orderAliasCode);
	}
	
	/**
	 * 确认订单（不做应用鉴权）
	 * @param orderId
	 * @param orderAliasCode
	 * @return
	 * @throws Exception
	 */
	public static JSONObject confirmOrder(String orderId,String orderAliasCode)throws Exception 
	{
		// null is the value doConfirmOrder treats as "no privilege check".
		String appMerchantId = null;		
		return doConfirmOrder(appMerchantId,orderId,orderAliasCode);
	}
	
	/**
	 * @param appMerchantId
	 * @param orderId
	 * @param orderAliasCode
	 * @return
	 * @throws Exception
	 */
	private static JSONObject doConfirmOrder(String appMerchantId,String orderId,String orderAliasCode)throws Exception 
	{
		// The lock is taken before the identifiers are examined, so even a request with both
		// identifiers blank computes a lock id and returns error 10 from inside the try.
		String lockId = getLockId(orderId,orderAliasCode);
		StaticPigeonEngine.pigeon.getLock().Lock(lockId);
		
		try{
			JSONObject jOrder = null;
			// orderId takes priority over orderAliasCode when both are present.
			if(StringUtils.isNotBlank(orderId))
			{
				jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			}
			else if(StringUtils.isNotBlank(orderAliasCode))
			{
				jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
			}
			else
			{
				return MessageHelper.getMessage("10","orderId与orderAliasCode参数不能同时为空");
			}

			//校验订单是否存在
			if(null == jOrder)
			{
				return MessageHelper.getMessage("11","订单不存在");
			}
			
			//校验应用是否有权限操作订单
			String merchantId = OrderUtil.getSellerId(jOrder);
			// A non-null appMerchantId must have privilege over the order's seller, or error 12 is
			// returned.
			if(appMerchantId != null)
			{
				boolean checkPrivilegeRlt = AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId);
				if(!checkPrivilegeRlt)
				{
					return MessageHelper.getMessage("12","当前应用无权操作该订单");
				}
			}

			
			JSONObject jStates = OrderUtil.getStates(jOrder);
			OrderState orderState = OrderUtil.getProcessStateValue(jStates);
			
			//校验订单状态是否可以修改
			if(OrderState.p101.equals(orderState))
			{
				return MessageHelper.getMessage("13","当前订单已经是已确认状态");
			}
			
			//更新订单状态
			OrderStateType toStateType = OrderStateType.processState;
			OrderState toState = OrderState.p101;
			
			// Uses the four-argument form of the inherited updateOrderState, without the reason
			// and operator arguments that the cancel flow passes.
			return updateOrderState(orderId,jOrder,toStateType,toState);
		}
		finally
		{
			// Runs on every return, including the blank-identifier return, because that return is
			// inside the try.
			StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
		}

	}

}
