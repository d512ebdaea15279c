/*
 * Handles an order-cancel event for group-buy and panic-buy orders by returning the ordered
 * quantity to the sellable counters and then writing one order log entry. The order JSON and the
 * updater's id, name, time and IP come from the event context map. Only one item's object id, SKU
 * and amount are used. Group orders credit the item's SKU and a fixed "SKU_ID_GROUPON" counter
 * through the product-SKU service. Panic orders credit the seller's panicbuyCount, then lower the
 * buyer's purchase tally and the sold count. Failures are collected as text rather than thrown,
 * and the finally block turns them into a failure or success log.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.panicbuy.UserPanicBuyHelper;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取消团购或限购订单，回滚可卖数
 */
public class RollbackGroupOrPanicSellAbleCount implements EventHandler {

    /**
     * Event name this handler answers to, set by setEventName and returned by getEventName;
     * onEvent does not read it.
     */
    private String eventName;

    /**
     * Throws at once when the context holds no order object; problems inside the try are logged
     * instead of thrown, and every return gives 1.
     */
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;
        OrderType orderType = OrderUtil.getOrderType(jOrder);
        // Any other order type leaves before the try, so no log entry is written for it.
        if (!orderType.equals(OrderType.group) && !orderType.equals(OrderType.panic)) {
            return 1;
        }
        String objectId = null;
        String orderTypeName = "";
        StringBuffer msgBuf = new StringBuffer();
        try {
            long itemAmount = 0L;
            String productId = "";
            String skuId = "";

            JSONArray jOrderItem = OrderUtil.getItems(jOrder);
            // The loop stops at the first item whose object id is not blank, so productId, skuId
            // and itemAmount all come from that item; with item A (no object id) and item B
            // (object id "o1", amount 2), B's values are used. If no item has one, the last item's
            // values remain and objectId stays blank.
            for (int i = 0, len = jOrderItem.length(); i < len; i++) {
                productId = OrderItemUtil.getProductId(jOrderItem.getJSONObject(i));
                skuId = OrderItemUtil.getSkuId(jOrderItem.getJSONObject(i));
                itemAmount = OrderItemUtil.getItemAmount(jOrderItem.getJSONObject(i));
                objectId = OrderItemUtil.getItemObjectId(jOrderItem.getJSONObject(i));
                if (StringUtil.isNotBlank(objectId)) {
                    break;
                }
            }
            // This return sits inside the try, so the finally block still runs and records a
            // success log with an empty order type name.
            if (StringUtil.isBlank(objectId) || itemAmount == 0) {
                return 1;
            }
            if (orderType.equals(OrderType.group)) {
                // Both group updates run even when the first fails, and each failure adds its own
                // text to msgBuf.
                boolean updateResult = IsoneModulesEngine.pskuService.updateSellableCountRMGZ(objectId, skuId, (int) itemAmount);
                if (updateResult == false) {
                    msgBuf.append("回滚团购商品skuId为" + skuId + "的可卖数失败");
                }
                updateResult = IsoneModulesEngine.pskuService.updateSellableCountRMGZ(objectId, "SKU_ID_GROUPON", (int) itemAmount);
                if (updateResult == false) {
                    msgBuf.append(" 回滚团购商品skuId为SKU_ID_GROUPON的可卖数失败");
                }
                orderTypeName = OrderType.group.getDesc();
            }
            if (orderType.equals(OrderType.panic)) {
                String sellerMerId = OrderUtil.getSellerId(jOrder);
                // 回滚 panicbuyCount
                boolean updateResult = IsoneModulesEngine.sellCountService.updateSellCount(sellerMerId, objectId, "all", "panicbuyCount", (int) itemAmount);
                if (updateResult == false) {
                    msgBuf.append("回滚限购商品skuId为" + skuId + "的可卖数失败");
                } else {
                    // The buyer tally and sold count change only after the counter update
                    // succeeds; the negated amount, for example -2 for two units, reverses them.
                    String buyerId = OrderUtil.getBuyerId(jOrder);
                    UserPanicBuyHelper.deductionSellCount(buyerId, sellerMerId, -itemAmount, objectId);
                    // 扣减限购已售数量
                    IsoneModulesEngine.panicBuyService.setPanicBuyCount(objectId, -itemAmount);
                }
                orderTypeName = OrderType.panic.getDesc();
            }
        } catch (Exception e) {
            // The exception is printed and appended to msgBuf, so the log entry below records it
            // as a failure.
            e.printStackTrace();
            msgBuf.append(" 回滚可卖数异常：" + e);
        } finally {
            // The log is built in finally so it is written on success, after a caught exception
            // and on the early return above; it is always attributed to the head merchant platform
            // account.
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "取消" + orderTypeName + "回滚可卖数。");
            jUpdateLog.put("oldValue", "");

            // Any text in msgBuf, from a failed update or a caught exception, selects log type
            // OLT120; an empty buffer selects OLT116.
            if (StringUtils.isNotBlank(msgBuf.toString())) {
                jUpdateLog.put("newValue", "取消订单回滚可卖数失败，原因：" + msgBuf.toString());
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "取消订单回滚可卖数成功");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT116, jUpdateLog);
            }
        }
        return 1;
    }

    /* (non-Javadoc)
     * @see net.taltevan.isone.modules.order.ordereventbus.EventHandler#getEventName()
     */
    @Override
    public String getEventName() {
        return eventName;
    }

    /** Setter for property name.
     * @param eventName New value of property name.
     *
     */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

}
