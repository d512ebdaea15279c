/*
 * Marks an order as rejected on delivery and saves it. The rejection can cover the whole order or
 * follow a reject order the caller supplies. Every entry point resolves the stored order by
 * orderId first, then by orderAliasCode, and ends in doRejectOrder. For a full rejection,
 * rejectedAllOrderItems copies the order, and genRejectOrderItemAmount turns each item's shipping
 * quantity into its rejected quantity on the copy. doRejectOrder matches reject items to order
 * items by item id and spreads the quantities across the signed, shipping, rejected, receive, good
 * and bad counts. It then writes an optional log, saves the order content and runs the automatic
 * state handling, returning MessageHelper code/message objects.
 */
package net.taltevan.isone.open.order;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.orderrule.OrderStateAutoDealHelper;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单全部拒收
 */
public class OrderUpdateToRejected implements IOpenService {

    /**
     * Missing keys come through optString as empty strings, so appMerchantId is never null here
     * and the privilege check in doRejectOrder always runs on this path.
     */
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        String orderId = jParamInfo.optString("orderId");
        String orderAliasCode = jParamInfo.optString("orderAliasCode");
        String desc = jParamInfo.optString("desc");
        return rejectedAllOrderItems(appMerchantId, orderId, orderAliasCode, desc);
    }

    /**
     * Works from a reject order the caller built with item amounts already set; it passes no app
     * merchant id, so doRejectOrder skips the privilege check, and desc is read from the reject
     * order itself.
     */
    public static JSONObject rejectOrderByOrder(JSONObject jRejectOrder) throws Exception {
        if (jRejectOrder == null) { return MessageHelper.getMessage("13", "拒收单对象参数不能为空"); }

        String orderId = jRejectOrder.optString("orderId");
        String orderAliasCode = jRejectOrder.optString("orderAliasCode");
        String desc = jRejectOrder.optString("desc");

        JSONObject jOrder = null;
        // orderId wins when both keys are given; the alias code is consulted only when orderId is
        // blank.
        if (StringUtils.isNotBlank(orderId)) {
            jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        } else if (StringUtils.isNotBlank(orderAliasCode)) {
            jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        } else {
            return MessageHelper.getMessage("10", "orderId与orderAliasCode参数不能同时为空");
        }
        if (jOrder == null) { return MessageHelper.getMessage("11", "订单不存在"); }
        return doRejectOrder(null, jOrder, jRejectOrder, desc);
    }

    /**
     * Overload for callers without an app context; the null merchant id turns off the privilege
     * check.
     */
    public static JSONObject rejectedAllOrderItems(String orderId, String orderAliasCode,
        String desc) throws Exception {
        return rejectedAllOrderItems(null, orderId, orderAliasCode, desc);
    }

    public static JSONObject rejectedAllOrderItems(String appMerchantId, String orderId, String orderAliasCode,
        String desc) throws Exception {

        JSONObject jOrder = null;
        if (StringUtils.isNotBlank(orderId)) {
            jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        } else if (StringUtils.isNotBlank(orderAliasCode)) {
            jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        } else {
            return MessageHelper.getMessage("10", "orderId与orderAliasCode参数不能同时为空");
        }
        if (jOrder == null) { return MessageHelper.getMessage("11", "订单不存在"); }

        // Deep copy through a JSON string round trip, so rewriting amounts on the copy leaves
        // jOrder's items untouched until doRejectOrder writes to them.
        JSONObject jRejectOrder = new JSONObject(jOrder.toString());
        genRejectOrderItemAmount(jRejectOrder);

        return doRejectOrder(appMerchantId, jOrder, jRejectOrder, desc);
    }

    /**
     * Applies a reject order to the stored order in place, then saves it and triggers state
     * handling. A non-null appMerchantId, even an empty one, must pass the privilege check against
     * the order's seller, while null skips it. Returns 0 on success, 100 with the exception
     * message if state handling throws, and 11 to 13 for missing input or refused access.
     */
    public static JSONObject doRejectOrder(String appMerchantId, JSONObject jOrder, JSONObject jRejectOrder,
        String desc) throws Exception {

        if (jRejectOrder == null) { return MessageHelper.getMessage("13", "拒收单对象参数不能为空"); }
        if (jOrder == null) { return MessageHelper.getMessage("11", "订单不存在"); }

        String merchantId = OrderUtil.getSellerId(jOrder);
        if (appMerchantId != null) {
            if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) { return MessageHelper.getMessage(
                "12", "当前应用无权操作该订单"); }
        }

        // The order is flagged before any item is matched, so the flag is set even when no reject
        // item matches an order item.
        jOrder.put("rejectState", "1");

        JSONArray orderItems = OrderUtil.getItems(jOrder);
        JSONArray rejectItems = OrderUtil.getItems(jRejectOrder);

        JSONObject orderItem = null;
        JSONObject rejectItem = null;
        String itemId = null;
        String rejectItemId = null;

        // Running quantities for one reject item; all of them are reloaded from the next reject
        // item at the start of each outer pass.
        long tempRejectAmount = 0;
        long tempSignedAmount = 0;
        long tempShippingAmount = 0;
        long tempReceiveAmount = 0;

        for (int j = 0; j < rejectItems.length(); j++) {
            rejectItem = rejectItems.optJSONObject(j);
            rejectItemId = OrderItemUtil.getOrderItemId(rejectItem);
            tempRejectAmount = OrderItemUtil.getItemRejectedAmount(rejectItem);
            tempSignedAmount = OrderItemUtil.getItemSignedAmount(rejectItem);
            tempShippingAmount = OrderItemUtil.getItemShippingAmount(rejectItem);
            tempReceiveAmount = OrderItemUtil.getItemReceiveAmount(rejectItem);

            long tempGoodAmount = OrderItemUtil.getItemGoodAmount(rejectItem);
            long tempBadAmount = OrderItemUtil.getItemBadAmount(rejectItem);

            // Every order item with the same id receives an allocation, and the signed, shipping
            // and reject quantity still left carries over to later matching order items; with n
            // reject items and m order items this makes n*m comparisons.
            for (int i = 0; i < orderItems.length(); i++) {
                orderItem = orderItems.optJSONObject(i);
                itemId = OrderItemUtil.getOrderItemId(orderItem);

                // The ordered quantity serves as capacity and is used up in order: signed first,
                // then shipping, then rejected.
                long amount = OrderItemUtil.getItemAmount(orderItem);
                if (StringUtils.equals(itemId, rejectItemId)) {
                    // Example: amount 10, signed 3, shipping 2, reject 8 gives signed 3 leaving 5,
                    // shipping 2 leaving 3, and rejected capped at 3, while tempRejectAmount stays
                    // 8 for the receive, good and bad steps below.
                    if (tempSignedAmount <= amount) {
                        OrderItemUtil.setItemSignedAmount(orderItem, tempSignedAmount);
                        amount = amount - tempSignedAmount;
                        tempSignedAmount = 0;
                    } else {
                        OrderItemUtil.setItemSignedAmount(orderItem, amount);
                        tempSignedAmount = tempSignedAmount - amount;
                        amount = 0;
                    }

                    if (tempShippingAmount <= amount) {
                        OrderItemUtil.setItemShippingAmount(orderItem, tempShippingAmount);
                        amount = amount - tempShippingAmount;
                        tempShippingAmount = 0;
                    } else {
                        OrderItemUtil.setItemShippingAmount(orderItem, amount);
                        tempShippingAmount = tempShippingAmount - amount;
                        amount = 0;
                    }

                    if (tempRejectAmount <= amount) {
                        OrderItemUtil.setItemRejectedAmount(orderItem, tempRejectAmount);
                        amount = amount - tempRejectAmount;
                    } else {
                        OrderItemUtil.setItemRejectedAmount(orderItem, amount);
                        amount = 0;
                    }

                    // Receive is capped at the remaining reject quantity, and neither value is
                    // reduced here.
                    if (tempReceiveAmount <= tempRejectAmount) {
                        OrderItemUtil.setItemReceiveAmount(orderItem, tempReceiveAmount);
                    } else {
                        OrderItemUtil.setItemReceiveAmount(orderItem, tempRejectAmount);
                    }

                    // Good and then bad are drawn from the remaining reject quantity; for example
                    // reject 5, good 3, bad 4 gives good 3, then bad 2, with 2 bad left over.
                    if (tempGoodAmount <= tempRejectAmount) {
                        OrderItemUtil.setItemGoodAmount(orderItem, tempGoodAmount);
                        tempRejectAmount = tempRejectAmount - tempGoodAmount;
                        tempGoodAmount = 0;
                    } else {
                        OrderItemUtil.setItemGoodAmount(orderItem, tempRejectAmount);
                        tempGoodAmount = tempGoodAmount - tempRejectAmount;
                        tempRejectAmount = 0;
                    }

                    if (tempBadAmount <= tempRejectAmount) {
                        OrderItemUtil.setItemBadAmount(orderItem, tempBadAmount);
                        tempRejectAmount = tempRejectAmount - tempBadAmount;
                        tempBadAmount = 0;
                    } else {
                        OrderItemUtil.setItemBadAmount(orderItem, tempRejectAmount);
                        tempBadAmount = tempBadAmount - tempRejectAmount;
                        tempRejectAmount = 0;
                    }

                    // Adds the rejected quantity just written to the item's lock count, and the
                    // sum is narrowed to int before it is stored.
                    long lockSkuCount = OrderItemUtil.getLockSkuCount(orderItem);
                    lockSkuCount += OrderItemUtil.getItemRejectedAmount(orderItem);
                    OrderItemUtil.setLockSkuCount(orderItem, (int)lockSkuCount);

                    orderItem.put("rejectState", "1");
                }
            }// internal for

        }

        // A blank desc skips both the stored reason and the log entry; the entry is recorded as
        // the fixed system user, with the current time in milliseconds as a string.
        if (StringUtils.isNotBlank(desc)) {
            jOrder.put("rejectDesc", desc);
            JSONObject log = new JSONObject();
            log.put("ip", "系统IP");
            log.put("userId", "u_sys");
            log.put("realName", "系统");
            log.put("time", System.currentTimeMillis() + "");
            log.put("description", "系统记录拒收订单" + OrderUtil.getOrderAliasCode(jOrder) + "信息");
            log.put("oldValue", "");
            log.put("newValue", desc);
            IsoneOrderEngine.orderLogService.addLog(jOrder.optString("id"), OrderLogType.OLT116, log);
        }

        // The whole modified order is saved under its id before state handling runs, so the item
        // amounts persist even if that step throws.
        StaticPigeonEngine.pigeon.getFlexObjectFactory()
            .saveContent(jOrder.optString("id"), jOrder.toString());

        // Exceptions from automatic state handling become a code 100 result instead of being
        // rethrown, and the content saved above is kept.
        String userId = "u_sys";
        try {
            OrderStateAutoDealHelper.doOrderStateAutoDeal(null, jOrder, userId, "");
        } catch (Exception ex) {
            ex.printStackTrace();
            return MessageHelper.getMessage("100", ex.getMessage());
        }

        return MessageHelper.getMessage("0", "修改成功");
    }

    /**
     * Turns a copied order into a full-rejection request: each non-empty item's shipping quantity
     * becomes its rejected quantity and shipping is set to 0 (shipping 4 gives rejected 4,
     * shipping 0), while the signed and other counts on the copy stay as they were.
     */
    private static void genRejectOrderItemAmount(JSONObject rejectOrder) throws Exception {
        if (rejectOrder == null) { return; }

        JSONObject rejectOrderItem = null;

        JSONArray rejectOrderItems = OrderUtil.getItems(rejectOrder);

        for (int i = 0; i < rejectOrderItems.length(); i++) {
            rejectOrderItem = rejectOrderItems.optJSONObject(i);

            // Null or empty item entries are skipped and get no amounts.
            if (rejectOrderItem == null || rejectOrderItem.length() == 0) {
                continue;
            }

            long shippingAmount = OrderItemUtil.getItemShippingAmount(rejectOrderItem);

            OrderItemUtil.setItemRejectedAmount(rejectOrderItem, shippingAmount);
            OrderItemUtil.setItemShippingAmount(rejectOrderItem, 0L);
        }

    }
}
