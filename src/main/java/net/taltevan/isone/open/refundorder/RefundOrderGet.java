/*
 * Returns one refund order to an open-API app. exec reads refundOrderId, fields and appMerchantId,
 * and getRefundOrder loads the order, checks that the app may see its merchant, and wraps the
 * trimmed result under refundOrder with code 0.
 */
package net.taltevan.isone.open.refundorder;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.json.JSONObject;

public class RefundOrderGet extends AbstractRefundOrderGet implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {

		String refundOrderId = jParamInfo.optString("refundOrderId");
		String fields = jParamInfo.optString("fields");
		String appMerchantId = jParamInfo.optString("appMerchantId");

		return getRefundOrder(appMerchantId, refundOrderId, fields);
	}

	/**
	 * Checks run in order: a missing refund order gives code 11 before any privilege check, and a
	 * refused app gets code 12; the field selection from fields is only built after both pass.
	 */
	public static JSONObject getRefundOrder(String appMerchantId,
			String refundOrderId, String fields) throws Exception {
		JSONObject jRefundOrder = IsoneModulesEngine.refundService
				.getRefund(refundOrderId);
		if (jRefundOrder == null) {
			return MessageHelper.getMessage("11", "退款单不存在");
		}
		String merchantId = RefundOrderValueUtil.getMerchantId(jRefundOrder);
		// 校验权限
		if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
			return MessageHelper.getMessage("12", "当前应用无权操作该退款单");
		}
		JSONObject jReturnColumns = getReturnColumns(fields);
		JSONObject jSmallRefundOrder = getSmallRefundOrder(jRefundOrder,
				jReturnColumns);
		JSONObject jResult = new JSONObject();
		jResult.put("code", "0");
		jResult.put("refundOrder", jSmallRefundOrder);
		return jResult;
	}

}
