/*
 * Creates and saves a refund order from a request JSON, returning an error message object with a
 * numeric code at the first failed check. addRefundOrder validates the operator, refund type,
 * source order and, for the "return" type, the linked return order. It then copies identity,
 * reason and price fields into a new JSON object, and hands item filtering to setProductList and
 * refund-record building to setRefundInfo. It copies buyer, delivery and payment data from the
 * source order, sets initial states, saves through refundService and queues report and index
 * updates. For "return" refunds it marks the return order as having a refund generated and logs
 * this, and it fires a refund-state event when RefundUtil reports the order as refunded;
 * exceptions in these last two steps are only printed.
 */
package net.taltevan.isone.modules.orderrefund.tools;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportUtil;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.AfterSaleEventBusUtils;
import net.taltevan.isone.modules.order.afterservice.RefundOrderEventName;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; every method reads and writes JSON objects passed in or
 * loaded through the engine services.
 */
public class RefundOrderAddUtil {

	/**
	 * Checks run in a fixed order and produce codes 100 to 106, so the caller sees only the first
	 * problem. On success it returns code "0" with the new refundOrderId. Exceptions thrown by the
	 * services or by price parsing propagate to the caller.
	 */
	public static JSONObject addRefundOrder(String operatorUserId,
			JSONObject jRefundOrderInfo, JSONObject jConfig) throws Exception {

		JSONObject jUser = IsoneModulesEngine.userService
				.getUser(operatorUserId);
		if (jUser == null) {
			return MessageHelper.getMessage("100", "userId为【" + operatorUserId
					+ "】的创建人不存在");
		}

		String refundType = jRefundOrderInfo.optString("refundType");
		if (StringUtils.isBlank(refundType)) {
			return MessageHelper.getMessage("101", "refundType为空");
		}

		String orderId = jRefundOrderInfo.optString("orderId");
		if (StringUtils.isBlank(orderId)) {
			return MessageHelper.getMessage("102", "orderId为空");
		}
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
		if (jOrder == null) {
			return MessageHelper.getMessage("103", "订单号为【" + orderId
					+ "】的订单不存在");
		}
		// Items given in the request win; otherwise a "return" refund falls back to the return
		// order's items and any other type falls back to the source order's items.
		JSONObject jItems = jRefundOrderInfo.optJSONObject("items");
		String returnOrderId = "";
		String returnOrderAliasCode = "";
		JSONArray deductionInfo = null;
		if (refundType.equals("return")) {
			returnOrderId = jRefundOrderInfo.optString("returnOrderId");
			if (StringUtils.isBlank(returnOrderId)) {
				return MessageHelper.getMessage("104", "退货退款单中的returnOrderId不能为空");
			}
			JSONObject jReturnOrder = IsoneOrderEngine.afterService
					.getOrder(returnOrderId);
			if (jReturnOrder == null) {
				return MessageHelper.getMessage("105", "退款单号为【" + returnOrderId
						+ "】的退款单不存在");
			}
			returnOrderAliasCode = ReturnOrderValueUtil
					.getReturnOrderAliasCode(jReturnOrder);
			// Deduction info comes only from the return order, so other refund types never carry
			// it.
			deductionInfo = jReturnOrder.optJSONArray("deductionInfo");

			if (jItems == null) {
				jItems = jReturnOrder.optJSONObject("items");
			}
		} else if (jItems == null) {
			jItems = jOrder.optJSONObject("items");
		}
		JSONObject jReason = jRefundOrderInfo.optJSONObject("reason");
		if (jReason == null) {
			return MessageHelper.getMessage("106", "退款原因为空");
		}

		String applyUser = jRefundOrderInfo.optString("applyUser");
		// Without an explicit applicant the buyer of the source order is recorded.
		if (StringUtils.isBlank(applyUser)) {
			applyUser = OrderUtil.getBuyerId(jOrder);
		}
		String responsibility = jRefundOrderInfo.optString("responsibility");

		String remark = jRefundOrderInfo.optString("remark");

		String otherDiscountPrice = jRefundOrderInfo
				.optString("otherDiscountPrice");
		String totalExpensePrice = jRefundOrderInfo
				.optString("totalExpensePrice");
		String deliveryPrice = jRefundOrderInfo.optString("deliveryPrice");
		String totalRefundPrice = jRefundOrderInfo.optString("totalRefundPrice");
		String factRefundPrice = jRefundOrderInfo.optString("factRefundPrice");
		// A blank price field stays 0; a non-blank one is stored as the long that
		// PriceUtil.multiply100 returns for it.
		long longOtherDiscountPrice = 0;
		long longTotalExpensePrice = 0;
		long longDeliveryPrice = 0;
		long longTotalRefundPrice = 0;
		long longFactRefundPrice = 0;
		if (StringUtils.isNotBlank(otherDiscountPrice)) {
			longOtherDiscountPrice = PriceUtil.multiply100(otherDiscountPrice);
		}
		if (StringUtils.isNotBlank(totalExpensePrice)) {
			longTotalExpensePrice = PriceUtil.multiply100(totalExpensePrice);
		}
		if (StringUtils.isNotBlank(deliveryPrice)) {
			longDeliveryPrice = PriceUtil.multiply100(deliveryPrice);
		}
		if (StringUtils.isNotBlank(totalRefundPrice)) {
			longTotalRefundPrice = PriceUtil.multiply100(totalRefundPrice);
		}
		if (StringUtils.isNotBlank(factRefundPrice)) {
			longFactRefundPrice = PriceUtil.multiply100(factRefundPrice);
		}
		String merchantId = OrderUtil.getSellerId(jOrder);
		String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);

