/*
 * Creates a refund order through the open API. exec turns the request into refund-order input: it
 * resolves the order by alias code, turns the reason code into a reason object with getReason,
 * adds orderId, and delegates as user u_sys with an empty config. addRefundOrder checks the input
 * and resolves each refund entry's payment interface and the merchant's payment for it. It writes
 * those results back into the same JSON entries before handing them to RefundOrderAddUtil.
 */
package net.taltevan.isone.open.refundorder;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderAddUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundOrderAdd implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		// Only an app id that is neither head_merchant nor prefixed og_ forces merchantId to
		// itself, overwriting any value the caller sent; for those two kinds of id the request's
		// own merchantId is kept.
		if (!appMerchantId.equals("head_merchant")
				&& !appMerchantId.startsWith("og_")) {
			jParamInfo.put("merchantId", appMerchantId);
		}
		JSONArray jRefundInfo = jParamInfo.optJSONArray("refundInfo");
		if (jRefundInfo != null) {
			// Each refund entry gets openBank copied from bankName in place, so later steps see
			// both keys; a missing bankName yields an empty string.
			for (int i = 0; i < jRefundInfo.length(); i++) {
				JSONObject jRefund = jRefundInfo.optJSONObject(i);
				jRefund.put("openBank", jRefund.optString("bankName"));
			}
		}
		String orderAliasCode = jParamInfo.optString("orderAliasCode");
		if (StringUtils.isBlank(orderAliasCode)) {
			return MessageHelper.getMessage("301", "orderAliasCode为空");
		}
		JSONObject jOrder = IsoneOrderEngine.orderService
				.getOrderByAliasCode(orderAliasCode);
		if (jOrder == null) {
			return MessageHelper.getMessage("103", "订单号为【" + orderAliasCode
					+ "】的订单不存在");
		}
		String reason = jParamInfo.optString("reason");
		// getReason returns null for any code not in its table, which rejects the request with
		// code 302; otherwise the plain reason string in the request is replaced by the reason
		// object.
		JSONObject jReason = getReason(reason);
		if (jReason == null) {
			return MessageHelper.getMessage("302", "退款原因为【" + reason
					+ "】不合法");
		}
		jParamInfo.put("reason", jReason);
		jParamInfo.put("orderId", jOrder.optString("id"));
		JSONObject jConfig = new JSONObject();
		return addRefundOrder(appMerchantId,
				"u_sys", jParamInfo, jConfig);
	}

	/**
	 * Overload without an app id: passing null skips the app privilege check in the four-argument
	 * version.
	 */
	public static JSONObject addRefundOrder(String userId,
			JSONObject jRefundOrderInfo, JSONObject jConfig) throws Exception {
		return addRefundOrder(null, userId, jRefundOrderInfo, jConfig);
	}

	public static JSONObject addRefundOrder(String appMerchantId,
			String userId, JSONObject jRefundOrderInfo, JSONObject jConfig)
			throws Exception {
		String merchantId = jRefundOrderInfo.optString("merchantId");
		JSONArray jRefundInfo = jRefundOrderInfo.optJSONArray("refundInfo");
		// A missing refundInfo array is reported before a blank merchantId, so a request lacking
		// both gets code 201.
		if (jRefundInfo == null) {
			return MessageHelper.getMessage("201", "退款意向信息为空");
		} else if (StringUtils.isBlank(merchantId)) {
			return MessageHelper.getMessage("204", "merchantId为空");
		}
		if (appMerchantId != null) {
			if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId,
					merchantId)) {
				return MessageHelper.getMessage("205", "当前应用无权操作ID为【"
						+ merchantId + "】的商家数据");
			}
		}
		// Entries are updated one by one and the loop returns at the first unusable one, so
		// entries before it are already changed in the caller's JSON when code 202 or 203 comes
		// back.
		for (int i = 0; i < jRefundInfo.length(); i++) {
			JSONObject jRefund = jRefundInfo.optJSONObject(i);
			String payInterfaceId = jRefund.optString("refundInterfaceId");
			// refundInterfaceId wins and refundWayId is only the fallback; whichever was used is
			// written back as refundWayId below.
			if (StringUtils.isBlank(payInterfaceId)) {
				payInterfaceId = jRefund.optString("refundWayId");
			}
			JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService
					.getPayInterface(payInterfaceId);
			if (jPayInterface == null) {
				return MessageHelper.getMessage("202", "商城没有payInterfaceId是:"
						+ payInterfaceId + "的支付方式");
			}
			JSONObject jPayment = IsoneModulesEngine.merchantPaymentService
					.getPaymentByPayInterface(merchantId, payInterfaceId);
			if (jPayment == null) {
				return MessageHelper.getMessage("203", "商家"
						+ merchantId + "没有配置payInterfaceId是:"
						+ payInterfaceId + "的支付方式");
			}
			jRefund.put("paymentId", jPayment.optString("id"));
			jRefund.put("refundWayId", payInterfaceId);
			jRefund.put("refundWay", jPayInterface.optString("payInterfaceName"));
		}
		return RefundOrderAddUtil.addRefundOrder(userId, jRefundOrderInfo,
				jConfig);
	}

	/**
	 * Maps a reason code, matched ignoring case, to an object with id (the code as given), name
	 * and value; for example re_50001 gives value 02, and any code not listed returns null.
	 */
	public static JSONObject getReason(String reasonCode) throws JSONException {
		JSONObject jObject = new JSONObject();
		jObject.put("id", reasonCode);
		if (reasonCode.equalsIgnoreCase("re_50000")) {
			jObject.put("name", "多次联系不上客户");
			jObject.put("value", "01");
		} else if (reasonCode.equalsIgnoreCase("re_50001")) {
			jObject.put("name", "客户误购、多购");
			jObject.put("value", "02");
		} else if (reasonCode.equalsIgnoreCase("re_50002")) {
			jObject.put("name", "非质量方面不满意");
			jObject.put("value", "03");
		} else if (reasonCode.equalsIgnoreCase("re_50003")) {
			jObject.put("name", "生产商问题");
			jObject.put("value", "04");
		} else if (reasonCode.equalsIgnoreCase("re_50004")) {
			jObject.put("name", "物流商/自提点问题，如服务态度，配送延误、包装损坏等");
			jObject.put("value", "05");
		} else if (reasonCode.equalsIgnoreCase("re_50005")) {
			jObject.put("name", "库管问题，如备货出错");
			jObject.put("value", "06");
		} else if (reasonCode.equalsIgnoreCase("re_50006")) {
			jObject.put("name", "质量问题");
			jObject.put("value", "07");
		} else if (reasonCode.equalsIgnoreCase("re_50007")) {
			jObject.put("name", "物流遗失");
			jObject.put("value", "08");
		} else if (reasonCode.equalsIgnoreCase("re_50009")) {
			jObject.put("name", "仓库少发货");
			jObject.put("value", "10");
		} else if (reasonCode.equalsIgnoreCase("re_50010")) {
			jObject.put("name", "物流破损");
			jObject.put("value", "11");
		} else if (reasonCode.equalsIgnoreCase("re_50011")) {
			jObject.put("name", "实物与网站描述不符");
			jObject.put("value", "12");
		} else if (reasonCode.equalsIgnoreCase("re_50013")) {
			jObject.put("name", "其他原因");
			jObject.put("value", "13");
		} else {
			return null;
		}
		return jObject;
	}
}
