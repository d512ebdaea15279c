/*
 * Applies partial edits to an after-sale return order stored by IsoneOrderEngine.afterService, and
 * separately updates just its logistics name and waybill. updateReturnOrder loads the return order
 * and overlays each section present in the input: order info, delivery, refund intents,
 * deductions, remarks and totals. Money fields pass through PriceUtil, and the order is saved once
 * at the end, only if some section set isUpdated. When a products object is supplied,
 * getReturnProducts parses it and setReturnProductItems edits matching items in both the return
 * order and its source order, which is then recalculated and saved before the return order.
 * Expected failures come back as MessageHelper messages rather than exceptions.
 */
package net.taltevan.isone.modules.order.afterservice.tools;

import java.math.BigDecimal;
import java.util.Iterator;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修改退货单信息
 */
public class ReturnOrderUpdateUtil {

    /**
     * 修改退货单
     * 不计算支出合计，收入合计等金额，只保存传入的金额
     *
     * @param returnOrderId
     * @param jReturnOrderInfo {
     *                         "duty": {}, //责任方
     *                         "reason": {}, //退换货原因
     *                         "deliveryInfo": {
     *                         "addressId": "", //收货地址ID
     *                         "deliveryName": "", //物流名称
     *                         "deliveryNo": "", //物流单号
     *                         "deliveryPrice": "", //物流价格
     *                         "userName": "", //用户姓名
     *                         "mobile": "", //用户手机号
     *                         "deliveryPayer": {}, //运费承担者
     *                         "deliveryType": {} //配送类型
     *                         },
     *                         "refundInfo": [
     *                         {
     *                         "paymentService": "", //付款服务
     *                         "paymentChannel": "", //付款渠道
     *                         "money": "" //退款金额
     *                         "description":"",//备注
     *                         }
     *                         ……
     *                         ],
     *                         "deductionInfo": [
     *                         {
     *                         "id": "", //扣款ID
     *                         "productPrice": "", //扣除商品金额
     *                         "deliveryPrice": "" //扣除运费
     *                         }
     *                         ……
     *                         ],
     *                         "remark": "", //处理备注
     *                         "cusRemark": "", //用户备注
     *                         "products": "",//修改商品信息
     *                         products:
     *                         {
     *                         itemId:{
     *                         "refundPrice": "", //退款单价
     *                         "refundTotalPrice": "", //退款总价
     *                         "exchangedAmount": "", //换货数量
     *                         }
     *                         }
     *                         "dDeliveryPrice": "", //返还运费
     *                         "totalRefundPrice": "", //退款总金额
     *                         "totalExpensePrice": "" // 支出合计
     *                         }
     * @param jConfig
     * @param modifyUserId
     * @return
     * @throws Exception
     */
    public static JSONObject updateReturnOrder(String returnOrderId, JSONObject jReturnOrderInfo, JSONObject jConfig, String modifyUserId) throws Exception {
        //是否需要修改
        boolean isUpdated = false;
        //根据退货单id查询，获取订单信息
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        // A missing return order stops here with code 101, before any input is read.
        if (jReturnOrder == null)
            return MessageHelper.getMessage("101", "退货单不存在");
        //获取订单信息
        JSONObject jOrderInfo = jReturnOrder.optJSONObject("orderInfo");
        // isUpdated becomes true whenever the stored return order has orderInfo, even if the input
        // carries neither duty nor reason, so such an order is written back even when nothing in
        // it changed.
        if (jOrderInfo != null) {
            //判断是否修改责任方
            JSONObject jDuty = jReturnOrderInfo.optJSONObject("duty");
            if (jDuty != null)
                jOrderInfo.put("duty", jDuty);
            //判断是否修改退货原因
            JSONObject jReason = jReturnOrderInfo.optJSONObject("reason");
            if (jReason != null)
                jOrderInfo.put("reason", jReason);

            jReturnOrder.put("orderInfo", jOrderInfo);
            isUpdated = true;
        }
        //修改配送信息
        JSONObject jDeliveryInfo = jReturnOrderInfo.optJSONObject("deliveryInfo");
        // Fields are merged rather than replaced: blank strings and absent objects in deliveryInfo
        // keep the stored values, so no delivery field can be cleared through this path.
        if (jDeliveryInfo != null) {
            JSONObject jReturnDeliveryInfo = jReturnOrder.optJSONObject("returnDeliveryInfo");
            // A return order with no delivery info gets a new object, which is attached at the end
            // of this block.
            if (jReturnDeliveryInfo == null) {
                jReturnDeliveryInfo = new JSONObject();
            }
            String addressId = jDeliveryInfo.optString("addressId");//地址信息
            String deliveryName = jDeliveryInfo.optString("deliveryName");  //物流名称
            String deliveryNo = jDeliveryInfo.optString("deliveryNo");  //物流单号
            String deliveryPrice = jDeliveryInfo.optString("deliveryPrice");//物流价格
            String deliveryUserName = jDeliveryInfo.optString("userName");//用户姓名
            String deliveryMobile = jDeliveryInfo.optString("mobile");//用户手机号

            // deliveryPayer and deliveryType are whole objects and replace the stored ones when
            // present.
            JSONObject jDeliveryPayer = jDeliveryInfo.optJSONObject("deliveryPayer");//运费承担者
            if (jDeliveryPayer != null) {
                jReturnDeliveryInfo.put("deliveryPayer", jDeliveryPayer);
            }
            JSONObject jDeliveryType = jDeliveryInfo.optJSONObject("deliveryType");//配送类型
            if (jDeliveryType != null) {
                jReturnDeliveryInfo.put("deliveryType", jDeliveryType);
            }

            if (StringUtils.isNotBlank(deliveryPrice)) {
                jReturnDeliveryInfo.put("deliveryPrice", deliveryPrice);
            }
            if (StringUtils.isNotBlank(deliveryNo)) {
                jReturnDeliveryInfo.put("deliveryNo", deliveryNo);
            }
            if (StringUtils.isNotBlank(deliveryName)) {
                jReturnDeliveryInfo.put("deliveryName", deliveryName);
            }
            if (StringUtils.isNotBlank(deliveryUserName)) {
                jReturnDeliveryInfo.put("userName", deliveryUserName);
            }
            if (StringUtils.isNotBlank(deliveryMobile)) {
                jReturnDeliveryInfo.put("mobile", deliveryMobile);
            }
            if (StringUtils.isNotBlank(addressId)) {
                jReturnDeliveryInfo.put("addressId", addressId);
            }
            jReturnOrder.put("returnDeliveryInfo", jReturnDeliveryInfo);
            isUpdated = true;
        }
        //修改退款信息
        //判断对应的退货订单是否更新过退款意向信息
        boolean isNeedCheckRefundInfo = jConfig.optBoolean("isNeedCheckRefundInfo");
        JSONArray jTempRefundInfo = jReturnOrderInfo.optJSONArray("refundInfo");
        // Only an absent refundInfo is rejected; an empty array passes the check and replaces the
        // stored refund list with an empty one. This return happens before any save, so a rejected
        // call changes nothing.
        if (isNeedCheckRefundInfo && (jTempRefundInfo == null))
            return MessageHelper.getMessage("101", "退款意向信息为空");
        if (jTempRefundInfo != null) {
            JSONArray jRefundInfo = new JSONArray();
            for (int i = 0; i < jTempRefundInfo.length(); i++) {
                JSONObject jRefund = jTempRefundInfo.optJSONObject(i);
                // Each money string goes through PriceUtil.multiply100 and is put back as a long
                // into the same entry object, so the caller's input array is changed as well.
                long lMon = PriceUtil.multiply100(jRefund.optString("money"));

                jRefund.put("money", lMon);
                jRefundInfo.put(jRefund);
            }
            // The whole stored refund list is replaced by the converted entries, not merged with
            // it.
            jReturnOrder.put("refundInfo", jRefundInfo); //支持多个支付信息
            isUpdated = true;
        }
        //*******************修改扣款信息**************************//

        JSONArray deductionInfo = jReturnOrderInfo.optJSONArray("deductionInfo");
        // An empty deductionInfo removes any stored deductions, an absent one keeps them. That
        // removal alone does not set isUpdated.
        if (deductionInfo != null && deductionInfo.length() > 0) {

            if (deductionInfo != null && deductionInfo.length() > 0) {
                for (int i = 0; i < deductionInfo.length(); i++) {
                    JSONObject subDeductionInfo = deductionInfo.optJSONObject(i);
                    // Null or empty entries are left in the array untouched and are stored along
                    // with the rest.
                    if (subDeductionInfo != null && subDeductionInfo.length() != 0) {
                        String id = subDeductionInfo.optString("id");
                        if (StringUtils.isBlank(id))
                            id = IsoneOrderEngine.afterService.getDeductionId(jReturnOrder.optString("orderType"));
                        subDeductionInfo.put("id", id);
                        long deProductPrice = PriceUtil.multiply100(subDeductionInfo.optString("productPrice"));
                        subDeductionInfo.put("productPrice", deProductPrice);

                        long ddDeliveryPrice = PriceUtil.multiply100(subDeductionInfo.optString("deliveryPrice"));
                        subDeductionInfo.put("deliveryPrice", ddDeliveryPrice);

                    }
                }
                // The input array itself is stored, with its entries converted in place.
                jReturnOrder.put("deductionInfo", deductionInfo);
                isUpdated = true;
            }
        } else if (deductionInfo != null) {
            jReturnOrder.remove("deductionInfo");
        }
        //*******************修改扣款信息**************************//

        //*******************处理备注**************************//
        String remark = jReturnOrderInfo.optString("remark");
        // Blank remarks are ignored, so neither remark can be cleared through this method.
        if (StringUtils.isNotBlank(remark)) {
            jReturnOrder.put("remark", remark);
            isUpdated = true;
        }


        //*******************用户备注**************************//
        String cusRemark = jReturnOrderInfo.optString("cusRemark");
        if (StringUtils.isNotBlank(cusRemark)) {
            jReturnOrder.put("cusRemark", cusRemark);
            isUpdated = true;
        }

        //*******************返回的物流费用和退款总费用等金额**************************//
        String dDeliveryPrice = jReturnOrderInfo.optString("dDeliveryPrice");  //物流价格
        String totalRefundPrice = jReturnOrderInfo.optString("totalRefundPrice");  //退款总费用
        String totalExpensePrice = jReturnOrderInfo.optString("totalExpensePrice"); //支出费用总计
        // new BigDecimal throws NumberFormatException on non-numeric text, and it escapes this
        // method uncaught. The returned delivery fee is stored under the deliveryPrice key, as a
        // string of the converted long.
        if (StringUtils.isNotBlank(dDeliveryPrice)) {
            long longDeliveryPrice = PriceUtil.multiply100(new BigDecimal(dDeliveryPrice)).longValue();
            jReturnOrder.put("deliveryPrice", String.valueOf(longDeliveryPrice));
            isUpdated = true;
        }

        if (StringUtils.isNotBlank(totalRefundPrice)) {
            long longTotalRefundPrice = PriceUtil.multiply100(new BigDecimal(totalRefundPrice)).longValue();
            jReturnOrder.put("totalRefundPrice", String.valueOf(longTotalRefundPrice));
            isUpdated = true;
        }

        if (StringUtils.isNotBlank(totalExpensePrice)) {
            long longTotalExpensePrice = PriceUtil.multiply100(new BigDecimal(totalExpensePrice)).longValue();
            jReturnOrder.put("totalExpensePrice", String.valueOf(longTotalExpensePrice));
            isUpdated = true;
        }
        //修改商品信息
        JSONObject jReturnProducts = getReturnProducts(jReturnOrderInfo);
        // A products value that is blank or fails to parse yields null, and the product step is
        // skipped without any error.
        if (jReturnProducts != null) {
            String orderId = jReturnOrder.optString("orderId");
            // These two checks return before any save in this method, so every earlier change made
            // in this call is dropped.
            if (StringUtils.isBlank(orderId))
                return MessageHelper.getMessage("101", "对应的订单ID为空");
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder == null)
                return MessageHelper.getMessage("101", "对应的订单不存在");
            // The item edits must come before reCalcOrderChooseAmount so it sees the new
            // chooseAmount values. The source order is saved here, before the return order, so a
            // failure in the later save leaves the order already updated.
            setReturnProductItems(jReturnProducts, jReturnOrder, jOrder);
            OrderRefInfoUtils.reCalcOrderChooseAmount(jOrder);
            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, modifyUserId);
            isUpdated = true;
        }
        //保存退货单修改
        if (isUpdated)
            IsoneOrderEngine.afterService.updateOrder(returnOrderId, jReturnOrder);

        // The success result echoes returnOrderId with code 0, whether or not anything was saved.
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("msg", "修改成功");
        jResult.put("returnOrderId", returnOrderId);
        return jResult;
    }

    /**
     * 修改退货单的物流名称和物流单号
     *
     * @param returnOrderId
     * @param logisticName  物流名称
     * @param waybill       物流单号
     * @return
     * @throws Exception
     */
    public static JSONObject updateReturnDeliveryInfo(String returnOrderId, String logisticName, String waybill, String modifyUserId) throws Exception {
        //根据退货单id查询，获取退货单信息
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        // The checks run in this order and return codes 101, 102 and 103; nothing is saved when
        // any of them fails.
        if (jReturnOrder == null)
            return MessageHelper.getMessage("101", "退货单不存在");

        if (StringUtils.isBlank(logisticName))
            return MessageHelper.getMessage("102", "配送商名称为空");

        if (StringUtils.isBlank(waybill))
            return MessageHelper.getMessage("103", "运单号为空");

        JSONObject returnDeliveryInfo = jReturnOrder.optJSONObject("returnDeliveryInfo");
        // A new delivery object is attached before it is filled, so the puts below land in the
        // return order.
        if (returnDeliveryInfo == null) {
            returnDeliveryInfo = new JSONObject();
            jReturnOrder.put("returnDeliveryInfo", returnDeliveryInfo);
        }
        returnDeliveryInfo.put("deliveryName", logisticName);
        returnDeliveryInfo.put("deliveryNo", waybill);
        // Unlike updateReturnOrder, this path stamps the modifying user and the current time in
        // milliseconds as a string, and it always saves.
        returnDeliveryInfo.put("lastModifyUserId", modifyUserId);
        returnDeliveryInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        IsoneOrderEngine.afterService.updateOrder(returnOrderId, jReturnOrder);

        // This result carries no returnOrderId.
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("msg", "修改成功");
        return jResult;
    }

    /**
     * 设置退货单商品项
     * 设置换货数量、分配数量和退款价格
     *
     * @param jReturnProducts 传入的商品参数
     * @param jReturnOrder    退货单
     * @param jOrder          对应的订单
     * @throws Exception
     */
    private static void setReturnProductItems(JSONObject jReturnProducts, JSONObject jReturnOrder, JSONObject jOrder) throws Exception {
        // Both item maps are copied by serializing and re-parsing, so the edits stay off the
        // originals until setOrderItems writes them back at the end.
        JSONObject jItems = new JSONObject(OrderUtil.getOrderItems(jReturnOrder).toString());
        JSONObject jOrderItems = new JSONObject(OrderUtil.getOrderItems(jOrder).toString());
        Iterator it = jItems.keys();
        JSONObject jReturnItems = new JSONObject();
        while (it.hasNext()) {
            String itemId = (String) it.next();
            // isNull is true for a missing key or a JSON null, so items the caller did not mention
            // are skipped.
            if (jReturnProducts.isNull(itemId))
                continue;
            // getJSONObject throws if the source order has no item with this id, and that aborts
            // the whole update.
            JSONObject jOrderItem = jOrderItems.getJSONObject(itemId);
            JSONObject jItem = jItems.getJSONObject(itemId);
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jItem);
            JSONObject jReturnProduct = jReturnProducts.optJSONObject(itemId);

            //原数量
            long amount = jItem.optLong("amount");
            //原分配数量
            long chooseAmount = jItem.optLong("chooseAmount");
            //原换货数量
            long itemExchangedAmount = jItem.optLong("exchangedAmount");
            //传值过来的换货数量
            long exchangedAmount = jReturnProduct.optLong("exchangedAmount");
            //传值过来的数量不能大于原数量
            if (exchangedAmount > amount)
                exchangedAmount = amount;
            //处理后分配数量
            long tempChooseAmount = 0L;

            //当修改了换货数量时，分配数量也需要修改
            if (itemExchangedAmount != exchangedAmount) {
                // Worked example: amount 4, chooseAmount 3, stored exchanged 2 and requested 5
                // (capped to 4) give chooseAmount 3 + (2 - 4) = 1. Only the upper bound is
                // applied, and a missing exchangedAmount reads as 0, which returns every
                // previously exchanged unit to chooseAmount.
                tempChooseAmount = chooseAmount + (itemExchangedAmount - exchangedAmount);
            } else {
                tempChooseAmount = chooseAmount;
            }
            jItem.put("exchangedAmount", exchangedAmount);
            jItem.put("chooseAmount", tempChooseAmount);

            //退款单价
            long lRefundPrice = PriceUtil.mulString(jReturnProduct.optString("refundPrice"), "100");
            //退款总价
            long lRefundTotalPrice = PriceUtil.mulString(jReturnProduct.optString("refundTotalPrice"), "100");
            // Both refund values go through PriceUtil.mulString with the factor string 100, and
            // they are written to the item and to its priceInfo.
            jItem.put("refundPrice", lRefundPrice);
            jItem.put("refundTotalPrice", lRefundTotalPrice);
            //设置priceInfo的值
            long totalPrice = jPriceInfo.optLong("unitPrice") * amount;
            jPriceInfo.put("totalPrice", totalPrice);
            jPriceInfo.put("refundPrice", lRefundPrice);
            jPriceInfo.put("refundTotalPrice", lRefundTotalPrice);
            // Entries are keyed by the item's own itemId field, not by the iterated key.
            jReturnItems.put(jItem.optString("itemId"), jItem);
            // The source order item gets the same exchanged and choose amounts, so both documents
            // agree.
            jOrderItem.put("exchangedAmount", exchangedAmount);
            jOrderItem.put("chooseAmount", tempChooseAmount);
            jOrderItems.put(jOrderItem.optString("itemId"), jOrderItem);
        }
        OrderUtil.setOrderItems(jReturnOrder, jReturnItems);
        OrderUtil.setOrderItems(jOrder, jOrderItems);
    }

    /**
     * 将products字符串解析为JSONObject，如果解析失败，返回null。
     *
     * @param jReturnOrderInfo
     * @return
     * @throws Exception
     */
    private static JSONObject getReturnProducts(JSONObject jReturnOrderInfo) throws Exception {
        // optString also returns the text of a JSON object value, so products sent as an object or
        // as its string both parse; a parse failure leaves null.
        JSONObject jReturnProducts = null;
        String products = jReturnOrderInfo.optString("products");
        if (StringUtils.isNotBlank(products)) {
            try {
                jReturnProducts = new JSONObject(products);
            } catch (Exception ex) {
                //可能为字符串
            }
        }
        return jReturnProducts;
    }
}
