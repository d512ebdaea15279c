package net.taltevan.isone.modules.businessruleEx.plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.Card;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.StoredCard;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.payment.PaymentHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.DeliveryAddressUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds order JSON from a priced cart or order. Every money amount written to the order is a long
 * in hundredths of the currency unit, made with multiply100 and then longValue.
 */
public class BusinessRuleUtil {

    /**
     * 依据 购物车生产 一个新订单
     */
    public static JSONObject getOrderFrom(BuyOrderOrCart oc) throws Exception {
        // Steps run in order: price the cart, copy the items, set delivery, write totals, build
        // pay records, fill buyer, seller and invoice data, then add rule results. Any missing
        // configuration throws, and no order object is returned.
        try {
            // Prices are computed first, and the after-add-order rules are set next. Every total
            // and discount read from oc below is taken after both calls.
            oc.calculateDealPrice();
            IsoneBusinessRuleEngineEx.buyFlowPlanExecutor.setAfterAddOrderRules(oc, oc.getMerchantId(), oc.getBuyerId());
            JSONObject jOrder = new JSONObject();


            JSONArray items = new JSONArray();
            // The order and target money types are both the head merchant's default type, so the
            // two id/name pairs are always equal.
            JSONObject moneyTypes =PriceUtil.getDefaultMoneyType("head_merchant");

            String targetMoneyTypeName = moneyTypes.optString("code");
            String targetMoneyTypeId = moneyTypes.optString("id");
            String moneyTypeName=targetMoneyTypeName;
            String moneyTypeId=targetMoneyTypeId;

            jOrder.put("moneyTypeId", moneyTypeId);
            jOrder.put("moneyTypeName", moneyTypeName);

            jOrder.put("targetMoneyTypeId",targetMoneyTypeId);
            jOrder.put("targetMoneyTypeName",targetMoneyTypeName);

            if (oc.getAvailableRules() != null) {
                jOrder.put("availableRules", new JSONArray(Util.bean2String(oc.getAvailableRules())));
            }
            String sRate = OrderHelper.getRateOfRMB2INTEGRAL();
            OrderUtil.setRMB2INTEGRALRateInfo(jOrder, sRate);

            //先判断订单item是否有需要结算的
            if (!oc.hasCheckedItem()) {
                throw new Exception("生成订单失败,没有要结算的商品行!");
            }


            for (BuyItem item : oc.getBuyItems()) {
                // One BuyItem can produce several order items, and all of them are appended in
                // order.
                List<JSONObject> itemsList = getOrderItemsFromBuyItem(item, moneyTypeId, moneyTypeName, null);
                for (JSONObject jItem : itemsList) {
                    items.put(jItem);
                }

            }
            for (PresentRecord p : oc.getFreePresents()) {
                // Free and low-price presents differ only in the last argument. Both are added
                // after the bought items.
                JSONObject jItem = getOrderItemObject(p, "0", moneyTypeId, moneyTypeName, 0, 0, 1, 0);
                items.put(jItem);
            }

            for (PresentRecord p : oc.getLowPricePresents()) {
                JSONObject jItem = getOrderItemObject(p, "0", moneyTypeId, moneyTypeName, 0, 0, 1, 1);
                items.put(jItem);
            }
            OrderUtil.setItemsInfo(jOrder, items);
            JSONObject jOrderPriceInfo = new JSONObject();
            /**
             * 配送方式
             */

            if (!oc.isNotDelivery()) {


                //取选择的配送规则
                String selectedDeliveryRuleId = oc.getSelectedDeliveryRuleId();

                //取deliveryInfo
                JSONObject jDeliveryAddress = IsoneModulesEngine.deliveryAddressService.getDeliveryAddress(oc.getBuyerId());//客户所有地址
                JSONObject jAddress = null;
                // Gift orders get no buyer address. With a null address, the delivery-time and
                // description block below is skipped.
                if (oc.isGift()) {
                    jAddress = null;
                } else {
                    jAddress = DeliveryAddressUtil.getDefaultAddress(jDeliveryAddress);//默认地址
                }

                // A delivery rule is required whenever the order is delivered. A blank rule id
                // throws. A pickup point is only added on top of a chosen rule.
                if (StringUtils.isNotBlank(selectedDeliveryRuleId)) {

                    OrderAddHelper.setOrderDeliveryInfo(jOrder, jAddress, selectedDeliveryRuleId, oc.getBuyerId());
                    // 如果选择了门店配送，则设置门店信息 到订单
                    String selectedDeliveryPointId = oc.getSelectedDeliveryPointId();
                    if (StringUtils.isNotBlank(selectedDeliveryPointId)) {
                        JSONObject jDeliveryPointInfo = IsoneModulesEngine.deliveryPointService.getDeliveryPoint(selectedDeliveryPointId);
                        OrderAddHelper.setOrderDeliveryPointInfo(jOrder, jDeliveryPointInfo, oc.getBuyerId());
                    }
                } else {
                    throw new Exception("请选择配送方式。");
                }




                /**
                 * 设置配送时间
                 */
                if (jAddress != null) {
                    String deliveryTime = jAddress.optString("selectedDeliveryTime");
                    // The "Yes" hour field takes precedence, and the plain hour field is used only
                    // when it is blank. The hour is appended to the delivery time text only when
                    // one of them is set.
                    String deliveryTimeToHour = jAddress.optString("deliveryTimeToHourYes");
                    if (StringUtils.isBlank(deliveryTimeToHour)) {
                        deliveryTimeToHour = jAddress.optString("deliveryTimeToHour");
                    }
                    JSONObject deliveryInfoExt = new JSONObject();
                    deliveryInfoExt.put("deliveryTime", OrderHelper.getDeliveryTimeDesc(deliveryTime));
                    if (StringUtils.isNotBlank(deliveryTimeToHour)) {
                        deliveryInfoExt.put("deliveryTime", OrderHelper.getDeliveryTimeDesc(deliveryTime) + " " + deliveryTimeToHour);
                    }
                    deliveryInfoExt.put("deliveryTimeKey", deliveryTime);
                    //设置订单备注
                    String description = jDeliveryAddress.optString("description");

                    if (StringUtils.isBlank(description)) {
                        description = oc.getDescription();
                    }

                    if (StringUtils.isBlank(description)) {
                        description = "";
                    }
                    deliveryInfoExt.put("description", description);
                    OrderUtil.setDeliveryInfoExt(jOrder, deliveryInfoExt, oc.getBuyerId());
                }

                BigDecimal totalDeliveryPrice = BigDecimal.ZERO;
                if (oc.getSelectedDeliveryRuleResult() != null) {
                    totalDeliveryPrice = oc.getSelectedDeliveryRuleResult().getTotalPrice();
                }

                BigDecimal totalDeliveryFeeDiscount = oc.getTotalDeliveryFeeDiscount();
                if (totalDeliveryFeeDiscount == null) {
                    totalDeliveryFeeDiscount = BigDecimal.ZERO;
                }
                // The delivery discount is capped at the delivery price. A discount of 15.00 on a
                // fee of 10.00 is stored as 1000.
                if (totalDeliveryFeeDiscount.compareTo(totalDeliveryPrice) > 0) {
                    totalDeliveryFeeDiscount = totalDeliveryPrice;
                }
                if (totalDeliveryFeeDiscount.compareTo(BigDecimal.ZERO) < 0) {
                    totalDeliveryFeeDiscount = totalDeliveryPrice;
                }

                // Example: a delivery price of 12.50 is stored as 1250. longValue drops any digits
                // past the second decimal.
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice, PriceUtil.multiply100(totalDeliveryPrice).longValue());
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice, PriceUtil.multiply100(totalDeliveryFeeDiscount).longValue());
            } else {
                // 对于 预定类型的订单 ，填充下虚拟收货人信息
                if (oc.getOrderType().equals(OrderType.reserve)) {
                    // Reserve orders have no real address, so placeholder delivery info is filled
                    // from the reservation name, phones and time window.
                    JSONObject deliveryInfo = new JSONObject();
                    deliveryInfo.put("addressId", "");
                    deliveryInfo.put("userName", oc.getReserveName());
                    deliveryInfo.put("regionId", "c_region_1602");
                    deliveryInfo.put("regionPath", "中国");
                    deliveryInfo.put("mobile", oc.getReserveMobile());
                    deliveryInfo.put("phone", oc.getReservePhone());
                    deliveryInfo.put("postalCode", "");
                    deliveryInfo.put("address", "中国");
                    deliveryInfo.put("reserveStartTime", oc.getReserveBeginTime());
                    deliveryInfo.put("reserveEndTime", oc.getReserveEndTime());
                    OrderUtil.setDeliveryInfo(jOrder, deliveryInfo, oc.getBuyerId());
                }

                //设置订单备注
                if (StringUtils.isNotBlank(oc.getDescription())) {
                    JSONObject deliveryInfoExt = new JSONObject();
                    deliveryInfoExt.put("description", oc.getDescription());
                    OrderUtil.setDeliveryInfoExt(jOrder, deliveryInfoExt, oc.getBuyerId());
                }
            }

