/*
 * Turns stored refund-order JSON into the trimmed response objects of the open API's refund-order
 * queries. A caller first builds a column set with getReturnColumns from a comma-separated field
 * list, then passes each refund order with that set to getSmallRefundOrder, which copies only the
 * requested fields. Nested parts come from further lookups: items from the linked after-service
 * return order, refund records from the refund order itself, and orderInfo from the original
 * order, shaped by the inherited order-projection code with a fixed field list. Missing links
 * yield empty objects or arrays rather than errors.
 */
package net.taltevan.isone.open.refundorder;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.order.AbstractOrderGet;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractRefundOrderGet extends AbstractOrderGet {
    /**
     * Turns a comma-separated list into a set of requested keys, each mapped to "1"; for example
     * "orderId,,remark" yields orderId and remark, with blank entries dropped and repeated names
     * collapsing into one key. A blank list falls back to refundOrderId and orderAliasCode.
     */
    static JSONObject getReturnColumns(String fields) throws Exception {
        JSONObject returnColumns = new JSONObject();
        if (StringUtils.isBlank(fields)) {
            fields = "refundOrderId,orderAliasCode";
        }
        String[] fieldList = fields.split("[,]");
        for (String field : fieldList) {
            if (!StringUtils.isBlank(field)) {
                returnColumns.put(field, "1");
            }
        }
        return returnColumns;
    }

    static JSONObject getSmallRefundOrder(JSONObject jRefundOrder, JSONObject returnColumns) throws Exception {
        JSONObject smallReturnOrder = new JSONObject();
        // No refund order or an empty column set gives an empty object rather than an error.
        if (jRefundOrder == null || returnColumns == null || returnColumns.length() == 0) {
            return smallReturnOrder;
        }
        // isNull is true both for absent keys and for JSON null, so a field is emitted only when
        // the column set holds it with a non-null value, as getReturnColumns always produces.
        if (!returnColumns.isNull("refundOrderId")) {
            smallReturnOrder.put("refundOrderId", RefundOrderValueUtil.getId(jRefundOrder));
        }
        if (!returnColumns.isNull("returnOrderId")) {
            smallReturnOrder.put("returnOrderId",RefundOrderValueUtil.getReturnOrderId(jRefundOrder));
        }
        if (!returnColumns.isNull("returnOrderAliasCode")) {
            smallReturnOrder.put("returnOrderAliasCode", RefundOrderValueUtil.getReturnOrderAliasCode(jRefundOrder));
        }
        if (!returnColumns.isNull("orderId")) {
            smallReturnOrder.put("orderId", RefundOrderValueUtil.getOrderId(jRefundOrder));
        }
        if (!returnColumns.isNull("orderAliasCode")) {
            smallReturnOrder.put("orderAliasCode", RefundOrderValueUtil.getOrderAliasCode(jRefundOrder));
        }
        if (!returnColumns.isNull("merchantId")) {
            smallReturnOrder.put("merchantId", RefundOrderValueUtil.getMerchantId(jRefundOrder));
        }
        if (!returnColumns.isNull("createUserId")) {
            smallReturnOrder.put("createUserId", RefundOrderValueUtil.getCreateUserId(jRefundOrder));
        }
        if (!returnColumns.isNull("createUserName")) {
            smallReturnOrder.put("createUserName", RefundOrderValueUtil.getCreateUserName(jRefundOrder));
        }
        if (!returnColumns.isNull("createTime")) {
            // createTime and warehousingTime are returned already formatted by
            // RefundOrderValueUtil rather than as raw stored values.
            smallReturnOrder.put("createTime", RefundOrderValueUtil.getFormatCreateTime(jRefundOrder));
        }
        if (!returnColumns.isNull("warehousingTime")) {
            smallReturnOrder.put("warehousingTime", RefundOrderValueUtil.getFormatWarehousingTime(jRefundOrder));
        }
        if (!returnColumns.isNull("processState")) {
            // The response key processState is filled from the refund order's approve state value.
            smallReturnOrder.put("processState", RefundOrderValueUtil.getApproveStateValue(jRefundOrder));
        }
        if (!returnColumns.isNull("refundState")) {
            smallReturnOrder.put("refundState", RefundOrderValueUtil.getRefundStateValue(jRefundOrder));
        }
        if (!returnColumns.isNull("refundType")) {
            smallReturnOrder.put("refundType", RefundOrderValueUtil.getRefundType(jRefundOrder));
        }
        if (!returnColumns.isNull("reason")) {
            smallReturnOrder.put("reason", RefundOrderValueUtil.getReason(jRefundOrder, true));
        }
        if (!returnColumns.isNull("remark")) {
            smallReturnOrder.put("remark", RefundOrderValueUtil.getRemark(jRefundOrder));
        }
        // The close fields depend on isClosed: closeTime, closeUserId and closeUserName appear
        // only when isClosed is also requested and the order is closed; for an open order they are
        // omitted, not blank.
        if (!returnColumns.isNull("isClosed")) {
            String v = "N";
            if (RefundOrderValueUtil.isClosed(jRefundOrder)) {
                v="Y";
            }
            smallReturnOrder.put("isClosed", v);
            if (v.equals("Y")){
                JSONObject jCloseInfo = RefundOrderValueUtil.getCloseInfo(jRefundOrder);
                if (!returnColumns.isNull("closeTime")) {
                    // The stored close time is a long that DateUtil.getLongDate formats; a missing
                    // value reads as 0 through optLong.
                    smallReturnOrder.put("closeTime", DateUtil.getLongDate(jCloseInfo.optLong("closeTime")));
                }
                if (!returnColumns.isNull("closeUserId")) {
                    smallReturnOrder.put("closeUserId", jCloseInfo.optString("closeUserId"));
                }
                if (!returnColumns.isNull("closeUserName")) {
                    smallReturnOrder.put("closeUserName", getCloseUserName(jCloseInfo));
                }
            }
        }
        if (!returnColumns.isNull("applyUser")) {
            smallReturnOrder.put("applyUser", RefundOrderValueUtil.getApplyUser(jRefundOrder));
        }
        if (!returnColumns.isNull("responsibility")) {
            smallReturnOrder.put("responsibility", RefundOrderValueUtil.getResponsibility(jRefundOrder));
        }
        if (!returnColumns.isNull("totalOriOrderPrice")) {
            smallReturnOrder.put("totalOriOrderPrice", RefundOrderValueUtil.getTotalOriOrderPrice(jRefundOrder));
        }
        if (!returnColumns.isNull("totalReturnProductPrice")) {
            smallReturnOrder.put("totalReturnProductPrice", RefundOrderValueUtil.getTotalReturnProductPrice(jRefundOrder));
        }
        if (!returnColumns.isNull("totalReturnDeliveryPrice")) {
            smallReturnOrder.put("totalReturnDeliveryPrice", RefundOrderValueUtil.getTotalReturnDeliveryPrice(jRefundOrder));
        }
        if (!returnColumns.isNull("totalFactRefundPrice")) {
            smallReturnOrder.put("totalFactRefundPrice", RefundOrderValueUtil.getTotalFactRefundPrice(jRefundOrder));
        }

        // Items are listed only for refunds of type "return", whose goods come back through a
        // return order; for other types the key is absent even when requested.
        if (!returnColumns.isNull("items")) {
            String refundType = RefundOrderValueUtil.getRefundType(jRefundOrder);
            if (refundType.equals("return")) {
                smallReturnOrder.put("items", getItems(jRefundOrder));
            }
        }
        if (!returnColumns.isNull("refundInfo")) {
            smallReturnOrder.put("refundInfo", getRefundInfo(jRefundOrder));
        }
        if (!returnColumns.isNull("orderInfo")) {
            smallReturnOrder.put("orderInfo", getOrder(jRefundOrder));
        }
        return smallReturnOrder;
    }



    /**
     * Reshapes each stored refund record into response names, renaming openBank to bankName and
     * refundOrderTime to refundTime; amounts are stored as longs and pass through
     * PriceUtil.divide100. Absent values read as empty strings or 0.
     */
    static JSONArray getRefundInfo(JSONObject jReturnOrder) throws Exception{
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
            jRefund.put("state", jTempRefund.optString("state"));
            jRefund.put("refundTime", DateUtil.getLongDate(jTempRefund.optLong("refundOrderTime")));
            jRefund.put("money", PriceUtil.divide100(jTempRefund.optLong("money")));
            jRefund.put("factRefundPrice", PriceUtil.divide100(jTempRefund.optLong("factRefundPrice")));
            result.put(jRefund);
        }

        return result;
    }

    /**
     * Looks up the original order and projects it with a fixed field list through the inherited
     * getSmallOrder, so the caller's column set has no effect on orderInfo. The default filter is
     * built first because the building-region arguments are derived from it. A blank order id or a
     * missing order gives an empty object.
     */
    static JSONObject getOrder(JSONObject jRefundOrder) throws Exception {
        String orderId = ReturnOrderValueUtil.getOrderId(jRefundOrder);
        if (StringUtils.isNotBlank(orderId)) {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder != null) {
                String fields = "orderId,orderAliasCode,sellerId,createTime,orderType,description,consignee,items,payState,processState,isDeliveryPoint,payType,payRecs,totalProductPrice,totalDeliveryPrice,totalOrderPrice,totalOrderPayPrice,totalOrderNeedPayPrice";
                JSONObject jReturnColumns = getReturnColumns(fields);
                JSONObject jReturnColumnFilter = getOrderDefaultReturnFilter();
                JSONObject jBuildingRegion = getBuildingRegionArgs(jReturnColumnFilter);
                return getSmallOrder(jOrder, jReturnColumns, jReturnColumnFilter, jBuildingRegion);
            }
        }

        return new JSONObject();
    }

    /**
     * Resolves the closing user's real name through the member service; a blank id or an unknown
     * user gives an empty string, never null.
     */
    private static String getCloseUserName(JSONObject jCloseInfo) throws Exception {
        String closeUserId = jCloseInfo.optString("closeUserId");
        String closeUserName="";
        if (StringUtils.isNotBlank(closeUserId)) {
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(closeUserId,false);
            if (jUser !=null) {
                closeUserName = UserUtil.getRealName(jUser);
            }
        }
        return closeUserName;
    }

    /**
     * Reads line items from the after-service return order linked by returnOrderId, not from the
     * refund order, and returns an empty array when that link is blank or the return order cannot
     * be loaded.
     */
    static JSONArray getItems(JSONObject jRefundOrder) throws Exception {
        JSONArray itemList = new JSONArray();
        String returnOrderId = RefundOrderValueUtil.getReturnOrderId(jRefundOrder);
        if (StringUtils.isBlank(returnOrderId)) {
            return itemList;
        }

        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        if (jReturnOrder == null) {
            return itemList;
        }

        JSONArray orderItems = ReturnOrderValueUtil.getItems(jReturnOrder);
        for (int i = 0; i < orderItems.length(); i++) {
            JSONObject jItem = orderItems.optJSONObject(i);
            String productId = OrderItemUtil.getProductId(jItem);
            JSONObject jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
            JSONObject jSmallItem = new JSONObject();
            jSmallItem.put("productId", productId);
            jSmallItem.put("skuId", OrderItemUtil.getSkuId(jItem));
            jSmallItem.put("outerId", OrderItemUtil.getRealSkuId(jItem));
            jSmallItem.put("skuName", OrderItemUtil.getItemName(jItem));
            jSmallItem.put("amount", OrderItemUtil.getItemAmount(jItem));
            // exchangedAmount is read straight from the item, 0 when absent, unlike the other item
            // fields, which go through OrderItemUtil.
            jSmallItem.put("exchangedAmount", jItem.optLong("exchangedAmount"));

            // Refund prices are raw long fields passed through PriceUtil.divide100, while the
            // remaining prices below use OrderPriceUtil.getPriceFormatValue with OrderItemPriceKey
            // keys.
            jSmallItem.put("refundUnitPrice", PriceUtil.divide100(jItemPriceInfo.optLong("refundPrice")));
            jSmallItem.put("totalRefundPrice", PriceUtil.divide100(jItemPriceInfo.optLong("refundTotalPrice")));

            jSmallItem.put("supplyPrice", OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.supplyPrice));
            jSmallItem.put("marketPrice", OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.marketPrice));
            jSmallItem.put("originalUnitPrice", OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.originalUnitPrice));

            jSmallItem.put("unitPrice", OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.unitPrice));
            jSmallItem.put("totalPrice", OrderPriceUtil.getPriceFormatValue(jItemPriceInfo, OrderItemPriceKey.totalPrice));
            itemList.put(jSmallItem);
        }
        return itemList;
    }
}
