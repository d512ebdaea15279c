/*
 * Sets an order's cancelFlag to "1" and records who made the change and when. It is reached either
 * through exec or through the static three-argument doUpdateCancelFlag, which skips the app
 * privilege check. The private overload validates the identifiers, locks on getLockId and loads
 * the order by id or alias code. It then checks the app's privilege and whether the flag is
 * already "1", writes the fields and saves through orderService.updateOrder under the operator's
 * id. The save result is logged through OrderUpdateLogHelper and reported as code 0 or 14.
 */
package net.taltevan.isone.open.order;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderUpdateToForbidCancel extends AbstractOrderUpdateState implements IOpenService {

	/*
		数据1：
			{
				"appMerchantId": "m_goods",	应用所属商店ID：可以通过应用ID获取。
				"orderId": "ot110627164084c6ddf3444e2b8a94daca9c5944",
				"orderAliasCode": "",
				"operatorUserId":"u_sys"
			}
		数据2：
			{
				"orderId": "",
				"orderAliasCode": "ot110627129432c0d97642ac95bfe62f00",
				"operatorUserId":"u_sys"
			}
		返回值1：
			{
				"errorCode": "0",
				"errorMsg" : "修改成功"
			}
		返回值2:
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
				"errorMsg" : "当前订单已经是不允许取消状态"
			}
			
			{
				"errorCode": "14",
				"errorMsg" : "保存订单信息时出现异常"
			}
	 */
	
	@Override
	public JSONObject exec(JSONObject jParamInfo)throws Exception 
	{
		String appMerchantId = jParamInfo.optString("appMerchantId");
		String orderId = jParamInfo.optString("orderId");
		String orderAliasCode = jParamInfo.optString("orderAliasCode");
		// operatorUserId is optional; a missing value reads as "" and is later replaced by u_sys.
		String operatorUserId = jParamInfo.optString("operatorUserId");
		
		return doUpdateCancelFlag(appMerchantId,orderId,orderAliasCode,operatorUserId);
	}
	
	/**
	 * 更新订单的cancelFlag标签为禁止取消（不做应用鉴权）
	 * @param orderId
	 * @param orderAliasCode
	 * @param operatorUserId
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
	public static JSONObject doUpdateCancelFlag(String orderId,String orderAliasCode,String operatorUserId)throws Exception 
	{
		// A null appMerchantId makes the private overload skip the privilege check; exec never
		// passes null because it uses optString.
		String appMerchantId = null;		
		return doUpdateCancelFlag(appMerchantId,orderId,orderAliasCode,operatorUserId);
	}
	
	/**
	 * 更新订单的cancelFlag标签为禁止取消
	 * @param appMerchantId
	 * @param orderId
	 * @param orderAliasCode
	 * @param operatorUserId
	 * @return
	 * @throws Exception
	 */
	private static JSONObject doUpdateCancelFlag(String appMerchantId,String orderId,String orderAliasCode,String operatorUserId)throws Exception 
	{
		//校验基本参数是否符合规范
		if(StringUtils.isBlank(orderId)&&StringUtils.isBlank(orderAliasCode))
		{
			// Checked before locking, so a request with neither identifier never touches the lock.
			return MessageHelper.getMessage("10","orderId与orderAliasCode参数不能同时为空");
		}
		
		String lockId = getLockId(orderId,orderAliasCode);
		// The lock covers the read, the flag check and the save, so two concurrent requests cannot
		// both see the flag unset and both write it.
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
			
			//使用订单的实际ID
			orderId = OrderUtil.getOrderId(jOrder);
			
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
			
			//校验是否已禁止取消
			String cancelFlag = jOrder.optString("cancelFlag");
			// optString returns "" for an absent cancelFlag, so equals never sees null; any value
			// other than "1", absent included, lets the update proceed.
			if(cancelFlag.equals("1"))
			{
				return MessageHelper.getMessage("13","当前订单已经是不允许取消状态");
			}
			
			//保存相关值
			if(StringUtils.isBlank(operatorUserId))
			{
				// The default operator is applied before the fields are written, so it is used for
				// the saved user id, the save call and the log entries.
				operatorUserId = "u_sys";
			}
			jOrder.put("cancelFlag", "1");
			jOrder.put("cancelFlagUpdateUserId", operatorUserId);
			// The update time is stored as epoch milliseconds in string form.
			jOrder.put("cancelFlagUpdateTime", String.valueOf(System.currentTimeMillis()));
			
			// orderId at this point is the id read from the loaded order, so a request that gave
			// only an alias code updates the right record.
			boolean isOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, operatorUserId);
			if(!isOk)
			{
				// The failure is logged before returning 14, and the in-memory changes are not
				// saved.
				OrderUpdateLogHelper.addErrorLog(orderId, operatorUserId, "订单禁止取消状态修改失败");
				return MessageHelper.getMessage("14","保存订单信息时出现异常");
			}
			else
			{
				// The success message is logged through the same addErrorLog call as the failure,
				// with a different message text.
				OrderUpdateLogHelper.addErrorLog(orderId, operatorUserId, "订单禁止取消状态修改成功");
				return MessageHelper.getMessage("0","修改成功");
			}
			
		}
		finally
		{
			// Runs on every return and on any exception thrown after the lock was taken.
			StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
		}
	}
	


}
