/*
 * Turns an after-sale request into a stored return order and lowers the returnable quantities on
 * the original order. addReturnOrder checks its inputs one at a time and stops at the first
 * failure with a MessageHelper message carrying a code. It then loads the original order, converts
 * yuan amounts to cents, and builds the state, deduction, receipt-photo, delivery and party
 * sections. setReturnProductItems copies each requested item into the return order and updates a
 * copy of the order's items. The return order is saved only when that produces at least one item;
 * then any barter order is linked and the original order is recalculated and saved.
 */
package net.taltevan.isone.modules.order.afterservice.tools;

import java.math.BigDecimal;
import java.util.Iterator;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; every piece of data passes through method arguments and the
 * engine services.
 */
public class ReturnOrderAddUtil {

    /**
     * Returns either an error message object or a JSON object with code "0", a success text and
     * the new returnOrderId. Nothing is written to storage until the item check near the end
     * passes. Refund entries and deduction entries inside jReturnOrderInfo are, however, changed
     * in place as the method runs.
     */
    public static JSONObject addReturnOrder(String createUserId, JSONObject jReturnOrderInfo, JSONObject jConfig) throws Exception {
        JSONObject jUser = IsoneModulesEngine.userService.getUser(createUserId);
        if (jUser == null) {
            return MessageHelper.getMessage("100", "userId为【" + createUserId + "】的创建人不存在");
        }

        // afterSource is required; only the value "afterService" triggers the barter-order lookup
        // below.
        String afterSource = jReturnOrderInfo.optString("afterSource");
        if (StringUtils.isBlank(afterSource)) {
            return MessageHelper.getMessage("101", "afterSource为空");
        }

        String returnOrderAliasCode = jReturnOrderInfo.optString("returnOrderAliasCode");
        // The return-order alias code is optional, but when given it must not already belong to an
        // existing after-sale order (code 130).
        if (StringUtils.isNotBlank(returnOrderAliasCode)) {
            JSONObject jTempReturnOrder = IsoneOrderEngine.afterService.getOrderByAliasCode(returnOrderAliasCode);
            if (jTempReturnOrder != null) {
                return MessageHelper.getMessage("130", "退货单单号为【" + returnOrderAliasCode + "】的退货单已经存在");
            }
        }

        String barterOrderId = "";
        JSONObject jBarterOrder = null;
        // For the "afterService" source, the barter order must exist. It is kept in jBarterOrder
        // so that it can be linked to the new return order after saving.
        if (afterSource.equals("afterService")) {
            barterOrderId = jReturnOrderInfo.optString("barterOrderId");
            if (StringUtils.isBlank(barterOrderId)) {
                return MessageHelper.getMessage("102", "退货单的来源为换货单的情况下barterOrderId不能为空");
            }
            jBarterOrder = IsoneOrderEngine.afterService.getOrder(barterOrderId);
            if (jBarterOrder == null) {
                return MessageHelper.getMessage("103", "退货单的来源为换货单的情况下barterOrderId为【" + barterOrderId + "】的换货单不存在");
            }
        }

        // Products come from the returnProducts object, or else from a "products" JSON string; a
        // missing, unparsable or empty result is reported as code 104.
        JSONObject jReturnProducts = getReturnProducts(jReturnOrderInfo);
        if (jReturnProducts == null || jReturnProducts.length() == 0) {
            return MessageHelper.getMessage("104", "退货商品为空");
        }

        JSONObject jDeliveryInfo = jReturnOrderInfo.optJSONObject("deliveryInfo");
        if (jDeliveryInfo == null) {
            return MessageHelper.getMessage("105", "配送信息为空");
        }
        // Both a missing duty and a missing delivery info return code 105; only the message text
        // differs.
        JSONObject jDuty = jReturnOrderInfo.optJSONObject("duty");
        if (jDuty == null) {
            return MessageHelper.getMessage("105", "责任归属为空");
        }

        JSONObject jReason = jReturnOrderInfo.optJSONObject("reason");
        if (jReason == null) {
            return MessageHelper.getMessage("106", "退货原因为空");
        }

        JSONObject jDeliveryPayer = jDeliveryInfo.optJSONObject("deliveryPayer");
        if (jDeliveryPayer == null) {
            return MessageHelper.getMessage("107", "退货运费承担方为空");
        }

        JSONObject jDeliveryType = jDeliveryInfo.optJSONObject("deliveryType");
        if (jDeliveryType == null) {
            return MessageHelper.getMessage("108", "商品返回方式为空");
        }

        // optBoolean yields false when jConfig lacks the key, so refundInfo is mandatory only when
        // the config turns the check on.
        boolean isNeedCheckRefundInfo = jConfig.optBoolean("isNeedCheckRefundInfo");
        JSONArray jTempRefundInfo = jReturnOrderInfo.optJSONArray("refundInfo");
        if (isNeedCheckRefundInfo && jTempRefundInfo == null) {
            return MessageHelper.getMessage("109", "退款意向信息为空");
        }

        String orderId = jReturnOrderInfo.optString("orderId");
        String orderAliasCode = jReturnOrderInfo.optString("orderAliasCode");
        JSONObject jOrder;
        // orderId wins over orderAliasCode when both are given; code 110 is returned only when
        // both are blank.
        if (StringUtils.isNotBlank(orderId)) {
            jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        } else if (StringUtils.isNotBlank(orderAliasCode)) {
            jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        } else {
            return MessageHelper.getMessage("110", "orderId与orderAliasCode参数不能同时为空");
        }
        if (jOrder == null) {
            return MessageHelper.getMessage("111", "对应的订单不存在");
        }

        if (!OrderUtil.isCanApplyAfterService(jOrder)) {
            return MessageHelper.getMessage("120", "当前订单没有可申请退货的商品");
        }

        // Re-reads both identifiers from the loaded order, so both are filled for storage even
        // when the caller supplied only one of them.
        orderId = OrderUtil.getOrderId(jOrder);
        orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);

