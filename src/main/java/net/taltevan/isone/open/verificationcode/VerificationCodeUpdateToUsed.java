/*
 * Marks a verification code as used and carries the change through to its order. For apps other
 * than "head_merchant", exec first requires that a given codeId exists and belongs to that
 * merchant. updateToUsed checks its inputs, refuses codes already used, and sets whetherHaveUsed
 * to "1" with the current time. It then sends notice "notice_54700" to the code's phone and
 * updates the matching order item. When every code of the order is used, it signs the order. Any
 * exception inside updateToUsed becomes code 110 with the exception message.
 */
package net.taltevan.isone.open.verificationcode;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.orderVerificationCode.VerificationCodeUtil;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.order.OrderUpdateToSigned;
import net.taltevan.isone.open.tools.MessageHelper;

import org.json.JSONObject;

/**
 * 接口功能：修改订单行验证码的使用状态为已使用
 **/
public class VerificationCodeUpdateToUsed extends
		AbstractVerificationCodeGet implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");

		String codeId = jParamInfo.optString("codeId");
		String operatorUserId = jParamInfo.optString("operatorUserId");

		// The ownership check is skipped for a blank codeId because updateToUsed rejects that case
		// with 101 anyway.
		if (!appMerchantId.equals("head_merchant") && !StringUtil.isBlank(codeId)) {
			JSONObject jVerificationCode = IsoneModulesEngine.verificationCodeService
					.getVerificationCode(codeId);
			if (jVerificationCode == null
					|| !appMerchantId.equals(jVerificationCode.optString("merchantId"))) {
				return MessageHelper.getMessage("103", "验证码不存在");
			}
		}

		return updateToUsed(codeId, operatorUserId);
	}

	public static JSONObject updateToUsed(String codeId, String operatorUserId)
			throws Exception {
		JSONObject jResult = new JSONObject();
		try {
			if (StringUtil.isBlank(codeId)) {
				return MessageHelper.getMessage("101", "必要的codeId参数为空");
			}
			if (StringUtil.isBlank(operatorUserId)) {
				return MessageHelper.getMessage("102", "必要的operatorUserId参数为空");
			}

			JSONObject jVerificationCode = IsoneModulesEngine.verificationCodeService
					.getVerificationCode(codeId);
			if (jVerificationCode == null) {
				return MessageHelper.getMessage("103", "验证码不存在");
			}

			String oldWhetherHaveUsed = jVerificationCode
					.optString("whetherHaveUsed");
			// Stopping at "1" before any write means a repeated call neither resends the notice
			// nor touches the order item again.
			if (oldWhetherHaveUsed.equals("1")) {
				return MessageHelper.getMessage("104", "验证码已经是已使用状态");
			}
			String validateCodeValue = jVerificationCode
					.optString("validateCodeValue");
			String orderAliasCode = jVerificationCode.optString("aliasCode");
			String itemId = jVerificationCode.optString("itemId");
			String productId = jVerificationCode.optString("productId");
			String merchantId = jVerificationCode.optString("merchantId");
			// One timestamp is shared by the code's status change and the order item update, so
			// both record the same moment.
			long currentTime = System.currentTimeMillis();
			boolean isOk = IsoneModulesEngine.verificationCodeService
					.updateWhetherHaveUsed(codeId, "1", String
							.valueOf(currentTime), operatorUserId);
			if (!isOk) {
				return MessageHelper.getMessage("105", "验证码状态修改失败");
			}


			// The order is found by the alias code stored on the verification code. Its createTime
			// fills the order-time label of the notice.
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
			String orderId = OrderUtil.getOrderId(jOrder);
			// 发送通知
			JSONObject jLabel = new JSONObject();
			// The label keys are placeholder names with backslash-escaped brackets. Their values
			// come from the code record and its order.
			jLabel.put("\\[order:owner\\]", jVerificationCode
					.optString("loginId"));
			jLabel.put("\\[order:number\\]", orderAliasCode);
			jLabel.put("\\[validate:code\\]", validateCodeValue);
			jLabel.put("\\[order:time\\]", DateUtil.getLongDate(jOrder.optLong("createTime")));
			jLabel.put("\\[product:name\\]", jVerificationCode
					.optString("productName"));
			IsoneModulesEngine.noticeTrigger.sendNotice(operatorUserId,
					jVerificationCode.optString("phone"), "notice_54700",
					merchantId, jLabel);

	

			// The code is already marked used at this point. If syncing the order item fails, the
			// status is not rolled back, and 107 reports that partial state.
			boolean isUpdateItemOk = VerificationCodeUtil.updateOrderItem(
					orderAliasCode, itemId, productId, validateCodeValue, "1",
					String.valueOf(currentTime), operatorUserId);
			if (!isUpdateItemOk) {
				return MessageHelper.getMessage("107",
						"验证码已使用状态修改成功，但同步到订单行时出现异常");
			}
			// A failed sign does not fail the call: the reason is written to the order's error log
			// and the reply is still code 0.
			if (OrderUtil.isAllValidateCodeHasUsed(jOrder)) {
				JSONObject updateSignResult = OrderUpdateToSigned.signOrder(orderId, "");
				if (!updateSignResult.optString("code").equals("0")) {
					OrderUpdateLogHelper.addErrorLog(orderId, operatorUserId,
							"验证码消费商品验证码使用后修改订单为已签收状态失败，失败原因："
									+ updateSignResult.optString("msg"));
				}
			}
			jResult.put("code", "0");
			jResult.put("msg", "操作成功");
			return jResult;
		} catch (Exception e) {
			jResult.put("code", "110");
			jResult.put("msg", "操作出现异常，异常信息为：" + e.getMessage());
			return jResult;
		}
	}
}
