/*
 * Decides whether an order may be cancelled and prepares the inventory ledger changes for that
 * cancellation. The two check methods take the order-service lock on the order id and test the
 * order object they are given. They then re-read the order from the order service, repeat the
 * test, and unlock in a finally block. Each check answers with a {result, info} object in which 0
 * means refused. The ledger path builds one zero-quantity entry per non-virtual item, shaped by
 * the order's inventory mode, and submits the whole array to the interaction service's
 * modifyOrderLedger in one call.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.bean.OrderState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取消订单逻辑帮助类
 */
public class OrderCancelHelper {

    /**
     * 校验订单商品行是否存在已签收数量或者配送中数量大于零的情况，如果存在则不允许取消订单
     * @param jOrder 订单对象
     * @return 校验结果对象，可能得结果值如下：{
     *   result: 0/1,   0代表不合法、1代表合法可以取消订单
     *   info: "合法说明/不合法的原因"
     * }
     * @throws Exception
     */
    public static JSONObject checkOrderItemShippingAndSigned(JSONObject jOrder) throws Exception {
        // result starts at 0 so that every early return and the exception path report a refusal;
        // only the path that passes all four tests sets it to 1.
        JSONObject jResult = new JSONObject();
        jResult.put("result", 0);
        // A null or empty order returns here, before any lock is taken, so no Unlock is attempted
        // for it.
        if (jOrder == null || jOrder.length() == 0) {
            jResult.put("info", "订单信息不存在。");
            return jResult;
        }
        // This generic refusal text remains the info if an exception is thrown before a more
        // specific message replaces it.
        jResult.put("info", "订单商品行存在已签收数量或者配送中数量大于零的信息，不允许取消订单。");
        String orderId = OrderUtil.getOrderId(jOrder);
        try {
            // The lock is keyed by order id and is released in the finally block on every exit
            // after this point, including the early returns below.
            IsoneOrderEngine.orderService.getLocker().Lock(orderId);
            // Shipping is tested before signed, so an order with both reports the shipping
            // message.
            boolean hasShipping = OrderItemHelper.hasOrderItemShipping(jOrder);
            if (hasShipping) {
                jResult.put("info", "订单商品行存在配送中数量大于零的信息，不允许取消订单。");
                return jResult;
            }
            boolean hasSigned = OrderItemHelper.hasOrderItemSigned(jOrder);
            if (hasSigned) {
                jResult.put("info", "订单商品行存在已签收数量大于零的信息，不允许取消订单。");
                return jResult;
            }
            // Re-reads the stored order while the lock is held, so a change made after the caller
            // loaded jOrder still blocks cancellation; the caller's own object is not updated by
            // this reassignment.
            jOrder = IsoneOrderEngine.orderService.getOrder(orderId);   // 重新获取订单信息再次校验
            hasShipping = OrderItemHelper.hasOrderItemShipping(jOrder);
            if (hasShipping) {
                jResult.put("info", "订单商品行存在配送中数量大于零的信息，不允许取消订单。");
                return jResult;
            }
            hasSigned = OrderItemHelper.hasOrderItemSigned(jOrder);
            if (hasSigned) {
                jResult.put("info", "订单商品行存在已签收数量大于零的信息，不允许取消订单。");
                return jResult;
            }

            // 如果以上条件都不满足可以取消订单
            jResult.put("result", 1);
            jResult.put("info", "订单商品行信息满足取消订单的条件。");
            return jResult;
        } catch (Exception ex) {
            // Any failure, including one during the reload, yields result 0 with whichever info
            // text was set last.
            ex.printStackTrace();
            return jResult;  // 异常情况直接返回不合法的校验结果
        }  finally {
            try {
                // An unlock failure is only printed and does not change the result already being
                // returned.
                IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 校验订单审批信息，如果订单处于待审批状态则不允许调整，否则允许调整
     * @param jOrder 订单对象
     * @return 校验结果对象，可能得结果值如下：{
     *   result: 0/1,     0不允许调整，1允许调整
     *   info: "说明信息"
     * }
     */
    public static JSONObject checkOrderApprovalInfo(JSONObject jOrder) throws Exception {
        // Same pattern as the shipping check: the result is preset to refusal, the lock is taken,
        // the given order is tested, then a freshly loaded copy is tested.
        JSONObject jResult = new JSONObject();
        jResult.put("result", 0);
        jResult.put("info", "订单处于待审批状态，不允许调整状态信息。");
        // The order id is read before the lock, and the same id is used to unlock in the finally
        // block.
        String orderId = OrderUtil.getOrderId(jOrder);
        try {
            IsoneOrderEngine.orderService.getLocker().Lock(orderId);
            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState orderState = OrderUtil.getApprovalStateValue(jStates);
            // An approval state equal to OrderState.a101 in the passed order refuses at once,
            // without reloading.
            if (orderState == OrderState.a101) {
                return jResult;
            }
            jOrder = IsoneOrderEngine.orderService.getOrder(orderId);   // 重新获取订单信息再次校验信息是否满足条件
            jStates = OrderUtil.getStates(jOrder);
            orderState = OrderUtil.getApprovalStateValue(jStates);
            // result becomes 1 only when the reloaded order's approval state is also not a101;
            // otherwise the preset refusal is returned.
            if (orderState != OrderState.a101) {
                jResult.put("result", 1);
                jResult.put("info", "订单当前状态允许调整");
            }
            return jResult;
        } catch (Exception ex) {
            // Exceptions are printed and swallowed, and control then reaches the final return with
            // the preset refusal.
            ex.printStackTrace();
        } finally {
            try {
                IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return jResult;
    }


    /**
     * lock商品的流水，适用于订单取消时的流水操作
     * @param jOrder 订单对象，必须包含订单商品行信息
     * @param userId 操作人员id
     * @return lock成功或者失败的标志，result标志位指示是否成功
     * {
     *   result       0->lock失败, 1->lock成功
     *   info	      错误提示字符串。
     *   items[
     *      {
     *      itemId      订单商品行号
     *      sId	    商品的基础SKU
     *      skuId	    库存处理使用的SKUID
     *      productId	商品id
     *      quantity    流水数量
     *      whId	    仓库ID
     *      }
     *   ]
     * }
     */
    public static JSONObject lockOrderItemsForCancelOrder(JSONObject jOrder, String userId, String modifyTime) throws Exception {
        // Builds the entries from the order's items according to its inventory mode and delegates.
        // If every item is virtual, the array is empty and the delegate throws.
        JSONArray jBuySkuInfoArray = buildOrderCancelInventoryInfo(jOrder);
        return lockOrderItemsForCancelOrder(jOrder, jBuySkuInfoArray, userId, modifyTime);
    }

    /**
     * lock商品的流水，适用于订单取消时的流水操作
     * @param jOrder 订单对象，必须包含订单商品行信息
     * @param jBuySkuInfoArray 需要lock的库存信息，参考{@link net.taltevan.isone.modules.order.OrderCancelHelper#buildOrderCancelInventoryInfo(JSONObject)} 生成
     * @param userId 操作人员id
     * @param modifyTime 订单修改时间
     * @return lock成功或者失败的标志，result标志位指示是否成功
     * {
     *   result       0->lock失败, 1->lock成功
     *   info	      错误提示字符串。
     *   items[
     *      {
     *      itemId      订单商品行号
     *      sId	    商品的基础SKU
     *      skuId	    库存处理使用的SKUID
     *      productId	商品id
     *      quantity    流水数量
     *      whId	    仓库ID
     *      }
     *   ]
     * }
     */
    public static JSONObject lockOrderItemsForCancelOrder(JSONObject jOrder, JSONArray jBuySkuInfoArray, String userId, String modifyTime) throws Exception {
        JSONObject jResult = new JSONObject();
        // An empty array is an error rather than a no-op success. An order whose items are all
        // virtual, or whose first item entry is not an object, therefore never reaches
        // modifyOrderLedger.
        if (jBuySkuInfoArray.length() == 0) {
            throw new Exception("订单商品行信息出现空信息。");
        } else {
            // 使用批量修改流水接口
            JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
            String merId = jSellerInfo.optString("merId");
            // All entries go in one batched call. Its success flag decides the result, and its msg
            // is copied into info only on failure.
            JSONObject jLockResult = IsoneInteractionEngine.interactionService.modifyOrderLedger(jBuySkuInfoArray, userId, modifyTime, merId, jOrder);
            boolean success = jLockResult.optBoolean("success");
            if (success) {
                jResult.put("result", 1);
                // items echoes the submitted array in both branches, so callers see which SKUs
                // were involved even when locking failed; info is set only on failure.
                jResult.put("items", jBuySkuInfoArray);
            } else {
                jResult.put("result", 0);
                jResult.put("info", jLockResult.optString("msg"));
                jResult.put("items", jBuySkuInfoArray);
            }
            return jResult;
        }
    }

    /**
     * 根据订单的商品行信息生成需要修改流水信息的库存信息对象
     * @param jOrder 订单对象
     * @return 库存数据信息对象构建成JSONArray，信息内容如下：[{
     *       skuId	    库存处理使用的SKUID
     *       quantity    流水数量
     *       whId	    仓库ID
     *   },... ]
     */
    public static JSONArray buildOrderCancelInventoryInfo(JSONObject jOrder) throws Exception {
        // Chooses the entry shape by inventory mode. "erp" and "erp_angjie" produce only skuId,
        // quantity and whId, while any other mode, including an unrecognised one, uses the local
        // builder, which also adds itemId, productId and sId.
        String inventoryMode = OrderUtil.getInventoryMode(jOrder);
        if (inventoryMode.equals("erp")) {      // 代表普通ERP
            return buildOrderCancelInventoryInfoForNormalERP(jOrder);
        } else if (inventoryMode.equals("erp_angjie")) {    // 代表昂捷ERP
            return buildOrderCancelInventoryInfoForAngJieERP(jOrder);
        } else {
            return buildOrderCancelInventoryInfoForLocal(jOrder);   // 本地仓库商品的情况
        }
    }

    /**
     * 构建基于【本地仓库】商品的库存处理信息：
     * @param jOrder 订单对象，必须保证包含订单商品行信息
     * @return 库存数据信息对象构建成JSONArray，信息内容如下：[{
     *       itemId      订单商品行号
     *       productId   商品id
     *       sId         销售SKUID
     *       skuId	    库存处理使用的SKUID
     *       quantity    流水数量
     *       whId	    仓库ID
     *   },... ]
     */
    public static JSONArray buildOrderCancelInventoryInfoForLocal(JSONObject jOrder) throws Exception {
        JSONArray jBuySkuInfoArray = new JSONArray();  // 构建商品行信息
        JSONArray jItems = OrderUtil.getItems(jOrder);
        JSONObject jItem = null, jBuySkuInfo = null;
        long amount = 0L;
        int i, len = jItems.length();
        // Example: items [physical A, virtual B, physical C] produce two entries, for A and C, in
        // that order.
        for (i = 0; i < len; i++) {
            jItem = jItems.optJSONObject(i);
            if (jItem == null) {
                // The loop stops at the first entry that is not a JSON object, so items after it
                // are not included.
                break;
            }
            // 不是虚拟商品的情况下进行提交库存的动作
            if (!OrderItemUtil.checkItemIsVirtual(jItem)) {
                String realSkuId = OrderItemUtil.getRealSkuId(jItem);       // 库存ID
                String skuId = OrderItemUtil.getSkuId(jItem);       // 销售SKUID
                String productId = OrderItemUtil.getProductId(jItem);   // 商品ID
                int ratio = 1;  // 默认没有转换率

                // 存在SKU转换率时，改用基础商品的信息进行处理
                JSONObject jRatio = IsoneModulesEngine.pskuService.getSkuRatio(skuId);    // 获取SKU转换率信息
                if (jRatio != null && jRatio.length() > 0 ) {                        // 仅在存在【转换率】的情况下启用
                    skuId = jRatio.optString("baseSkuId");                      // 销售的SKUID改为变为基础商品的SKUID
                    realSkuId = jRatio.optString("baseRealSkuId");              // 库存ID也改为基础商品的库存ID
                    productId = IsoneModulesEngine.pskuService.getProductId(skuId);  // 同步读取基础商品的商品ID
                }

                // 构建SKU相关信息
                jBuySkuInfo = new JSONObject();
                // itemId keeps the order line's own id even when the SKU fields were switched to
                // the base product, so each entry still maps back to its order line.
                jBuySkuInfo.put("itemId", OrderItemUtil.getOrderItemId(jItem));
                jBuySkuInfo.put("productId", productId);
                jBuySkuInfo.put("sId", skuId);     // 销售SKUID
                jBuySkuInfo.put("skuId", realSkuId);     // 库存处理使用的SKUID
                // Every entry carries quantity 0 and the fixed warehouse id "c_warehouse_root"; no
                // item quantity is read here.
                jBuySkuInfo.put("quantity", 0);   // 流水数量为0
                jBuySkuInfo.put("whId", "c_warehouse_root");     // 仓库ID
                jBuySkuInfoArray.put(jBuySkuInfo);
            }
        }
        return jBuySkuInfoArray;
    }

    /**
     * 构建基于【外部ERP普通商品】的库存处理信息：
     * @param jOrder 订单对象
     * @return 库存数据信息对象构建成JSONArray，信息内容如下：[{
     *       skuId	    库存处理使用的SKUID
     *       quantity    流水数量
     *       whId	    仓库ID
     *   },... ]
     */
    public static JSONArray buildOrderCancelInventoryInfoForNormalERP(JSONObject jOrder) throws Exception  {
        // Uses the same loop as the local builder, stopping at the first non-object entry and
        // skipping virtual items, but does no SKU ratio lookup.
        JSONArray jBuySkuInfoArray = new JSONArray();  // 构建商品行信息
        JSONArray jItems = OrderUtil.getItems(jOrder);
        JSONObject jItem = null, jBuySkuInfo = null;
        long amount = 0L;
        int i, len = jItems.length();
        for (i = 0; i < len; i++) {
            jItem = jItems.optJSONObject(i);
            if (jItem == null) {
                break;
            }
            // 不是虚拟商品的情况下进行提交库存的动作
            if (!OrderItemUtil.checkItemIsVirtual(jItem)) {
                // 构建SKU相关信息
                jBuySkuInfo = new JSONObject();
                // Only the item's real SKU id is sent, so entries here have no itemId, productId
                // or sId.
                jBuySkuInfo.put("skuId", OrderItemUtil.getRealSkuId(jItem));     // 库存处理使用的SKUID
                jBuySkuInfo.put("quantity", 0);   // 流水数量为0
                jBuySkuInfo.put("whId", "c_warehouse_root");     // 仓库ID
                jBuySkuInfoArray.put(jBuySkuInfo);
            }
        }
        return jBuySkuInfoArray;
    }

    /**
     * 构建基于【外部ERP昂捷项目】的库存处理信息：
     * @param jOrder 订单对象
     * @return 库存数据信息对象构建成JSONArray，信息内容如下：[{
     *       skuId	    库存处理使用的SKUID
     *       quantity    流水数量
     *       whId	    仓库ID
     *   },... ]
     */
    public static JSONArray buildOrderCancelInventoryInfoForAngJieERP(JSONObject jOrder) throws Exception  {
        // Same shape and logic as the normal ERP builder: real SKU id, quantity 0, root warehouse,
        // virtual items skipped.
        JSONArray jBuySkuInfoArray = new JSONArray();  // 构建商品行信息
        JSONArray jItems = OrderUtil.getItems(jOrder);
        JSONObject jItem = null, jBuySkuInfo = null;
        int i, len = jItems.length();
        for (i = 0; i < len; i++) {
            jItem = jItems.optJSONObject(i);
            if (jItem == null) {
                break;
            }
            // 不是虚拟商品的情况下进行提交库存的动作
            if (!OrderItemUtil.checkItemIsVirtual(jItem)) {
                // 构建SKU相关信息
                jBuySkuInfo = new JSONObject();
                jBuySkuInfo.put("skuId", OrderItemUtil.getRealSkuId(jItem));     // 库存处理使用的SKUID
                jBuySkuInfo.put("quantity", 0);   // 流水数量为0
                jBuySkuInfo.put("whId", "c_warehouse_root");     // 仓库ID
                jBuySkuInfoArray.put(jBuySkuInfo);
            }
        }
        return jBuySkuInfoArray;
    }
}
