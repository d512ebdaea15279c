/*
 * Open-API handler that marks a return order as certified. It resolves the order by id or alias
 * code and checks the calling app's privilege over the order's merchant. It then requires an
 * operator name and delegates the transition to ReturnOrderUpdateStateUtil.updateToCertifyPass,
 * returning its result.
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

public class ReturnOrderUpdateToCertifyPass implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		String returnOrderId = jParamInfo.optString("returnOrderId");
		String returnOrderAliasCode = jParamInfo.optString("returnOrderAliasCode");
		String operatorUserName = jParamInfo.optString("operatorUserName");

		JSONObject jReturnOrder = null;
		// The id wins over the alias code, and code 10 is returned only when both are blank.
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
		// After an alias lookup, the id comes from the loaded record so the update targets that
		// order.
		if (StringUtils.isBlank(returnOrderId)) {
			returnOrderId = jReturnOrder.optString("id");
		}

		String merchantId = ReturnOrderValueUtil.getMerchantId(jReturnOrder);

		// The privilege check comes before parameter validation, so an unauthorized app gets code
		// 12 even without an operator name.
		if (!AuthAppPrivilegeHelper
				.checkPrivilege(appMerchantId, merchantId)) {
			return MessageHelper.getMessage("12", "当前应用无权操作该退货单");
		}
		
		// 校验参数
		if (StringUtils.isBlank(operatorUserName)) {
			return MessageHelper.getMessage("13", "操作人姓名为空");
		}
		
		// The fixed system account u_sys is recorded as the user, with the caller's
		// operatorUserName passed separately.
		String userId = "u_sys";
		return ReturnOrderUpdateStateUtil.updateToCertifyPass(returnOrderId, userId,operatorUserName);
	}
}