		JSONObject jRefundOrder = new JSONObject();

		jRefundOrder.put("orderId", orderId);
		jRefundOrder.put("orderAliasCode", orderAliasCode);
		jRefundOrder.put("refundType", refundType);
		jRefundOrder.put("merchantId", merchantId);
		jRefundOrder.put("applyUser", applyUser);
		jRefundOrder.put("responsibility", responsibility);
		jRefundOrder.put("remark", remark);
		jRefundOrder.put("reason", jReason);

		jRefundOrder.put("otherDiscountPrice", longOtherDiscountPrice);
		jRefundOrder.put("totalExpensePrice", longTotalExpensePrice);
		jRefundOrder.put("deliveryPrice", longDeliveryPrice);
		jRefundOrder.put("totalRefundPrice", longTotalRefundPrice);
		jRefundOrder.put("factRefundPrice", longFactRefundPrice);
		// Return-order references are written only for "return" refunds, matching the validation
		// above.
		if (refundType.equals("return")) {
			jRefundOrder.put("returnOrderId", returnOrderId);
			jRefundOrder.put("returnOrderAliasCode", returnOrderAliasCode);
		}
		// Items can still be null here if neither the request nor the fallback order had them, in
		// which case the key is omitted.
		if (jItems != null) {
			jRefundOrder.put("items", jItems);
		}
		if (deductionInfo != null) {
			jRefundOrder.put("deductionInfo", deductionInfo);
		}

		// The order matters: setProductList may replace the item set with one filtered by
		// productList, and setRefundInfo then overwrites the totalRefundPrice written above for
		// "reason" refunds.
		setProductList(refundType, jOrder, jRefundOrder, jRefundOrderInfo);
		setRefundInfo(jRefundOrder, jRefundOrderInfo, jOrder);

		OrderUtil.setBuyerInfo(jRefundOrder, OrderUtil.getBuyerInfo(jOrder),
				operatorUserId);
		OrderUtil.setDeliveryInfo(jRefundOrder,
				OrderUtil.getDeliveryInfo(jOrder), operatorUserId);
		OrderUtil.setPayRecsInfo(jRefundOrder, OrderUtil.getPayRecsInfo(jOrder));

		JSONObject jStates = new JSONObject();

		// The approve state comes from the request when it names a valid AfterSaleState, otherwise
		// it is state_0.
		jStates.put("approveState", getInitApproveState(jRefundOrderInfo));

		JSONObject jRefundState = new JSONObject();

		// Every new refund order starts in Refund_0, whatever approve state was requested.
		jRefundState.put("state", AfterSaleState.Refund_0.name());
		jRefundState.put("stateName", AfterSaleState.Refund_0.getDesc());
		jStates.put("refundState", jRefundState);

		// The ERP approval state is added only for merchants configured to work with ERP.
		boolean isErp = InteractionSysArgumentUtils
				.getWorkWithERP(merchantId);

