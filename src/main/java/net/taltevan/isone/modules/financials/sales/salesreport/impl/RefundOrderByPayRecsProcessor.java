/*
 * Turns a refund (after-sales) order, read through the SalesReport base, into one or more
 * sales-report JSON objects, with each amount held as a whole long. createSalesReport runs a fixed
 * series of static setters, and each one copies or derives one section from the refund order. When
 * the refund order lacks a section, the setter falls back to the original order from
 * SalesReportHelper.getOriginalOrder. The order of calls matters: setPayRecsInfo fills the
 * "payRecs" totals that setPriceInfo reads, and setPriceInfo fills the priceInfo totals that
 * setOrderItems spreads across the items. The finished report may be split per payment record, and
 * every resulting report and item has its price and pay-record data passed with "-1" to
 * SalesReportHelper.setPriceSymbol before the list is stored.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.ISalesReportProcessor;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderRefundPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据支付记录拆分售后单
 */
public class RefundOrderByPayRecsProcessor extends SalesReport implements ISalesReportProcessor {
    /**
     * Builds the report, optionally splits it, and stores it through setSalesReports. If there is
     * no order, or its refund info is null or an empty array, the method returns before anything
     * is built or stored. The setter sequence below must keep setPayRecsInfo ahead of setPriceInfo
     * and setPriceInfo ahead of setOrderItems, because each later step reads values the earlier
     * one wrote into the same report object.
     */
    @Override
    public void createSalesReport() throws Exception {
        if (getOrder() == null) {
            return;
        }
        JSONObject jOrder = getOrder();

        // A refund order with no refund records yields no report at all rather than an empty one.
        // Later setters such as setTotalOrderVirtualPrice read RefundUtil.getRefundInfo without
        // their own null check, so they rely on this guard.
        if (RefundUtil.getRefundInfo(jOrder) == null || RefundUtil.getRefundInfo(jOrder).length() == 0) {
            return;
        }

        JSONObject jSalesReport = new JSONObject();

        // 售后单ID
        setOrderId(jSalesReport, jOrder);

        // 售后单别名
        setOrderAliasCode(jSalesReport, jOrder);

        // 卖家信息
        setSellerInfo(jSalesReport, jOrder);

        // 买家信息
        setBuyerInfo(jSalesReport, jOrder);

        // 订单创建时间
        setOrderCreateTime(jSalesReport, jOrder);

        // 判断未付款订单还是已付款订单
        setOrderType(jSalesReport, jOrder);

        // 订单渠道信息
        setOrderChannelInfo(jSalesReport, jOrder);

        // 配送信息
        setDeliveryInfo(jSalesReport, jOrder);

        // 售后单支付方式
        setOrderPayType(jSalesReport, jOrder);

        // 售后完成信息
        setOrderFinishInfo(jSalesReport, jOrder);

        // 退单相关信息
        setOrderCloseInfo(jSalesReport, jOrder);

        // 售后单支付记录信息
        setPayRecsInfo(jSalesReport, jOrder);

        // 售后单价格信息
        setPriceInfo(jSalesReport, jOrder);

        // 售后单拆分商品信息
        setOrderItems(jSalesReport, jOrder);

        // 售后单事件
        setStates(jSalesReport, jOrder);

        // 发票信息
        setInvoiceInfo(jSalesReport, jOrder);

        // 备注
        setOrderDescription(jSalesReport, jOrder);

        // 配送扩展信息
        setDeliveryInfoExt(jSalesReport, jOrder);

        // 自提等收货点
        setDeliveryPointInfo(jSalesReport, jOrder);

        //售后物流信息
        setLogisticsInfo(jSalesReport, jOrder);

        // 是否包含原计费商品数据
        SalesReportHelper.setIncludeItems(jSalesReport);

        // 是否计入账款
        SalesReportHelper.setManagementModel(jSalesReport);

        // createTime records when the report was built, as epoch milliseconds in a string. It is
        // not the order's creation time, which is stored separately by setOrderCreateTime.
        jSalesReport.put("createTime", String.valueOf(System.currentTimeMillis()));

        // reportType is copied from the order's own field. setPriceInfo reads the same field from
        // the order to detect "cancel", so both places see one value.
        jSalesReport.put("reportType", jOrder.optString("reportType"));

        // Stays null only if the split helper returns null. The check below covers that case.
        List<JSONObject> salesReports = null;

        // The split helper receives the same built report as both of its arguments. Without
        // splitting, the single report is wrapped with Arrays.asList, which gives a fixed-size
        // list backed by that object.
        if (SalesReportUtil.isSplitSalesReport()) {
            salesReports = SalesReportUtil.generateSalesReportsByPayRecs(jSalesReport, jSalesReport);
        } else {
            salesReports = Arrays.asList(jSalesReport);
        }
        // A null or empty list skips both signing and setSalesReports, so nothing is stored for
        // this order.
        if (salesReports != null && salesReports.size() > 0) {
            // Signing mutates the report objects in place before they are handed to
            // setSalesReports, so the stored list already carries the marked amounts.
            setPayRecsWithItemsPriceSymbol(salesReports);
            setSalesReports(salesReports);
        }
    }

    /**
     * 订单ID
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderId(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        // Null arguments make every setter in this class a no-op. orderId is the refund order's
        // own id, and optString gives "" when the id is absent.
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        jSalesReport.put("orderId", jOrder.optString("id"));
    }

    /**
     * 设置售后单别名
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderAliasCode(JSONObject jSalesReport,JSONObject jOrder) throws Exception {
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        // Two alias codes are written. refundOrderAliasCode comes from the refund order and
        // orderAliasCode from its original order. With org.json, putting a null value removes the
        // key, so an alias lookup that returns null leaves that key out.
        String orderAliasCode = null;
        orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
        jSalesReport.put("refundOrderAliasCode", orderAliasCode);
        JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
        orderAliasCode = OrderUtil.getOrderAliasCode(originalOrder);
        jSalesReport.put("orderAliasCode", orderAliasCode);
    }

    /**
     * 卖家信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setSellerInfo(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        // Seller details come from the original order first, and the refund order is used only
        // when the original has none.
        JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);

        JSONObject sellerInfo = OrderUtil.getSellerInfo(originalOrder);
        JSONObject merchant = null;
        String organization = "";
        // Without seller info on the original order, a minimal seller object is built from the
        // refund order's merchantId, holding merId and the merchant's name_cn. In both branches
        // the merchant record is loaded so that its columnId can become "organization".
        if (sellerInfo == null) {
            sellerInfo = new JSONObject();
            String merchantId = jOrder.optString("merchantId");
            merchant = IsoneModulesEngine.merchantService.getMerchant(merchantId, false);
            organization = merchant.optString("columnId");
            sellerInfo.put("merId", merchantId);
            sellerInfo.put("merName", merchant.opt("name_cn"));
        } else {
            String merchantId = sellerInfo.optString("merId");
            merchant = IsoneModulesEngine.merchantService.getMerchant(merchantId, false);
            organization = merchant.optString("columnId");
        }
        // The technical service fee rate is read from the refund order, not from the original
        // order used for the seller details.
        jSalesReport.put("technicalServiceFeeRate",OrderUtil.getTechnicalServiceFeeRate(jOrder));
        jSalesReport.put("organization", organization);
        jSalesReport.put("sellerInfo", sellerInfo);
    }

    /**
     * 买家信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setBuyerInfo(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        // Buyer info is always taken from the original order. The refund order's own buyer data is
        // not consulted.
        JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
        JSONObject buyerInfo = OrderUtil.getBuyerInfo(originalOrder);
        jSalesReport.put("buyerInfo", buyerInfo);
    }

    /**
     * 获得售后单动态属性
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    private static JSONObject getDynaAttrs(JSONObject jOrder) throws Exception {
        // Returns the refund order's dynamic attributes, falling back to the original order's. On
        // fallback it stores the result back onto jOrder through OrderUtil.setDynaAttrs, so a
        // later call finds them on the refund order directly.
        JSONObject dynaAttrs = OrderUtil.getDynaAttrs(jOrder);
        if (dynaAttrs == null) {
            JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
            dynaAttrs = OrderUtil.getDynaAttrs(originalOrder);
            OrderUtil.setDynaAttrs(jOrder, dynaAttrs);
        }
        return dynaAttrs;
    }

    /**
     * 订单渠道信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderChannelInfo(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        if (jOrder == null || null == jSalesReport) {
            return;
        }

        // Channel info always comes from the original order.
        JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
        JSONObject channelInfo = OrderUtil.getChannelInfo(originalOrder);
        jSalesReport.put("orderChannelInfo", channelInfo);
    }

    /**
     * 根据订单获得拆分售后单基本属性-订单渠道信息
     *
     * @param jSalesReport
     * @return
     */
    public static JSONObject getOrderChannelInfo(JSONObject jSalesReport) {
        // Reads back what setOrderChannelInfo wrote. Returns null for a null report or when the
        // key is absent.
        if (jSalesReport == null) {
            return null;
        }
        return jSalesReport.optJSONObject("orderChannelInfo");
    }