        JSONArray jRefundInfo = new JSONArray();
        if (jTempRefundInfo != null) {
            for (int i = 0; i < jTempRefundInfo.length(); i++) {
                JSONObject jRefund = jTempRefundInfo.optJSONObject(i);
                String paymentId = jRefund.optString("paymentId");
                String payInterfaceId = jRefund.optString("refundInterfaceId");
                System.out.println("ReturnOrderAddUtil...........................jRefund=" + jRefund.toString());
                // With no paymentId, the pay interface id is taken from refundInterfaceId, falling
                // back to refundWayId. It must exist as a pay interface (code 112) and be
                // configured for the order's seller (code 113); the seller's payment id is then
                // written into the entry.
                if (StringUtils.isBlank(paymentId)) { //如果已经传入了退款渠道,不再判断退款方式,如果没有则再判断退款方式
                    if (StringUtils.isBlank(payInterfaceId)) {
                        payInterfaceId = jRefund.optString("refundWayId");
                    }
                    JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
                    if (jPayInterface == null) {
                        return MessageHelper.getMessage("112", "商城没有payInterfaceId是:" + payInterfaceId + "的支付方式");
                    } else {
                        String merchantId = OrderUtil.getSellerId(jOrder);
                        JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getPaymentByPayInterface(merchantId, payInterfaceId);
                        if (jPayment == null) {
                            return MessageHelper.getMessage("113", "商家" + merchantId + "没有配置payInterfaceId是:" + payInterfaceId + "的支付方式");
                        } else {
                            jRefund.put("paymentId", jPayment.optString("id"));
                        }
                    }
                }
                // Every refund entry needs a money value (code 114). Any earlier entries already
                // changed in place stay changed when a later one fails.
                String money = jRefund.optString("money");
                if (StringUtils.isBlank(money)) {
                    return MessageHelper.getMessage("114", "退款意向金额不能为空");
                }
                //数据库存价格以分为单位,前台的money单位为元
                jRefund.put("money", PriceUtil.multiply100(money));
                jRefundInfo.put(jRefund);

            }//结束循环
        }

