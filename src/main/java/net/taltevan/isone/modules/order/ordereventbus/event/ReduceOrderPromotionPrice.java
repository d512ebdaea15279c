/*
 * Applies a configured promotion discount to the order held in the event context under
 * "order_object". The discount is applied only when four things hold: the order matches the
 * handler's condition, its promotion user phone resolves to a user in a configured member group,
 * the project id is one of two configured values, and the seller is listed. onEvent computes the
 * amount with getPromotionPrice, then calls modifyPayInfo, modifyOrderPriceInfo and
 * modifyOrderPayState in that order, and finally spreads the discount over the items. The item
 * split uses getRation and getAveragePrice, which give the last item the remainder so the shares
 * sum exactly. Prices are long values, and each f-prefixed copy is the same value divided by 100.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.MemberGradeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReduceOrderPromotionPrice implements EventHandler {

    private String eventName;
    /**
     * Rule expression that OrderRuleHelper.isMatch evaluates against the order; when it does not
     * match, onEvent returns 1 and leaves the order unchanged.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        // The order must be present under "order_object"; a missing entry throws instead of
        // skipping.
        Object jObject = ctx.get("order_object");
        if (jObject == null)
            throw new Exception("订单对象为空。");

        JSONObject jOrder = (JSONObject) jObject;

        // Every early exit returns 1, the same code as a completed discount, so the return value
        // does not show whether a discount was applied.
        if (!OrderRuleHelper.isMatch(jOrder, condition))
            return 1;

        String promotionUserPhone = jOrder.optString("promotionUserPhone");

        if (StringUtils.isBlank(promotionUserPhone))
            return 1;

        JSONObject jUser = IsoneModulesEngine.userService.getUserByKey(promotionUserPhone);

        if (jUser == null)
            return 1;

        String merchantId = OrderUtil.getSellerId(jOrder);

        // Comma-separated member group ids; the exact value "all" lets any resolved user through
        // the check below.
        String userGroupIds = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument",
                "promotionUserGroupId");

        if (StringUtils.isBlank(userGroupIds))
            return 1;

        boolean isBelongMemberGroup = false;

        String groupArray[] = userGroupIds.split(",");

        for (String groupId : groupArray) {
            if (MemberGradeUtil.checkMemberGroup(jUser.optString("id"), groupId)) {
                isBelongMemberGroup = true;
                break;
            }
        }

        if (!isBelongMemberGroup && !StringUtils.equals("all", userGroupIds))
            return 1;


        JSONObject jGlobalArgument = SysArgumentFunction.getAllSysArgument("head_merchant", "col_sysargument");
        String defaultProjectId = SysArgumentUtil.getStringValue(jGlobalArgument, "defaultProjectId");


        // Only these two project ids apply the discount; any other id falls through to return 1
        // with the order unchanged.
        if (StringUtils.equals("yatai", defaultProjectId) || StringUtils.equals("nongzsc", defaultProjectId)) {
            System.out.println("11111111111111111111111111111111111111");
            String promotionMerchantId = SysArgumentUtil.getStringValue(jGlobalArgument, "promotionMerchantId");
            String promotionType = SysArgumentUtil.getStringValue(jGlobalArgument, "promotionType");
            String promotionPrice = SysArgumentUtil.getStringValue(jGlobalArgument, "promotionPrice");
            String containDeliveryPrice = SysArgumentUtil.getStringValue(jGlobalArgument, "containDeliveryPrice");

            // The seller must appear in the comma-separated promotionMerchantId list, or the list
            // must be exactly "all", and promotionPrice must be numeric.
            if (StringUtils.isNotBlank(promotionMerchantId) && Util.isNumb(promotionPrice)) {
                String[] array = promotionMerchantId.split(",");
                if (Arrays.asList(array).contains(merchantId) || StringUtils.equals("all", promotionMerchantId)) {
                    JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                    long totalOrderRealPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
                    long totalDeliveryPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice);
                    long totalProductPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalProductPrice);
                    BigDecimal priceAmount = BigDecimal.ZERO;

                    boolean excludeDelivery = true;

                    // When containDeliveryPrice is "2", the discount base is the product total.
                    // Otherwise the base is the order real price, which includes delivery. In both
                    // cases the whole discount is taken from the product total, so no delivery
                    // share is set aside in the item split.
                    if ("2".equals(containDeliveryPrice)) {
                        priceAmount = getPromotionPrice(promotionType, promotionPrice, totalProductPrice);
                        excludeDelivery = true;
                    } else {
                        priceAmount = getPromotionPrice(promotionType, promotionPrice, totalOrderRealPrice);
                    }

                    JSONArray items = OrderUtil.getItems(jOrder);

                    // modifyPayInfo must run before modifyOrderPriceInfo because it reads the
                    // need-pay total before that total is reduced. modifyOrderPayState must run
                    // after it so it sees the reduced total.
                    modifyPayInfo(jOrder, priceAmount.longValue());
                    modifyOrderPriceInfo(jPriceInfo, priceAmount.longValue());
                    modifyOrderPayState(jOrder);

                    // If the discount is below the product total, it is split over the items.
                    // Otherwise every item drops to a zero total, matching modifyOrderPriceInfo,
                    // which zeroes the product total in the same case.
                    if (totalProductPrice > priceAmount.longValue()) {
                        // totalOrderRealPrice is the value read before the discount, so each
                        // item's ratio is taken against the real price, delivery included.
                        sharingSpecifyObjectPrice(items, priceAmount.longValue(), totalOrderRealPrice, totalDeliveryPrice, excludeDelivery, OrderItemPriceKey.totalPrice.name(), "promotionPrice");
                        ctx.put("order_object", jOrder);
                    } else {

                        for (int i = 0; i < items.length(); i++) {
                            JSONObject jItem = items.optJSONObject(i);
                            JSONObject itemPriceInfo = jItem.optJSONObject("priceInfo");
                            itemPriceInfo.put(OrderItemPriceKey.totalPrice.name(), 0);
                            // The item amount must be nonzero, or the unit price division throws
                            // out of onEvent.
                            modifyItemPriceInfo(itemPriceInfo, jItem.optInt("amount"));
                        }
                        ctx.put("order_object", jOrder);
                    }
                }
            }

        }

        return 1;
    }

    /**
     * Type "2" discounts a percentage: base 5000 with promotionPrice "90" gives (100 - 90) * 5000
     * / 100 = 500, rounded half-up to a whole value. Any other type is a fixed amount scaled by
     * 100: "5" gives 500. A blank or non-numeric promotionPrice gives 0.
     */
    private BigDecimal getPromotionPrice(String promotionType, String promotionPrice, long totalOrderRealPrice) throws Exception {
        if (StringUtils.isBlank(promotionPrice) || !Util.isNumb(promotionPrice)) {
            return BigDecimal.ZERO;
        }
        if (StringUtils.equals("2", promotionType)) {
            return (new BigDecimal(100).subtract(new BigDecimal(promotionPrice)).multiply(new BigDecimal(totalOrderRealPrice)).divide(new BigDecimal(100), 0, BigDecimal.ROUND_HALF_UP));
        } else {
            return new BigDecimal(promotionPrice).multiply(new BigDecimal(100));
        }
    }

    /**
     * Example: product 3000, delivery 500, real 3500, amount 4000. The product total is not above
     * the amount, so product becomes "0", and real and need-pay both become 500, the delivery.
     * With amount 1000 instead, product becomes 2000 and real becomes 2500.
     */
    private static void modifyOrderPriceInfo(JSONObject jPriceInfo, long amount) throws Exception {

        long totalOrderRealPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
        long totalDeliveryPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice);
        long totalProductPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalProductPrice);
        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);

        if (totalProductPrice > amount) {
            jPriceInfo.put(OrderPriceKey.totalProductPrice.name(), totalProductPrice - amount);
            jPriceInfo.put("fTotalProductPrice", PriceUtil.divide100(totalProductPrice - amount));

            jPriceInfo.put(OrderPriceKey.totalOrderRealPrice.name(), totalOrderRealPrice - amount);
            jPriceInfo.put("fTotalOrderRealPrice", PriceUtil.divide100(totalOrderRealPrice - amount));

            jPriceInfo.put(OrderPriceKey.totalOrderNeedPayPrice.name(), totalOrderNeedPayPrice - amount);
            jPriceInfo.put("fTotalOrderNeedPayPrice", PriceUtil.divide100(totalOrderNeedPayPrice - amount));

            jPriceInfo.put("promotionPrice", amount);
            jPriceInfo.put("fPromotionPrice", PriceUtil.divide100(amount));
        } else {

            jPriceInfo.put(OrderPriceKey.totalProductPrice.name(), "0");
            jPriceInfo.put("fTotalProductPrice", "0");

            jPriceInfo.put(OrderPriceKey.totalOrderRealPrice.name(), totalDeliveryPrice);
            jPriceInfo.put("fTotalOrderRealPrice", PriceUtil.divide100(totalDeliveryPrice));

            jPriceInfo.put(OrderPriceKey.totalOrderNeedPayPrice.name(), totalDeliveryPrice);
            jPriceInfo.put("fTotalOrderNeedPayPrice", PriceUtil.divide100(totalDeliveryPrice));

            jPriceInfo.put("promotionPrice", amount);
            jPriceInfo.put("fPromotionPrice", PriceUtil.divide100(amount));
        }
    }

    /**
     * A need-pay total of exactly 0 sets payState to p201 with "u_sys" as the operator; any other
     * value leaves the state as it is.
     */
    private static void modifyOrderPayState(JSONObject jOrder) throws Exception {

        if (jOrder == null)
            return;

        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);

        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);

        if (totalOrderNeedPayPrice == 0) {
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p201, "u_sys");
        }
    }

    /**
     * Derives the unit price from the item total: total 1000 over amount 3 gives 333.33 at two
     * decimals, and longValue stores 333. An amount of 0 throws ArithmeticException.
     */
    private static void modifyItemPriceInfo(JSONObject jPriceInfo, long amount) throws Exception {
        long totalPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.totalPrice);
        String fTotalPrice = PriceUtil.divide100(totalPrice);
        jPriceInfo.put("fTotalPrice", fTotalPrice);

        BigDecimal unitPrice = new BigDecimal(totalPrice).divide(new BigDecimal(amount), 2, BigDecimal.ROUND_HALF_UP);
        jPriceInfo.put(OrderItemPriceKey.unitPrice.name(), unitPrice.longValue());
        jPriceInfo.put("fUnitPrice", PriceUtil.divide100(unitPrice.longValue()));
    }

    /**
     * Reduces the pay records' remaining amounts by the discount. Records are visited in the order
     * names() returns their keys.
     */
    private static void modifyPayInfo(JSONObject jOrder, long promotionPrice) throws Exception {

        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
        JSONArray jPayRecArr = jPayRecs.toJSONArray(jPayRecs.names());
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long totalDeliveryPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice);
        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);

        // Unpaid delivery is what delivery still lacks after the amount already paid: delivery 500
        // with 200 paid leaves 300, while 600 paid leaves 0.
        if (totalOrderPayPrice >= totalDeliveryPrice) {
            totalDeliveryPrice = 0;
        } else {
            totalDeliveryPrice = new BigDecimal(totalOrderPayPrice).subtract(new BigDecimal(totalDeliveryPrice)).abs().longValue();
        }

        // The discount taken from the pay records never cuts into the unpaid delivery.
        if (totalOrderNeedPayPrice - promotionPrice < totalDeliveryPrice) {
            // Example: need-pay 5000, unpaid delivery 500, discount 6000 is capped at 4500.
            promotionPrice = Math.max(0, totalOrderNeedPayPrice - totalDeliveryPrice);
        }

        for (int i = 0; i < jPayRecArr.length(); i++) {

            JSONObject jPayInfo = jPayRecArr.optJSONObject(i);

            long needPayMoneyAmount = jPayInfo.optLong("needPayMoneyAmount");

            long price = 0;

            if ((totalOrderNeedPayPrice - promotionPrice) < totalDeliveryPrice) {
                break;
            }

            if (needPayMoneyAmount > 0) {
                // A record absorbs as much of the remaining discount as it needs to pay.
                if (needPayMoneyAmount >= promotionPrice) {
                    price = needPayMoneyAmount - promotionPrice;
                } else {
                    price = 0;
                }

                totalOrderNeedPayPrice = totalOrderNeedPayPrice - price;

                // Carries the unused discount to the next record. Records needing 3000 then 2000
                // with discount 4000: the first drops to 0 and 1000 carries, then the second drops
                // to 1000 and 0 carries.
                promotionPrice = (needPayMoneyAmount >= promotionPrice ? 0 : new BigDecimal(needPayMoneyAmount).subtract(new BigDecimal(promotionPrice)).abs().longValue());

                jPayInfo.put("needPayMoneyAmount", price);
                jPayInfo.put("fNeedPayMoneyAmount", PriceUtil.divide100(price));

                jPayInfo.put("moneyAmount", price);
                jPayInfo.put("fMoneyAmount", PriceUtil.divide100(price));
            }

            // A record left with nothing to pay and nothing paid is removed by its payRecId. A
            // record whose need-pay was already 0 or below keeps price 0, so it is removed too
            // when nothing was paid.
            if (price == 0 && jPayInfo.optLong("payMoneyAmount") == 0) {
                //刪除支付记录
                jPayRecs.remove(jPayInfo.optString("payRecId"));
            }

        }
    }

    /**
     * Spreads specifyTotalPrice over the items in proportion to each item's total against
     * totalPrice, and lowers each item's total by its share. Example: discount 1000, totalPrice
     * 5000, items 2000 then 3000. The first gets ratio 0.4, so 400; the last gets 1000 - 400 =
     * 600. Each share is written under objName.
     */
    public static void sharingSpecifyObjectPrice(JSONArray array, long specifyTotalPrice, long totalPrice, long deliveryPrice, boolean includeDelivery, String objTotalPriceName, String objName) {

        if (array == null)
            return;

        double deliveryRation = 0;

        try {

            totalPrice = setCalculationPrecision(totalPrice);

            deliveryPrice = setCalculationPrecision(deliveryPrice);

            specifyTotalPrice = setCalculationPrecision(specifyTotalPrice);

            if (!includeDelivery) {
                deliveryRation = getRation(deliveryPrice, totalPrice);
            }

            // When includeDelivery is true the delivery ratio stays 0, so the delivery share is 0
            // and the whole specified total goes to the items.
            JSONObject jSpecifyDeliveryPrice = getAveragePrice(deliveryRation, specifyTotalPrice, 0, false);
            long specifyDeliveryPrice = jSpecifyDeliveryPrice.optLong("averagePrice");
            long specifyTotalNoDeliveryPriceL = specifyTotalPrice - specifyDeliveryPrice;
            boolean last = false;
            long objPriceCount = 0;
            long objPrice = 0;

            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.optJSONObject(i);

                if (object != null) {
                    if (i == (array.length() - 1)) {
                        last = true;
                    }

                    JSONObject itemPriceInfo = object.optJSONObject("priceInfo");

                    // Copies the item total from priceInfo onto the item itself, so it can be read
                    // as a long below.
                    object.put(objTotalPriceName, itemPriceInfo.optString(objTotalPriceName));

                    long objTotalPrice = object.optLong(objTotalPriceName);

                    objTotalPrice = setCalculationPrecision(objTotalPrice);

                    double objRation = getRation(objTotalPrice, totalPrice);

                    // The last array entry takes the remainder, so rounding never makes the shares
                    // miss the total.
                    JSONObject jObjPrice = getAveragePrice(objRation, specifyTotalNoDeliveryPriceL, objPriceCount, last);
                    objPriceCount = jObjPrice.optLong("priceCount");
                    objPrice = jObjPrice.optLong("averagePrice");

                    itemPriceInfo.put(objName, objPrice);
                    objTotalPrice = objTotalPrice - objPrice;
                    itemPriceInfo.put(objTotalPriceName, objTotalPrice);

                    modifyItemPriceInfo(itemPriceInfo, object.optInt("amount"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to four decimals half-even (mode 6): 2000 / 3000 gives 0.6667. A zero divisor returns
     * 0.0 instead of throwing.
     */
    public static double getRation(long dividend, long divisor) {
        BigDecimal result = BigDecimal.ZERO;
        if (divisor == 0) {
            return result.doubleValue();
        }

        result = new BigDecimal(dividend).divide(new BigDecimal(divisor), 4, 6);
        return result.doubleValue();
    }

    /**
     * A non-last call gives totalPrice * average rounded half-even to a whole value. The last call
     * gives totalPrice minus the running priceCount. The result carries the share as averagePrice
     * and the new running total as priceCount.
     */
    public static JSONObject getAveragePrice(double average, long totalPrice, long priceCount, boolean last) {
        JSONObject result = new JSONObject();
        try {
            BigDecimal averagePrice = BigDecimal.ZERO;

            if (!last) {
                averagePrice = new BigDecimal(totalPrice).multiply(new BigDecimal(average)).setScale(0, 6);
            } else {
                averagePrice = new BigDecimal(totalPrice).subtract(new BigDecimal(priceCount));
            }

            priceCount = new BigDecimal(priceCount).add(averagePrice).longValue();

            result.put("priceCount", priceCount);
            result.put("averagePrice", averagePrice.longValue());


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static long setCalculationPrecision(long price) {
        try {
            JSONObject priceUnits = null;

            if (priceUnits != null) {
                String ration = priceUnits.optString("ration");
                if (StringUtils.isNotBlank(ration)) {
                    price = new BigDecimal(price).multiply(new BigDecimal(ration)).setScale(0, 6).longValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return price;
    }

    /**
     * Splits delivery over the pay records by each record's share of totalOrderPrice, and the last
     * record takes the remainder. Delivery 500, total 5000, records 2000 and 3000 give delivery
     * 200 and 300, and product 1800 and 2700. A zero totalOrderPrice throws ArithmeticException.
     */
    private static void getPayRecsByNoDelivery(JSONObject jOrder) throws Exception {

        JSONArray jPayRecs = null;

        jPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);

        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);

        long totalDeliveryPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice);

        long totalOrderRealPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPrice);

        OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalProductPrice);

        BigDecimal deliveryCount = BigDecimal.ZERO;

        for (int i = 0; i < jPayRecs.length(); i++) {

            JSONObject jPayRec = jPayRecs.optJSONObject(i);

            long moneyAmount = jPayRec.optLong("moneyAmount");

            BigDecimal rate = new BigDecimal(moneyAmount).divide(new BigDecimal(totalOrderRealPrice), 4, BigDecimal.ROUND_HALF_UP);

            long deliveryAmount = (new BigDecimal(totalDeliveryPrice).multiply(rate)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();

            if (i == jPayRecs.length() - 1) {
                deliveryAmount = new BigDecimal(totalDeliveryPrice).subtract(deliveryCount).longValue();
            }

            deliveryCount = deliveryCount.add(new BigDecimal(deliveryAmount));


            long productAmount = new BigDecimal(moneyAmount).subtract(new BigDecimal(deliveryAmount)).longValue();


            jPayRec.put("deliveryAmount", deliveryAmount);
            jPayRec.put("productAmount", productAmount);
        }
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

    /**
     * Orders pay records by needPayMoneyAmount, largest first; a missing value counts as 0.
     */
    static class NeedPayMoneyAmountComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            JSONObject r1 = (JSONObject) o1;
            JSONObject r2 = (JSONObject) o2;

            Long price1 = r1.optLong("needPayMoneyAmount");
            Long price2 = r2.optLong("needPayMoneyAmount");

            return price2.compareTo(price1);
        }
    }
}