    /**
     * 订单配送信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setDeliveryInfo(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }

        // When the refund order has no delivery info, the "deliveryInfo" key is simply not
        // written. The value is looked up a second time for the put.
        if (OrderUtil.getDeliveryInfo(jOrder) == null) {
            return;
        }
        jSalesReport.put("deliveryInfo", OrderUtil.getDeliveryInfo(jOrder));
    }

    /**
     * 配送信息
     *
     * @param jSalesReport
     * @return
     */
    public static JSONObject getDeliveryInfo(JSONObject jSalesReport) {
        // Returns null when the report is null or has no deliveryInfo object.
        if (jSalesReport == null || jSalesReport.optJSONObject("deliveryInfo") == null) {
            return null;
        }
        return jSalesReport.optJSONObject("deliveryInfo");
    }


    /**
     * Stores the refund order's creation time as a millisecond string. A negative value from
     * OrderUtil leaves the key out.
     */
    public static void setOrderCreateTime(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        long timeMilli = OrderUtil.getOrderCreateTimeMilli(jOrder);
        if (timeMilli < 0) {
            return;
        }

        jSalesReport.put("orderCreateTime", timeMilli + "");
    }


    /**
     * Returns -1 only for a null report. A report without "orderCreateTime" gives optLong's
     * default of 0.
     */
    public static long getOrderCreateTimeMilli(JSONObject jSalesReport)
            throws Exception {
        if (jSalesReport == null) {
            return -1;
        }
        return jSalesReport.optLong("orderCreateTime");
    }


    /**
     * Formats the stored milliseconds with DateUtil.getLongDate. The empty string is returned only
     * for the -1 case, so a missing key is formatted from 0.
     */
    public static String getOrderCreateTime(JSONObject jSalesReport)
            throws Exception {
        long timeMilli = getOrderCreateTimeMilli(jSalesReport);
        if (timeMilli < 0) {
            return "";
        }

        return DateUtil.getLongDate(timeMilli);
    }

