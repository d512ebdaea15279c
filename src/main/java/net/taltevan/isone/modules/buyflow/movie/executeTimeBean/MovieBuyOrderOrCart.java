/*
 * Holds a shopping cart's or order's buyer, merchant, chosen payment and delivery rule, and its
 * list of MovieBuyItem entries, and derives totals, amounts still owed and per-item discount
 * shares from them. calculateDealPrice is the main flow: it reads the deal-price mode, spreads
 * each item's own discount and the whole-order discount onto the items by original price (mode
 * "1") or by pay price (any other mode), and then writes each item's total and unit deal price.
 * The card amount, delivery fees, give points and give cards are public methods that return zero
 * or an empty list here, so a subclass can override them to feed the payment totals. Some sums
 * skip items whose publish state is false, while others count every item.
 */
package net.taltevan.isone.modules.buyflow.movie.executeTimeBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardRecord;
import net.taltevan.isone.modules.order.OrderSystemArgusUtil;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * desc: 这个类用来包含购物车、订单这种结构的数据
 */
@SuppressWarnings("rawtypes")
public class MovieBuyOrderOrCart {

    String buyerId;//购物者的ID
    String userName;//顾客名字-订单包含
    String merchantId;//商家的ID-订单包含
    List<MovieBuyItem> buyItems;  //所有商品采购项
    String cartType;//购物车类型
    String cartKey;//购物车key
    /**
     * Starts at zero rather than null, because getTotalPayPrice subtracts it directly and the
     * order-share methods divide it across the items.
     */
    BigDecimal totalOrderDiscount = BigDecimal.ZERO; //整个订单的优惠折扣
    /**
     * The deposit, point and barcode amounts below are what the buyer has already covered; their
     * getters return zero when they are unset.
     */
    BigDecimal useDepositAmount;
    BigDecimal usePointAmount;
    BigDecimal barcodePayAmount;
    String selectedPaymentId;//订单包含，当前选中的支付方式
    String selectedPaymentName;//订单包含，当前选中的支付方式中文名
    String selectedDeliveryRuleId;// 当前订单要使用的物流运费规则ID
    OrderType orderType;//订单包含，订单的类型
    String merchantName;
    String buyerMobile;//订单包含，购买人的手机为了短信提醒

    public String getSelectedPaymentId() {
        return selectedPaymentId;
    }

    public void setSelectedPaymentId(String selectedPaymentId) {
        this.selectedPaymentId = selectedPaymentId;
    }

    public String getSelectedPaymentName() {
        return selectedPaymentName;
    }

    public void setSelectedPaymentName(String selectedPaymentName) {
        this.selectedPaymentName = selectedPaymentName;
    }

    public String getSelectedDeliveryRuleId() {
        return selectedDeliveryRuleId;
    }

