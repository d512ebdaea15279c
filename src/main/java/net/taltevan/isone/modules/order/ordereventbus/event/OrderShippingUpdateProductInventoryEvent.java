/*
 * Adjusts local product inventory when an order ships, as one handler on the order event bus.
 * onEvent reads the order and operator details from the context map. It skips orders that fail the
 * configured condition, and movie orders. Otherwise the order's alias code picks one of two paths.
 * The older path releases each SKU's local ledger, lowers the product ledger and writes a ledger
 * log for each item. The newer path first sends the whole order to the interaction service, then
 * only lowers the product ledger. Any failure is logged as OLT120 and rethrown, wrapped with the
 * event description.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderCancelHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.price.SkuRatioUtil;
import net.taltevan.isone.modules.product.inventory.ProductLedgerLogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单出库修改库存事件
 *
 */
public class OrderShippingUpdateProductInventoryEvent implements EventHandler {

    /**
     * Set through the setters: condition is the rule expression that OrderRuleHelper.isMatch tests
     * the order against, and eventDesc prefixes every message and log text this handler writes.
     */
    private String eventName;
    private String condition;
    private String eventDesc;

    /**
     * Returns 1 on every normal path, skipped orders included, so failures show only as
     * exceptions; the eventName argument is not read.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public int onEvent(String eventName, Map ctx) throws Exception {

        //////////////////////////////////1、初始化设置,获得共用信息
        String orderId = (String) ctx.get("order_id");
        // These operator values are only copied into the failure log below.
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        //////////////////////////////////2、拿要进行变更操作的订单对象
        Object jObject = ctx.get("order_object");
        // A missing order object throws before the try block, so no OLT120 log is written for it.
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        //////////////////////////////////3、判断订单对象是否满足执行本函数的条件
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            //订单不满足执行本逻辑的条件时，直接跳过本行为，进行下一个行为
            return 1;
        }

        //////////////////////////////////4、处理：
        OrderType orderType = OrderUtil.getOrderType(jOrder);
        // Movie orders return here, before any inventory call is made.
        if (OrderType.movie.equals(orderType)) {
            return 1;
        }
        String errMsg = null;//异常错误信息
        boolean hasErr = false;//是否有异常  true有，false没有；
        // Used as the message of the wrapped exception thrown to the caller on failure.
        String msg = this.eventDesc
                + "订单出库修改本地库存。";//如果有异常时，给调用者抛出的异常信息
        try {

            String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
            //item循环
            JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);//获得订单中的商品条目的Map
            JSONArray jOrderItemIdArray = jOrderItems.names();
            JSONObject jOrderItem = null;//一个订单商品条目
            String itemId = null;
            // When isNewLedgerLog is false for this alias code, each item is released and deducted
            // locally, one SKU at a time.
            if(!ProductLedgerLogUtil.isNewLedgerLog(orderAliasCode)){
                int length = jOrderItemIdArray.length();
                for (int i = 0; i < length; i++) {// 循环
                    itemId = jOrderItemIdArray.optString(i);
                    jOrderItem = jOrderItems.optJSONObject(itemId);
                    //调用商品库存解决本地库存
                    String productId = OrderItemUtil.getProductId(jOrderItem);
                    String skuId = OrderItemUtil.getSkuId(jOrderItem);
                    long amount = OrderItemUtil.getItemAmount(jOrderItem);
                    // The ordered amount is converted through the SKU ratio, so the release, the
                    // deduction and the ledger log all use converted units; the newer branch below
                    // uses the raw item amount instead.
                    amount = SkuRatioUtil.getSkuAmount(skuId, amount);
                    //释放SKU本地库存
                    IsoneModulesEngine.pskuService.releaseLocalLedger(productId, skuId, (int) amount);
                    //商品
                    IsoneModulesEngine.pskuService.updateProductLocalLedger(productId, skuId, -(int) amount);
                    // Written after both ledger calls for the same item, with type release.
                    addLedgerLog(productId, skuId, (int) amount, "release", orderAliasCode);
                }
            }else{

                // On the newer path, the inventory info built by the cancel helper goes to
                // modifyOrderLedger in one call, before any per-item change.
                JSONArray jBuySkuInfoArray = OrderCancelHelper.buildOrderCancelInventoryInfo(jOrder);
                JSONObject jResult = IsoneInteractionEngine.interactionService.modifyOrderLedger(jBuySkuInfoArray,userId,time, OrderUtil.getSellerId(jOrder), jOrder);
                // A failed result throws before the item loop, so the catch block records the
                // reason and the failure reaches the caller.
                if (!jResult.optBoolean("success")) {
                    throw new Exception("modifyOrderLedger: " + jResult.toString());
                }
                int length = jOrderItemIdArray.length();
                for(int i = 0;i<length;i++){
                    itemId = jOrderItemIdArray.optString(i);
                    jOrderItem = jOrderItems.optJSONObject(itemId);
                    String productId = OrderItemUtil.getProductId(jOrderItem);
                    String skuId = OrderItemUtil.getSkuId(jOrderItem);
                    long amount = OrderItemUtil.getItemAmount(jOrderItem);
                    // Only the product ledger is lowered here, by the raw item amount with no SKU
                    // ratio, and no per-item ledger log is written on this path.
                    IsoneModulesEngine.pskuService.updateProductLocalLedger(productId, skuId, -(int) amount);

                }
            }

        } catch (Exception ex) {
            // The flag lets the finally block write the failure log, which happens before the
            // wrapped exception leaves the method.
            hasErr = true;
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            throw new Exception(msg, ex);
        } finally {

            ///////////////////////////////5、如果修改异常，统一记业务日志
            if (hasErr) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                // The failure log is attributed to the platform's head merchant, not to the
                // order's seller.
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", this.eventDesc
                        + "订单出库修改本地库存。");
                jUpdateLog.put("oldValue", "");
                jUpdateLog.put("newValue", this.eventDesc
                        + "订单出库修改本地库存失败，原因：" + errMsg);

                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            }
        }
        return 1;
    }


    //新增平仓日志
    public void addLedgerLog(String productId, String skuId, int amount, String type, String orderAliasCode) throws Exception {
        // Example: an amount of -3 is stored as 3, and createTime is the current epoch
        // milliseconds as a string.
        JSONObject jLog = new JSONObject();
        jLog.put("productId", productId);
        jLog.put("skuId", skuId);
        jLog.put("amount", Math.abs(amount));
        jLog.put("type", type);
        jLog.put("orderAliasCode", orderAliasCode);
        jLog.put("createTime", String.valueOf(System.currentTimeMillis()));
        IsoneModulesEngine.productLedgerLogService.addLog(jLog);
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getEventDesc() {
        return eventDesc;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }

}
