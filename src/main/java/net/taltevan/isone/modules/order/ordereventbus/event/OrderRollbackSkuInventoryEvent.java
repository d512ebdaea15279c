/*
 * Handles an order event by returning an order's SKU inventory to stock when the order is
 * cancelled, at most once per order. onEvent reads the order and operator fields from the event
 * context and skips orders that fail the configured rule condition or already carry the
 * addSkuInventory flag. It then checks shipping and signing, builds per-item quantities, releases
 * the sale locks and saves the order with its rollback flags. Every path past the early checks
 * writes a success or failure entry to the order log in the finally block. An ERP timeout is
 * queued for asynchronous release instead of propagating; any other exception is logged and
 * rethrown.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.rollback.InventoryRollbackHelper;
import net.taltevan.isone.modules.interaction.rollback.InventoryRollbackUtils;
import net.taltevan.isone.modules.interaction.rollback.exception.ERPSocketTimeoutException;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderCancelHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderRollbackSkuInventoryEvent implements EventHandler {

    /**
     * Set through setEventName and returned by getEventName; onEvent does not read it and ignores
     * its own eventName parameter.
     */
    private String eventName;
    /**
     * Rule expression given to OrderRuleHelper.isMatch; an order that does not match is skipped
     * with a return of 1.
     */
    private String condition;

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
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }

        // This flag is set to true after a successful release below, so a repeated cancel event
        // for the same saved order leaves stock unchanged.
        if (jOrder.optBoolean("addSkuInventory")) {
            return 1;
        }

        // result starts at 0 and decides which log entry the finally block writes; it stays 0 if
        // the shipping check returns nothing, and when the inventory mode is neither default nor
        // local the check's value is what gets logged.
        int result = 0;
        String errMsg = null;
        String merId = null;
        String orderAliasCode = null;
        boolean workWithERP = Boolean.FALSE;
        String third = "0";
        // Declared outside the try so the timeout handler can queue the same quantities that were
        // about to be released; it is still null if the timeout happens before it is built.
        JSONArray jBuySkuInfoArray = null;
        try {
            // 校验订单商品的发货、签收情况，是否满足回退条件
            JSONObject jResult = OrderCancelHelper.checkOrderItemShippingAndSigned(jOrder);
            System.out.println("\n\n\n\n\n\n\n OrderRollbackSkuInventoryEvent checkOrderItemShippingAndSigned = " + jResult + "  \n\n\n\n\n\n\n\n\n\n\n\n");
            // A null or empty check result does not count as a refusal; only an explicit result of
            // 0 aborts, with the check's info as the message.
            if (jResult != null && jResult.length() > 0) {
                result = jResult.optInt("result");
                if (result == 0) {
                    // 校验不通过
                    throw new Exception(jResult.optString("info"));
                }
            }

            merId = OrderUtil.getSellerId(jOrder);
            orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
            // 是否对接ERP
            workWithERP = OrderHelper.checkWorkWithERP(merId);

            // A third-party docking value of 1 or 2 marks ERP involvement whatever the merchant
            // check said; the flag is only recorded in addSkuInvWithERP.
            third = MerchantSysArgumentUtil.getThirdERPDocking();
            if (third.equals("1") || third.equals("2")) {
                workWithERP = true;
            }

            // 按订单商品回退本系统库存
            String inventoryMode = OrderUtil.getInventoryMode(jOrder);
            if (inventoryMode.equals("default") || inventoryMode.equals("local")) {
                jBuySkuInfoArray = OrderCancelHelper.buildOrderCancelInventoryInfo(jOrder);

                // 处理下订单 已发货数量
                JSONObject jStates = OrderUtil.getStates(jOrder);
                OrderState orderState = OrderUtil.getProcessStateValue(jStates);
                // Only in state p113 are shipped quantities folded in and rejected after-sale
                // items restocked; in other states the built quantities are released as they are.
                if (OrderState.p113.equals(orderState)) {
                    // 检查订单商品的发货数量
                    JSONArray jItems = OrderUtil.getItems(jOrder);
                    for (int i = 0; i < jItems.length(); i++) {
                        JSONObject jItem = jItems.optJSONObject(i);
                        String itemId = OrderItemUtil.getOrderItemId(jItem);
                        long shippingAmount = OrderItemUtil.getItemShippingAmount(jItem);
                        if (shippingAmount > 0) {
                            // 累加已发货数量
                            for (int p = 0; p < jBuySkuInfoArray.length(); p++) {
                                JSONObject jSkuInfo = jBuySkuInfoArray.optJSONObject(p);
                                String key = jSkuInfo.optString("itemId");
                                if (StringUtils.equals(key, itemId)) {
                                    jSkuInfo.put("quantity", jSkuInfo.optLong("quantity") + shippingAmount);
                                }
                            }
                        }
                        // 售后驳回的商品更新商品库存 updateProductLocalLedger
                        long rejectedAmount = jItem.optLong("rejectedAmount");
                        // Rejected quantities go straight to the product's local ledger, apart
                        // from the lock release below, so they are applied even if that release
                        // then fails.
                        if (rejectedAmount > 0) {
                            updateProductLocalLedger(OrderItemUtil.getProductId(jItem), OrderItemUtil.getSkuId(jItem), rejectedAmount);
                        }
                    }
                }
                // 解除订单项目中商品SKU的销售锁
                jResult = OrderCancelHelper.lockOrderItemsForCancelOrder(jOrder, jBuySkuInfoArray, userId, time);
                // A result of 0 here fails the whole rollback: the order is not saved, and the
                // exception message becomes the logged reason.
                result = jResult.optInt("result");
                if (result == 0) {
                    // 如果订单SKU库存回退报错
                    throw new Exception("取消订单回退商品库存信息失败，原因：" + jResult.optString("info"));
                }
                // 更新订单是否已回退商品库存的状态
                jOrder.put("addSkuInvWithERP", workWithERP);
                // The flag is true only when the release returned exactly 1; any other nonzero
                // result is still logged as success but leaves the flag false.
                jOrder.put("addSkuInventory", result == 1);
                IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
            }
        } catch (ERPSocketTimeoutException e) {
            result = 0;
            JSONObject jRollback = InventoryRollbackHelper.addRollbackByCancelOrderReleaseTimeout(jBuySkuInfoArray, merId, orderAliasCode, userId, time);
            errMsg = "回退库存超时，采用异步队列释放库存,回退信息ID为：" + InventoryRollbackUtils.getRollbackId(jRollback);
        } catch (Exception e) {
            result = 0;
            e.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(e);
            // Rethrown after the stack text is recorded, so the finally block logs the failure
            // before the caller sees the exception.
            throw e;
        } finally {

            // Runs on every path past the early checks, including rethrown exceptions; OLT120
            // records a failure and OLT119 a success.
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", realName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", time);
            jUpdateLog.put("description", "取消订单回退商品库存。");
            jUpdateLog.put("oldValue", "");
            if (result == 0) {
                jUpdateLog.put("newValue", "取消订单回退商品库存失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "取消订单回退商品库存成功。");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT119, jUpdateLog);
            }
        }
        return 1;
    }

    /**
     * Passes a rejected after-sale quantity to the product SKU service; the long is narrowed to
     * int for the call.
     */
    private void updateProductLocalLedger(String productId, String skuId, long rejectedAmount) throws Exception {
        System.out.println("\n\n\n\n\n\n\n OrderRollbackSkuInventoryEvent rejectedAmount = " + rejectedAmount
                + " productId= " + productId + " skuId = " + skuId + " \n\n\n\n\n\n\n\n\n\n\n\n");
        IsoneModulesEngine.pskuService.updateProductLocalLedger(productId, skuId, (int) rejectedAmount);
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
}