    /**
     * 订单类型:付款之前订单和付款后订单
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderType(JSONObject jSalesReport,
                                    JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }

        // Order type is judged on the original order, and the enum's name() is stored. Without an
        // original order, no "orderType" key is written.
        JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
        if(originalOrder == null){
            return ;
        }
        jSalesReport.put("orderType", OrderUtil.getOrderType(originalOrder).name());
    }

    /**
     * 退单相关信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderCloseInfo(JSONObject jSalesReport,
                                         JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }

        // The refund order's own close info is preferred. A null or empty object falls back to the
        // original order's close info.
        JSONObject closeInfo = OrderUtil.getOrderCloseInfo(jOrder);
        if (closeInfo == null || closeInfo.length() == 0) {
            JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
            closeInfo = OrderUtil.getOrderCloseInfo(originalOrder);
        }
        jSalesReport.put("closeInfo", closeInfo);
    }

    /**
     * 售后单结束相关信息(完成)
     *
     * @param jSalesReport
     * @param jOrder
     */
    public static void setOrderFinishInfo(JSONObject jSalesReport,
                                          JSONObject jOrder) {
        // All exceptions here are caught and printed, so a failed user lookup or JSON write leaves
        // finishInfo unset without stopping the rest of the report.
        try {
            if (jSalesReport == null || jOrder == null) {
                return;
            }

            // A null finish info ends the method with no key written. The fill-in below therefore
            // runs only when OrderUtil returns an empty object.
            if (OrderUtil.getOrderFinishInfo(jOrder) == null) {
                return;
            }

            JSONObject finishInfo = OrderUtil.getOrderFinishInfo(jOrder);
            // 无完成信息时以售后单最后修改人信息补全
            if (finishInfo == null || finishInfo.length() == 0) {
                finishInfo = new JSONObject();
                String modifyUserId = jOrder.optString("modifyUserId");
                String modifyTime = jOrder.optString("modifyTime");
                // The last modifier's user record supplies the login id and real name. If the
                // lookup comes back null or empty, finishInfo keeps only finishTime and
                // finishUserId.
                JSONObject userInfo = IsoneModulesEngine.userService.getUser(modifyUserId);
                finishInfo.put("finishTime", modifyTime);
                finishInfo.put("finishUserId", modifyUserId);
                if (userInfo != null && userInfo.length() > 0) {
                    finishInfo.put("finishLoginId", userInfo.optString("loginId"));
                    finishInfo.put("finishRealName", UserUtil.getRealName(userInfo));
                }
            }
            jSalesReport.put("finishInfo", finishInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 订单价格信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setPriceInfo(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        // Uses deliveryPriceByPaymentCount = false, so the delivery amount actually refunded is
        // recomputed as delivery price minus delivery discounts instead of being taken from the
        // payRecs delivery total.
        setPriceInfo(jSalesReport, jOrder, false);
    }

    /**
     * 保存各种价钱
     *
     * @param jSalesReport
     * @param jOrder
     * @param deliveryPriceByPaymentCount
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    public static void setPriceInfo(JSONObject jSalesReport, JSONObject jOrder,
                                    boolean deliveryPriceByPaymentCount) throws Exception {
        // Builds priceInfo from three sources: the payRecs totals already on the report, the
        // refund order's price fields, and, for cancellations, the original order. It must run
        // after setPayRecsInfo. Example with flag false: product 10000, delivery 500 with no
        // delivery discounts, otherDiscount 0, factorage 63, balance 10437, payoff 10500. Expense
        // is then 10500, deliveryRation 500/10500 = 0.047619, delivery factorage round(63 ×
        // 0.047619) = 3, delivery balance 497, and return product price 10437 − 497 = 9940.
        if (jSalesReport == null || jOrder == null) {
            return;
        }

        JSONObject priceInfo = null;

        // 服务费
        BigDecimal totalOrderFactorage = BigDecimal.ZERO;

        // 退款金额
        BigDecimal totalOrderBalance = BigDecimal.ZERO;

        // 该笔支付的配送的退款金额
        BigDecimal totalDeliveryRealPrice = BigDecimal.ZERO;

        // 配送服务费 ，4舍5入取整
        BigDecimal totalDeliveryFactorage = BigDecimal.ZERO;

        // 支付方式配送的退款金额
        BigDecimal deliveryWayBalance = BigDecimal.ZERO;

        // 配送费
        BigDecimal totalDeliveryPrice = BigDecimal.ZERO;

        // 商品售价
        BigDecimal totalProductPrice = BigDecimal.ZERO;

        // 该订单满足支付金额（除去该笔虚拟金额）
        BigDecimal totalOrderPayoffPrice = BigDecimal.ZERO;
        // 配送费比例
        BigDecimal deliveryRation = BigDecimal.ZERO;

        // 用户实际支付
        BigDecimal totalExpensePrice = BigDecimal.ZERO;

        // 商品退款金额
        BigDecimal totalOrderReturnProductPrice = BigDecimal.ZERO;

        // 其他优惠
        BigDecimal otherDiscountPrice = BigDecimal.ZERO;

        // 运费减免
        BigDecimal deliveryProductPreferPrice = BigDecimal.ZERO;

        // 配送分类优惠
        BigDecimal deliveryCategoryPreferPrice = BigDecimal.ZERO;

        // 手续费
        BigDecimal totalOrderSupplyPrice = BigDecimal.ZERO;

        BigDecimal totalSupplyAmount = BigDecimal.ZERO;

        // payRecsInfo is the "payRecs" object that setPayRecInfo filled. Its factorage and balance
        // totals cover only non-electronic records.
        JSONObject payRecsInfo = SalesReportHelper.getPayRecsInfo(jSalesReport);
        totalOrderFactorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.factorageAmount));
        totalOrderBalance = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.balanceAmount));
        // Supply price starts as the sum of item supplyPrice × exchangedAmount, and is replaced by
        // the payRecs supplyAmount total when that total is above zero.
        totalOrderSupplyPrice = new BigDecimal(getTotalOrderSupplyPrice(jOrder));
        totalSupplyAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.supplyAmount));
        // compareTo(...) == 1 means strictly positive. A zero or negative payRecs supply total
        // keeps the item-based sum.
        if (totalSupplyAmount.compareTo(BigDecimal.ZERO) == 1) {
            totalOrderSupplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.supplyAmount));

        }
        // This payRecs delivery total survives only when deliveryPriceByPaymentCount is true.
        // Otherwise it is overwritten below.
        totalDeliveryRealPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.deliveryAmount));

        priceInfo = new JSONObject();
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderFactorage, totalOrderFactorage.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderBalance, totalOrderBalance.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        // totalExpensePrice is read first only so that its sign can be tested. A non-negative
        // value is recomputed further down.
        totalExpensePrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jOrder, OrderRefundPriceKey.totalExpensePrice));
        totalDeliveryPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jOrder, OrderRefundPriceKey.deliveryPrice));

        // 如果是取消订单，并且配送费为0，则去原订单中找配送费
        if (StringUtils.equals(jOrder.optString("reportType"), "cancel")
                && totalDeliveryPrice.compareTo(BigDecimal.ZERO) == 0) {

            JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
            totalDeliveryPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(
                    OrderUtil.getPriceInfo(originalOrder), OrderPriceKey.totalDeliveryPrice));
            // On a cancel with no delivery price of its own, the original order's delivery price
            // is taken with its delivery discounts, read back below, and the delivery paid after
            // them is removed from the refund total, e.g. 10500 - (800 - 300) = 10000 product price.
            OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.deliveryProductPreferPrice, OrderPriceUtil.getPriceLongValue(
                    OrderUtil.getPriceInfo(originalOrder), OrderPriceKey.deliveryProductPreferPrice));
            OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.deliveryCategoryPreferPrice, OrderPriceUtil.getPriceLongValue(
                    OrderUtil.getPriceInfo(originalOrder), OrderPriceKey.deliveryCategoryPreferPrice));
            totalProductPrice = new BigDecimal(jOrder.optLong("totalRefundPrice")).subtract(totalDeliveryPrice)
                    .add(new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.deliveryProductPreferPrice)
                            + OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.deliveryCategoryPreferPrice)));
        } else {
            // For anything other than a cancel with zero delivery, the product price is the refund
            // order's whole totalRefundPrice.
            totalProductPrice = new BigDecimal(jOrder.optLong("totalRefundPrice"));
        }

        otherDiscountPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jOrder,
                OrderRefundPriceKey.otherDiscountPrice));

        // The delivery discounts are read back from priceInfo, where only the cancel branch above
        // has written them.
        deliveryProductPreferPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo,
                OrderPriceKey.deliveryProductPreferPrice));

        deliveryCategoryPreferPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo,
                OrderPriceKey.deliveryCategoryPreferPrice));

        // Example: delivery 800 with discounts 300 gives a real delivery refund of 500.
        if (!deliveryPriceByPaymentCount) {
            totalDeliveryRealPrice = totalDeliveryPrice.subtract(deliveryCategoryPreferPrice
                    .add(deliveryProductPreferPrice));
        }

        // compareTo != -1 means zero or positive. Such a value is replaced by product + real
        // delivery + otherDiscount, for example 10000 + 500 + 0 = 10500. A negative refund expense
        // is kept as read from the order.
        if (totalExpensePrice.compareTo(BigDecimal.ZERO) != -1) {
            totalExpensePrice = totalProductPrice.add(totalDeliveryRealPrice)
                    .add(otherDiscountPrice);
        }

        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryPrice, totalDeliveryPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalProductPrice, totalProductPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        // The same expense value is written as real, pay and order total.
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderRealPrice, totalExpensePrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayPrice, totalExpensePrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderPrice, totalExpensePrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.deliveryProductPreferPrice, deliveryProductPreferPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.deliveryCategoryPreferPrice, deliveryCategoryPreferPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo,OrderPriceKey.totalOrderSupplyPrice,totalOrderSupplyPrice.setScale(0,BigDecimal.ROUND_HALF_UP).longValue());
        // This runs after totalOrderPayPrice was written above, so the sum of settled refund
        // records replaces the expense value under that key.
        setTotalOrderVirtualPrice(priceInfo, jOrder); // 计算退款中虚拟金额和实际支付金额的总额

        // The report is given priceInfo before the payoff helper runs, because that helper takes
        // the report. Later writes still show because the same object is stored.
        jSalesReport.put("priceInfo", priceInfo);

        totalOrderPayoffPrice = SalesReportHelper.setTotalOrderPayoffPrice(priceInfo, jSalesReport);

        // With a zero payoff the ratio stays 0, which avoids a division by zero. Delivery
        // factorage is then 0 and delivery balance equals the real delivery refund.
        if (totalOrderPayoffPrice.compareTo(BigDecimal.ZERO) != 0) {
            deliveryRation = totalDeliveryRealPrice.divide(totalOrderPayoffPrice, 6, BigDecimal.ROUND_HALF_UP);
        }

        // The delivery share of the service fee is the total factorage times the delivery ratio,
        // rounded to a whole unit.
        totalDeliveryFactorage = totalOrderFactorage.multiply(deliveryRation).setScale(0, BigDecimal.ROUND_HALF_UP);

        deliveryWayBalance = totalDeliveryRealPrice.subtract(totalDeliveryFactorage);

        // Product refund is what remains of the refunded balance after the delivery part, net of
        // its fee, is taken out.
        totalOrderReturnProductPrice = totalOrderBalance.subtract(deliveryWayBalance);

        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryRealPrice, totalDeliveryRealPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryFactorage, totalDeliveryFactorage.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryBalance, deliveryWayBalance.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderReturnProductPrice, totalOrderReturnProductPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceDoubleValue(priceInfo, OrderPriceKey.deliveryRation, deliveryRation.doubleValue());
        // The technical service fee is set last, once every priceInfo total above is in place.
        SalesReportHelper.setTotalOrderTechnicalServiceFee(priceInfo, jSalesReport);

    }

    /**
     * 获得售后单基本属性-价格信息
     *
     * @param jSalesReport
     * @return
     */
    public static JSONObject getPriceInfo(JSONObject jSalesReport) {
        // Returns null for a null report or when no priceInfo object is stored.
        if (jSalesReport == null) {
            return null;
        }
        return jSalesReport.optJSONObject("priceInfo");
    }

    /**
     * 支付记录信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setPayRecsInfo(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        // Thin guard around setPayRecInfo. It adds only a null check on jOrder.
        if (jSalesReport == null || jOrder == null) {
            return;
        }

        setPayRecInfo(jSalesReport, jOrder);
    }

    /**
     * 售后单支付方式
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderPayType(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // A blank pay type on the refund order falls back to the original order's pay type.
        String payType = OrderUtil.getOrderPayType(jOrder);
        if(StringUtils.isBlank(payType)){
            JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
            payType = OrderUtil.getOrderPayType(originalOrder);
        }
        jSalesReport.put("payType", payType);
    }

    /**
     * 售后单支付记录信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    public static void setPayRecInfo(JSONObject jSalesReport,
                                     JSONObject jOrder) throws Exception {
        // Converts each refund record into a pay record and accumulates totals into the report's
        // "payRecs" object. Delivery, supply and delivery-factorage are summed over every kept
        // record, while factorage, balance and expense ratio are summed only over non-electronic
        // ones. Example: an electronic record for 300 and a card record with balance 10000 and
        // factorage 60 give virtualAmount 1, notVirtualAmount 1, balanceAmount 10000 and
        // factorageAmount 60.
        if (jSalesReport == null || RefundUtil.getRefundInfo(jOrder) == null) {
            return;
        }
        JSONArray jRefundArray = RefundUtil.getRefundInfo(jOrder);

        // Both counters count records, not money.
        int virtualAmount = 0; // 虚拟支付计数器
        int notVirtualAmount = 0; // 非虚拟支付计数器

        JSONArray newPayRecArray = new JSONArray();

        BigDecimal totalFactorage = BigDecimal.ZERO; // 手续费总和
        BigDecimal totalBalanceAmount = BigDecimal.ZERO; // 退款总和
        BigDecimal totalExpenseRation = BigDecimal.ZERO; // 手续费比例之和
        BigDecimal totalDeliveryAmount = BigDecimal.ZERO; // 总和配送
        BigDecimal totalSupplyAmount = BigDecimal.ZERO; // 总和手续费
        BigDecimal totalFactorageDeliveryAmount = BigDecimal.ZERO; // 配送手续费

        BigDecimal factorage = BigDecimal.ZERO; // 手续费
        BigDecimal expenseRation = BigDecimal.ZERO; // 手续费比例
        BigDecimal balanceAmount = BigDecimal.ZERO; // 退款
        BigDecimal deliveryAmount = BigDecimal.ZERO; // 订单填写的物流费用
        BigDecimal supplyAmount = BigDecimal.ZERO; // 手续费
        BigDecimal factorageDeliveryAmount = BigDecimal.ZERO; // 配送手续费

        for (int i = 0; i < jRefundArray.length(); i++) {
            JSONObject jRefundInfo = jRefundArray.optJSONObject(i);
            if (jRefundInfo == null) {
                continue;
            }
            // Records whose refundInterfaceId is "payi_11" produce no pay record and add to no
            // total. setTotalOrderVirtualPrice tests refundWayId for the same value instead.
            if(StringUtils.equals(jRefundInfo.optString("refundInterfaceId"), "payi_11")){
                continue;
            }
            // Payment lookup uses the refund order's merchantId, and the creator name uses its
            // createUserId.
            JSONObject jPayRecInfo = getPayInfo(jRefundInfo, jOrder.optString("merchantId"), jOrder.optString("createUserId"));

            // A record whose payment cannot be resolved is left out of both the pay-record array
            // and all the totals.
            if (jPayRecInfo == null || jPayRecInfo.length() == 0) {
                continue;
            }
            // 手续费率置0
            jPayRecInfo.put("poundage", 0);

            // These helpers modify jPayRecInfo, and setPayDetails also receives the report, before
            // the record is appended.
            SalesReportHelper.setPayDetails(jSalesReport, jPayRecInfo);
            SalesReportHelper.setCards(jPayRecInfo);
            SalesReportHelper.setReportPayRecId(jOrder, jPayRecInfo);
            newPayRecArray.put(jPayRecInfo);

            // 配送
            deliveryAmount = new BigDecimal(OrderPriceUtil
                    .getPriceLongValue(jPayRecInfo, OrderPayPriceKey.deliveryAmount));
            totalDeliveryAmount = totalDeliveryAmount.add(deliveryAmount);

            // 手续费
            supplyAmount = new BigDecimal(OrderPriceUtil
                    .getPriceLongValue(jPayRecInfo, OrderPayPriceKey.supplyAmount));
            totalSupplyAmount = totalSupplyAmount.add(supplyAmount);

            //手续费（配送）
            factorageDeliveryAmount = new BigDecimal(OrderPriceUtil
                    .getPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageDeliveryAmount));
            totalFactorageDeliveryAmount = totalFactorageDeliveryAmount.add(factorageDeliveryAmount);


            String payInterfaceId = jPayRecInfo.optString("payInterfaceId");
            // Electronic-money records are counted, but their factorage, balance and expense ratio
            // are not summed.
            if (SalesReportHelper.isElectronicMoney(payInterfaceId)) {
                virtualAmount++;
            } else {
                factorage = new BigDecimal(OrderPriceUtil
                        .getPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageAmount));
                balanceAmount = new BigDecimal(OrderPriceUtil
                        .getPriceLongValue(jPayRecInfo, OrderPayPriceKey.balanceAmount));
                // Ratios are rounded to six places and added up rather than averaged. Two records
                // at 0.006 give 0.012.
                expenseRation = new BigDecimal(OrderPriceUtil
                        .getPriceDoubleValue(jPayRecInfo, OrderPayPriceKey.expenseRation))
                        .setScale(6, BigDecimal.ROUND_HALF_UP);

                totalFactorage = totalFactorage.add(factorage);
                totalBalanceAmount = totalBalanceAmount.add(balanceAmount);
                totalExpenseRation = totalExpenseRation.add(expenseRation);
                notVirtualAmount++;
            }
        }

        // The record counts are stored on the report, next to the "payRecs" data.
        jSalesReport.put("virtualAmount", virtualAmount);
        jSalesReport.put("notVirtualAmount", notVirtualAmount);
        OrderUtil.setPayRecArrayInfo(jSalesReport, newPayRecArray);
        // "payRecs" is read back after setPayRecArrayInfo so that the totals land in the same
        // object the array was stored under.
        JSONObject jPayRecs = jSalesReport.optJSONObject("payRecs");
        // Every summand came from a long, so the half-up rounding to scale 0 leaves these totals
        // unchanged.
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.factorageAmount, totalFactorage.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.balanceAmount, totalBalanceAmount.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.deliveryAmount, totalDeliveryAmount.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.supplyAmount, totalSupplyAmount.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.factorageDeliveryAmount, totalFactorageDeliveryAmount.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceDoubleValue(jPayRecs, OrderPayPriceKey.expenseRation, totalExpenseRation.doubleValue());

    }

    /**
     * 生成支付记录信息
     *
     * @param jRefundInfo
     * @param merchantId
     * @param userId
     * @return
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    private static JSONObject getPayInfo(JSONObject jRefundInfo,
                                         String merchantId, String userId) throws Exception {
        // Builds a pay record for one refund record. The money type is the default for
        // "head_merchant", the paid amount is factRefundPrice, and the time is refundOrderTime.
        // Returns null when no payment can be resolved. lowerLimit and expenseRation are copied
        // onto the payment only when the refund record has non-blank values.
        if (jRefundInfo == null) {
            return null;
        }

        String targetMoneyTypeId = "";
        String targetMoneyTypeName = "";
        String creatorRealName = "";
        String refundOrderTime = "";
        String state = ""; // 支付状态
        long factRefundPrice = 0; // 实际退款
        BigDecimal lowerLimit = BigDecimal.ZERO; // 满多少金额可用
        BigDecimal expenseRation = BigDecimal.ZERO; // 手续费率

        JSONObject moneyTypes = PriceUtil
                .getDefaultMoneyType("head_merchant");
        targetMoneyTypeName = moneyTypes.optString("code");
        targetMoneyTypeId = moneyTypes.optString("id");
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        creatorRealName = UserUtil.getRealName(jUser);
        refundOrderTime = jRefundInfo.optString("refundOrderTime");
        // factRefundPrice defaults to 0 when the refund record lacks it.
        factRefundPrice = jRefundInfo.optLong("factRefundPrice");
        state = jRefundInfo.optString("state");
        // A null result here makes setPayRecInfo skip the whole refund record.
        JSONObject jPayment = getPayment(jRefundInfo, merchantId);
        if (jPayment == null || jPayment.length() == 0) {
            return null;
        }
        if (StringUtils.isNotBlank(jRefundInfo.optString("lowerLimit"))) {
            lowerLimit = new BigDecimal(OrderPriceUtil
                    .getPriceLongValue(jRefundInfo, OrderPayPriceKey.lowerLimit));

            OrderPriceUtil.setPriceLongValue(jPayment, OrderPayPriceKey.lowerLimit,
                    lowerLimit.longValue());

        }
        if (StringUtils.isNotBlank(jRefundInfo.optString("expenseRation"))) {

            // The ratio is rounded half-up to six places before it is copied, for example
            // 0.0060004 → 0.006.
            expenseRation = new BigDecimal(OrderPriceUtil
                    .getPriceDoubleValue(jRefundInfo, OrderPayPriceKey.expenseRation))
                    .setScale(6, BigDecimal.ROUND_HALF_UP);
            OrderPriceUtil.setPriceDoubleValue(jPayment, OrderPayPriceKey.expenseRation,
                    expenseRation.doubleValue());
        }
        if (StringUtils.isNotBlank(jRefundInfo.optString("id"))) {
            String refundId = jRefundInfo.optString("id");
            // An id containing "_" keeps only its second underscore-separated segment. "r_123"
            // gives "123", and "a_456_7" gives "456". An id without "_" is used whole.
            refundId = refundId.indexOf("_") > -1 ? refundId.split("_")[1] : refundId;
            jPayment.put("payRecId", refundId);
        }
        if (StringUtils.isNotBlank(jRefundInfo.optString("bankAccount"))) {
            jPayment.put("cardIds", jRefundInfo.optString("bankAccount"));
        }
        // The description text is the creator's real name followed by a fixed suffix.
        JSONObject payInfo = SalesReportHelper.buildOrderPaidPayRecInfo(jPayment,
                factRefundPrice, targetMoneyTypeId, targetMoneyTypeName, userId, state, creatorRealName + "后台下单支付",
                refundOrderTime);
        // payTime is set to the refund time string after the build, so it holds whatever
        // buildOrderPaidPayRecInfo put there.
        payInfo.put("payTime", refundOrderTime + "");
        SalesReportHelper.decorateOrderTicketPayRecInfo(payInfo, jRefundInfo);
        return payInfo;
    }

    /**
     * 获得商家的使用的支付接口
     *
     * @param jRefundInfo
     * @param merchantId
     * @return
     * @throws Exception
     */
    private static JSONObject getPayment(JSONObject jRefundInfo,
                                         String merchantId) throws Exception {
        // A blank refundWayId returns null even when a paymentId is present. A payment found by
        // paymentId wins; otherwise the merchant's payments are searched by refundWayId.
        if (jRefundInfo == null
                || StringUtils.isBlank(jRefundInfo.optString("refundWayId"))) {
            return null;
        }
        JSONObject jPayment = null;

        if (StringUtils.isNotBlank(jRefundInfo.optString("paymentId"))) {

            jPayment = IsoneModulesEngine.merchantPaymentService
                    .getMerchantPayment(jRefundInfo.optString("paymentId"));
        }

        if (jPayment == null) {
            jPayment = getPaymentByMid(jRefundInfo, merchantId);
        }
        return jPayment;
    }

    /**
     * 获得商家的使用的支付接口
     *
     * @param jRefundInfo
     * @param merchantId
     * @return
     * @throws Exception
     */
    private static JSONObject getPaymentByMid(JSONObject jRefundInfo, String merchantId) throws Exception {
        // Returns the first merchant payment whose payInterfaceId equals the refund record's
        // refundWayId. Payments that are null or have a blank payInterfaceId are ignored.
        if (jRefundInfo == null || StringUtils.isBlank(merchantId)) {
            return null;
        }

        List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(merchantId);
        JSONObject jPayment = null;
        String payInterfaceId = jRefundInfo.optString("refundWayId");
        for (JSONObject payment : payments) {
            if (payment != null
                    && StringUtils.isNotBlank(payment.optString("payInterfaceId"))) {
                if (StringUtils.equals(payment.optString("payInterfaceId"), payInterfaceId)) {
                    jPayment = payment;
                    return jPayment;
                }
            }
        }

        // Reached only when no merchant payment matched. In that case a minimal payment is built
        // from the pay interface definition, or null is returned when that interface is unknown or
        // empty.
        if (jPayment == null) {
            JSONObject payInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);

            if (payInterface == null || payInterface.length() == 0) {
                return jPayment;
            }
            jPayment = new JSONObject();
            jPayment.put("paymentName", payInterface.optString("payInterfaceName"));
            jPayment.put("payInterfaceName", payInterface.optString("payInterfaceName"));
            jPayment.put("merchantId", merchantId);
            jPayment.put("payInterfaceId", payInterfaceId);
        }
        return jPayment;
    }

    /**
     * 获得拆分售后单总支付个数
     *
     * @param jSalesReport
     * @return
     */
    public static int getPayOnLineAmount(JSONObject jSalesReport) {
        // Reads "isPayOnLineAmount" from the report. Gives 0 when the report is null or the key is
        // missing.
        if (jSalesReport == null) {
            return 0;
        }
        return jSalesReport.optInt("isPayOnLineAmount");
    }

    /**
     * 获得配送费用对应配送方式ID
     *
     * @param jDeliveryInfo
     * @return
     */
    public static String getDeliveryWayId(JSONObject jDeliveryInfo) {
        // Returns null only for a null delivery object, and "" when it has no deliveryWayId.
        if (jDeliveryInfo == null) {
            return null;
        }
        return jDeliveryInfo.optString("deliveryWayId");
    }

    /**
     * 实际退款中虚拟金额、实际支付金额的总额 返回整数
     *
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    public static void setTotalOrderVirtualPrice(JSONObject jPriceInfo, JSONObject jOrder)
            throws Exception {
        // Sums the settled refund records, those with state "1" compared case-insensitively, by
        // refundWayId into three buckets. Example: electronic 300, "payi_11" 100 and card 10000
        // give virtual 300, not-virtual 10000, pay 10300 and integralGive 100. Unlike
        // setPayRecInfo, it does not drop records whose payment cannot be resolved.
        if (jPriceInfo == null || jOrder == null) {
            return;
        }

        // Relies on a non-null refund array, which createSalesReport checks before any setter
        // runs.
        JSONArray refundInfos = RefundUtil.getRefundInfo(jOrder);

        BigDecimal totalOrderPayPrice     = BigDecimal.ZERO;        // 实际支付金额
        BigDecimal totalOrderVirtualPrice = BigDecimal.ZERO;        // 虚拟金额总额
        BigDecimal totalOrderNotVirtualPrice = BigDecimal.ZERO;     // 实际退款总额
        BigDecimal factRefundPrice = BigDecimal.ZERO;
        BigDecimal integralGivePrice = BigDecimal.ZERO;             // 积分赠送金额

        for (int i = 0; i < refundInfos.length(); i++) {
            JSONObject refundInfo = refundInfos.optJSONObject(i);
            if (refundInfo == null) {
                continue;
            }

            String state = refundInfo.optString("state");
            // Records in any other state add nothing to any of the four totals.
            if (StringUtils.equalsIgnoreCase(state, "1")) { // 状态为已支付的金额

                factRefundPrice = new BigDecimal(refundInfo.optLong("factRefundPrice"));

                // 按退款方式分类累加
                String payInterfaceId = refundInfo.optString("refundWayId");
                if (SalesReportHelper.isElectronicMoney(payInterfaceId)) {
                    // "payi_11" records are summed on their own and left out of
                    // totalOrderPayPrice.
                    if(StringUtils.equals(payInterfaceId, "payi_11")){
                        integralGivePrice = integralGivePrice.add(factRefundPrice);
                    }else{
                        totalOrderVirtualPrice = totalOrderVirtualPrice.add(factRefundPrice);
                    }
                } else {
                    totalOrderNotVirtualPrice = totalOrderNotVirtualPrice
                            .add(factRefundPrice);
                }
            }
        }

        // 虚拟金额与实际退款之和
        totalOrderPayPrice = totalOrderVirtualPrice.add(totalOrderNotVirtualPrice);

        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderVirtualPrice, totalOrderVirtualPrice.setScale(0, BigDecimal.ROUND_HALF_UP)
                .longValue());

        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNotVirtualPrice, totalOrderNotVirtualPrice.setScale(0, BigDecimal.ROUND_HALF_UP)
                .longValue());

        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice.setScale(0,
                BigDecimal.ROUND_HALF_UP).longValue());

        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.integralGivePrice, integralGivePrice.setScale(0,
                BigDecimal.ROUND_HALF_UP).longValue());
    }

    /**
     * Marks the report's pay state as p303 when refundStatus is "1", and its approval state as
     * a102 when approveState is "1", with the refund order's creator as operator. optString never
     * returns null, so the equals calls are safe on missing keys.
     */
    public static void setStates(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }

        String operator = jOrder.optString("createUserId");

        String refundStatus = jOrder.optString("refundStatus");
        String approveState = jOrder.optString("approveState");

        if (refundStatus.equals("1")) {
            //付款已处理 -- 售后单支付状态
            OrderUtil.updateStateValue(jSalesReport, OrderStateType.payState,
                    OrderState.p303, operator);
        }

        if (approveState.equals("1")) {
            //订单 核准中   -- 审批状态
            OrderUtil.updateStateValue(jSalesReport, OrderStateType.approvalState,
                    OrderState.a102, operator);
        }

        // The states are read back only after both updates, so "states" reflects whichever of them
        // applied.
        jSalesReport.put("states", OrderUtil.getStates(jSalesReport));
    }

    /**
     * 发货单发票信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setInvoiceInfo(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // Invoice info comes from the refund order, with no fallback to the original order.
        jSalesReport.put("invoiceInfo", OrderUtil.getInvoiceInfo(jOrder));
    }

    /**
     * 设置售后单描述信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderDescription(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // "description" is the refund order's remark, or "" when it has none.
        jSalesReport.put("description", jOrder.optString("remark"));
    }

    /**
     * 设置配送扩展信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setDeliveryInfoExt(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // A non-blank remark is also written into the delivery extension object as "description".
        // The extension is then fetched again for storing.
        JSONObject deliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOrder);
        if (StringUtils.isNotBlank(jOrder.optString("remark"))) {
            deliveryInfoExt.put("description", jOrder.optString("remark"));
        }
        jSalesReport.put("deliveryInfoExt", OrderUtil.getDeliveryInfoExt(jOrder));
    }

    /**
     * 设置自提点信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setDeliveryPointInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // Delivery point info is taken from the original order.
        JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
        jSalesReport.put("deliveryPoint", OrderUtil.getDeliveryPointInfo(originalOrder));
        // isDeliveryPoint is "1" only when the original order has a delivery point.
        if (originalOrder != null && OrderUtil.getDeliveryPointInfo(originalOrder).length() > 0) {
            jSalesReport.put("isDeliveryPoint", "1");
        }
    }

    /**
     * 售后单备注信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setRemarks(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        // Remarks come from the refund order itself.
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        jSalesReport.put("remarks", OrderUtil.getRemarks(jOrder));
    }


    /**
     * 设置售后单物流信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setLogisticsInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        // Logistics come from the linked return order. Nothing is written when returnOrderId is
        // blank. Otherwise the report gets either an object with carrier name, tracking number and
        // the refund creator as last modifier, or "" when the return order has no return delivery
        // info.
        JSONObject logisticsInfo = null;

        if (jSalesReport == null || jOrder == null) {
            return;
        }
        if (StringUtils.isBlank(jOrder.optString("returnOrderId"))) {
            return;
        }
        String orderId = jOrder.optString("returnOrderId");
        JSONObject returnOrder = IsoneOrderEngine.afterService.getOrder(orderId);
        JSONObject returnDeliveryInfo = returnOrder.optJSONObject("returnDeliveryInfo");
        logisticsInfo = new JSONObject();
        if (returnDeliveryInfo != null && returnDeliveryInfo.length() > 0) {
            logisticsInfo.put("delMerchantName", returnDeliveryInfo.optString("deliveryName"));
            logisticsInfo.put("billNo", returnDeliveryInfo.optString("deliveryNo"));
            logisticsInfo.put("lastModifyUserId", jOrder.optString("createUserId"));
            jSalesReport.put("logisticsInfo", logisticsInfo);
        } else {
            // Here "logisticsInfo" is an empty string rather than an object, so readers must
            // handle both types.
            jSalesReport.put("logisticsInfo", "");
        }
        return;
    }

    /**
     * 订单商品信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    public static void setOrderItems(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        // Delegates to setOrderItemsPriceInfo, which needs setPriceInfo to have filled priceInfo
        // first.
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // 拆分售后单商品价格信息
        setOrderItemsPriceInfo(jSalesReport, jOrder);
    }

    /**
     * 拆分售后单中商品单价和总价
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    public static void setOrderItemsPriceInfo(JSONObject jSalesReport, JSONObject jOrder)
            throws Exception {
        // Rebuilds the report's items from the refund order's items, after
        // SalesReportHelper.getItemsWithNoCombine. Each item gets refund prices, supply and
        // supplementary amounts, and shares of delivery and fees. The shares are split by each
        // item's refund total over the order's real price, read from priceInfo. Order-level
        // supply, supplementary and brokerage totals are written back into priceInfo, and the item
        // list is replaced.
        JSONArray items = OrderUtil.getItems(jOrder);

        @SuppressWarnings("unchecked")
        List<JSONObject> itemList = SalesReportHelper.getItemsWithNoCombine(Util.toJSONObjectList(items));

        // 拆分售后单信息
        if (jSalesReport == null || jSalesReport.length() == 0
                || itemList == null || itemList.size() == 0) {
            // An empty report or an empty item list returns before anything is written, so
            // priceInfo keeps the values setPriceInfo gave it.
            return;
        }
        items = Util.toJSONArray(itemList);


        JSONObject priceInfo = OrderUtil.getPriceInfo(jSalesReport);

        // 订单实际支付
        BigDecimal totalOrderRealPrice = BigDecimal.ZERO;
        // 配送费比例
        BigDecimal deliveryRation = BigDecimal.ZERO;
        // 总服务费
        BigDecimal totalOrderFactorage = BigDecimal.ZERO;
        // 总配送服务费
        BigDecimal totalOrderFactorageDeliveryPrice = BigDecimal.ZERO;
        // 商品均价比例之和
        BigDecimal productAverageCount = BigDecimal.ZERO;
        // 总补差
        BigDecimal totalOrderSupplementaryPrice = BigDecimal.ZERO;

        // 订单实际配送费
        BigDecimal totalDeliveryRealPrice = BigDecimal.ZERO;

        //总手续费
        BigDecimal totalOrderSupplyPrice = BigDecimal.ZERO;

        //总佣金
        BigDecimal totalBrokeragePrice = BigDecimal.ZERO;

        //实际退款
        BigDecimal totalRefundPrice = BigDecimal.ZERO;

        //商品售价
        BigDecimal totalPrice = BigDecimal.ZERO;

        BigDecimal refundPrice = BigDecimal.ZERO; // 单件退款
        BigDecimal totalFactorage = BigDecimal.ZERO; // 服务费
        BigDecimal totalFactorageDeliveryPrice = BigDecimal.ZERO; // 配送服务费

        BigDecimal totalFactorageCount = BigDecimal.ZERO; // 服务费之和
        BigDecimal totalFactorageDeliveryPriceCount = BigDecimal.ZERO;

        BigDecimal supplementaryPrice = BigDecimal.ZERO; // 补差
        BigDecimal totalSupplementaryPrice = BigDecimal.ZERO; // 总补差

        BigDecimal supplyPrice = BigDecimal.ZERO; // 手续费
        BigDecimal totalSupplyPrice = BigDecimal.ZERO; // 总手续费
        BigDecimal productAverage  = BigDecimal.ZERO;

        BigDecimal deliveryPrice = BigDecimal.ZERO;
        BigDecimal totalDeliveryPrice= BigDecimal.ZERO;
        BigDecimal totalDeliveryPriceCount= BigDecimal.ZERO;

        BigDecimal brokerageProportion       = BigDecimal.ZERO;  //商品佣金比例
        int exchangedAmount            = 0;           //换货商品数量
        // These order totals come from priceInfo written by setPriceInfo. Read in any other order,
        // they would all be 0.
        totalOrderRealPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderRealPrice));
        totalOrderFactorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderFactorage));
        totalDeliveryRealPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryRealPrice));
        totalOrderFactorageDeliveryPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryFactorage));

        // The ratio is rounded to six places here and written back to priceInfo in that form at
        // the end.
        deliveryRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(priceInfo, OrderPriceKey.deliveryRation)).setScale(6, BigDecimal.ROUND_HALF_UP);

        // payAmountMap starts null and is threaded through setOrderItemsPayRecInfo, with each call
        // receiving the map the previous call returned.
        Map<String, JSONObject> payAmountMap = null;
        boolean lastItem = false;
        JSONArray newItems = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            // For refundType "reason" or "change" the loop ends on its first pass, so no item is
            // built. The report's items become an empty array, while the order-level totals are
            // still written with zero sums.
            String refundType = jOrder.optString("refundType");
            if (refundType.equals("reason")) {
                //换货申请
                break;
            }
            if (refundType.equals("change")) {
                //发起换货
                break;
            }
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.length() != 0) {
                // The item is copied by re-parsing its JSON text, so writes to newItem and its
                // priceInfo leave the refund order's item objects unchanged.
                JSONObject newItem = new JSONObject(item.toString());

                String newItemId  = newItem.optString("itemId");
                JSONObject itemPriceInfo = OrderItemUtil.getItemPriceInfo(newItem);

                supplyPrice    = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo,OrderItemPriceKey.supplyPrice));
                totalRefundPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo,OrderItemPriceKey.totalRefundPrice));
                exchangedAmount = newItem.optInt("exchangedAmount");

                refundPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo,OrderItemPriceKey.refundPrice));
                // An item without a stored refund total uses unit refund × exchanged quantity, for
                // example 2500 × 3 = 7500.
                if(totalRefundPrice.compareTo(BigDecimal.ZERO) == 0){
                    totalRefundPrice = refundPrice.multiply(new BigDecimal(exchangedAmount));
                }

                // The refund total is also written as totalPrice, which is read back below as the
                // basis of this item's share.
                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalPrice, totalRefundPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalRefundPrice, totalRefundPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                supplementaryPrice = new BigDecimal(SalesReportHelper
                        .getOriginalItemSupplementaryPrice(jSalesReport, newItemId));

                // Supplementary price is per unit from the original item, multiplied by the
                // exchanged quantity.
                totalSupplementaryPrice = supplementaryPrice.multiply(new BigDecimal(exchangedAmount));

                totalOrderSupplementaryPrice = totalOrderSupplementaryPrice.add(totalSupplementaryPrice);

                totalSupplyPrice = supplyPrice.multiply(new BigDecimal(exchangedAmount));

                totalOrderSupplyPrice = totalOrderSupplyPrice.add(totalSupplyPrice);

                totalPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalPrice));//售价
                // The share is computed for every index but the last, for example 7500 / 10500 =
                // 0.714286. At the last index lastItem is set and productAverage keeps the value
                // from the previous item. When the order's real price is zero, the share is left
                // as it was, starting from 0.
                if (i != items.length() - 1) {
                    if (totalOrderRealPrice.compareTo(BigDecimal.ZERO) != 0) {
                        productAverage = totalPrice.divide(totalOrderRealPrice, 6, BigDecimal.ROUND_HALF_UP);
                    }
                } else {
                    lastItem = true;
                }

                // Each getAveragePrice call gets the order total, this item's share, the amount
                // handed out so far and the last-item flag. Its result is added to the matching
                // running sum before the next item.
                totalDeliveryPrice = SalesReportHelper.getAveragePrice(totalDeliveryRealPrice, productAverage, totalDeliveryPriceCount, lastItem);
                totalDeliveryPriceCount = totalDeliveryPriceCount.add(totalDeliveryPrice);

                totalFactorage = SalesReportHelper.getAveragePrice(totalOrderFactorage, productAverage, totalFactorageCount, lastItem);
                totalFactorageCount = totalFactorageCount.add(totalFactorage);

                totalFactorageDeliveryPrice = SalesReportHelper.getAveragePrice(totalOrderFactorageDeliveryPrice, productAverage, totalFactorageDeliveryPriceCount, lastItem);
                totalFactorageDeliveryPriceCount = totalFactorageDeliveryPriceCount.add(totalFactorageDeliveryPrice);

                // unitPrice is the per-unit refund, not the original selling price.
                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.unitPrice,
                        refundPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.factorage,
                        totalFactorage.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplementaryPrice,
                        supplementaryPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplementaryPrice,
                        totalSupplementaryPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplyPrice,
                        supplyPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplyPrice,
                        totalSupplyPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalDeliveryPrice,
                        totalDeliveryPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalFactorageDeliveryPrice,
                        totalFactorageDeliveryPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());

                // amount is the exchanged quantity, written both into priceInfo here and onto the
                // item below.
                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.amount, exchangedAmount);

                // The pay-record split for this item receives the delivery ratio, its share and
                // the last-item flag, plus the map carried over from the previous item.
                payAmountMap = SalesReportHelper.setOrderItemsPayRecInfo(newItem, jSalesReport, deliveryRation.doubleValue(), productAverage.doubleValue(), lastItem, payAmountMap);

                // 计算每个商品虚拟金额和实际金额总额
                SalesReportHelper.setOrderItemsVirtualPrice(itemPriceInfo, SalesReportHelper.getPayRecArrayInfo(newItem));

                // 计算每个商品实际退款
                SalesReportHelper.setOrderItemsTotalBalance(itemPriceInfo);

                //计算商品佣金
                JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
                // The brokerage proportion comes from the original order's brokerage settings
                // applied to the item. The item's total brokerage is then added to the order sum.
                JSONObject jOrderBrokerage = OrderUtil.getOrderBrokerage(originalOrder);
                brokerageProportion = new BigDecimal(OrderItemUtil.getItemBrokerageProportion(item,jOrderBrokerage));//商品佣金比例取买家下单时的比例
                OrderPriceUtil.setPriceDoubleValue(itemPriceInfo, OrderItemPriceKey.brokerageProportion, brokerageProportion.doubleValue());
                totalBrokeragePrice = totalBrokeragePrice.add(new BigDecimal(SalesReportHelper.setOrderItemsTotalBrokerage(itemPriceInfo)));
                // productAverage is stored as a BigDecimal value inside the item's priceInfo.
                itemPriceInfo.put("productAverage",productAverage);
                productAverageCount = productAverageCount.add(productAverage);
                newItem.put("priceInfo",itemPriceInfo);
                newItem.put("amount",exchangedAmount);
                newItems.put(newItem);
            }
        }
        // This item-based supply total replaces the totalOrderSupplyPrice that setPriceInfo wrote.
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplyPrice,
                totalOrderSupplyPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplementaryPrice,
                totalOrderSupplementaryPrice.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalBrokeragePrice,
                totalBrokeragePrice.setScale(0,BigDecimal.ROUND_HALF_UP).longValue());
        OrderPriceUtil.setPriceDoubleValue(priceInfo, OrderPriceKey.deliveryRation, deliveryRation.doubleValue());
        // 计算本次售后单的实际应退金额totalReturnRealPrice = totalRefundPrice + totalSupplementaryPrice
        SalesReportHelper.setTotalOrderReturnRealPrice(priceInfo);

        // The processed copies replace the report's item list.
        OrderUtil.setItemsInfo(jSalesReport, newItems);
    }

    /**
     * 设置支付记录的数据追踪符号和拆分商品的价格的数据追踪符号
     *
     * @param salesReports
     */
    private static void setPayRecsWithItemsPriceSymbol(List<JSONObject> salesReports) {
        // Passes every report and each of its non-empty items to setAllPriceSymbol. An exception
        // is printed and not rethrown, which ends the remaining iterations, but createSalesReport
        // still stores the list.
        if (salesReports != null && salesReports.size() == 0) {
            return;
        }
        try {
            for (int i = 0; i < salesReports.size(); i++) {
                JSONObject subSalesReport = salesReports.get(i);
                setAllPriceSymbol(subSalesReport);
                JSONArray items = OrderUtil.getItems(subSalesReport);
                if (items == null || items.length() == 0) {
                    continue;
                }
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    if (item == null || item.length() <= 0) {
                        continue;
                    }
                    setAllPriceSymbol(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 为支付记录信息和价格信息设置负数符号
     *
     * @param jSalesReport
     */
    private static void setAllPriceSymbol(JSONObject jSalesReport) {
        // Hands the pay-record info and the price info of one report or item to
        // SalesReportHelper.setPriceSymbol with symbol "-1". The listed state, time and id keys
        // are passed as exclusions. Errors are printed and swallowed.
        if (jSalesReport == null || jSalesReport.length() == 0) {
            return;
        }
        String symbol = "-1";
        try {

            JSONObject jPayRecsInfo = OrderUtil.getPayRecsInfo(jSalesReport);

            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jSalesReport);
            // The excluded keys are passed as one comma-separated string.
            String excludeKey = "state,createTime,payTime,payRecId";

            if (jPayRecsInfo != null && jPayRecsInfo.length() > 0) {
                SalesReportHelper.setPriceSymbol(jPayRecsInfo, symbol, excludeKey);

            }
            if (jPriceInfo != null && jPriceInfo.length() > 0) {
                SalesReportHelper.setPriceSymbol(jPriceInfo, symbol, excludeKey);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得订单总手续费
     *
     * @param jOrder
     * @return
     */
    private static long getTotalOrderSupplyPrice(JSONObject jOrder) {
        // Sums supplyPrice × exchangedAmount over the refund order's items, flattened by
        // getItemsWithNoCombine, for example 200 × 2 + 50 × 1 = 450. Returns 0 without an order or
        // items. On an exception the partial sum gathered so far is returned.
        BigDecimal totalOrderSupplyPrice = BigDecimal.ZERO;
        try {
            if (jOrder == null || OrderUtil.getItems(jOrder) == null) {
                return totalOrderSupplyPrice.longValue();
            }
            JSONArray items = OrderUtil.getItems(jOrder);

            @SuppressWarnings("unchecked")
            List<JSONObject> itemList = SalesReportHelper.getItemsWithNoCombine(Util.toJSONObjectList(items));
            BigDecimal  totalSupplyPrice = BigDecimal.ZERO;
            for (int i = 0; i < itemList.size(); i++) {
                JSONObject item = itemList.get(i);
                if (item == null || item.length() == 0) {
                    continue;
                }
                JSONObject itemPriceInfo = OrderItemUtil.getItemPriceInfo(item);


                totalSupplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo,OrderItemPriceKey.supplyPrice)).multiply(new BigDecimal(item.optInt("exchangedAmount")));

                totalOrderSupplyPrice = totalOrderSupplyPrice.add(totalSupplyPrice);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return totalOrderSupplyPrice.longValue();
    }
}