        // optString returns an empty string for absent keys, so these delivery fields are stored
        // as "" rather than left out.
        String addressId = jDeliveryInfo.optString("addressId");
        String deliveryName = jDeliveryInfo.optString("deliveryName");
        String deliveryNo = jDeliveryInfo.optString("deliveryNo");
        String deliveryPrice = jDeliveryInfo.optString("deliveryPrice");
        String deliveryUserName = jDeliveryInfo.optString("userName");
        String deliveryMobile = jDeliveryInfo.optString("mobile");

        String moneyTypeId = OrderUtil.getMoneyTypeId(jOrder);
        String moneyTypeName = OrderUtil.getMoneyTypeName(jOrder);
        String orderOrderType = OrderUtil.getOrderType(jOrder).name();
        String merchantId = OrderUtil.getSellerId(jOrder);
        String buyerUserId = OrderUtil.getBuyerId(jOrder);

        String remark = jReturnOrderInfo.optString("remark");
        String cusRemark = jReturnOrderInfo.optString("cusRemark");

        // These three totals are optional yuan strings; a blank value stays 0 cents. A non-numeric
        // value makes new BigDecimal throw NumberFormatException, which escapes this method.
        String dDeliveryPrice = jReturnOrderInfo.optString("dDeliveryPrice");
        String totalRefundPrice = jReturnOrderInfo.optString("totalRefundPrice");
        String totalExpensePrice = jReturnOrderInfo.optString("totalExpensePrice");
        //设置默认值,返回邮费,退货款总金额,运营费用总金额,都是以分为单位
        long longDeliveryPrice = 0;
        if (StringUtils.isNotBlank(dDeliveryPrice)) {
            // longValue discards any fraction left after scaling, so more than two decimal places
            // in the input are truncated, not rounded.
            longDeliveryPrice = PriceUtil.multiply100(new BigDecimal(dDeliveryPrice)).longValue();
        }

        long longTotalRefundPrice = 0;
        if (StringUtils.isNotBlank(totalRefundPrice)) {
            longTotalRefundPrice = PriceUtil.multiply100(new BigDecimal(totalRefundPrice)).longValue();
        }

        long longTotalExpensePrice = 0;
        if (StringUtils.isNotBlank(totalExpensePrice)) {
            longTotalExpensePrice = PriceUtil.multiply100(new BigDecimal(totalExpensePrice)).longValue();
        }

        //退货申请单信息
        JSONObject jOrderInfo = new JSONObject();
        jOrderInfo.put("duty", jDuty); //责任归属
        jOrderInfo.put("reason", jReason); //退货原因

