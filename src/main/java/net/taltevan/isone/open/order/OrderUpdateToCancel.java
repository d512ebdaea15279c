/*
 * Cancels an order by moving its process state to p111. Open-platform apps reach it through exec,
 * which applies the privilege and cancel-flag checks; two static cancelOrder overloads skip the
 * privilege check. All routes meet in doCancelOrder, which validates the identifiers, locks on
 * getLockId, loads the order and applies its checks in order. It then takes an ERP branch or a
 * local branch depending on the seller's ERP setting. jConfig carries the options
 * isNeedCheckCancelFlag, operatorUserId and cancelReason, and doCancelOrderByLocal fills in
 * defaults before calling the inherited updateOrderState.
 */
package net.taltevan.isone.open.order;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderUpdateToCancel extends AbstractOrderUpdateState implements IOpenService {

	/*
		数据1：
			{
				"appMerchantId": "m_goods",	应用所属商店ID：可以通过应用ID获取。
				"orderId": "ot110627164084c6ddf3444e2b8a94daca9c5944",
				"orderAliasCode": ""
			}
		数据2：
			{
				"orderId": "",
				"orderAliasCode": "ot110627129432c0d97642ac95bfe62f00"
			}
		返回值:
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
				"errorMsg" : "当前订单已经是已取消状态"
			}
			{
				"errorCode": "14",
				"errorMsg" : "当前订单已经被标记为不可取消状态"
			}
			{
				"errorCode": "15",
				"errorMsg" : "operatorUserId为【{}】的用户不存在"
			}
	 */
	
	@Override
	public JSONObject exec(JSONObject jParamInfo)throws Exception 
	{
		// optString yields "" when appMerchantId is absent, so exec requests always reach the
		// privilege check in doCancelOrder.
		String appMerchantId = jParamInfo.optString("appMerchantId");
		String orderId = jParamInfo.optString("orderId");
		String orderAliasCode = jParamInfo.optString("orderAliasCode");
		JSONObject jConfig = new JSONObject();
		// Only the exec path switches the cancel-flag check on; the static overloads leave it to
		// whatever config the caller passes.
		jConfig.put("isNeedCheckCancelFlag", true);
		
		return doCancelOrder(appMerchantId,orderId,orderAliasCode,jConfig);
	}
	
	/**
	 * 取消订单
	 * (不校验cancelFlag标识 + 备注为【开放平台API修改订单【处理状态描述】】 + 订单状态修改人为u_sys)
	 * @param orderId
	 * @param orderAliasCode
	 * @return
	 * @throws Exception
	 */
	public static JSONObject cancelOrder(String orderId,String orderAliasCode)throws Exception 
	{
		// With an empty config, optBoolean reads isNeedCheckCancelFlag as false, and the blank
		// operatorUserId and cancelReason fall back to u_sys and the generated reason.
		JSONObject jConfig = new JSONObject();
		
		String appMerchantId = null;	
		return doCancelOrder(appMerchantId,orderId,orderAliasCode,jConfig);
	}
	
	/**
	 * 具体参数的值设置请参见本类的：doCancelOrder 操作的具体相关配置
	 * @param orderId
	 * @param orderAliasCode
	 * @param jConfig
	 * @return
	 * @throws Exception
	 */
	public static JSONObject cancelOrder(String orderId,String orderAliasCode,JSONObject jConfig)throws Exception 
	{
		String appMerchantId = null;
		// jConfig must be non-null, because doCancelOrder reads options from it once the order has
		// passed the existence, privilege and state checks.
		return doCancelOrder(appMerchantId,orderId,orderAliasCode,jConfig);
	}
	
	/**
	 * doCancelOrder
	 * jConfig参数：
	 * 		isNeedCheckCancelFlag          = 是否需要校验cancelFlag标识
	 * 		operatorUserId                 = 处理状态更改人，为空时为u_sys
	 * 		cancelReason                   = 取消理由，为空时为"开放平台API修改订单【"+toStateType.getDesc()+"】"
	 * @param appMerchantId
	 * @param orderId
	 * @param orderAliasCode
	 * @param jConfig
	 * 
	 * @return
	 * @throws Exception
	 */
	private static JSONObject doCancelOrder(String appMerchantId,String orderId,String orderAliasCode,JSONObject jConfig)throws Exception 
	{
		//校验基本参数是否符合规范
		if(StringUtils.isBlank(orderId)&&StringUtils.isBlank(orderAliasCode))
		{
			return MessageHelper.getMessage("10","orderId与orderAliasCode参数不能同时为空");
		}
		
		String lockId = getLockId(orderId,orderAliasCode);
		// The lock is held through loading, every check and the local state update, and is
		// released in the finally below.
		StaticPigeonEngine.pigeon.getLock().Lock(lockId);
		
		try{
			JSONObject jOrder = null;
			// orderId takes priority; the alias code is used only when orderId is blank.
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
				return MessageHelper.getMessage("11","订单不存在");
			}
			
			//校验应用是否有权限操作订单
			String merchantId = OrderUtil.getSellerId(jOrder);
			// A null appMerchantId, which only the static overloads supply, skips this check.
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
			if(OrderState.p111.equals(orderState))
			{
				return MessageHelper.getMessage("13","当前订单已经是已取消状态");
			}
			
			boolean isNeedCheckCancelFlag = jConfig.optBoolean("isNeedCheckCancelFlag");
			// Only when the flag is true does OrderUtil.canCancel gate the cancel, with error 15
			// reserved for an unknown operator and 14 returned when canCancel reports false.
			if(isNeedCheckCancelFlag)
			{
				boolean canCancel = OrderUtil.canCancel(jOrder);
				if(!canCancel)
				{
					return MessageHelper.getMessage("14","当前订单已经被标记为不可取消状态");
				}
			}
			
			//校验运营状态更改用户
			String operatorUserId = jConfig.optString("operatorUserId");
			// The operator is looked up only when one is given; a blank value is replaced by u_sys
			// later without any lookup.
			if(StringUtils.isNotBlank(operatorUserId))
			{
				JSONObject jOperatorUser = IsoneModulesEngine.memberService.getUser(operatorUserId);
				if(null == jOperatorUser)
				{
					return MessageHelper.getMessage("15","operatorUserId为【"+operatorUserId+"】的用户不存在");
				}
			}
			
			//商家对接ERP时走ERP流程，否则本地取消
			boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
			// Only the order goes to the ERP branch, so the jConfig options take effect only on
			// the local branch.
			if(isErp)
			{
				return doShippedOrderByErp(jOrder);
			}
			else
			{
				return doCancelOrderByLocal(jOrder,jConfig);
			}

		}
		finally
		{
			// Released on every return and on any exception thrown after the lock was taken.
			StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
		}

	}
	
	/**
	 * 本地取消流程
	 * @param jOrder
	 * @param jConfig
	 * @return
	 * @throws Exception
	 */
	private static JSONObject doCancelOrderByLocal(JSONObject jOrder,JSONObject jConfig)throws Exception 
	{
		String orderId = OrderUtil.getOrderId(jOrder);
		OrderStateType toStateType = OrderStateType.processState;
		// The local cancel always targets the processState type with value p111.
		OrderState toState = OrderState.p111;//处理状态的值

		String cancelReason = jConfig.optString("cancelReason");
		String operatorUserId = jConfig.optString("operatorUserId");
		
		if(StringUtils.isBlank(cancelReason))
		{
			// Example: with no cancelReason in the config, the reason is this fixed text wrapped
			// around processState's description.
			cancelReason = "开放平台API修改订单【"+toStateType.getDesc()+"】";
		}
		
		if(StringUtils.isBlank(operatorUserId))
		{
			// A blank operator means the status change is recorded as made by the system user.
			operatorUserId = "u_sys";
		}
		
		//更新订单状态
		return updateOrderState(orderId,jOrder,toStateType,toState,cancelReason,operatorUserId);
	}
			
	/**
	 * ERP对接流程
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	private static JSONObject doShippedOrderByErp(JSONObject jOrder)throws Exception 
	{
		return null;
	}
}
