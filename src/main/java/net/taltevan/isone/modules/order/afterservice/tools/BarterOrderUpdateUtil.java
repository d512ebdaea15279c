/*
 * Applies page edits to a stored barter (exchange) order and, when returned items change, to the
 * order it came from, then saves both. updateBarterOrder loads the barter order and merges
 * reason/duty, delivery prices, remarks, returned-item quantities and replacement items into it.
 * The prices it receives are scaled by 100 before storing. The parsing helpers turn the JSON-text
 * fields returnProducts and newProducts into objects. setReturnProductItems keeps exchangedAmount
 * and chooseAmount in step on both orders, and setBarterNewProducts rebuilds the newItems array.
 * updateReturnDeliveryInfo separately writes only the courier name and waybill into
 * returnDeliveryInfo.inStore.
 */
package net.taltevan.isone.modules.order.afterservice.tools;

import java.util.Iterator;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BarterOrderUpdateUtil {

    /***
     * 修改换货单
     *
     * @param barterOrderId  换货单ID
     * @param jBarterOrderInfo 换货信息 包含 原因，责任，配送信息，客服备注，客户备注，退货商品，新商品
     * @param jConfig 页面配置
     * @param modifyUserId  修改人
     * @return {"code":"0", "msg":"修改成功", "barterOrderId":换货单ID}
     * @throws Exception
     */

    public static JSONObject updateBarterOrder(String barterOrderId, JSONObject jBarterOrderInfo, JSONObject jConfig, String modifyUserId) throws Exception {
        // The user is only checked for existence before anything is read or written; an unknown id
        // ends the call with code 101.
        JSONObject jUser = IsoneModulesEngine.userService.getUser(modifyUserId);
        if (jUser == null) {
            return MessageHelper.getMessage("101", "userId为【" + modifyUserId + "】的修改人不存在");
        }
        JSONObject jBarterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);
        if (jBarterOrder == null) {
            return MessageHelper.getMessage("101", "换货单不存在");
        } else {
            // Tracks whether any section changed, so the barter order is written once at the end
            // and only if needed.
            boolean isUpdated = false;
            // orderInfo is edited in place and put back. isUpdated becomes true whenever orderInfo
            // exists, even if the request carries neither duty nor reason, so such orders are
            // always re-saved.
            JSONObject jOrderInfo = jBarterOrder.optJSONObject("orderInfo");
            if (jOrderInfo != null) {
                JSONObject jDuty = jBarterOrderInfo.optJSONObject("duty");
                if (jDuty != null) {
                    jOrderInfo.put("duty", jDuty); //责任
                }

                JSONObject jReason = jBarterOrderInfo.optJSONObject("reason");
                if (jReason != null) {
                    jOrderInfo.put("reason", jReason); //原因
                }

                jBarterOrder.put("orderInfo", jOrderInfo);
                isUpdated = true;
            }

            // Each supplied inStore/outStore object replaces the stored one whole, with its price
            // scaled by 100 (e.g. "12.5" becomes 1250). A deliveryName/deliveryNo written earlier
            // by updateReturnDeliveryInfo is therefore lost unless the request repeats it.
            JSONObject jDeliveryInfo = jBarterOrderInfo.optJSONObject("deliveryInfo");
            if (jDeliveryInfo != null) { //配送方式
                JSONObject jBarterDeliveryInfo = jBarterOrder.optJSONObject("returnDeliveryInfo");
                if (jBarterDeliveryInfo == null) {
                    jBarterDeliveryInfo = new JSONObject();
                }
                JSONObject jInStore = jDeliveryInfo.optJSONObject("inStore");
                if (jInStore != null) {
                    String inStoreDelPrice = jInStore.optString("inStorePrice");
                    jInStore.put("inStorePrice", PriceUtil.mulString(inStoreDelPrice, "100"));
                    jBarterDeliveryInfo.put("inStore", jInStore);
                }
                JSONObject jOutStore = jDeliveryInfo.optJSONObject("outStore");
                if (jOutStore != null) {
                    String outStoreDelPrice = jOutStore.optString("outStorePrice");
                    jOutStore.put("outStorePrice", PriceUtil.mulString(outStoreDelPrice, "100"));
                    jBarterDeliveryInfo.put("outStore", jOutStore);
                }
                jBarterOrder.put("returnDeliveryInfo", jBarterDeliveryInfo);
                isUpdated = true;
            }

            // Blank remarks are ignored, so this method can set or change a remark but never clear
            // one.
            String remark = jBarterOrderInfo.optString("remark");
            if (StringUtils.isNotBlank(remark)) {
                jBarterOrder.put("remark", remark); //客服备注
                isUpdated = true;
            }

            String cusRemark = jBarterOrderInfo.optString("cusRemark");
            if (StringUtils.isNotBlank(cusRemark)) {
                jBarterOrder.put("cusRemark", cusRemark); //客户备注
                isUpdated = true;
            }

            // A null result means the field was blank or not valid JSON, and the returned-item
            // step is skipped rather than reported.
            JSONObject jReturnProducts = getReturnProducts(jBarterOrderInfo);

            if (jReturnProducts != null) {
                //修改退货商品
                String orderId = jBarterOrder.optString("orderId");
                // These early returns come after in-memory edits to jBarterOrder but before any
                // save, so nothing is persisted on these errors.
                if (StringUtils.isBlank(orderId)) {
                    return MessageHelper.getMessage("101", "对应的订单ID为空");
                }
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                if (jOrder == null) {
                    return MessageHelper.getMessage("101", "对应的订单不存在");
                }
                setReturnProductItems(jReturnProducts, jBarterOrder, jOrder);
                //重新计算可选数量
                OrderRefInfoUtils.reCalcOrderChooseAmount(jOrder);

                // The original order is saved here, before the barter order is saved below. If
                // that later save fails, the order's quantities are already changed.
                IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, modifyUserId);
                isUpdated = true;
            }

            JSONObject jBarterNewProducts = getBarterNewProducts(jBarterOrderInfo);
            if (jBarterNewProducts != null) {
                setBarterNewProducts(jBarterOrder, jBarterNewProducts);
                isUpdated = true;
            }

            // The success result is returned whether or not anything was saved.
            if (isUpdated) {
                IsoneOrderEngine.afterService.updateOrder(barterOrderId, jBarterOrder);
            }
            JSONObject jResult = new JSONObject();
            jResult.put("code", "0");
            jResult.put("msg", "修改成功");
            jResult.put("barterOrderId", barterOrderId);
            return jResult;
        }
    }

    /***
     * 修改换货单的寄回配送信息（配送商名称和运单号）
     *
     * @param barterOrderId  换货单ID
     * @param logisticName 快递公司
     * @param waybill 运单号
     * @param modifyUserId 修改人
     * @return
     * @throws Exception
     */
    public static JSONObject updateReturnDeliveryInfo(String barterOrderId, String logisticName, String waybill, String modifyUserId) throws Exception {
        // Error codes are checked in order: 101 for a missing order, then 102 and 103 for a blank
        // courier name or waybill. modifyUserId is not checked here.
        JSONObject jBarterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);
        if (jBarterOrder == null) {
            return MessageHelper.getMessage("101", "退货单不存在");
        }
        if (StringUtils.isBlank(logisticName)) {
            return MessageHelper.getMessage("102", "配送商名称为空");
        }
        if (StringUtils.isBlank(waybill)) {
            return MessageHelper.getMessage("103", "运单号为空");
        }
        // Missing containers are created and attached to their parent first, so the writes below
        // land inside jBarterOrder.
        JSONObject returnDeliveryInfo = jBarterOrder.optJSONObject("returnDeliveryInfo");
        if (returnDeliveryInfo == null) {
            returnDeliveryInfo = new JSONObject();
            jBarterOrder.put("returnDeliveryInfo", returnDeliveryInfo);
        }
        // Only the courier fields of inStore change; its other fields and outStore keep their
        // values.
        JSONObject inStore = returnDeliveryInfo.optJSONObject("inStore"); //只更新inStore中的快递信息
        if (inStore == null) {
            inStore = new JSONObject();
            returnDeliveryInfo.put("inStore", inStore);
        }
        inStore.put("deliveryName", logisticName);
        inStore.put("deliveryNo", waybill);
        IsoneOrderEngine.afterService.updateOrder(barterOrderId, jBarterOrder);
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("msg", "修改成功");
        return jResult;
    }

    /**
     * 将前端传过来的退货商品信息，与原购买商品进行合并，并写回订单表
     *
     * @param jReturnProducts 前端传过来的退货商品信息
     * @param jReturnOrder 退货单
     * @param jOrder  关联的订单
     * @throws Exception
     */
    private static void setReturnProductItems(JSONObject jReturnProducts, JSONObject jReturnOrder, JSONObject jOrder) throws Exception {
        // Re-parsing from text gives independent copies, so the loop edits neither order until
        // setOrderItems writes the results back.
        JSONObject jReturnProductItems = new JSONObject(OrderUtil.getOrderItems(jReturnOrder).toString());
        JSONObject jOrderItems = new JSONObject(OrderUtil.getOrderItems(jOrder).toString());
        // Iterates the barter order's items, not the request, so request keys that match no barter
        // item are ignored.
        Iterator it = jReturnProductItems.keys();
        JSONObject jReturnItems = new JSONObject();
        while (it.hasNext()) {
            String itemId = (String) it.next();
            // Items missing from the request, or null in it, are skipped and so never reach
            // jReturnItems. They drop out of the barter order, while the original order keeps
            // every item.
            if (jReturnProducts.isNull(itemId)) continue;
            // getJSONObject throws if the original order has no item with this id, aborting the
            // whole update before either order is saved.
            JSONObject jOrderItem = jOrderItems.getJSONObject(itemId);
            JSONObject jItem = jReturnProductItems.getJSONObject(itemId);
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jItem);  //商品的价格信息
            JSONObject jProduct = jReturnProducts.optJSONObject(itemId);
            double amount = jItem.getDouble("amount"); //原始数量
            double chooseAmount = jItem.optDouble("chooseAmount"); //原始购买可选数量
            double itemExchangedAmount = jItem.optDouble("exchangedAmount");  //商品已换货的数量
            double exchangedAmount = jProduct.optDouble("exchangedAmount");  //要更改为的已换货数量
            // Only the upper bound is applied: with amount 2, a requested 3 becomes 2.
            exchangedAmount = exchangedAmount > amount ? amount : exchangedAmount; //已换货个数，绝不能超过商品购买的数量
            // Example: stored exchanged 1, new exchanged 2, chooseAmount 5 gives 5 + (1 - 2) = 4,
            // so one more unit is taken from what can still be chosen. Lowering exchanged from 2
            // to 1 would give it back (5 becomes 6).
            double tempChooseAmount = 0D;
            //如果订单里面的已换货数量和要更改的已换货数量一样，就不改变可选数量
            if (itemExchangedAmount != exchangedAmount) {
                //更改可选数量 （订单换货个数-实际换货个数）+原来的可选数量
                tempChooseAmount = chooseAmount + (itemExchangedAmount - exchangedAmount);
            } else {
                tempChooseAmount = chooseAmount;
            }
            jItem.put("exchangedAmount", exchangedAmount);
            jItem.put("chooseAmount", tempChooseAmount);
            //page过来的金额单位为元，存到分位即*100
            long lRefundPrice = PriceUtil.mulString(jProduct.optString("refundPrice"), "100");
            // Both refund figures are stored on the item itself and in its price info.
            long lRefundTotalPrice = PriceUtil.mulString(jProduct.optString("refundTotalPrice"), "100");
            jItem.put("refundPrice", lRefundPrice);
            jItem.put("refundTotalPrice", lRefundTotalPrice);
            // The total is recomputed from the stored unit price and the purchased amount, not the
            // exchanged amount; the cast truncates (1999 × 2 = 3998).
            long totalPrice=(long)(jPriceInfo.optLong("unitPrice") * amount);
            jPriceInfo.put("totalPrice", totalPrice);
            jPriceInfo.put("refundPrice", lRefundPrice);
            jPriceInfo.put("refundTotalPrice", lRefundTotalPrice);
            // The item is keyed by its own itemId field, which is expected to equal the iteration
            // key.
            jReturnItems.put(jItem.optString("itemId"), jItem);
            //更改原商品的返还可选数量和已经换货数量，可选数量的计算与退货一样
            jOrderItem.put("exchangedAmount", exchangedAmount);
            jOrderItem.put("chooseAmount", tempChooseAmount);
            // The same exchangedAmount and chooseAmount go to the original order's item, keeping
            // both orders in agreement.
            jOrderItems.put(jOrderItem.optString("itemId"), jOrderItem);
        }
        // Replaces the barter order's whole item set with only the items kept above.
        OrderUtil.setOrderItems(jReturnOrder, jReturnItems);
        OrderUtil.setOrderItems(jOrder, jOrderItems);
    }

    /**
     * 将前端传过来的换货商品信息写回换货单对象中，此时换货单对象还没有写进数据库
     *
     * @param jBarterOrder 换货单
     * @param jNewProduct 前端传过来的换货商品信息
     * @throws Exception
     */
    private static void setBarterNewProducts(JSONObject jBarterOrder, JSONObject jNewProduct) throws Exception {
        // The rebuilt array replaces any existing newItems entirely, so earlier replacement items
        // not in this request are dropped.
        JSONArray jNewProductItems = new JSONArray();
        Iterator it = jNewProduct.keys();
        while (it.hasNext()) {
            // Each key is a temporary id from the page, and its value must be a JSON object.
            String itemId = (String) it.next();
            JSONObject item = jNewProduct.optJSONObject(itemId);
            // All six price fields are scaled by 100, the same conversion used for refund prices.
            item.put("supplyPrice", PriceUtil.mulString(item.optString("supplyPrice"), "100"));
            item.put("marketPrice", PriceUtil.mulString(item.optString("marketPrice"), "100"));
            item.put("unitPrice", PriceUtil.mulString(item.optString("unitPrice"), "100"));
            item.put("totalPrice", PriceUtil.mulString(item.optString("totalPrice"), "100")); //总金额
            item.put("barterPrice", PriceUtil.mulString(item.optString("barterPrice"), "100")); //换货金额
            item.put("barterTotalPrice", PriceUtil.mulString(item.optString("barterTotalPrice"), "100")); //换货总金额
            // Integer.valueOf throws NumberFormatException for a blank or decimal amount such as
            // "2.0", which ends the whole update.
            item.put("amount", Integer.valueOf(item.optString("amount"))); //换货数量

            // The display text joins the inventory and input-only values with "<BR/>" only when
            // the input-only part is non-blank, e.g. "Red" and "Engraved" give "Red<BR/>Engraved".
            String inventoryAttrsValue = item.optString("inventoryAttrsValue"); // 1+2种属性合成的属性显示
            String inputOnlyAttrsValue = item.optString("inputOnlyAttrsValue"); // 3种属性
            String attrsValue = inventoryAttrsValue;
            if (StringUtils.isNotBlank(inputOnlyAttrsValue)){
                attrsValue = inventoryAttrsValue +"<BR/>"+ inputOnlyAttrsValue;
            }

            // A null default tells an absent key apart from a present one, so absent attribute
            // sets are stored as "{}".
            String inventoryAttrs = item.optString("inventoryAttrs", null); // 1+2种属性
            String inputOnlyAttrs = item.optString("inputOnlyAttrs", null); // 3种属性
            item.put("inputOnlyAttrs", inputOnlyAttrs == null ? "{}" : inputOnlyAttrs);  //3种属性
            item.put("inputOnlyAttrsValue", inputOnlyAttrsValue); // 3种属性
            item.put("inventoryAttrs", inventoryAttrs == null ? "{}" : inventoryAttrs); // 1+2种属性
            item.put("inventoryAttrsValue", inventoryAttrsValue); // 1+2种属性
            item.put("attrsValue", attrsValue); // 1+2+3种属性 写入到 attrsValue它是1+2+3种合集

            // 旧商品的属性信息

            String oldInventoryAttrsValue = item.optString("oldInventoryAttrsValue"); // 1+2种属性合成的属性显示
            String oldInputOnlyAttrsValue = item.optString("oldInputOnlyAttrsValue"); // 3种属性
            // The old-product attributes are combined the same way as the new ones above.
            String oldAttrsValue = oldInventoryAttrsValue;
            if (StringUtils.isNotBlank(oldInputOnlyAttrsValue)){
                oldAttrsValue = oldInventoryAttrsValue +"<BR/>"+ oldInputOnlyAttrsValue;
            }

            String oldInventoryAttrs = item.optString("oldInventoryAttrs", null); // 1+2种属性
            String oldInputOnlyAttrs = item.optString("oldInputOnlyAttrs", null); // 3种属性
            item.put("oldInputOnlyAttrs", oldInputOnlyAttrs == null ? "{}" : oldInputOnlyAttrs);  //3种属性
            item.put("oldInputOnlyAttrsValue", oldInputOnlyAttrsValue); // 3种属性
            item.put("oldInventoryAttrs", oldInventoryAttrs == null ? "{}" : oldInventoryAttrs); // 1+2种属性
            item.put("oldInventoryAttrsValue", oldInventoryAttrsValue); // 1+2种属性
            item.put("oldAttrsValue", oldAttrsValue); // 1+2+3种属性合集

            // A fresh item id is generated per item from the barter order's orderType; calling
            // this for each item gives each its own id.
            String newItemId = IsoneOrderEngine.afterService.setNewItemId(jBarterOrder.optString("orderType"));//通过订单的类型来生成 订单项里面的itemId
            OrderItemUtil.setOrderItemId(item, newItemId);//生成的itemId
            // Removes the field whose name is the incoming temporary key.
            item.remove(itemId);//删除原来的itemId
            jNewProductItems.put(item);
        }
        jBarterOrder.put("newItems", jNewProductItems); //将重新获取到的新商品List重新加进换货单里面
    }

    /**
     * 从页面传过来的信息中得到退货商品的信息
     *
     * @param jReturnOrderInfo 页面封装过来的退货信息
     * @return
     * @throws Exception
     */
    private static JSONObject getReturnProducts(JSONObject jReturnOrderInfo) throws Exception {
        // A blank field or unparseable JSON both yield null, which updateBarterOrder treats as
        // nothing to change.
        String products = jReturnOrderInfo.optString("returnProducts");
        if (StringUtils.isNotBlank(products)) {
            try {
                return new JSONObject(products);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 从页面传过来的信息中得到新商品的信息
     *
     * @param jBarterOrderInfo 页面封装过来的换货信息
     * @return
     * @throws Exception
     */
    private static JSONObject getBarterNewProducts(JSONObject jBarterOrderInfo) throws Exception {
        // Parsed the same way as returnProducts: a blank field or bad JSON gives null, and
        // replacement items are then left untouched.
        String newProduct = jBarterOrderInfo.optString("newProducts");
        if (StringUtils.isNotBlank(newProduct)) {
            try {
                return new JSONObject(newProduct);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