		if (isErp) {
			JSONObject jErpApproveState = new JSONObject();
			jErpApproveState.put("state", AfterSaleState.ERP_state_0.name());
			jErpApproveState.put("stateName",
					AfterSaleState.ERP_state_0.getDesc());
			jStates.put("erpApproveState", jErpApproveState);
		}

		jRefundOrder.put("states", jStates);

		// The order is saved before the report, index and return-order steps, and those steps use
		// the same in-memory jRefundOrder.
		String refundOrderId = IsoneModulesEngine.refundService.addRefund(
				jRefundOrder, operatorUserId, refundType);

		SalesReportUtil.setRefundReportList(jRefundOrder);

		// For any type other than "reason", the order alias is marked as having a refund of this
		// type, and the source order is queued for re-indexing. Orders of type returnProduct go to
		// the after-sale service and all others go to the order service.
		if (!refundType.equals("reason")) {
			IsoneModulesEngine.refundService.addIsGenerated(orderAliasCode,
					refundType);

			String orderType = jOrder.optString("orderType");
			if (orderType.equals("returnProduct")) {

				IsoneOrderEngine.afterService.addIndexingQue(orderId);
			} else {

				IsoneOrderEngine.orderService.addIndexingQue(orderId);
			}
		}
		// A failure while marking the return order is printed and swallowed, so the saved refund
		// order and the success result stand.
		try {
			if (refundType.equals("return")) {
				updateToHasGenerateRefund(returnOrderId, "u_sys", "平台",
						"退货退款单生成成功自动修改退货单为已生成退款单状态");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (RefundUtil.checkOrderIsRefunded(jRefundOrder)) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> refundOrderEventMaps = new ConcurrentHashMapExt();
				refundOrderEventMaps.put("order_id", refundOrderId);
				refundOrderEventMaps.put("order_object", jRefundOrder);
				refundOrderEventMaps.put("order_type", "refundOrder");
				// A blank operator id is reported to the event as "u_0".
				refundOrderEventMaps
						.put("userId",
								StringUtils.isBlank(operatorUserId) ? "u_0"
										: operatorUserId);
				refundOrderEventMaps.put("userName",
						UserUtil.getRealName(jUser));
				refundOrderEventMaps.put("order_update_time",
						System.currentTimeMillis());
				refundOrderEventMaps
						.put("order_update_ip", OrderHelper.getLocalIP());

				AfterSaleEventBusUtils
						.doUpdateRefundOrderRefundStateEvents(
								RefundOrderEventName.refundOrderRefundStateEvent
										.name(), refundOrderEventMaps);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		JSONObject jResult = new JSONObject();
		jResult.put("code", "0");
		jResult.put("msg", "添加成功");
		jResult.put("refundOrderId", refundOrderId);
		return jResult;
	}

	/**
	 * Does nothing when productList is blank, so the items chosen by addRefundOrder are kept.
	 * Otherwise productList is parsed as a JSON object keyed by item id. The result is built from
	 * a copy of the source order's items (re-parsed from its string form), so edits here do not
	 * touch jOrder.
	 */
	private static void setProductList(String refundType, JSONObject jOrder,
			JSONObject jRefundOrder, JSONObject jRefundOrderInfo)
			throws Exception {
		String productList = jRefundOrderInfo.optString("productList");
		if (StringUtils.isBlank(productList)) {
			return;
		}
		JSONObject jItems = new JSONObject(OrderUtil.getOrderItems(jOrder)
				.toString());

		Iterator it = jItems.keys();
		JSONObject productsMap = new JSONObject(productList);

		JSONObject jReturnItems = new JSONObject();

		while (it.hasNext()) {
			String itemId = (String) it.next();
			// Order items not named in productList are left out of the refund.
			if (!productsMap.has(itemId)) {
				continue;
			}
			JSONObject jItem = jItems.getJSONObject(itemId);
			// Virtual items of object type combine are excluded even when they are listed.
			if (OrderItemUtil.checkItemIsVirtual(jItem)
					&& OrderItemUtil.getItemObjectType(jItem) == OrderItemObjectType.combine) {
				it.remove();
				continue;
			}

			JSONObject tempJpriceInfo = OrderUtil.getPriceInfo(jItem);
			JSONObject jProduct = productsMap.optJSONObject(itemId);

			String sku = jProduct.optString("sku");
			jItem.put("sku", sku);

			// The requested quantity is capped at the quantity ordered: a request of 5 against an
			// ordered amount of 3 stores 3.
			double exchangedAmount = jProduct.optDouble("exchangedAmount");
			double tempExchangedAmount = jItem.getDouble("amount");

			if (exchangedAmount > tempExchangedAmount) {
				exchangedAmount = tempExchangedAmount;
			}

			// "change" refunds keep the item's own price fields; they receive only the sku and the
			// recomputed totalPrice below.
			if (!refundType.equals("change")) {
				jItem.put("exchangedAmount", exchangedAmount);
			}

			double refundPrice = jProduct.optDouble("refundPrice");
			// Rounding instead of truncating guards against binary floating error: 0.29 * 100
			// evaluates to 28.999999999999996, which rounds to 29 but would cast to 28.
			long lRefundPrice = Math.round(refundPrice * 100);

			if (!refundType.equals("change")) {
				jItem.put("refundPrice", lRefundPrice);
			}

			double totalSalePayPrice = jProduct.optDouble("totalSalePayPrice");
			long lTotalSalePayPrice = Math.round(totalSalePayPrice * 100);

			if (!refundType.equals("change")) {
				jItem.put("totalSalePayPrice", lTotalSalePayPrice);
			}

			// totalPrice uses the ordered amount, not the capped exchanged amount, and the cast
			// truncates any fraction: a unitPrice of 1999 with amount 2 gives 3998.
			long totalPrice = (long) (tempJpriceInfo.optLong("unitPrice") * tempExchangedAmount);

			tempJpriceInfo.put("totalPrice", totalPrice);

			if (!refundType.equals("change")) {

				tempJpriceInfo.put("refundPrice", lRefundPrice);
				tempJpriceInfo.put("totalSalePayPrice", lTotalSalePayPrice);
			}

			// Entries are keyed by the item's own itemId field rather than by the iterator key.
			jReturnItems.put(jItem.optString("itemId"), jItem);
		}

		OrderUtil.setOrderItems(jRefundOrder, jReturnItems);
	}

	/**
	 * refundInfo may arrive as a JSON array or as its string form. When it is absent or blank the
	 * method returns early, leaving no refund records and leaving totalRefundPrice as
	 * addRefundOrder set it. Each entry becomes one refund record, appended in input order.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private static void setRefundInfo(JSONObject jRefundOrder,
			JSONObject jRefundOrderInfo, JSONObject jOrder) throws Exception {
		String refundType = jRefundOrder.optString("refundType");
		JSONArray jRefundInfo = jRefundOrderInfo.optJSONArray("refundInfo");

		if (jRefundInfo == null) {
			String s = jRefundOrderInfo.optString("refundInfo");
			if (StringUtils.isBlank(s)) {
				return;
			}
			jRefundInfo = new JSONArray(s);
		}
		JSONArray jRefunds = new JSONArray();
		for (int i = 0; i < jRefundInfo.length(); i++) {
			JSONObject jTempRefund = jRefundInfo.optJSONObject(i);
			String refundRecId = jTempRefund.optString("id");
			if (StringUtils.isBlank(refundRecId)) {
				// Entries without an id get a fresh record id from refundService.
				refundRecId = IsoneModulesEngine.refundService.getNewRefundRecId();
			}
			String factRefundPrice = jTempRefund.optString("factRefundPrice");
			JSONObject jRefund = new JSONObject();
			jRefund.put("id", refundRecId);
			jRefund.put("money",
					PriceUtil.multiply100(jTempRefund.optString("money")));
			// fMoney is derived from the stored money value, so both fields always come from the
			// same input.
			jRefund.put("fMoney",
					PriceUtil.divide100(jRefund.optLong("money")));
			jRefund.put("openBank", jTempRefund.optString("openBank"));
			jRefund.put("accountName", jTempRefund.optString("accountName"));
			jRefund.put("enterpriseAccountName",
					jTempRefund.optString("enterpriseAccountName"));
			jRefund.put("enterpriseBankName",
					jTempRefund.optString("enterpriseBankName"));
			jRefund.put("enterpriseBankAccount",
					jTempRefund.optString("enterpriseBankAccount"));
			jRefund.put("bankAccount", jTempRefund.optString("bankAccount"));
			jRefund.put("paymentId", jTempRefund.optString("paymentId"));
			jRefund.put("payRecId", jTempRefund.optString("payRecId"));
			jRefund.put("realPayRecId", getRealPayRecId(jTempRefund, jOrder));
			jRefund.put("refundInterfaceId",
					jTempRefund.optString("refundInterfaceId"));
			jRefund.put("refundWay", jTempRefund.optString("refundWay"));
			jRefund.put("refundWayId", jTempRefund.optString("refundWayId"));

			if (StringUtils.isNotBlank(factRefundPrice)) {
				jRefund.put("factRefundPrice", factRefundPrice);
			}
			// The pay interface is looked up by refundInterfaceId; if it is missing or has no
			// values object, no defaults are applied.
			String payInterfaceId = jTempRefund.optString("refundInterfaceId");
			String lowerLimitStr = jTempRefund.optString("lowerLimit");
			String expenseRationStr = jTempRefund.optString("expenseRation");
			JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService
					.getPayInterface(payInterfaceId);

			if (null != jPayInterface) {
				JSONObject valuesJson = jPayInterface.optJSONObject("values");
				if (null != valuesJson) {
					JSONObject lowerLimit = valuesJson
							.optJSONObject("lowerLimit");
					JSONObject expenseRation = valuesJson
							.optJSONObject("expenseRation");
					// Pay-interface defaults fill lowerLimit and expenseRation only when the
					// request leaves the field blank.
					if (null != lowerLimit && StringUtils.isBlank(lowerLimitStr)) {
						jRefund.put("lowerLimit",
								lowerLimit.optString("defaultValue"));
					}
					if (null != expenseRation && StringUtils.isBlank(expenseRationStr)) {
						jRefund.put("expenseRation",
								expenseRation.optString("defaultValue"));
					}
				}
			}
			// Each record id is mapped to its refund document id before the record is collected.
			RefundRecUtil.addRefundRecId2RefundDocId(refundRecId,
					RefundUtil.getRefundId(jRefund));

			jRefunds.put(jRefund);
		}

		RefundUtil.setRefundInfo(jRefundOrder, jRefunds);

		// For "reason" refunds the total is the sum of the record amounts, overwriting the
		// request's total: records of 1000 and 500 give 1500.
		if (refundType.equals("reason")) {
			long price = 0;
			for (int i = 0; i < jRefunds.length(); i++) {
				JSONObject jInfo = jRefunds.optJSONObject(i);
				price = price + jInfo.optLong("money");
			}

			jRefundOrder.put("totalRefundPrice", price);
		}

	}

	/**
	 * The request's realPayRecId wins when present. Otherwise the source order's pay records are
	 * scanned for one whose payInterfaceId equals refundInterfaceId, or refundWayId when that is
	 * blank. The first match with a non-blank realPayRecId is taken. When nothing matches, the
	 * result is blank.
	 */
	private static String getRealPayRecId(JSONObject jTempRefund,
			JSONObject jOrder) throws Exception {

		String realPayRecId = jTempRefund.optString("realPayRecId");
		if (StringUtils.isBlank(realPayRecId)) {
			String payInterfaceId = jTempRefund.optString("refundInterfaceId");
			if (StringUtils.isBlank(payInterfaceId)) {
				payInterfaceId = jTempRefund.optString("refundWayId");
			}
			JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);

			for (int i = 0; i < jPayRecs.length(); i++) {
				JSONObject jPayRec = jPayRecs.optJSONObject(i);
				if (jPayRec == null) {
					continue;
				}
				String payId = jPayRec.optString("payInterfaceId");
				if (payInterfaceId.equals(payId)) {
					realPayRecId = jPayRec.optString("realPayRecId");
					if (StringUtils.isNotBlank(realPayRecId)) {
						break;
					}
				}
			}
		}
		return realPayRecId;
	}

