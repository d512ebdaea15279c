/*
 * Marks a return order as not cancellable. exec and the public overload both funnel into the
 * private doUpdateCancelFlag. That method loads the order by alias code, optionally checks app
 * privilege, and rejects orders that are already flagged. It then writes the flag, the operator
 * and a timestamp back through updateOrder and adds a log entry.
 */
package net.taltevan.isone.open.returnorder;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.afterservice.AfterOrderHelper;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ReturnOrderUpdateToForbidCancel implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		// optString gives an empty string rather than null when appMerchantId is missing, so every
		// request through exec goes through the privilege check.
		String appMerchantId = jParamInfo.optString("appMerchantId");
		String returnOrderAliasCode = jParamInfo.optString("returnOrderAliasCode");
		String operatorUserId = jParamInfo.optString("operatorUserId");
		String description = jParamInfo.optString("description");
		
		return doUpdateCancelFlag(appMerchantId, returnOrderAliasCode, operatorUserId, description);
	}

	/**
	 * Overload for callers with no app context: it passes a null appMerchantId, which skips the
	 * privilege check.
	 */
	public static JSONObject doUpdateCancelFlag(String returnOrderAliasCode, String operatorUserId, String description) throws Exception {
		return doUpdateCancelFlag(null, returnOrderAliasCode, operatorUserId, description);
	}
	
	private static JSONObject doUpdateCancelFlag(String appMerchantId, String returnOrderAliasCode, String operatorUserId, String description) throws Exception {
		JSONObject jReturnOrder = IsoneOrderEngine.afterService
				.getOrderByAliasCode(returnOrderAliasCode);
		if (jReturnOrder == null) {
			return MessageHelper.getMessage("11", "退货单不存在");
		}
		String returnOrderId = jReturnOrder.optString("id");
		// The merchant is read straight from the record's merchantId field.
		String merchantId = jReturnOrder.optString("merchantId");
		if (appMerchantId != null) {
			if (!AuthAppPrivilegeHelper
					.checkPrivilege(appMerchantId, merchantId)) {
				return MessageHelper.getMessage("12", "当前应用无权操作该退货单");
			}
		}

		String cancelFlag = jReturnOrder.optString("cancelFlag");
		// Repeating the call on an order that is already flagged returns code 13 and changes
		// nothing.
		if (cancelFlag.equals("1")) {
			return MessageHelper.getMessage("13", "当前退货单已经是不允许取消状态");
		}
		
		if (StringUtils.isBlank(operatorUserId)) {
			operatorUserId = "u_sys";// 无操作者时设定u_sys为默认操作用户
		}
		
		// 更新不允许取消状态
		jReturnOrder.put("cancelFlag", "1");
		// The flag is stored together with who set it and when, the time being epoch milliseconds
		// as a string.
		jReturnOrder.put("cancelFlagUpdateUserId", operatorUserId);
		jReturnOrder.put("cancelFlagUpdateTime", String.valueOf(System.currentTimeMillis()));
		// The whole fetched record, with these three fields changed, is passed to updateOrder.
		IsoneOrderEngine.afterService.updateOrder(returnOrderId, jReturnOrder);
		
		// 添加日志信息
		if(StringUtils.isBlank(description)){
			description = "开放平台API修改退货单不允许取消状态";
		}
		// The log's old state is empty because only the flag changes, not the order's state.
		String oldState = "";// 此时状态不变
		String newState = "退货单不允许取消";
		AfterOrderHelper.addLog(returnOrderId, oldState, newState, operatorUserId, description);
		
		return MessageHelper.getMessage("0", "修改成功");
	}
}
