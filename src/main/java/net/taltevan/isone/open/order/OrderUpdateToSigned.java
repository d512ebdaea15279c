/*
 * Marks an order as signed (process state p112) for the open API and for callers inside the
 * application. exec reads appMerchantId, orderId and orderAliasCode from the request and calls the
 * private signOrder, while the public overloads pass a null app id, which skips the privilege
 * check. signOrder takes a lock keyed by getLockId, loads the order by id or else by alias, and
 * checks ownership and the current state. It then hands the write to the inherited
 * updateOrderState and releases the lock in finally.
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

public class OrderUpdateToSigned extends AbstractOrderUpdateState implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		String orderId = jParamInfo.optString("orderId");
		String orderAliasCode = jParamInfo.optString("orderAliasCode");
		// optString yields "" rather than null for a missing key, so requests that come through
		// exec always go through the privilege check.
		return signOrder(appMerchantId, orderId, orderAliasCode, new JSONObject());
	}
	
	public static JSONObject signOrder(String orderId, String orderAliasCode) throws Exception {
		return signOrder(null,orderId,orderAliasCode, new JSONObject());
	}

	public static JSONObject signOrder(String orderId, String orderAliasCode, JSONObject jConfig) throws Exception {
		return signOrder(null, orderId, orderAliasCode, jConfig);
	}
	
	private static JSONObject signOrder(String appMerchantId,String orderId,String orderAliasCode,JSONObject jConfig) throws Exception {
		// Rejecting here, before locking, means a request with neither key never takes a lock.
		if (StringUtils.isBlank(orderId) && StringUtils.isBlank(orderAliasCode)) {
			return MessageHelper.getMessage("10", "orderId与orderAliasCode参数不能同时为空");
		}
		
		String lockId = getLockId(orderId, orderAliasCode);
		// The lock is held across the read, the state check and the update, so two concurrent sign
		// requests for the same lock id cannot both pass the p112 check; finally releases it on
		// every return and exception.
		StaticPigeonEngine.pigeon.getLock().Lock(lockId);
		try {
			JSONObject jOrder;
			// orderId wins when both are given; the alias is used only when orderId is blank.
			if (StringUtils.isNotBlank(orderId)) {
				jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			} else if (StringUtils.isNotBlank(orderAliasCode)) {
				jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
			} else {
				return MessageHelper.getMessage("10", "orderId与orderAliasCode参数不能同时为空");
			}
			
			if (jOrder == null) {
				return MessageHelper.getMessage("11", "订单不存在");
			}
			String merchantId = OrderUtil.getSellerId(jOrder);
			if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
				return MessageHelper.getMessage("12", "当前应用无权操作该订单");
			}

			JSONObject jStates = OrderUtil.getStates(jOrder);
			OrderState processState = OrderUtil.getProcessStateValue(jStates);
			if (processState.equals(OrderState.p112)) {
				return MessageHelper.getMessage("13", "当前订单已经是已签收状态");
			}
			// Replaces the caller's value with the id stored on the order, so an alias-only
			// request still updates by the real order id.
			orderId = OrderUtil.getOrderId(jOrder);
			OrderStateType toStateType = OrderStateType.processState;
			OrderState toState = OrderState.p112;
			
			String description = "开放平台API修改订单【" + toStateType.getDesc() + "】";
			String operatorUserId = "u_sys";
			// isNull is true for a missing key or JSON null, so the defaults stay unless jConfig
			// supplies a value; jConfig itself must not be null.
			if (!jConfig.isNull("description")) {
				description = jConfig.optString("description");
			}
			if (!jConfig.isNull("operatorUserId")) {
				operatorUserId = jConfig.optString("operatorUserId");
			}
			return updateOrderState(orderId, jOrder, toStateType, toState, description, operatorUserId);
		} finally {
			StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
		}
	}
}