	/**
	 * Marks the return order as having a refund order generated, then writes a state-change log.
	 * It returns early when the state is already RefundOrderState_Y, so repeated calls neither
	 * re-save nor log twice.
	 */
	private static void updateToHasGenerateRefund(String returnOrderId,
			String operatorId, String operatorUserName, String dese)
			throws Exception {
		JSONObject jReturnOrder = IsoneOrderEngine.afterService
				.getOrder(returnOrderId);

		AfterSaleState refundOrderState = ReturnOrderValueUtil
				.getRefundOrderState(jReturnOrder);
		if (refundOrderState.equals(AfterSaleState.RefundOrderState_Y)) {
			return;
		}
		JSONObject jStates = ReturnOrderValueUtil.getStates(jReturnOrder);
		// Missing states or refundOrderState objects are created and attached, so the writes below
		// always land inside jReturnOrder.
		if (jStates == null) {
			jStates = new JSONObject();
			jReturnOrder.put("states", jStates);
		}
		String curTime = String.valueOf(System.currentTimeMillis());

		JSONObject jRefundOrderState = jStates
				.optJSONObject("refundOrderState");
		if (jRefundOrderState == null) {
			jRefundOrderState = new JSONObject();
			jStates.put("refundOrderState", jRefundOrderState);
		}

		jRefundOrderState.put("state", AfterSaleState.RefundOrderState_Y.name());
		jRefundOrderState.put("stateName", AfterSaleState.RefundOrderState_Y.getDesc());
		jRefundOrderState.put("lastModifyUserId", operatorId);
		if (StringUtils.isNotBlank(operatorUserName)) {
			jRefundOrderState.put("lastModifyUserName", operatorUserName);
		}

		jRefundOrderState.put("lastModifyTime", curTime);

		JSONObject jLogInfo = new JSONObject();
		jLogInfo.put("lastModifyUserId", operatorId);
		jLogInfo.put("lastModifyTime", curTime);

		if (StringUtils.isNotBlank(operatorUserName)) {
			jLogInfo.put("lastModifyUserName", operatorUserName);
		}

		// Besides the current state, refundOrderState keeps a modifier-and-time entry keyed by the
		// state name.
		jRefundOrderState.put(AfterSaleState.RefundOrderState_Y.name(), jLogInfo);
		// The whole return order is saved back, including the states objects created above.
		IsoneOrderEngine.afterService.updateOrder(returnOrderId, jReturnOrder);

		String oldState = "未生成退款单";
		String newState = "生成退款单";
		addLog(returnOrderId, oldState, newState, operatorId, dese);
	}

