/*
 * Cancels a refund order for an open-API app. exec loads the order by refundOrderId, checks that
 * the app may act for the order's merchant, and requires an operator name. It then calls
 * RefundOrderUpdateStateUtil.updateToCanceled as user u_sys.
 */
package net.taltevan.isone.open.refundorder;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateStateUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RefundOrderUpdateToCancel implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {

		String appMerchantId = jParamInfo.optString("appMerchantId");
		String refundOrderId = jParamInfo.optString("refundOrderId");
		String operatorUserName = jParamInfo.optString("operatorUserName");
		JSONObject jRefundOrder = IsoneModulesEngine.refundService
				.getRefund(refundOrderId);
		// The checks return in a fixed order, so an unknown order gives code 11 and a refused app
		// gives code 12 even when operatorUserName is also blank, which would otherwise give code
		// 13.
		if (jRefundOrder == null) {
			return MessageHelper.getMessage("11", "退款单不存在");
		}
		String merchantId = RefundOrderValueUtil.getMerchantId(jRefundOrder);
		// 校验权限
		if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
			return MessageHelper.getMessage("12", "当前应用无权操作该退款单");
		}
		if (StringUtils.isBlank(operatorUserName)) {
			return MessageHelper.getMessage("13", "操作人姓名为空");
		}
		String userId = "u_sys";
		return RefundOrderUpdateStateUtil.updateToCanceled(refundOrderId,
				userId, operatorUserName);
	}

}