            BigDecimal productIntegralPrice = oc.getTotalIntegralPrice();
            long integralPayRMB = OrderAddHelper.getIntegral2RMBAmount(productIntegralPrice);
            long integralPayMoneyAmount = OrderAddHelper.getIntegralMoneyAmount(PriceUtil.multiply100(oc.getUsePointAmount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardPayPrice, PriceUtil.multiply100(oc.getUseDepositAmount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.myWalletPayPrice, PriceUtil.multiply100(oc.getUseMyWalletAmount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralPayPrice, integralPayMoneyAmount);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralBuyPrice, PriceUtil.multiply100(productIntegralPrice.doubleValue()));
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralBuyRMBPrice, integralPayRMB);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, PriceUtil.multiply100(oc.getTotalGivePoints()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.barcodePayPrice, PriceUtil.multiply100(oc.getBarcodePayAmount()).longValue());
            // The product total includes the points amount. Example: 80.00 paid plus 20.00 in
            // points gives 10000. Fractions below a cent are cut off, not rounded.
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice, oc.getTotalPayPrice().add(oc.getTotalIntegralAmount()).multiply(new BigDecimal(100)).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, PriceUtil.multiply100(oc.getFinalPayAmount().add(oc.getTotalIntegralAmount())).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, PriceUtil.multiply100(oc.getFinalNeedPayAmount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, PriceUtil.multiply100(oc.getAlreadyPaidAmount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, PriceUtil.multiply100(oc.getTotalOrderPriceWithoutDiscount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice, PriceUtil.multiply100(oc.getTotalDiscountIncludeDeliveryFeeDiscount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.orderPreferPrice, PriceUtil.multiply100(oc.getTotalProductDiscount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDepositPrice, PriceUtil.multiply100(oc.getTotalDepositPrice()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalBalancePrice, PriceUtil.multiply100(oc.getTotalBalancePrice()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderItemPriceKey.totalTaxPrice, PriceUtil.multiply100(oc.getTotalTaxPrice()).longValue());

            // 处理使用的优惠券费用
            List<String> cardIdLists = new Vector<String>();

            // Card ids and numbers are gathered before the payment block because the ticket pay
            // record uses them later.
            List<Card> allUsedCards = oc.getAllUsedCards();

            List<String> cardNumberLists = new Vector<String>();
            List<String> crossMerchantCardIdLists = new Vector<String>();
            List<String> crossMerchantCardNumberLists = new Vector<String>();
            for (Card card : allUsedCards) {
                cardIdLists.add(card.getCardId());
                cardNumberLists.add(card.getCardNumber());
            }

            OrderCardUtil.setCouponsCardInfo(jOrder, Helper.changeList2JSONArray(cardIdLists));
            // Cross-merchant lists stay empty when there are no cross-merchant cards. The ticket
            // record is still decorated with them, with no entries.
            if (oc.getCrossMerchantUsedCards() != null) {
                for (Card card : oc.getCrossMerchantUsedCards()) {
                    crossMerchantCardIdLists.add(card.getCardId());
                    crossMerchantCardNumberLists.add(card.getCardNumber());
                }
                OrderCardUtil.setCrossMerchantCouponsCardInfo(jOrder, Helper.changeList2JSONArray(crossMerchantCardIdLists));
            }

            //处理付款
            String currentTime = String.valueOf(System.currentTimeMillis());
            // Payment methods are looked up for the paying merchant, which falls back to the
            // selling merchant when blank.
            String effectiveMerchantId = oc.getPayMerchantId();
            if (StringUtils.isBlank(effectiveMerchantId)) {
                effectiveMerchantId = oc.getMerchantId();
            }
            List<JSONObject> payments = PaymentHelper.getMerchantAllPaymentsByOrderType(effectiveMerchantId, oc.getOrderType());
            // payType starts as "300". redoOrderPayType handles it once the pay records are
            // attached.
            jOrder.put("payType", "300");
            JSONArray jsonArray = new JSONArray();
            JSONObject jUser = MemberFunction.getUser(oc.getBuyerId());
            String creatorRealName = UserUtil.getRealName(jUser);
            // Each positive amount (points, points purchase, deposit, wallet, stored card, ticket,
            // barcode) needs a matching method from this merchant. Otherwise order creation fails
            // with the message below.
            if (oc.getUsePointAmount().doubleValue() > 0) {
                JSONObject jIntegralPayment = OrderHelper.getIntegralPayment(payments);
                if (jIntegralPayment == null) {
                    throw new Exception("商家没有配置支持积分支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jIntegralPayment, PriceUtil.multiply100(oc.getUsePointAmount()).longValue(),targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), creatorRealName + "下单支付", currentTime);
                jsonArray.put(jPayInfo_one);
            }
            if (productIntegralPrice.compareTo(BigDecimal.ZERO) > 0) {
                JSONObject jIntegralPayment = OrderHelper.getIntegralBuyPayment(payments);
                if (jIntegralPayment == null) {
                    throw new Exception("商家没有配置支持积分换购支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jIntegralPayment, integralPayRMB,targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), creatorRealName + "下单支付", currentTime);
                jsonArray.put(jPayInfo_one);
            }
            if (oc.getUseDepositAmount().doubleValue() > 0) {
                JSONObject jEWalletPayment = OrderHelper.getEWalletPayment(payments);
                if (jEWalletPayment == null) {
                    throw new Exception("商家没有配置支持预存款的支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jEWalletPayment, PriceUtil.multiply100(oc.getUseDepositAmount()).longValue(),targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), creatorRealName + "下单支付", currentTime);
                jsonArray.put(jPayInfo_one);
            }
            if (oc.getUseMyWalletAmount().doubleValue() > 0) {
                JSONObject jEWalletPayment = OrderHelper.getMyWalletPayment(payments);
                if (jEWalletPayment == null) {
                    throw new Exception("商家没有配置支持我的钱包支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jEWalletPayment, PriceUtil.multiply100(oc.getUseMyWalletAmount()).longValue(),targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), creatorRealName + "下单支付", currentTime);
                jsonArray.put(jPayInfo_one);
            }
            if (oc.getUsedStoredCardAmount().doubleValue() > 0) {
                JSONObject jStoredCardPayment = OrderHelper.getStoredCardPayment(payments);
                if (jStoredCardPayment == null) {
                    throw new Exception("商家没有配置支持储值卡的支付方式！");
                }
                List<JSONObject> storedCardIdLists = new ArrayList<JSONObject>();
                for (StoredCard storedCard : oc.getUsedStoredCards()) {
                    // Cards with no used amount, or a zero or negative one, get no pay record and
                    // are left out of the stored-card list.
                    if (storedCard.getUsedAmount() == null || storedCard.getUsedAmount().compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    long longUsedAmount = PriceUtil.multiply100(storedCard.getUsedAmount()).longValue();
                    JSONObject jSCInfo = new JSONObject();
                    jSCInfo.put("cardNumber", storedCard.getCardNumber());
                    jSCInfo.put("cardId", storedCard.getCardId());
                    jSCInfo.put("usedAmount", longUsedAmount);
                    storedCardIdLists.add(jSCInfo);
                    // Stored-card records are built as unpaid, unlike the other fixed-amount
                    // records, so they count toward the unpaid sum computed later.
                    JSONObject jPayInfo_one = OrderAddHelper.buildOrderUnPaidPayRecInfo(jStoredCardPayment, longUsedAmount,targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), storedCard.getCardNumber(), currentTime);
                    // When the builder leaves no serial number, the card id is used as one.
                    if (StringUtils.isBlank(jPayInfo_one.optString("tranSerialNo"))) {
                        jPayInfo_one.put("tranSerialNo", storedCard.getCardId());
                    }
                    jsonArray.put(jPayInfo_one);
                    // JSONArray keeps the same object, so the card number added after put still
                    // appears in the stored record.
                    jPayInfo_one.put("cardNumber", storedCard.getCardNumber());
                }
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.storedCardPayPrice, PriceUtil.multiply100(oc.getUsedStoredCardAmount()).longValue());
                OrderCardUtil.setStoredCardInfo(jOrder, Helper.changeList2JSONArray(storedCardIdLists));
                OrderAddHelper.setApplyStoredCards(jOrder, storedCardIdLists);
            }
            // 设置 购物券/满赠券payPrice
            BigDecimal cardTotalAmount = oc.getCardTotalAmount();
            // A null or zero card total falls back to the total card usage amount.
            if (cardTotalAmount == null || cardTotalAmount.compareTo(BigDecimal.ZERO) == 0) {
                cardTotalAmount = oc.getTotalUseCardAmount();
            }
            // The ticket price key is only written when a ticket record is created.
            if (cardTotalAmount.doubleValue() > 0) {
                JSONObject jTicketPayment = OrderHelper.getTicketPayment(payments);
                if (jTicketPayment == null) {
                    throw new Exception("商家没有配置支持购物券的支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jTicketPayment, PriceUtil.multiply100(cardTotalAmount).longValue(),targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), "", creatorRealName + "下单支付", currentTime);
                OrderAddHelper.decorateOrderTicketPayRecInfo(jPayInfo_one, cardIdLists, cardNumberLists);
                OrderAddHelper.decorateOrderTicketPayRecInfo(jPayInfo_one, crossMerchantCardIdLists, crossMerchantCardNumberLists);
                jsonArray.put(jPayInfo_one);
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketPayPrice, PriceUtil.multiply100(cardTotalAmount).longValue());
            }
            if (oc.getBarcodePayAmount().doubleValue() > 0) {
                JSONObject jBarcodePayment = OrderHelper.getBarcodePayment(payments);
                if (jBarcodePayment == null) {
                    throw new Exception("商家没有配置支持条形码支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jBarcodePayment,  PriceUtil.multiply100(oc.getBarcodePayAmount()).longValue(), targetMoneyTypeId,targetMoneyTypeName,oc.getBuyerId(), creatorRealName + "下单支付", currentTime);
                jsonArray.put(jPayInfo_one);
            }

            // An explicit choice on the cart wins. Otherwise the buyer's saved trade info is used.
            // With neither, the order is refused.
            String selectedPaymentId = "";
            if (StringUtils.isBlank(oc.getSelectedPaymentId())) {
                JSONObject jUserTradeInfo = MemberFunction.getTradeInfoByUserId(oc.getBuyerId());
                if (jUserTradeInfo != null) {
                    selectedPaymentId = jUserTradeInfo.optString("selectedPaymentId");
                }
            } else {
                selectedPaymentId = oc.getSelectedPaymentId();
            }
            if (StringUtils.isBlank(selectedPaymentId)) {
                throw new Exception("还没有选择支付方式.");
            }
            JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(selectedPaymentId);

            if (jPayment == null) {
                throw new Exception("商家没有配置ID为" + selectedPaymentId + "的支付方式");
            }
            String payInterface_Id = jPayment.optString("payInterfaceId");

            BigDecimal finalNeedPayAmount = oc.getFinalNeedPayAmount();
            // Presale orders override the amount to collect. When paying the deposit, it is the
            // deposit if that is positive. Otherwise it is deposit plus balance plus delivery fee,
            // but only when the balance is positive.
            if (oc.getOrderType().equals(OrderType.preSale)) {
                if (oc.isPayDeposit()) {
                    //预售订单支付定金
                    if (oc.getTotalDepositPrice().compareTo(BigDecimal.ZERO) > 0) {
                        finalNeedPayAmount = oc.getTotalDepositPrice();
                    }
                } else {
                    if (oc.getTotalBalancePrice().compareTo(BigDecimal.ZERO) > 0) {
                        finalNeedPayAmount = oc.getTotalDepositPrice().add(oc.getTotalBalancePrice()).add(oc.getTotalDeliveryFee());
                    }
                }
            }

            // Example: 100.00 is still to be paid and stored-card records leave 30.00 unpaid. A
            // record for the chosen method is added for 70.00 (7000), with nothing paid yet.
            long unPayMoneyAmount = OrderPayRecHelper.getUnPayMoneyAmount(jsonArray);
            BigDecimal unPayAmount = new BigDecimal(PriceUtil.divide100(unPayMoneyAmount));

            // No extra record is made when nothing is owed, or when the unpaid records already
            // equal the amount owed.
            if (finalNeedPayAmount.compareTo(BigDecimal.ZERO) > 0 && finalNeedPayAmount.compareTo(unPayAmount) != 0) {

                finalNeedPayAmount = finalNeedPayAmount.subtract(unPayAmount);

                JSONObject jPayInfo_two = new JSONObject();
                jPayInfo_two.put("paymentId", selectedPaymentId);
                jPayInfo_two.put("paymentName", jPayment.optString("paymentName"));
                jPayInfo_two.put("payInterfaceId", payInterface_Id);
                jPayInfo_two.put("lastModifyTime", currentTime);
                jPayInfo_two.put("lastModifyUserId", oc.getBuyerId());
                OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.moneyAmount, PriceUtil.multiply100(finalNeedPayAmount).longValue());
                OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.payMoneyAmount, 0L);
                OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.needPayMoneyAmount, PriceUtil.multiply100(finalNeedPayAmount).longValue());
                jPayInfo_two.put("state", "0");
                jPayInfo_two.put("stateName", OrderHelper.getPayRecStateName("0"));

                jsonArray.put(jPayInfo_two);
            }
            OrderUtil.setPayRecArrayInfo(jOrder, jsonArray);
            // redoOrderPayType runs only after every pay record is attached.
            OrderHelper.redoOrderPayType(jOrder);


            // 在整个过程中都把 selectedPaymentId 记住 ，通过redoPayType 来负责处理 payType.
            oc.setSelectedPaymentId(selectedPaymentId);
            oc.setSelectedPaymentName(jPayment.optString("paymentName"));

            JSONArray jRuleResults = new JSONArray();
            // Price info is attached only after every key is written, including the stored-card
            // and ticket amounts set in the payment block.
            OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);

            JSONObject jSellerInfo = new JSONObject();

            JSONObject sellerMerchant=IsoneModulesEngine.merchantService.getMerchant(oc.getMerchantId());
            jSellerInfo.put("merId", oc.getMerchantId());
            jSellerInfo.put("merName",sellerMerchant.opt("name_cn"));
            OrderUtil.setSellerInfo(jOrder, jSellerInfo, oc.getBuyerId());

            JSONObject buyerInfo = new JSONObject();
            buyerInfo.put("userId", oc.getBuyerId());
            buyerInfo.put("realName", creatorRealName);
            buyerInfo.put("loginId", jUser.optString("loginId"));
            OrderUtil.setBuyerInfo(jOrder, buyerInfo, oc.getBuyerId());
            String creatorLoginId = jUser.optString("loginId");
            // A new id is taken per order type. The stored orderType field is the cart type.
            String orderId = IsoneOrderEngine.orderService.getNewId(oc.getOrderType());
            jOrder.put("id", orderId);
            jOrder.put("merchantId", oc.getMerchantId());
            jOrder.put("orderType", oc.getCartType());
            jOrder.put("orderSource", OrderSource.front.name());
            JSONObject jCreateUserInfo = new JSONObject();
            jCreateUserInfo.put("userId", oc.getBuyerId());
            jCreateUserInfo.put("loginId", creatorLoginId);
            jCreateUserInfo.put("realName", creatorRealName);
            OrderUtil.setCreatorInfo(jOrder, jCreateUserInfo, oc.getBuyerId());


            // 设置发票信息
            Map<String, String> invoiceParams = oc.getInvoiceInfo();
            if (invoiceParams != null) {
                String invoice = invoiceParams.get("invoice");
                String invoiceKey = invoiceParams.get("invoiceKey");
                String invoiceTitle = invoiceParams.get("invoiceTitle");
                String invoiceContent = invoiceParams.get("invoiceContent");
                String invoiceAddress = invoiceParams.get("invoiceAddress");
                String invoiceType = invoiceParams.get("invoiceType");                             //纸质发票 普通发票 、增值税专用发票
                String invoiceUserName = invoiceParams.get("invoiceUserName");
                String invoicePhone = invoiceParams.get("invoicePhone");
                String invoiceCertificate = invoiceParams.get("invoiceCertificate");             //企业/个人
                String invoiceTitleType = invoiceParams.get("invoiceTitleType");               //个人or单位名称
                String certificate = invoiceParams.get("certificate");
                String needInvoice = "不需要";
                String needInvoiceKey = invoiceParams.get("needInvoiceKey");

                // An invoice counts as needed when title, content and address are all filled, or
                // when invoiceKey is "yes".
                if (!StringUtils.isBlank(invoiceTitle) && !StringUtils.isBlank(invoiceContent)
                        && !StringUtils.isBlank(invoiceAddress)) {
                    needInvoice = "需要";
                    needInvoiceKey = "yes";
                }
                if (!StringUtils.isBlank(invoiceKey) && invoiceKey.equals("yes")) {
                    needInvoice = "需要";
                    needInvoiceKey = "yes";
                }
                // The invoice block is written when an invoice value is present or either key is
                // "yes". With only an invoice value, needInvoice stays "不需要".
                if (StringUtils.isNotBlank(invoice)
                        || (!StringUtils.isBlank(invoiceKey) && invoiceKey
                        .equals("yes")) || (StringUtils.isNotBlank(needInvoiceKey)
                        && "yes".equals(needInvoiceKey))) {
                    JSONObject invoiceInfo = new JSONObject();
                    invoiceInfo.put("invoiceType", invoiceType);
                    // Any type other than "普通发票" is keyed as "vat".
                    if (invoiceType.equals("普通发票")) {
                        invoiceInfo.put("invoiceTypeKey", "com");
                    } else {
                        invoiceInfo.put("invoiceTypeKey", "vat");
                    }
                    invoiceInfo.put("invoiceTitleType", invoiceTitleType);
                    invoiceInfo.put("invoiceUserName", invoiceUserName);
                    invoiceInfo.put("invoicePhone", invoicePhone);
                    invoiceInfo.put("invoiceCertificate", invoiceCertificate);

                    invoiceInfo.put("needInvoice", needInvoice);
                    invoiceInfo.put("needInvoiceKey", needInvoiceKey);
                    invoiceInfo.put("invoiceTitle", invoiceTitle);
                    invoiceInfo.put("invoiceContent", invoiceContent);
                    invoiceInfo.put("invoicePostAddress", invoiceAddress);
                    invoiceInfo.put("certificate", certificate);
                    OrderUtil.setInvoiceInfo(jOrder, invoiceInfo, oc.getBuyerId());
                }
            }

            //这里取 buyItem 里面的执行的 item类的规则 的信息
            for (BuyItem buyItem : oc.getBuyItems()) {
                List<RuleResult> executedResults = buyItem.getExecutedRuleResults();
                // Results without a rule are skipped. Discount-type rules also record their extra
                // info as "discount". Other types are recorded unless they are in the ignore list.
                for (RuleResult ruleResult : executedResults) {
                    if (ruleResult.getRule() == null) {//有部分RuleResult 的Rule 为null
                        continue;
                    }
                    String ruleType = ruleResult.getRule().getType();
                    // The item-level discount types checked here are ods, pds, pfnds and ofnds.
                    if (StringUtils.equals(ruleType, "ods") || StringUtils.equals(ruleType, "pds") || StringUtils.equals(ruleType, "pfnds") || StringUtils.equals(ruleType, "ofnds")) {
                        JSONObject jRuleResult = new JSONObject();
                        jRuleResult.put("ruleType", ruleResult.getRule().getType());
                        jRuleResult.put("ruleId", ruleResult.getRule().getId());
                        jRuleResult.put("itemIds", StringUtils.join(ruleResult.getItemIds(), ","));
                        jRuleResult.put("discount", ruleResult.getExtraInfo());
                        jRuleResult.put("erpPromotionId",ruleResult.getRule().getErpPromotionId());
                        jRuleResults.put(jRuleResult);
                    } else {
                        String[] ignoreRuleTypes = {
                                "OCR",
                                "PCR",
                                "OUC",
                                "pgc"

                        };
                        if (!ArrayUtils.contains(ignoreRuleTypes, ruleResult.getRule().getType())) {
                            JSONObject jRuleResult = new JSONObject();
                            jRuleResult.put("ruleType", ruleResult.getRule().getType());
                            jRuleResult.put("ruleId", ruleResult.getRule().getId());
                            jRuleResult.put("ruleVid", ruleResult.getRule().getVid());
                            jRuleResult.put("itemIds", StringUtils.join(ruleResult.getItemIds(), ","));
                            jRuleResult.put("erpPromotionId", ruleResult.getRule().getErpPromotionId());
                            jRuleResults.put(jRuleResult);
                        }
                    }
                }
            }


            //这里取 oc 里面的执行的 order类的规则 的信息
            List<RuleResult> executedResults = oc.getExecutedRuleResults();
            for (RuleResult ruleResult : executedResults) {
                if (ruleResult.getRule() == null) {//有部分RuleResult 的Rule 为null
                    continue;
                }
                String ruleType = ruleResult.getRule().getType();
                // The order-level discount types checked here are ods, pds, pnds and onds, and
                // each entry includes ruleVid.
                if (StringUtils.equals(ruleType, "ods") || StringUtils.equals(ruleType, "pds") || StringUtils.equals(ruleType, "pnds") || StringUtils.equals(ruleType, "onds")) {
                    JSONObject jRuleResult = new JSONObject();
                    jRuleResult.put("ruleType", ruleResult.getRule().getType());
                    jRuleResult.put("ruleId", ruleResult.getRule().getId());
                    jRuleResult.put("ruleVid", ruleResult.getRule().getVid());
                    jRuleResult.put("itemIds", StringUtils.join(ruleResult.getItemIds(), ","));
                    jRuleResult.put("discount", ruleResult.getExtraInfo());
                    jRuleResult.put("erpPromotionId", ruleResult.getRule().getErpPromotionId());
                    jRuleResults.put(jRuleResult);
                } else {
                    String[] ignoreRuleTypes = {
                            "OCR",
                            "PCR",
                            "OUC",
                            "pgc"

                    };
                    if (!ArrayUtils.contains(ignoreRuleTypes, ruleResult.getRule().getType())) {
                        JSONObject jRuleResult = new JSONObject();
                        jRuleResult.put("ruleType", ruleResult.getRule().getType());
                        jRuleResult.put("ruleId", ruleResult.getRule().getId());
                        jRuleResult.put("ruleVid", ruleResult.getRule().getVid());
                        jRuleResult.put("itemIds", StringUtils.join(ruleResult.getItemIds(), ","));
                        jRuleResult.put("erpPromotionId", ruleResult.getRule().getErpPromotionId());
                        jRuleResults.put(jRuleResult);
                    }
                }
            }

            // Item-level results come first in the array, followed by order-level results.
            jOrder.put("ruleResults", jRuleResults);

            //如果是预售订单，记录定金支付信息
            if (oc.getOrderType().equals(OrderType.preSale)) {
                // The presale mobile is stored only on deposit orders. isPayDeposit is stored for
                // every presale order.
                if (oc.isPayDeposit()) {
                    jOrder.put("preSaleMobile", oc.getPreSaleMobile());
                }
                jOrder.put("isPayDeposit", oc.isPayDeposit());
            }
            return jOrder;
        }
        catch (Exception e){
            // The stack trace is printed and the same exception is rethrown, so callers still see
            // the failure.
            e.printStackTrace();
            throw e;
        }
    }


}