	/**
	 * Writes an OLT107 log entry against the return order id. realName stays empty when the
	 * operator id is blank or no user is found, and a blank description is replaced with the
	 * default text.
	 */
	private static void addLog(String returnOrderId, String oldState,
			String newState, String operatorId, String description)
			throws Exception {

		JSONObject jLog = new JSONObject();
		String realName = "";
		if (StringUtils.isNotBlank(operatorId)) {
			JSONObject jUser = IsoneModulesEngine.userService
					.getUser(operatorId);
			if (jUser != null) {
				realName = UserUtil.getRealName(jUser);
			}
		}

		jLog.put("userId", operatorId);
		jLog.put("realName", realName);
		jLog.put("createTime", String.valueOf(System.currentTimeMillis()));

		jLog.put("description",
				StringUtils.isBlank(description) ? "后台修改退货单状态"
						: description);
		jLog.put("oldState", oldState);
		jLog.put("newState", newState);

		IsoneOrderEngine.orderLogService.addLog(returnOrderId,
				OrderLogType.OLT107, jLog);
	}

	/**
	 * Unknown state names raise IllegalArgumentException in valueOf, which is swallowed. Such
	 * names, like blank ones, fall through to the state_0 default.
	 */
	private static JSONObject getInitApproveState(JSONObject jRefundOrderInfo)
			throws Exception {

		String approveState = jRefundOrderInfo.optString("approveState");
		JSONObject jApproveState = new JSONObject();
		if (StringUtils.isNotBlank(approveState)) {
			AfterSaleState state = null;
			try {
				state = AfterSaleState.valueOf(approveState);
			} catch (IllegalArgumentException e) {
			}
			if (state != null) {
				jApproveState.put("state", state.name());
				jApproveState.put("stateName", state.getDesc());
				return jApproveState;
			}
		}
		jApproveState.put("state", AfterSaleState.state_0.name());
		jApproveState.put("stateName", AfterSaleState.state_0.getDesc());

		return jApproveState;
	}
}
