/*
 * Builds trimmed JSON views of return orders for an open API. A comma-separated field list is
 * turned into a set of requested column names, and getSmallReturnOrder copies only those columns
 * from the full return order into a new object. Item lines, refund records and the linked order
 * are each shaped by their own static helper. The linked order is fetched through the order
 * service and reduced by the inherited getSmallOrder with a fixed field list. The helpers keep no
 * shared state, so they can be called in any order.
 */
package net.taltevan.isone.open.returnorder;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.open.order.AbstractOrderGet;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractReturnOrderGet extends AbstractOrderGet {

	/**
	 * Turns a field list into a JSONObject whose keys are the requested names, each mapped to "1"
	 * so later isNull checks see them as present. A null or blank list falls back to id and alias
	 * code. For example, "orderId,,items,items" yields {orderId:"1", items:"1"}, because empty
	 * segments are skipped and duplicates collapse into one key. Segments are not trimmed, so
	 * "orderId, items" produces the key " items", which matches no column below.
	 */
	static JSONObject getReturnColumns(String fields) throws Exception {
		JSONObject returnColumns = new JSONObject();
		if (StringUtils.isBlank(fields)) {
			fields = "returnOrderId,returnOrderAliasCode";
		}
		String[] fieldList = fields.split("[,]"); // 多字段用英文反逗号分隔
		for (String field : fieldList) {
			// A leading comma gives an empty first segment from split, and this check drops it
			// along with any other blank ones.
			if (!StringUtils.isBlank(field)) {
				returnColumns.put(field, "1");
			}
		}
		return returnColumns;
	}
	
	/**
	 * Returns an empty object when the order or column set is null or has no keys. Each recognised
	 * column adds one output key, and requested names that are not checked below are ignored
	 * without error.
	 */
	static JSONObject getSmallReturnOrder(JSONObject jReturnOrder, JSONObject returnColumns) throws Exception {
		JSONObject smallReturnOrder = new JSONObject();
		if (jReturnOrder == null || returnColumns == null || returnColumns.length() == 0) {
			return smallReturnOrder;
		}
		// isNull is true for a missing key, so only names placed by getReturnColumns select a
		// field; the output keeps the request's naming.
		if (!returnColumns.isNull("returnOrderId")) {
			smallReturnOrder.put("returnOrderId", ReturnOrderValueUtil.getId(jReturnOrder));
		}
		if (!returnColumns.isNull("returnOrderAliasCode")) {
			smallReturnOrder.put("returnOrderAliasCode", ReturnOrderValueUtil.getReturnOrderAliasCode(jReturnOrder));
		}
		if (!returnColumns.isNull("orderId")) {
			smallReturnOrder.put("orderId", ReturnOrderValueUtil.getOrderId(jReturnOrder));
		}
		if (!returnColumns.isNull("orderAliasCode")) {
			smallReturnOrder.put("orderAliasCode", ReturnOrderValueUtil.getOrderAliasCode(jReturnOrder));
		}
		if (!returnColumns.isNull("merchantId")) {
			smallReturnOrder.put("merchantId", ReturnOrderValueUtil.getMerchantId(jReturnOrder));
		}
		if (!returnColumns.isNull("createUserId")) {
			smallReturnOrder.put("createUserId", ReturnOrderValueUtil.getCreateUserId(jReturnOrder));
		}
		if (!returnColumns.isNull("createUserName")) {
			smallReturnOrder.put("createUserName", ReturnOrderValueUtil.getCreateUserName(jReturnOrder));
		}
		if (!returnColumns.isNull("createTime")) {
			smallReturnOrder.put("createTime", ReturnOrderValueUtil.getFormatCreateTime(jReturnOrder));
		}
		if (!returnColumns.isNull("warehousingTime")) {
			smallReturnOrder.put("warehousingTime", ReturnOrderValueUtil.getFormatWarehousingTime(jReturnOrder));
		}
		if (!returnColumns.isNull("processState")) {
			smallReturnOrder.put("processState", ReturnOrderValueUtil.getApproveStateValue(jReturnOrder));
		}
		if (!returnColumns.isNull("warehousingState")) {
			smallReturnOrder.put("warehousingState", ReturnOrderValueUtil.getWarehousingStateValue(jReturnOrder));
		}
		if (!returnColumns.isNull("refundState")) {
			smallReturnOrder.put("refundState", ReturnOrderValueUtil.getRefundStateValue(jReturnOrder));
		}
		if (!returnColumns.isNull("source")) {
			smallReturnOrder.put("source", ReturnOrderValueUtil.getSource(jReturnOrder));
		}
		if (!returnColumns.isNull("duty")) {
			smallReturnOrder.put("duty", ReturnOrderValueUtil.getDuty(jReturnOrder, true));
		}
		if (!returnColumns.isNull("reason")) {
			smallReturnOrder.put("reason", ReturnOrderValueUtil.getReason(jReturnOrder, true));
		}
		if (!returnColumns.isNull("remark")) {
			smallReturnOrder.put("remark", ReturnOrderValueUtil.getRemark(jReturnOrder));
		}
		if (!returnColumns.isNull("cus_remark")) {
			smallReturnOrder.put("cus_remark", ReturnOrderValueUtil.getCusRemark(jReturnOrder));
		}
		if (!returnColumns.isNull("deliveryPayer")) {
			smallReturnOrder.put("deliveryPayer", ReturnOrderValueUtil.getDeliveryPayer(jReturnOrder, true));
		}
		if (!returnColumns.isNull("deliveryType")) {
			smallReturnOrder.put("deliveryType", ReturnOrderValueUtil.getDeliveryType(jReturnOrder, true));
		}
		if (!returnColumns.isNull("logisticsName")) {
			smallReturnOrder.put("logisticsName", ReturnOrderValueUtil.getDeliveryName(jReturnOrder));
		}
		if (!returnColumns.isNull("waybill")) {
			smallReturnOrder.put("waybill", ReturnOrderValueUtil.getDeliveryNo(jReturnOrder));
		}
		if (!returnColumns.isNull("contactUserName")) {
			smallReturnOrder.put("contactUserName", ReturnOrderValueUtil.getContactUserName(jReturnOrder));
		}
		if (!returnColumns.isNull("contactMobile")) {
			smallReturnOrder.put("contactMobile", ReturnOrderValueUtil.getContactMobile(jReturnOrder));
		}
		if (!returnColumns.isNull("totalReturnProductPrice")) {
			// The three order totals go through PriceUtil.divide100, the same conversion applied
			// to item refund prices and refund money below.
			smallReturnOrder.put("totalReturnProductPrice", PriceUtil.divide100(ReturnOrderValueUtil.getTotalReturnProductPrice(jReturnOrder)));
		}
		if (!returnColumns.isNull("totalReturnDeliveryPrice")) {
			smallReturnOrder.put("totalReturnDeliveryPrice", PriceUtil.divide100(ReturnOrderValueUtil.getTotalReturnDeliveryPrice(jReturnOrder)));
		}
		if (!returnColumns.isNull("totalReturnOrderPrice")) {
			smallReturnOrder.put("totalReturnOrderPrice", PriceUtil.divide100(ReturnOrderValueUtil.getTotalReturnOrderPrice(jReturnOrder)));
		}
		// items, refundInfo and orderInfo are nested structures built by the helpers below.
		// Requesting orderInfo adds one order-service lookup for each return order.
		if (!returnColumns.isNull("items")) {
			smallReturnOrder.put("items", getItems(jReturnOrder));
		}
		if (!returnColumns.isNull("refundInfo")) {
			smallReturnOrder.put("refundInfo", getRefundInfo(jReturnOrder));
		}
		if (!returnColumns.isNull("orderInfo")) {
			smallReturnOrder.put("orderInfo", getOrder(jReturnOrder));
		}
		return smallReturnOrder;
	}
	
	/**
	 * Produces one output entry per return-order item, in the same order as the source array.
	 * Identity, name and amount come through OrderItemUtil. Refund figures are read straight from
	 * the item. Catalogue and sale prices come from the item's price info via getPriceFormatValue.
	 */
	static JSONArray getItems(JSONObject jReturnOrder) throws Exception {
		JSONArray itemList = new JSONArray();
		JSONArray orderItems = ReturnOrderValueUtil.getItems(jReturnOrder); 
		for (int i = 0; i < orderItems.length(); i++) {
			JSONObject jItem = orderItems.optJSONObject(i);
			String productId = OrderItemUtil.getProductId(jItem);

			JSONObject jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
			JSONObject jSmallItem = new JSONObject();
			jSmallItem.put("productId", productId);
			jSmallItem.put("skuId", OrderItemUtil.getSkuId(jItem));
			// outerId is filled from getRealSkuId, not from skuId, so the two output fields can
			// differ.
			jSmallItem.put("outerId", OrderItemUtil.getRealSkuId(jItem));
			jSmallItem.put("skuName", OrderItemUtil.getItemName(jItem));
			jSmallItem.put("amount", OrderItemUtil.getItemAmount(jItem));
			// optLong yields 0 when the key is absent, so an item with no exchange or refund data
			// reports 0 rather than omitting the field.
			jSmallItem.put("exchangedAmount", jItem.optLong("exchangedAmount"));
			jSmallItem.put("refundUnitPrice", PriceUtil.divide100(jItem.optLong("refundPrice")));
			jSmallItem.put("totalRefundPrice", PriceUtil.divide100(jItem.optLong("refundTotalPrice")));
			jSmallItem.put("supplyPrice", OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.supplyPrice));
			jSmallItem.put("marketPrice", OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.marketPrice));
			jSmallItem.put("originalUnitPrice", OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.originalUnitPrice));
			jSmallItem.put("unitPrice", OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.unitPrice));
			jSmallItem.put("totalPrice", OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.totalPrice));
			itemList.put(jSmallItem);
		}
		return itemList;
	}
	
	/**
	 * Maps each stored refund record to an output entry with renamed keys, for example openBank
	 * becomes bankName. optString yields an empty string for any missing text field.
	 */
	static JSONArray getRefundInfo(JSONObject jReturnOrder) throws Exception {
		JSONArray result = new JSONArray();
		JSONArray jRefundInfo = ReturnOrderValueUtil.getRefundInfo(jReturnOrder);
		for (int i = 0; i < jRefundInfo.length(); i++) {
			JSONObject jTempRefund = jRefundInfo.optJSONObject(i);
			JSONObject jRefund = new JSONObject();
			jRefund.put("refundWay", jTempRefund.optString("refundWay"));
			jRefund.put("refundWayId", jTempRefund.optString("refundWayId"));
			jRefund.put("bankName", jTempRefund.optString("openBank"));
			jRefund.put("accountName", jTempRefund.optString("accountName"));
			jRefund.put("bankAccount", jTempRefund.optString("bankAccount"));
			jRefund.put("money", PriceUtil.divide100(jTempRefund.optLong("money")));
			result.put(jRefund);
		}
		return result;
	}
	
	/**
	 * Always returns a JSONObject, falling back to an empty one when the return order has no order
	 * id or the service finds no order. The caller's field selection does not apply here; a fixed
	 * list of order columns is used instead.
	 */
	static JSONObject getOrder(JSONObject jReturnOrder) throws Exception {
		String orderId = ReturnOrderValueUtil.getOrderId(jReturnOrder); 
		if (StringUtils.isNotBlank(orderId)) {
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			if (jOrder != null) {
				String fields = "orderId,orderAliasCode,sellerId,createTime,orderType,description,consignee," +
						"items,payState,processState,isDeliveryPoint,payType,payRecs,totalProductPrice," +
						"totalDeliveryPrice,totalOrderPrice,totalOrderPayPrice,totalOrderNeedPayPrice";
				JSONObject jReturnColumns = getReturnColumns(fields);
				// The default filter is built first because getBuildingRegionArgs derives its
				// arguments from it; both are then handed to getSmallOrder together.
				JSONObject jReturnColumnFilter = getOrderDefaultReturnFilter();
				JSONObject jBuildingRegion = getBuildingRegionArgs(jReturnColumnFilter);
				return getSmallOrder(jOrder, jReturnColumns, jReturnColumnFilter, jBuildingRegion);
			} 
		}
		return new JSONObject();
	}
}
