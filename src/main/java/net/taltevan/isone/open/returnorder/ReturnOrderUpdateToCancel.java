/*
 * Open-API handler that cancels a return order. It finds the order by returnOrderId, or by
 * returnOrderAliasCode when the id is blank, and checks that the calling app may act for the
 * order's merchant. It then validates the reason and operator name and hands the state change to
 * ReturnOrderUpdateStateUtil, whose result becomes the response.
 */
package net.taltevan.isone.open.returnorder;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderUpdateStateUtil;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ReturnOrderUpdateToCancel implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		String returnOrderId = jParamInfo.optString("returnOrderId");
		String returnOrderAliasCode = jParamInfo.optString("returnOrderAliasCode");
		String reason = jParamInfo.optString("reason");
		String operatorUserName = jParamInfo.optString("operatorUserName");

		JSONObject jReturnOrder = null;
		// The id takes precedence, so when both are given the alias code is ignored; code 10 is
		// returned only when both are blank.
		if (StringUtils.isNotBlank(returnOrderId)) {
			jReturnOrder = IsoneOrderEngine.afterService
					.getOrder(returnOrderId);
		} else if (StringUtils.isNotBlank(returnOrderAliasCode)) {
			jReturnOrder = IsoneOrderEngine.afterService
					.getOrderByAliasCode(returnOrderAliasCode);
		} else {
			return MessageHelper.getMessage("10",
					"returnOrderId与returnAliasCode参数不能同时为空");
		}

		if (jReturnOrder == null) {
			return MessageHelper.getMessage("11", "退货单不存在");
		}
		// An alias lookup leaves returnOrderId blank, so it is taken from the loaded record's id
		// before the update.
		if (StringUtils.isBlank(returnOrderId)) {
			returnOrderId = jReturnOrder.optString("id");
		}

		String merchantId = ReturnOrderValueUtil.getMerchantId(jReturnOrder);

		// The privilege check runs before parameter validation, so an unauthorized caller gets
		// code 12 even when the reason or operator name is missing.
		if (!AuthAppPrivilegeHelper
				.checkPrivilege(appMerchantId, merchantId)) {
			return MessageHelper.getMessage("12", "当前应用无权操作该退货单");
		}

		// 校验参数
		if (StringUtils.isBlank(reason)) {
			return MessageHelper.getMessage("13", "取消原因为空");
		}
		if (StringUtils.isBlank(operatorUserName)) {
			return MessageHelper.getMessage("14", "操作人姓名为空");
		}
		
		// The user id is the fixed system account u_sys, and the caller-supplied operatorUserName
		// is passed alongside it.
		String userId = "u_sys";
		return ReturnOrderUpdateStateUtil.updateToCanceled(returnOrderId, reason, userId,operatorUserName);
	}
}