        /*订单状态*/
        boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);//是否与ERP对接
        JSONObject jStates = new JSONObject();
        // The approval state can be chosen by the caller; see getInitApproveState for the
        // fallback.
        jStates.put("approveState", getInitApproveState(jReturnOrderInfo)); //审核状态
        if (isErp) {
            JSONObject jErpApproveState = new JSONObject();
            jErpApproveState.put("state", AfterSaleState.ERP_state_0.name()); //ERP审核状态
            jErpApproveState.put("stateName", AfterSaleState.ERP_state_0.getDesc()); //ERP审核状态名
            jStates.put("erpApproveState", jErpApproveState);
        }
        // Warehousing and refund states always start at Warehousing_N and Refund_0 for a new
        // return order.
        JSONObject jWarehousingState = new JSONObject();
        jWarehousingState.put("state", AfterSaleState.Warehousing_N.name()); //入库状态
        jWarehousingState.put("stateName", AfterSaleState.Warehousing_N.getDesc()); //入库状态名
        jStates.put("warehousingState", jWarehousingState);
        JSONObject jRefundState = new JSONObject();
        jRefundState.put("state", AfterSaleState.Refund_0.name()); //退款状态
        jRefundState.put("stateName", AfterSaleState.Refund_0.getDesc()); //退款状态名
        jStates.put("refundState", jRefundState);

        //退货单类型
        String orderType = "returnProduct";
        /*****************************扣款项明细begin**********************************/
        JSONArray deductionInfo = jReturnOrderInfo.optJSONArray("deductionInfo");
        if (deductionInfo != null && deductionInfo.length() > 0) {
            for (int i = 0; i < deductionInfo.length(); i++) {
                JSONObject subDeductionInfo = deductionInfo.optJSONObject(i);
                // Null or empty entries are skipped, but they stay in the array that is stored at
                // the deductionInfo key.
                if (null == subDeductionInfo || subDeductionInfo.length() == 0) { //判断deductionInfo是否有值
                    continue;
                }
                String id = subDeductionInfo.optString("id"); //标识,前台传过来的话,服务器不再生成
                // An id supplied by the caller is kept; otherwise the after-sale service generates
                // one based on the order type.
                if (StringUtils.isBlank(id)) { //如果前台没有传的话,那么服务器自动生成
                    id = IsoneOrderEngine.afterService.getDeductionId(orderType);
                }
                subDeductionInfo.put("id", id);
                String productPrice = subDeductionInfo.optString("productPrice"); //总额
                // Deduction totals and returned postage are converted from yuan strings to cents
                // in place, replacing the original values in the entry.
                long deProductPrice = PriceUtil.multiply100(productPrice);
                subDeductionInfo.put("productPrice", deProductPrice);

                String deliveryPrice1 = subDeductionInfo.optString("deliveryPrice"); //返还邮费
                long ddDeliveryPrice = PriceUtil.multiply100(deliveryPrice1);
                subDeductionInfo.put("deliveryPrice", ddDeliveryPrice);
            }
        }

        /*****************************扣款项明细end**********************************/


        //退货凭证照片
        JSONObject returnReceiptPics = jReturnOrderInfo.optJSONObject("returnReceiptPics");
        // A non-empty photo object is flagged "Y"; otherwise an object holding only flag "N" is
        // stored, so the key is always present.
        if (returnReceiptPics != null && returnReceiptPics.length() > 0) {
            returnReceiptPics.put("flag", "Y");
        } else {
            returnReceiptPics = new JSONObject();
            returnReceiptPics.put("flag", "N");
        }


        JSONObject jReturnDeliveryInfo = new JSONObject(); //退货物流配送信息
        jReturnDeliveryInfo.put("deliveryPayer", jDeliveryPayer); //运费承担方
        // This postage is the raw string from deliveryInfo, unlike the top-level deliveryPrice
        // below, which holds cents derived from dDeliveryPrice.
        jReturnDeliveryInfo.put("deliveryPrice", deliveryPrice); //退货邮费 用户实际金额
        jReturnDeliveryInfo.put("deliveryType", jDeliveryType); //配送方式
        jReturnDeliveryInfo.put("deliveryNo", deliveryNo); //退货运单号
        jReturnDeliveryInfo.put("deliveryName", deliveryName); //退货物流名称
        jReturnDeliveryInfo.put("userName", deliveryUserName);
        jReturnDeliveryInfo.put("mobile", deliveryMobile);
        jReturnDeliveryInfo.put("addressId", addressId); //退货地址


        JSONObject jReturnOrder = new JSONObject();
        jReturnOrder.put("createUserId", createUserId); //创建人Id
        jReturnOrder.put("createUserName", UserUtil.getRealName(jUser)); //创建人名字
        jReturnOrder.put("orderId", orderId); //订单单号
        jReturnOrder.put("orderAliasCode", orderAliasCode); //订单单号
        jReturnOrder.put("orderOrderType", orderOrderType); //订单类型
        jReturnOrder.put("remark", remark); //商家备注
        jReturnOrder.put("cusRemark", cusRemark); //客服备注

        jReturnOrder.put("moneyTypeId", moneyTypeId);
        jReturnOrder.put("moneyTypeName", moneyTypeName);

        jReturnOrder.put("merchantId", merchantId); //商家
        jReturnOrder.put("afterSource", afterSource); //退货单的来源  如afterService(换货单)
        jReturnOrder.put("orderType", orderType); //退货单的类型  暂时定成退货
        // barterOrderId is non-blank only on the "afterService" path, so only that source records
        // the link.
        if (StringUtils.isNotBlank(barterOrderId)) {
            jReturnOrder.put("barterOrderId", barterOrderId); //当退货单的来源为换货单的情况下，该字段有值
        }
        if (StringUtils.isNotBlank(returnOrderAliasCode)) {
            jReturnOrder.put("aliasCode", returnOrderAliasCode); //售后单单号
        }
        jReturnOrder.put("returnProductImgs", returnReceiptPics); //退货凭证图片
        jReturnOrder.put("orderInfo", jOrderInfo); //退货单信息

        jReturnOrder.put("returnDeliveryInfo", jReturnDeliveryInfo);  //退货物流配送信息
        jReturnOrder.put("refundInfo", jRefundInfo); //退款意向信息

        // When the request has no deductionInfo, the value is null, and org.json put with a null
        // value removes the key instead of storing it.
        jReturnOrder.put("deductionInfo", deductionInfo); //商家扣款项明细

        jReturnOrder.put("states", jStates); //审核状态
        // Totals are stored as decimal strings of cents, for example "1250" for an input of
        // "12.50".
        jReturnOrder.put("totalRefundPrice", String.valueOf(longTotalRefundPrice));
        jReturnOrder.put("totalExpensePrice", String.valueOf(longTotalExpensePrice));
        jReturnOrder.put("deliveryPrice", String.valueOf(longDeliveryPrice));

        // Buyer, seller, payment-record and delivery sections are copied from the original order
        // before the items are built.
        OrderUtil.setBuyerInfo(jReturnOrder, OrderUtil.getBuyerInfo(jOrder), createUserId);
        OrderUtil.setSellerInfo(jReturnOrder, OrderUtil.getSellerInfo(jOrder), createUserId);
        OrderUtil.setPayRecsInfo(jReturnOrder, OrderUtil.getPayRecsInfo(jOrder));
        OrderUtil.setDeliveryInfo(jReturnOrder, OrderUtil.getDeliveryInfo(jOrder), createUserId);
        // A quantity rule broken inside setReturnProductItems becomes a code 120 message carrying
        // the exception text. The original order's items are left unchanged, because they are
        // replaced only after every item has passed.
        try {
            setReturnProductItems(jReturnProducts, jReturnOrder, jOrder);
        } catch (Exception e) {
            e.printStackTrace();
            return MessageHelper.getMessage("120", e.getMessage());
        }


        // Items can still be empty when every product key is unknown to the order and is not the
        // freight key.
        JSONObject jReturnItems = jReturnOrder.optJSONObject("items");
        if (jReturnItems != null && jReturnItems.length() != 0) {
            // The barter order is updated only after the return order has an id, so that
            // barter2NewReturnId can point to it.
            String returnOrderId = IsoneOrderEngine.afterService.addOrder(jReturnOrder, orderId, orderType, merchantId, buyerUserId);
            if (StringUtils.isNotBlank(barterOrderId) && jBarterOrder != null) {
                jBarterOrder.put("barter2NewReturnId", returnOrderId);
                IsoneOrderEngine.afterService.updateOrder(barterOrderId, jBarterOrder);
            }
            // jOrder already holds the reduced quantities from setReturnProductItems; they are
            // recalculated and then saved under the creator's id.
            OrderRefInfoUtils.reCalcOrderChooseAmount(jOrder);
            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, createUserId);
            JSONObject jResult = new JSONObject();
            jResult.put("code", "0");
            jResult.put("msg", "添加成功");
            jResult.put("returnOrderId", returnOrderId);
            return jResult;

        } else {
            return MessageHelper.getMessage("131", "退货商品为空");
        }
    }

    //设置申请退货的商品信息
    private static void setReturnProductItems(JSONObject jReturnProducts, JSONObject jReturnOrder, JSONObject jOrder) throws Exception {
        // Freight pseudo-item key. It passes through without quantity checks, and when the order
        // has no such item the requested object is copied as-is.
        String centItemId = "cartItem_10001"; //运费
        //申请退货的商品信息
        JSONObject jReturnItems = new JSONObject();
        // A string round trip makes a deep copy, so changes to jItems do not touch jOrder until
        // setOrderItems runs at the end.
        JSONObject jItems = new JSONObject(OrderUtil.getOrderItems(jOrder).toString()); //会影响OrderItems
        Iterator it = jReturnProducts.keys();
        while (it.hasNext()) {
            String itemId = (String) it.next();
            JSONObject jOldProduct = jReturnProducts.optJSONObject(itemId);
            // Product keys that do not exist on the order are silently dropped, except the freight
            // key.
            if (jItems.isNull(itemId)) {
                if (itemId.equals(centItemId)) { //是运费则直接设值
                    jReturnItems.put(itemId, jOldProduct);
                }
                continue;
            }

            /********************按照OrderService的接口规范进行设置***********************/
            JSONObject jItem = jItems.optJSONObject(itemId);
            OrderItemHelper.getItemObject(jItem);
            //clone一份用来存到退货单里面
            JSONObject jNewItem = new JSONObject(jItem.toString());
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jNewItem); //以分为单位
            long chooseAmount = 0L; //可退数量(退款)
            long amount = jItem.optLong("amount");
            long hasExchangedAmount = jItem.optLong("exchangedAmount");
            // An item that has never been returned has no chooseAmount, so its full ordered amount
            // counts as returnable.
            if (jItem.isNull("chooseAmount")) {
                chooseAmount = amount;
            } else {
                chooseAmount = jItem.optLong("chooseAmount");

            }

            // The requested return quantity; a missing value reads as 0.
            long exchangedAmount = jOldProduct.optLong("exchangedAmount");
            long finalChooseAmount = exchangedAmount;


            // Example: amount 5, chooseAmount 3, request 2 gives a remainder of 1. A request of 4
            // gives -1 and throws; a request of 7 is first capped to 5 and then also throws. For
            // freight, the remainder is simply the requested quantity.
            if (!itemId.equals(centItemId)) { //运费则不需要判断
                if (exchangedAmount < 0) {
                    throw new Exception("商品编码为【" + jItem.optString("realSkuId") + "】的商品退货数量【" + exchangedAmount + "】不能小于0");
                }
                if (exchangedAmount > amount) {
                    exchangedAmount = amount;
                }
                finalChooseAmount = chooseAmount - exchangedAmount;
                if (chooseAmount < 0) {
                    throw new Exception("商品编码为【" + jItem.optString("realSkuId") + "】的商品可退货数量为" + chooseAmount + "，不允许再退");
                }
                if (finalChooseAmount < 0) {
                    throw new Exception("商品编码为【" + jItem.optString("realSkuId") + "】的商品退货数量【" + exchangedAmount + "】超出了最大可退货数量【" + chooseAmount + "】");
                }
            }
            // The order item's running total is its previous returned count plus this request, for
            // example 1 + 2 = 3.
            hasExchangedAmount += exchangedAmount; //累计已退

            // Refund unit and total prices arrive in yuan and are scaled by 100 into cents.
            long lRefundPrice = PriceUtil.mulString(jOldProduct.optString("refundPrice"), "100");
            long lRefundTotalPrice = PriceUtil.mulString(jOldProduct.optString("refundTotalPrice"), "100");
            // The total is the unit price times the whole ordered amount, not times the returned
            // quantity.
            long totalPrice = jPriceInfo.optLong("unitPrice") * amount;
            jNewItem.put("exchangedAmount", exchangedAmount); //已退数量(不一定有退款)
            jNewItem.put("chooseAmount", finalChooseAmount); //剩下的可退数量(退款)
            jNewItem.put("refundPrice", lRefundPrice); //退货单价
            jPriceInfo.put("refundPrice", lRefundPrice); //退货单价
            jPriceInfo.put("totalPrice", totalPrice); //商品总额
            jPriceInfo.put("refundTotalPrice", lRefundTotalPrice);


            // When input-only attributes exist, they are joined after the inventory ones, for
            // example "Red" and "Size L" become "Red<BR/>Size L".
            String inventoryAttrsValue = OrderItemUtil.getItemAttrValues(jItem);
            String inputOnlyAttrsValue = OrderItemUtil.getItemInputOnlyAttrValues(jItem);
            String attrsValue = inventoryAttrsValue;
            if (StringUtils.isNotBlank(inputOnlyAttrsValue)) {
                attrsValue = inventoryAttrsValue + "<BR/>" + inputOnlyAttrsValue;
            }
            JSONObject jAttrs = OrderItemUtil.getItemAttrs(jItem);
            JSONObject jInputOnlyAttrs = OrderItemUtil.getItemInputOnlyAttrs(jItem);
            // Missing attribute objects are stored as the string "{}" rather than as a JSON
            // object.
            jNewItem.put("inputOnlyAttrs", jInputOnlyAttrs == null ? "{}" : jInputOnlyAttrs);
            jNewItem.put("inputOnlyAttrsValue", inputOnlyAttrsValue);
            jNewItem.put("inventoryAttrs", jAttrs == null ? "{}" : jAttrs);
            jNewItem.put("inventoryAttrsValue", inventoryAttrsValue);
            jNewItem.put("attrsValue", attrsValue);
            jReturnItems.put(itemId, jNewItem);


            /*****刷新订单明细中已退货数量********/
            jItem.put("exchangedAmount", hasExchangedAmount); //已退货数量(不一定有退款)
            jItem.put("chooseAmount", finalChooseAmount); //剩下的可退数量(退款)
            /********************************/
        }
        // The return order gets the new item copies, and the original order gets the copied items
        // with reduced quantities; both assignments happen only after every item has been checked.
        OrderUtil.setOrderItems(jReturnOrder, jReturnItems); //传入退货单
        OrderUtil.setOrderItems(jOrder, jItems); //刷新原订单
    }

    /**
     * Prefers a returnProducts object and falls back to parsing a "products" JSON string. A parse
     * failure is swallowed and yields null, which the caller reports as code 104.
     */
    private static JSONObject getReturnProducts(JSONObject jReturnOrderInfo) throws Exception {
        JSONObject jReturnProducts = jReturnOrderInfo.optJSONObject("returnProducts");
        if (jReturnProducts == null) {
            String products = jReturnOrderInfo.optString("products");
            if (StringUtils.isNotBlank(products)) {
                try {
                    jReturnProducts = new JSONObject(products);
                } catch (Exception e) {
                }
            }
        }
        return jReturnProducts;
    }

    //审核状态
    private static JSONObject getInitApproveState(JSONObject jReturnOrderInfo) throws Exception {
        // Accepts only an exact AfterSaleState constant name. A blank value, or a name that makes
        // valueOf throw IllegalArgumentException, falls back to state_0.
        String approveState = jReturnOrderInfo.optString("approveState");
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