    public void setSelectedDeliveryRuleId(String selectedDeliveryRuleId) {
        this.selectedDeliveryRuleId = selectedDeliveryRuleId;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    /**
     * Equals the pay price of published items after the order discount, plus the final delivery
     * fee. Items paying 50 and 30 with an order discount of 10 give 70.00 + 0 = 70.00. Any
     * exception is printed and null is returned, so callers must handle null.
     */
    public BigDecimal getFinalPayAmount() {
        try {
            BigDecimal result = getTotalPayPrice();
            BigDecimal totalDeliveryFee = getFinalDeliveryFee();
            result = result.add(totalDeliveryFee);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts from the amount getFinalPayAmount would give, then subtracts the deposit, point,
     * barcode and card amounts. With pay 70, deposit 20 and points 5, the result is 45. Any
     * exception is printed and null is returned.
     */
    public BigDecimal getFinalNeedPayAmount() {
        try {
            BigDecimal totalPayPrice = getTotalPayPrice();

            BigDecimal totalDeliveryFee = getFinalDeliveryFee();
            BigDecimal result = totalPayPrice.add(totalDeliveryFee);

            if (this.getUseDepositAmount() != null) {
                result = result.add(this.getUseDepositAmount().negate());
            }

            if (this.getUsePointAmount() != null) {
                result = result.add(this.getUsePointAmount().negate());
            }

            if (this.getBarcodePayAmount() != null) {
                result = result.add(this.getBarcodePayAmount().negate());
            }

            BigDecimal totalUseCardAmount = getTotalUseCardAmount();
            {
                if (totalUseCardAmount != null) {
                    // Caps the card amount at the goods pay price, which excludes delivery, so a
                    // card balance of 90 against a pay price of 70 removes only 70.
                    if (totalUseCardAmount.compareTo(totalPayPrice) > 0) {
                        totalUseCardAmount = totalPayPrice;
                    }
                    result = result.add(totalUseCardAmount.negate());
                }
            }

            // When the deductions exceed the total, the amount still owed is clamped to zero
            // instead of going negative; for example, a deposit of 100 against 70 gives 0.
            if (result.compareTo(BigDecimal.ZERO) < 0) {
                result = BigDecimal.ZERO;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 已经使用的预存款、积分、条码支付和卡金的总额
     */
    public BigDecimal getAlreadyPaidAmount() {
        // Unlike getFinalNeedPayAmount, the card amount is added here without a cap. The sum is
        // floored at zero, and any exception resets it to zero.
        BigDecimal result = new BigDecimal(0);
        try {
            if (this.getUseDepositAmount() != null) {
                result = result.add(this.getUseDepositAmount());
            }
            if (this.getUsePointAmount() != null) {
                result = result.add(this.getUsePointAmount());
            }
            if (this.getBarcodePayAmount() != null) {
                result = result.add(this.getBarcodePayAmount());
            }

            if (this.getTotalUseCardAmount() != null) {
                result = result.add(this.getTotalUseCardAmount());
            }

            if (result.compareTo(BigDecimal.ZERO) < 0) {
                result = BigDecimal.ZERO;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            result = new BigDecimal(0);
        }
        return result;
    }

    /**
     * This hook returns zero here, so with no override the card amount never reduces what is owed.
     */
    public BigDecimal getTotalUseCardAmount() {
        return BigDecimal.ZERO;
    }

    /**
     * The order discount is added whenever it is non-null, but the delivery-fee discount is added
     * only when it is strictly positive, so a zero or negative value is ignored.
     */
    public BigDecimal getTotalDiscountIncludeDeliveryFeeDiscount() {
        BigDecimal totalDiscount = BigDecimal.ZERO;
        if (getTotalOrderDiscount() != null) {
            totalDiscount = totalDiscount.add(getTotalOrderDiscount());
        }
        if ((getTotalDeliveryFeeDiscount() != null) && (getTotalDeliveryFeeDiscount().compareTo(BigDecimal.ZERO) > 0)) {
            totalDiscount = totalDiscount.add(getTotalDeliveryFeeDiscount());
        }
        return totalDiscount;
    }

    /**
     * Both branches give the order discount; only mode "1" turns a null discount into zero.
     * Reading the mode may throw, and the exception goes to the caller.
     */
    public BigDecimal getTotalProductDiscount() throws Exception {
        String mode = OrderSystemArgusUtil.getDealPriceMode();
        if (StringUtils.equals(mode, "1")) {
            BigDecimal totalDiscount = BigDecimal.ZERO;
            if (getTotalOrderDiscount() != null) {
                totalDiscount = totalDiscount.add(getTotalOrderDiscount());
            }
            return totalDiscount;
        } else {
            //订单折扣
            return getTotalOrderDiscount();
        }
    }

    public BigDecimal getUseDepositAmount() {
        if (useDepositAmount == null)
            return BigDecimal.ZERO;
        return useDepositAmount;
    }

    public void setUseDepositAmount(BigDecimal useDepositAmount) {
        this.useDepositAmount = useDepositAmount;
    }

    public BigDecimal getUsePointAmount() {
        if (usePointAmount == null)
            return BigDecimal.ZERO;
        return usePointAmount;
    }

    public void setBarcodePayAmount(BigDecimal barcodePayAmount) {
        this.barcodePayAmount = barcodePayAmount;
    }

    public BigDecimal getBarcodePayAmount() {
        if (barcodePayAmount == null)
            return BigDecimal.ZERO;
        return barcodePayAmount;
    }

    /**
     * Passes the point amount to AccountFunction.getAccountDeductionAmount as a double and wraps
     * the double result with new BigDecimal(double). The result therefore carries the double's
     * exact binary value, with no rounded scale.
     */
    public BigDecimal getUsePointAmountIntegral() throws Exception {
        return new BigDecimal(AccountFunction.getAccountDeductionAmount(this.getUsePointAmount().doubleValue()));
    }

    public void setUsePointAmount(BigDecimal usePointAmount) {
        this.usePointAmount = usePointAmount;
    }

    /**
     * The sum of delivery-fee discounts; it is read only by
     * getTotalDiscountIncludeDeliveryFeeDiscount.
     */
    BigDecimal totalDeliveryFeeDiscount = BigDecimal.ZERO;//运费优惠总和
    public BigDecimal getTotalDeliveryFeeDiscount() {
        return totalDeliveryFeeDiscount;
    }

    public void setTotalDeliveryFeeDiscount(BigDecimal totalDeliveryFeeDiscount) {
        this.totalDeliveryFeeDiscount = totalDeliveryFeeDiscount;
    }

    public BigDecimal getTotalOrderDiscount() {
        return totalOrderDiscount;
    }

    public void setTotalOrderDiscount(BigDecimal totalOrderDiscount) {
        this.totalOrderDiscount = totalOrderDiscount;
    }

    /**
     * Sums the original total price of published items only. A null or empty list returns an
     * unscaled zero; otherwise the sum is rounded to 2 places half-even, so 12.345 becomes 12.34.
     */
    public BigDecimal getTotalOrderProductPrice() {
        BigDecimal totalPrice = BigDecimal.ZERO;
        List<MovieBuyItem> buyItems = this.getBuyItems();
        if ((buyItems == null) || (buyItems.size() == 0)) {
            return totalPrice;
        }

        for (MovieBuyItem item : buyItems) {
            if (!item.isPublishState())
                continue;
            totalPrice = totalPrice.add(item.getTotalPrice());
        }

        //修复精度
        totalPrice = totalPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN);

        return totalPrice;
    }

    /**
     * Derives the item's own discount as original total minus pay total, forms a 9-place ratio and
     * multiplies it back by the same total. Rounding to 2 places then adds the leftover, so the
     * stored share always ends up equal to the full difference. For example, price 30 and pay 20
     * give ratio 0.333333333, share 10.00 and remainder 0. A zero price gives ratio 0, so the
     * share becomes the negated pay price.
     */
    void calculateItemSharedDiscount(MovieBuyItem item) {
        BigDecimal totalOrigin = item.getTotalPrice();
        BigDecimal totalItemPayAmount = item.getTotalPayPrice();
        //总的折扣
        BigDecimal allDiscount = totalOrigin.add(totalItemPayAmount.negate());
        //计算折扣比例
        BigDecimal ratio = BigDecimal.ZERO;
        if (totalOrigin.compareTo(BigDecimal.ZERO) > 0) {
            ratio = allDiscount.divide(totalOrigin, 9, BigDecimal.ROUND_HALF_EVEN);
        }

        //计算单项分摊部分
        BigDecimal share = ratio.multiply(item.getTotalPrice());
        share = share.setScale(2, BigDecimal.ROUND_HALF_UP);

        //余数
        BigDecimal remainedDiscount = allDiscount;
        item.setSharedItemDiscount(share);

        remainedDiscount = remainedDiscount.add(share.negate());
        if (remainedDiscount.compareTo(BigDecimal.ZERO) != 0) {
            // 如果发现单项分摊之后总的折扣没达到，把余数加到该项上
            item.setSharedItemDiscount(item.getSharedItemDiscount().add(remainedDiscount));
        }
    }

    /**
     * Takes the exact difference between original and pay totals, with no ratio or rounding, and
     * stores it as the item share.
     */
    void calculateItemSharedDiscountByRealPrice(MovieBuyItem item) {
        BigDecimal share = item.getTotalPrice().subtract(item.getTotalPayPrice());
        item.setSharedItemDiscount(share);
    }

    /**
     * Sums the pay totals of every item, whatever its publish state; it is the divisor for the
     * real-price order split.
     */
    BigDecimal getTotalRealPrice() {
        BigDecimal totalOrigin = BigDecimal.ZERO;
        for (MovieBuyItem item : this.getBuyItems()) {
            totalOrigin = totalOrigin.add(item.getTotalPayPrice());
        }
        return totalOrigin;
    }

    /**
     * Sums the original totals of every item, whatever its publish state; it is the divisor for
     * the original-price order split.
     */
    BigDecimal getTotalOriginPrice() {
        BigDecimal totalOrigin = BigDecimal.ZERO;
        for (MovieBuyItem item : this.getBuyItems()) {
            totalOrigin = totalOrigin.add(item.getTotalPrice());
        }
        return totalOrigin;
    }

    /**
     * Spreads the order discount across items in proportion to their original totals, rounding
     * each share to 2 places half-up. The rounding leftover goes to the last item. For a discount
     * of 10 on three items of 10, the ratio is 0.333333333 and each share is 3.33. The remainder
     * 0.01 makes the last share 3.34. An empty list with a nonzero discount fails when the last
     * item is fetched at index -1.
     */
    protected void calculateOrderSharedDiscount() {
        BigDecimal discount = this.getTotalOrderDiscount();
        BigDecimal originTotalPrice = getTotalOriginPrice();
        BigDecimal ratio = BigDecimal.ZERO;//折扣比例
        if (originTotalPrice.compareTo(BigDecimal.ZERO) > 0) {
            ratio = discount.divide(originTotalPrice, 9, BigDecimal.ROUND_HALF_EVEN);
        }
        BigDecimal remainedDiscount = discount;

        for (MovieBuyItem item : this.getBuyItems()) {
            BigDecimal sharedDiscount = item.getTotalPrice().multiply(ratio);
            sharedDiscount = sharedDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
            item.setSharedOrderDiscount(sharedDiscount);
            remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
        }

        if (remainedDiscount.compareTo(BigDecimal.ZERO) != 0) {
            // 把余数分摊给最后一个商品
            MovieBuyItem item = this.getBuyItems().get(getBuyItems().size() - 1);
            item.setSharedOrderDiscount(remainedDiscount.add(item.getSharedOrderDiscount()));
        }
    }

    /**
     * Works the same way as the original-price split, but weights by each item's pay total and
     * divides by getTotalRealPrice. The leftover again lands on the last item.
     */
    protected void calculateOrderSharedDiscountByRealPrice() {
        BigDecimal discount = this.getTotalOrderDiscount();
        BigDecimal totalPreviousDiscount = new BigDecimal(0);

        BigDecimal totalPrice = getTotalRealPrice();
        BigDecimal ratio = BigDecimal.ZERO;//折扣比例

        if (totalPrice.compareTo(BigDecimal.ZERO) > 0) {
            ratio = discount.divide(totalPrice, 9, BigDecimal.ROUND_HALF_EVEN);
        }
        BigDecimal remainedDiscount = discount;

        for (MovieBuyItem item : this.getBuyItems()) {
            BigDecimal sharedDiscount = item.getTotalPayPrice().multiply(ratio);
            sharedDiscount = sharedDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);

            item.setSharedOrderDiscount(sharedDiscount);
            remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
        }

        if (remainedDiscount.compareTo(BigDecimal.ZERO) != 0) {
            // 把余数分摊给最后一个商品
            MovieBuyItem item = this.getBuyItems().get(getBuyItems().size() - 1);
            item.setSharedOrderDiscount(remainedDiscount.add(item.getSharedOrderDiscount()));
        }
    }

    /**
     * This delivery-price hook returns zero here; getTotalDeliveryFee and
     * getTotalOrderPriceWithoutDiscount read it.
     */
    public BigDecimal getTotalOrderDeliveryPrice() {
        return BigDecimal.ZERO;
    }

    /**
     * Adds the published items' original price to the order delivery price; neither the item
     * discounts nor the order discount are subtracted.
     */
    public BigDecimal getTotalOrderPriceWithoutDiscount() {
        BigDecimal result = (this.getTotalOrderProductPrice() == null) ? BigDecimal.ZERO : this.getTotalOrderProductPrice();

        if (this.getTotalOrderDeliveryPrice() != null)
            result = result.add(this.getTotalOrderDeliveryPrice());

        return result;
    }

    /**
     * Sums the pay totals of published items, subtracts the order discount and rounds to 2 places
     * half-even. A discount larger than the sum gives a negative result, which
     * getFinalNeedPayAmount later clamps to zero.
     */
    public BigDecimal getTotalPayPrice() {
        BigDecimal totalPrice = BigDecimal.ZERO;

        for (MovieBuyItem item : this.getBuyItems()) {
            if (!item.isPublishState())
                continue;
            totalPrice = totalPrice.add(item.getTotalPayPrice());
        }

        totalPrice = totalPrice.add(totalOrderDiscount.negate());
        totalPrice = totalPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN);

        return totalPrice;
    }

    /**
     * Counts every item's quantity whatever its publish state. intValue drops any fractional part
     * of each quantity before adding it.
     */
    public int getTotalGoodsNum() {
        int result = 0;
        for (MovieBuyItem item : this.getBuyItems()) {
            result += item.getNumber().intValue();
        }
        return result;
    }

    public BigDecimal getTotalGivePoints() {
        return BigDecimal.ZERO;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public List<MovieBuyItem> getBuyItems() {
        return buyItems;
    }

    public void setBuyItems(List<MovieBuyItem> buyItems) {
        this.buyItems = buyItems;
    }

    public String getCartType() {
        return cartType;
    }

    public void setCartType(String cartType) {
        this.cartType = cartType;
    }

    public String getCartKey() {
        return cartKey;
    }

    public void setCartKey(String cartKey) {
        this.cartKey = cartKey;
    }

    /**
     * Reads the merchant's payment list and sets showPointPay for interface id "payi_4" and
     * showDepositPay for "payi_5". The method returns null when neither id is found. For group and
     * panic orders, showPointPay is then replaced by the system argument's boolean value, or false
     * if the argument is absent. This can set it even when only the deposit interface exists. Any
     * exception, including a null orderType, also yields null.
     */
    public Map getShowDepositAndPoint() {
        try {
            Map showFlags = new ConcurrentHashMap();

            List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(getMerchantId());

            for (JSONObject obj : payments) {
                JSONObject payInterface = obj.optJSONObject("payInterface");
                if (payInterface.optString("id").equals("payi_4")) {
                    showFlags.put("showPointPay", true);
                }
                if (payInterface.optString("id").equals("payi_5"))
                    showFlags.put("showDepositPay", true);
            }

            if (showFlags.size() == 0) {
                return null;
            }

            boolean canUsePoint = false;

            if (orderType.equals(OrderType.group)) {
                JSONObject jCanUsePoint = SysArgumentUtil.getSysArgument("head_merchant", "c_argument_platformKey", "isGroupOrderCanUsePoint");

                //默认不开启积分折扣，只有参数为显式开启才开启
                if (jCanUsePoint != null) {
                    canUsePoint = jCanUsePoint.optBoolean("value");
                }
                showFlags.put("showPointPay", canUsePoint);
            } else if (orderType.equals(OrderType.panic)) {
                JSONObject jCanUsePoint = SysArgumentUtil.getSysArgument("head_merchant", "c_argument_platformKey", "isPanicOrderCanUsePoint");
                if (jCanUsePoint != null) {
                    canUsePoint = jCanUsePoint.optBoolean("value");
                }
                showFlags.put("showPointPay", canUsePoint);
            }


            return showFlags;
        } catch (Exception e) {
            return null;
        }
    }

    public BigDecimal getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(BigDecimal totalWeight) {
        this.totalWeight = totalWeight;
    }

    public BigDecimal getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(BigDecimal totalVolume) {
        this.totalVolume = totalVolume;
    }

    /**
     * These start at zero and change only through their setters; nothing in this class computes
     * them.
     */
    BigDecimal totalWeight = BigDecimal.ZERO;
    BigDecimal totalVolume = BigDecimal.ZERO;


    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    BigDecimal totalDeliveryFee;

    BigDecimal totalPrice;

    /**
     * Returns getTotalOrderDeliveryPrice() rather than the field that setTotalDeliveryFee writes,
     * so a value set through that setter is not read back here.
     */
    public BigDecimal getTotalDeliveryFee() {
        return getTotalOrderDeliveryPrice();
    }

    public void setTotalDeliveryFee(BigDecimal totalDeliveryFee) {
        this.totalDeliveryFee = totalDeliveryFee;
    }


    /**
     * This final delivery-fee hook returns zero here; it is added into both getFinalPayAmount and
     * getFinalNeedPayAmount.
     */
    public BigDecimal getFinalDeliveryFee() {
        return BigDecimal.ZERO;
    }

    /**
     * 根据原价来计算订单项的分摊优惠后的明细
     */
    public void allocateDiscount() {
        // Fills both share fields on each item, which calculateDealPrice reads right afterwards;
        // the item split and the order split do not depend on each other.
        for (MovieBuyItem item : this.getBuyItems()) {
            //计算结果会设置到item的sharedItemDiscount属性上
            calculateItemSharedDiscount(item);
        }
        //计算结果会设置到item的sharedOrderDiscount属性上
        calculateOrderSharedDiscount();
    }

    /**
     * 根据真实单价来计算订单项的分摊优惠后的明细
     */
    public void allocateDiscountByRealPrice() {
        // Fills the same share fields as allocateDiscount, but weights the order split by pay
        // totals instead of original totals.
        for (MovieBuyItem item : this.getBuyItems()) {
            //计算结果会设置到item的sharedItemDiscount属性上
            calculateItemSharedDiscountByRealPrice(item);
        }
        //计算结果会设置到item的sharedOrderDiscount属性上
        calculateOrderSharedDiscountByRealPrice();
    }

    /**
     * 根据当前的优惠情况，统一计算成交价
     *
     * @throws Exception
     */
    public void calculateDealPrice() throws Exception {
        //根据成交价模式分摊优惠
        String mode = OrderSystemArgusUtil.getDealPriceMode();
        // Only the exact string "1" chooses the original-price split; null or any other value
        // falls to the real-price split.
        if (StringUtils.equals(mode, "1")) {
            this.allocateDiscount();
        } else {
            this.allocateDiscountByRealPrice();
        }

        // 计算成交价
        for (MovieBuyItem item : this.getBuyItems()) {
            // Deal total = original total − item share − order share. Price 30, pay 20 and an
            // order share of 3.34 give 30 − 10 − 3.34 = 16.66. For a quantity of 2, the unit price
            // is 8.330000 at 6 places half-even. A zero quantity makes the division throw.
            item.setTotalDealPrice(
                    item.getTotalPrice().add(
                            item.getSharedItemDiscount().negate()
                                    .add(item.getSharedOrderDiscount().negate())));
            item.setUnitDealPrice(item.getTotalDealPrice().divide(item.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
        }
    }


    /**
     * Returns a new empty list on each call, so changes a caller makes to it are not kept.
     */
    public List<CardRecord> getAllGiveCards() {
        return new ArrayList<CardRecord>();
    }


    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * A raw map that this class only stores and returns through its getter and setter.
     */
    Map invoiceInfo;

    public Map getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(Map invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public String getBuyerMobile() {
        return buyerMobile;
    }

    public void setBuyerMobile(String buyerMobile) {
        this.buyerMobile = buyerMobile;
    }
}
