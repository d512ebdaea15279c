/*
 * Builds a sales-report JSON object for an after-sales refund order. createSalesReport takes the
 * order held in the inherited SalesReport state, runs a fixed chain of static setters that each
 * copy or derive one section, and stores the result with setSalesReport. Many sections come from
 * the refund itself but fall back to the original order, fetched through SalesReportHelper, when
 * the refund lacks them. The money sections depend on call order: setPayRecsInfo builds the
 * payRecs totals from the refund records, setPriceInfo reads those totals to derive delivery and
 * product amounts, and setOrderItemsPriceInfo reads priceInfo to spread delivery cost and fees
 * across items. Amounts are worked in BigDecimal and written back as longs rounded half-even to
 * scale 0, while fee ratios keep four decimals.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.ISalesReportProcessor;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.order.OrderAddHelper;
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
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves both as the ISalesReportProcessor that assembles one report and as a set of public static
 * setters and getters that each handle one section of a report JSON; most setters return without
 * change when the report or the order is null.
 */
public class RefundOrderProcessor extends SalesReport implements ISalesReportProcessor {

    /**
     * The setters must run in this order: payment records first, then prices, then items, because
     * each money step reads what the previous one wrote into jSalesReport. setIncludeItems runs
     * after the items have been stored. When getOrder() is null the method returns before
     * setSalesReport, so no report is stored.
     */
    @Override
    public void createSalesReport() throws Exception {
        if (getOrder() == null) {
            return;
        }
        JSONObject jOrder = getOrder();
        // A fresh report object is built on each call, so sections from an earlier run never carry
        // over.
        JSONObject jSalesReport = new JSONObject();

		/* 订单ID */
        RefundOrderProcessor.setOrderId(jSalesReport, jOrder);
        /* 订单号 */
        RefundOrderProcessor.setOrderAliasCode(jSalesReport, jOrder);
		/* 供应商信息 */
        RefundOrderProcessor.setSellerInfo(jSalesReport, jOrder);
		/* 订单时间 */
        RefundOrderProcessor.setOrderCreateTime(jSalesReport, jOrder);
		/* 订单类型 */
        RefundOrderProcessor.setOrderType(jSalesReport, jOrder);
		/* 订单渠道id */
        RefundOrderProcessor.setOrderChannelInfo(jSalesReport, jOrder);
		/* 配送信息 */
        RefundOrderProcessor.setDeliveryInfo(jSalesReport, jOrder);
        /* 付款类型 */
        RefundOrderProcessor.setOrderPayType(jSalesReport, jOrder);
		/* 订单完成信息 */
        RefundOrderProcessor.setOrderFinishInfo(jSalesReport, jOrder);
		/* 订单关闭信息 */
        RefundOrderProcessor.setOrderCloseInfo(jSalesReport, jOrder);
		/* 支付 信息 */
        RefundOrderProcessor.setPayRecsInfo(jSalesReport, jOrder);
		/* 金额信息 */
        RefundOrderProcessor.setPriceInfo(jSalesReport, jOrder);
		/* 商品项 信息*/
        RefundOrderProcessor.setOrderItems(jSalesReport, jOrder);
		/* 订单状态 */
        RefundOrderProcessor.setStates(jSalesReport, jOrder);
		/* 发票信息 */
        RefundOrderProcessor.setInvoiceInfo(jSalesReport, jOrder);
		/* 备注信息 */
        RefundOrderProcessor.setOrderDescription(jSalesReport, jOrder);
		/* 配送信息的详细信息 */
        RefundOrderProcessor.setDeliveryInfoExt(jSalesReport, jOrder);
		/* 自提点 */
        RefundOrderProcessor.setDeliveryPointInfo(jSalesReport, jOrder);
		/* 售后订单包含的商品项 */
        SalesReportHelper.setIncludeItems(jSalesReport);
        // createTime is the moment the report was built, in epoch milliseconds stored as a string,
        // not the order's creation time; reportType is copied from the order and is an empty
        // string when the order has none.
        jSalesReport.put("createTime", String.valueOf(System.currentTimeMillis()));
        jSalesReport.put("reportType", jOrder.optString("reportType"));
        // The report is stored only after every section is written, so a setter that throws leaves
        // no partial report stored.
        this.setSalesReport(jSalesReport);
    }

    /**
     * 订单ID
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderId(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        // orderId is the refund order's own id, or an empty string when the order has no id.
        jSalesReport.put("orderId", jOrder.optString("id"));
    }

    /**
     * 订单的别名信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderAliasCode(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        // The alias is first taken from the refund order itself and is kept as orderAliasCode for
        // every refund type except "return".
        String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
        // For a "return" refund the two codes are split: the refund's own code goes to
        // refundOrderAliasCode, and orderAliasCode is replaced by the original order's code. For
        // example, a return whose own code is R1 and whose original is S1 gets
        // refundOrderAliasCode R1 and orderAliasCode S1.
        if ("return".equals(jOrder.optString("refundType"))) {// 退货
            jSalesReport.put("refundOrderAliasCode", orderAliasCode);
            JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
            orderAliasCode = OrderUtil.getOrderAliasCode(originalOrder);
        }
        jSalesReport.put("orderAliasCode", orderAliasCode);
    }

    /**
     * 订单的商家信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setSellerInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        // Seller info is read from the original order rather than from the refund.
        JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
        JSONObject sellerInfo = OrderUtil.getSellerInfo(originalOrder);
        // When the original order has no seller info, a minimal object is built from the refund's
        // merchantId and the merchant record's name_cn; the merchant lookup result is used without
        // a null check.
        if (sellerInfo == null) {
            String merchantId = jOrder.optString("merchantId");
            JSONObject sellerMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            JSONObject jSellerInfo = new JSONObject();
            jSellerInfo.put("merId", merchantId);
            jSellerInfo.put("merName", sellerMerchant.opt("name_cn"));
            sellerInfo = jSellerInfo;
        }
        jSalesReport.put("sellerInfo", sellerInfo);
    }

    /**
     * Returns the refund's dynamic attributes, falling back to those of the original order.
     */
    private static JSONObject getDynaAttrs(JSONObject jOrder) throws Exception {
        JSONObject dynaAttrs = OrderUtil.getDynaAttrs(jOrder);
        if (dynaAttrs == null) {
            JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
            dynaAttrs = OrderUtil.getDynaAttrs(originalOrder);
            // The fetched attributes are written back onto jOrder, so the input order is changed
            // and later calls find them without another original-order lookup.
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
    public static void setOrderChannelInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        String orderChannelId = "";
        String orderChannelName = "";
        JSONObject dynaAttrs = getDynaAttrs(jOrder);
        // The channel is resolved from the dynamic attributes by the interaction service; a null
        // result selects the fixed unknown-channel pair below.
        JSONObject orderChannels = IsoneInteractionEngine.interactionService.getOrderChannelInfo(dynaAttrs);
        if (orderChannels != null) {
            orderChannelId = orderChannels.optString("id");
            orderChannelName = orderChannels.optString("name");
        } else {
            // "unKnow" and its name are written as literal values, so reports without a resolvable
            // channel all group under this one id.
            orderChannelId = "unKnow";
            orderChannelName = "未知订单渠道";
        }
        JSONObject orderChannelInfo = new JSONObject();
        orderChannelInfo.put("orderChannel", orderChannelId);
        orderChannelInfo.put("orderChannelName", orderChannelName);
        jSalesReport.put("orderChannelInfo", orderChannelInfo);
    }

    /**
     * 订单渠道信息
     *
     * @param jSalesReport
     * @return
     */
    public static JSONObject getOrderChannelInfo(JSONObject jSalesReport) {
        // Returns null for a null report, otherwise the stored orderChannelInfo, which is null
        // when that section was never written.
        if (jSalesReport == null) {
            return null;
        }
        return jSalesReport.optJSONObject("orderChannelInfo");
    }

    /**
     * 销售报表配送方式
     *
     * @param jSalesReport
     * @param jOrder
     */
    public static void setDeliveryInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null)
            return;
        // With no delivery info the key is left out of the report instead of being stored as null.
        if (OrderUtil.getDeliveryInfo(jOrder) == null) {
            return;
        }
        jSalesReport.put("deliveryInfo", OrderUtil.getDeliveryInfo(jOrder));
    }

    /**
     * 获取配送方式
     *
     * @param jSalesReport
     * @return
     */
    public static JSONObject getDeliveryInfo(JSONObject jSalesReport) {
        if (jSalesReport == null) {
            return null;
        }
        // This check and the return below give the same result; a missing or non-object
        // deliveryInfo yields null.
        if (jSalesReport.optJSONObject("deliveryInfo") == null) {
            return null;
        }
        return jSalesReport.optJSONObject("deliveryInfo");
    }

    /**
     * 设置销售概览订单创建时间
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderCreateTime(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // A negative creation time means none could be read, and the key is then left out of the
        // report.
        long timeMilli = OrderUtil.getOrderCreateTimeMilli(jOrder);
        if (timeMilli < 0) {
            return;
        }
        // The time is stored as a string of epoch milliseconds, and getOrderCreateTimeMilli parses
        // it back.
        jSalesReport.put("orderCreateTime", timeMilli + "");
    }

    /**
     * 获取销售概览中订单创建时间毫秒值
     *
     * @param jSalesReport
     * @return
     * @throws Exception
     */
    public static long getOrderCreateTimeMilli(JSONObject jSalesReport) throws Exception {
        // Only a null report yields -1. A report without orderCreateTime yields 0, the org.json
        // optLong default, not -1.
        if (jSalesReport == null) {
            return -1;
        }
        return jSalesReport.optLong("orderCreateTime");
    }

    /**
     * 获取销售概览订单创建时间
     *
     * @param jSalesReport
     * @return
     * @throws Exception
     */
    public static String getOrderCreateTime(JSONObject jSalesReport) throws Exception {
        long timeMilli = RefundOrderProcessor.getOrderCreateTimeMilli(jSalesReport);
        // Only the -1 from a null report maps to an empty string; a missing key gives 0 and is
        // formatted by DateUtil.getLongDate as that instant.
        if (timeMilli < 0) {
            return "";
        }
        return DateUtil.getLongDate(timeMilli);
    }

    /**
     * 设置订单类型
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderType(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // The order type always comes from the original order; without one, no orderType key is
        // written.
        JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
        if (originalOrder == null) {
            return;
        }
        // The type enum's name() is stored, so the report holds the constant's identifier as a
        // string.
        jSalesReport.put("orderType", OrderUtil.getOrderType(originalOrder).name());
    }

    /**
     * 设置订单关闭信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderCloseInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        JSONObject orderCloseInfo = OrderUtil.getOrderCloseInfo(jOrder);
        // An empty close-info object counts as missing and is replaced by the original order's
        // close info. The result is stored on the report under closeInfo.
        if (orderCloseInfo == null || orderCloseInfo.length() == 0) {
            JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
            orderCloseInfo = OrderUtil.getOrderCloseInfo(originalOrder);
        }
        jSalesReport.put("closeInfo", orderCloseInfo);
    }

    /**
     * 设置完成信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderFinishInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // A missing or empty finish record is rebuilt from the refund's last modification:
        // modifyTime becomes finishTime and the modifying user becomes the finisher.
        JSONObject finishInfo = OrderUtil.getOrderFinishInfo(jOrder);
        if (finishInfo == null || finishInfo.length() == 0) {
            finishInfo = new JSONObject();
            String modifyUserId = jOrder.optString("modifyUserId");
            String modifyTime = jOrder.optString("modifyTime");
            // The user lookup result is used without a null check when the login id and real name
            // are read.
            JSONObject jUser = IsoneModulesEngine.userService.getUser(modifyUserId);
            finishInfo.put("finishTime", modifyTime);
            finishInfo.put("finishUserId", modifyUserId);
            finishInfo.put("finishLoginId", jUser.optString("loginId"));
            finishInfo.put("finishRealName", UserUtil.getRealName(jUser));
        }
        // The finish info is stored on the report under finishInfo.
        jSalesReport.put("finishInfo", finishInfo);
    }

    /**
     * <p>
     * 订单价格信息
     * </p>
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setPriceInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        RefundUtil.getRefundInfo(jOrder);
        JSONObject priceInfo = null;
        /* 本次售后订单总手续费 */
        BigDecimal totalOrderFactorage = BigDecimal.ZERO;
        /* 整个订单实际到帐，即银行分成的剩余总价 */
        BigDecimal totalOrderBalance = BigDecimal.ZERO;
        /* 本单支付的订单手续费百分比 */
        BigDecimal totalOrderExpenseRation = BigDecimal.ZERO;
        /* 订单配送费 */
        BigDecimal totalDeliveryRealPrice = BigDecimal.ZERO;
        /* 配送手续费 */
        BigDecimal totalDeliveryFactorage = BigDecimal.ZERO;
        /* 配送的实际到账金额（即银行分成后剩余的金额） */
        BigDecimal deliveryWayBalance = BigDecimal.ZERO;
        /* 整个订单配送费 */
        BigDecimal totalDeliveryPrice = BigDecimal.ZERO;
        /* 整个售后通过退货退款给用户的金额 */
        BigDecimal totalProductPrice = BigDecimal.ZERO;
        /* 后台填写的实际退款的总金额 */
        BigDecimal totalFactRefundPrice = BigDecimal.ZERO;
        /* 其他减免的费用 */
        BigDecimal otherDiscountPrice = BigDecimal.ZERO;
        /* 配送商品优惠金额 */
        BigDecimal deliveryProductPreferPrice = BigDecimal.ZERO;
        /* 配送品类优惠金额 */
        BigDecimal deliveryCategoryPreferPrice = BigDecimal.ZERO;
        /* 订单实际收到的总商品总价 */
        BigDecimal totalOrderReturnProductPrice = BigDecimal.ZERO;
        // 父结构中的支付信息
        JSONObject payRecsInfo = SalesReportHelper.getPayRecsInfo(jSalesReport);
        // 本次售后订单总手续费
        totalOrderFactorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.factorageAmount));
        // payRecsInfo is the payRecs object that setPayRecInfo filled, so setPayRecsInfo must run
        // before this method. Its expenseRation is the sum of the ratios of all non-electronic pay
        // records, not an average.
        totalOrderBalance = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.balanceAmount));
        // The ratio is fixed at four decimals, half-even, so a stored 0.6 becomes 0.6000 before it
        // is used in the delivery-fee product.
        totalOrderExpenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(payRecsInfo, OrderPayPriceKey.expenseRation)).setScale(4, BigDecimal.ROUND_HALF_EVEN);
        // priceInfo is built fresh, so any priceInfo already on the report is replaced by the put
        // at the end.
        priceInfo = new JSONObject();
        // 本次售后订单总手续费
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderFactorage, totalOrderFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 整个订单实际收到的总金额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderBalance, totalOrderBalance.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 配送费
        totalDeliveryPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jOrder, OrderRefundPriceKey.deliveryPrice));
        // 本次总退款金额
        totalFactRefundPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jOrder, OrderRefundPriceKey.factRefundPrice));
        // 其他减免金额
        otherDiscountPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jOrder, OrderRefundPriceKey.otherDiscountPrice));
        // 还原配送可优惠的金额
        deliveryProductPreferPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.deliveryProductPreferPrice));
        deliveryCategoryPreferPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.deliveryCategoryPreferPrice));
        // 本单配送实际运费：算出配送运费，以及商品退款金额
        totalDeliveryRealPrice = totalDeliveryPrice.subtract(deliveryCategoryPreferPrice.add(deliveryProductPreferPrice));
        // 本单配送运费手续费
        totalDeliveryFactorage = PriceUtil.divide100(totalDeliveryPrice.multiply(totalOrderExpenseRation));
        // 本次通过退货退款的金额
        totalProductPrice = totalFactRefundPrice.subtract(totalDeliveryRealPrice).subtract(otherDiscountPrice);
        // 本单运费实际到账：配送实际运费减去手续费
        deliveryWayBalance = totalDeliveryRealPrice.subtract(totalDeliveryFactorage);
        // 本单的实际收到的总金额
        totalOrderReturnProductPrice = totalOrderBalance.subtract(deliveryWayBalance);
        // 配送最终总运费（全场最优价格）
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryPrice, totalDeliveryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 商品项最终总金额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalProductPrice, totalProductPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 整个单商家实际退款之和，一站购订单中，代表商家退给用户的金额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderRealPrice, totalFactRefundPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 整个订单中本单退款支付的总金额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayPrice, totalFactRefundPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 配送商品优惠金额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.deliveryProductPreferPrice, deliveryProductPreferPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 配送品类优惠金额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.deliveryCategoryPreferPrice, deliveryCategoryPreferPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 本次配送实际运费：算出配送运费，以及商品退款金额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryRealPrice, totalDeliveryRealPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 配送运费手续费
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryFactorage, totalDeliveryFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 配送商家实际到帐
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryBalance, deliveryWayBalance.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 本单的实际收到的总金额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderReturnProductPrice, totalOrderReturnProductPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 整个订单实际支付的虚实金额与非虚实金额
        RefundOrderProcessor.setTotalOrderVirtualPrice(priceInfo, jOrder);
        // Worked example: a refund of 6000 with delivery price 1000, no delivery preferences and
        // other discount 200 gives a real delivery price of 1000 and a product price of 6000 -
        // 1000 - 200 = 4800. Both totalOrderRealPrice and totalOrderPayPrice hold 6000, and
        // setOrderItemsPriceInfo later uses totalOrderPayPrice as the divisor for each item's
        // share.
        jSalesReport.put("priceInfo", priceInfo);
    }

    /**
     * 获取订单的价格信息
     *
     * @param jSalesReport
     * @return
     */
    public static JSONObject getPriceInfo(JSONObject jSalesReport) {
        if (jSalesReport == null) {
            return null;
        }
        // Returns null for a null report or when priceInfo has not been written yet, for example
        // before setPriceInfo runs.
        return jSalesReport.optJSONObject("priceInfo");
    }

    /**
     * 产生售后销售报表支付
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setPayRecsInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // Delegates to setPayRecInfo, which also writes the virtual and non-virtual counts and the
        // payRecs totals.
        setPayRecInfo(jSalesReport, jOrder);
    }

    /**
     * 获取订单的支付类型
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderPayType(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // A blank pay type on the refund falls back to the original order's pay type; the result
        // may still be blank and is stored as is.
        String payType = OrderUtil.getOrderPayType(jOrder);
        if (StringUtils.isBlank(payType)) {
            JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
            payType = OrderUtil.getOrderPayType(originalOrder);
        }
        jSalesReport.put("payType", payType);
    }

    public static void setPayRecInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        // Without refund info nothing is written, so payRecs, virtualAmount and notVirtualAmount
        // stay absent from the report.
        if (jSalesReport == null || RefundUtil.getRefundInfo(jOrder) == null) {
            return;
        }
        JSONArray jRefundArray = RefundUtil.getRefundInfo(jOrder);
        JSONObject jPayRecInfo = null;
        int virtualAmount = 0;
        int notVirtualAmount = 0;
        JSONArray newPayRecArray = new JSONArray();
        // 初始化支付信息中的金额
        /* 当前支付的所有手续费 */
        BigDecimal totalFactorage = BigDecimal.ZERO;
        /* 当前支付扣除手续费后的剩余金额 */
        BigDecimal totalBalanceAmount = BigDecimal.ZERO;
        /* 当前支付手续费百分比 */
        BigDecimal totalExpenseRation = BigDecimal.ZERO;
        /* 退款信息中的支付手续费 */
        BigDecimal factorage = BigDecimal.ZERO;
        /* 退款信息中的支付手续费百分比 */
        BigDecimal expenseRation = BigDecimal.ZERO;
        /* 退款信息中的支付的剩余金额 */
        BigDecimal balanceAmount = BigDecimal.ZERO;
        // Each refund record becomes at most one pay record. Records that are null, or for which
        // getPayInfo builds nothing, are skipped and counted nowhere.
        for (int i = 0; i < jRefundArray.length(); i++) {
            JSONObject jRefundInfo = jRefundArray.optJSONObject(i);
            if (jRefundInfo == null) {
                continue;
            }
            // The refund's merchantId is used to find a payment when the record's paymentId does
            // not resolve; its createUserId is named as the payer in the built record.
            jPayRecInfo = getPayInfo(jRefundInfo, jOrder.optString("merchantId"), jOrder.optString("createUserId"));
            if (jPayRecInfo == null || jPayRecInfo.length() == 0) {
                continue;
            }
            //将退款的商家手续费设置为0
            jPayRecInfo.put("poundage", 0);
            // 设置新支付记录
            setPayDetails(jSalesReport, jPayRecInfo);
            // The record is added after setPayDetails has rewritten its per-detail fees and
            // totals, so the stored array carries the recomputed values.
            newPayRecArray.put(jPayRecInfo);
            // 计算虚实金额的数量
            String payInterfaceId = jPayRecInfo.optString("payInterfaceId");
            // Electronic-money records are only counted. Only the other records add to the fee,
            // balance and ratio totals. For example, non-electronic ratios of 0.6000 and 0.3800
            // sum to 0.9800.
            if (SalesReportHelper.isElectronicMoney(payInterfaceId)) {
                virtualAmount++;
            } else {
                factorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageAmount));
                balanceAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.balanceAmount));
                expenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPayRecInfo, OrderPayPriceKey.expenseRation)).setScale(4, BigDecimal.ROUND_HALF_EVEN);
                // 当前支付的所有手续费
                totalFactorage = totalFactorage.add(factorage);
                // 当前支付的剩余金额
                totalBalanceAmount = totalBalanceAmount.add(balanceAmount);
                // 整个售后的手续费百分比
                totalExpenseRation = totalExpenseRation.add(expenseRation);
                notVirtualAmount++;
            }
        }
        // 设置虚实订单金额的数量
        jSalesReport.put("virtualAmount", virtualAmount);
        // After the counts are stored, setPayRecArrayInfo places the new array, and the payRecs
        // object is then read back and overwritten with the summed fee, balance and ratio of the
        // non-electronic records.
        jSalesReport.put("notVirtualAmount", notVirtualAmount);
        // 将整笔售后的支付信息放到父支付结构中
        OrderUtil.setPayRecArrayInfo(jSalesReport, newPayRecArray);
        // 设置整笔售后的订单的价格。
        // 父结构中的金额
        JSONObject jPayRecs = jSalesReport.optJSONObject("payRecs");
        // 本次售后支付手续费
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.factorageAmount, totalFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 本次售后扣除手续费的剩余金额
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.balanceAmount, totalBalanceAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 本次售后支付手续费百分比
        OrderPriceUtil.setPriceDoubleValue(jPayRecs, OrderPayPriceKey.expenseRation, totalExpenseRation.doubleValue());
    }

    /**
     * 获取售后订单的支付信息
     *
     * @param jRefundInfo
     * @param merchantId
     * @param userId
     * @return
     * @throws Exception
     */
    private static JSONObject getPayInfo(JSONObject jRefundInfo, String merchantId, String userId) throws Exception {
        if (jRefundInfo == null) {
            return null;
        }
        /* 转账目标货币Id */
        String targetMoneyTypeId = "";
        /* 转账目标货币Name */
        String targetMoneyTypeName = "";
        /* 转账操作人Name */
        String creatorRealName = "";
        /* 售后退款时间 */
        String refundOrderTime = "";
        /* 售后实际退款金额 */
        long factRefundPrice = 0;
        /* 售后交易报表支付商家手续费下限 */
        BigDecimal lowerLimit = BigDecimal.ZERO;
        /* 售后交易报表支付的手续费比例 */
        BigDecimal expenseRation = BigDecimal.ZERO;
        // The target money type is always the default one configured for "head_merchant", whatever
        // the refund's payment is; its code is used as the display name.
        JSONObject moneyTypes = PriceUtil.getDefaultMoneyType("head_merchant");
        targetMoneyTypeName = moneyTypes.optString("code");
        targetMoneyTypeId = moneyTypes.optString("id");
        // userId is the refund's creator, and their real name is put into the record's remark.
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        creatorRealName = UserUtil.getRealName(jUser);
        refundOrderTime = jRefundInfo.optString("refundOrderTime");
        factRefundPrice = jRefundInfo.optLong("factRefundPrice");//退款总金额
        // A refund amount of zero or less produces no pay record. This check runs after the
        // money-type and user lookups.
        if (factRefundPrice <= 0) {
            return null;
        }
        // Without a resolvable payment no pay record is built.
        JSONObject jPayment = getPayment(jRefundInfo, merchantId);
        if (jPayment == null || jPayment.length() == 0) {
            return null;
        }
        // 如果存在手续费等信息
        if (StringUtils.isNotBlank(jRefundInfo.optString("lowerLimit"))) {
            // lowerLimit and expenseRation are copied onto the payment only when the refund record
            // carries a non-blank value; otherwise the payment keeps its own values. The payment
            // object is changed in place.
            lowerLimit = new BigDecimal(OrderPriceUtil.getPriceLongValue(jRefundInfo, OrderPayPriceKey.lowerLimit));
            OrderPriceUtil.setPriceLongValue(jPayment, OrderPayPriceKey.lowerLimit, lowerLimit.longValue());
        }
        if (StringUtils.isNotBlank(jRefundInfo.optString("expenseRation"))) {
            // The copied ratio is rounded to four decimals, half-even, before it is stored.
            expenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jRefundInfo, OrderPayPriceKey.expenseRation)).setScale(4, BigDecimal.ROUND_HALF_EVEN);
            OrderPriceUtil.setPriceDoubleValue(jPayment, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());
        }
        // Builds a paid pay record for the full refund amount, with the refund time and a remark
        // made of the creator's real name followed by a fixed suffix.
        return OrderAddHelper.buildOrderPaidPayRecInfo(jPayment, factRefundPrice, targetMoneyTypeId, targetMoneyTypeName, userId, creatorRealName + "后台下单支付", refundOrderTime);
    }

    /**
     * 获取售后付款账户信息
     *
     * @param jRefundInfo
     * @param merchantId
     * @return
     * @throws Exception
     */
    private static JSONObject getPayment(JSONObject jRefundInfo, String merchantId) throws Exception {
        // A blank refundWayId yields null even when paymentId is set, because the fallback search
        // matches on refundWayId.
        if (jRefundInfo == null || StringUtils.isBlank(jRefundInfo.optString("refundWayId"))) {
            return null;
        }
        String paymentId = jRefundInfo.optString("paymentId");
        // A payment found directly by paymentId is used as is; only when none is found is the
        // merchant's payment list searched.
        JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
        if (jPayment == null) {
            jPayment = getPaymentByMid(jRefundInfo, merchantId);
        }
        return jPayment;
    }

    /**
     * Finds the merchant payment whose payInterfaceId equals the refund's refundWayId, or
     * synthesizes a minimal one from the pay interface.
     */
    private static JSONObject getPaymentByMid(JSONObject jRefundInfo, String merchantId) throws Exception {
        if (jRefundInfo == null || StringUtils.isBlank(merchantId)) {
            return null;
        }
        List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(merchantId);
        JSONObject jPayment = null;
        String payInterfaceId = jRefundInfo.optString("refundWayId");
        // The first matching payment wins, and payments with a blank payInterfaceId never match.
        for (JSONObject payment : payments) {
            if (payment == null) {
                continue;
            }
            if (StringUtils.isNotBlank(payment.optString("payInterfaceId")) && StringUtils.equals(payment.optString("payInterfaceId"), payInterfaceId)) {
                jPayment = payment;
                break;
            }
        }
        // With no matching payment, a stand-alone payment object is assembled from the pay
        // interface's name, the merchant id and the interface id, with no fee fields.
        if (jPayment == null) {
            JSONObject payInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
            if (payInterface == null || payInterface.length() == 0) {
                // jPayment is still null here, so an unknown pay interface makes the caller see no
                // payment.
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
     * 售后报表在线支付的数量
     *
     * @param jSalesReport
     * @return
     */
    public static int getPayOnLineAmount(JSONObject jSalesReport) {
        if (jSalesReport == null) {
            return 0;
        }
        // A missing isPayOnLineAmount key yields 0, the org.json optInt default.
        return jSalesReport.optInt("isPayOnLineAmount");
    }

    /**
     * 计算支付记录中的支付详情
     *
     * @param jSalesReport
     * @param jPayInfo  支付信息
     * @throws Exception
     */
    public static void setPayDetails(JSONObject jSalesReport, JSONObject jPayInfo) throws Exception {
        if (jSalesReport == null || jPayInfo == null) {
            return;
        }
        // A pay record without details is left unchanged; its fee totals are not reset.
        JSONArray jPayDetails = OrderUtil.getPayDetails(jPayInfo);
        if (jPayDetails == null || jPayDetails.length() == 0) {
            return;
        }
        /* 当前支付的所有手续费 */
        BigDecimal totalFactorage = BigDecimal.ZERO;
        /* 当前支付扣除手续费后的剩余金额 */
        BigDecimal totalBalanceAmount = BigDecimal.ZERO;
        /* 当前支付的手续费下限之和 */
        BigDecimal totalLowerLimit = BigDecimal.ZERO;
        /* 当前支付手续费百分比 */
        BigDecimal totalExpenseRation = BigDecimal.ZERO;
        /* 当前支付的支付金额 */
        BigDecimal payMoneyAmount = BigDecimal.ZERO;
        /* 当前支付的支付手续费 */
        BigDecimal factorage = BigDecimal.ZERO;
        /* 当前支付的支付手续费百分比 */
        BigDecimal expenseRation = BigDecimal.ZERO;
        /* 当前支付的手续费保底 */
        BigDecimal lowerLimit = BigDecimal.ZERO;
        /* 当前支付的支付剩余金额 */
        BigDecimal balanceAmount = BigDecimal.ZERO;
        // Each detail's fee and balance are recomputed from its payMoneyAmount and ratio, and the
        // sums are then written onto jPayInfo, replacing its own fee, balance, ratio and
        // lower-limit values.
        JSONObject jPayDetail = null;
        for (int i = 0; i < jPayDetails.length(); i++) {
            jPayDetail = jPayDetails.optJSONObject(i);
            // Null or empty details are skipped and add nothing to the totals.
            if (jPayDetail == null || jPayDetail.length() == 0) {
                continue;
            }
            // 获取支付详情中的支付手续费百分比
            expenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPayDetail, OrderPayPriceKey.expenseRation)).setScale(4, BigDecimal.ROUND_HALF_EVEN);
            // 获取支付详情中的支付手续费下限
            lowerLimit = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayDetail, OrderPayPriceKey.lowerLimit));
            // 获取支付详情中的支付手续费
            factorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayDetail, OrderPayPriceKey.factorageAmount));
            // 获取支付详情中的支付实际金额
            balanceAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayDetail, OrderPayPriceKey.balanceAmount));
            // 获取支付详情中的支付金额
            payMoneyAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount));
            // 计算支付详情中的支付手续费
            factorage = PriceUtil.divide100(payMoneyAmount.multiply(expenseRation));
            // 判断计算的手续费是否小于手续费下限，如果小于下限，则支付手续费就是下限
            if (factorage.compareTo(lowerLimit) == -1) {
                // The lower limit is a floor on the fee. For example, with payMoneyAmount 1000 and
                // a computed fee of 30 under a lower limit of 50, the fee becomes 50 and the
                // balance 950.
                factorage = lowerLimit;
            }
            // 支付详情中支付实际金额
            balanceAmount = payMoneyAmount.subtract(factorage);
            // 处理当前支付的所有剩余金额
            totalBalanceAmount = totalBalanceAmount.add(balanceAmount);
            // 处理当前售后的所有手续费
            totalFactorage = totalFactorage.add(factorage);
            // 处理当前售后的手续费百分比
            totalExpenseRation = totalExpenseRation.add(expenseRation);
            // 处理当前售后的支付手续费下限
            totalLowerLimit = totalLowerLimit.add(lowerLimit);
            // 设置支付手续费
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.factorageAmount, factorage.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            // 设置剩余金额
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.balanceAmount, balanceAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            // 设置支付详情中支付手续费百分比
            OrderPriceUtil.setPriceDoubleValue(jPayDetail, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());
            // 设置支付详情中支付手续费下限
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.lowerLimit, lowerLimit.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        }
        // 设置父结构中的支付手续费
        OrderPriceUtil.setPriceLongValue(jPayInfo, OrderPayPriceKey.factorageAmount, totalFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 设置父结构中的剩余金额
        OrderPriceUtil.setPriceLongValue(jPayInfo, OrderPayPriceKey.balanceAmount, totalBalanceAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 设置父结构中的支付手续费百分比
        OrderPriceUtil.setPriceDoubleValue(jPayInfo, OrderPayPriceKey.expenseRation, totalExpenseRation.doubleValue());
        // 设置父结构中的支付手续费下限
        OrderPriceUtil.setPriceLongValue(jPayInfo, OrderPayPriceKey.lowerLimit, totalLowerLimit.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 将支付详情放入支付记录中
        jPayInfo.put("payDetails", jPayDetails);
    }

    /**
     * 返回配送方式
     *
     * @param jDeliveryInfo
     * @return
     */
    public static String getDeliveryWayId(JSONObject jDeliveryInfo) {
        if (jDeliveryInfo == null) {
            return null;
        }
        // Returns null for null input, but an empty string when the key is absent, the org.json
        // optString default.
        return jDeliveryInfo.optString("deliveryWayId");
    }

    /**
     * 整个订单中虚实金额
     *
     * @param jPriceInfo
     * @param jOrder
     */
    public static void setTotalOrderVirtualPrice(JSONObject jPriceInfo, JSONObject jOrder) throws Exception {
        if (jPriceInfo == null || jOrder == null) {
            return;
        }
        // The refund records are read again here, independently of the pay records that
        // setPayRecInfo built.
        JSONArray refundInfos = RefundUtil.getRefundInfo(jOrder);
        JSONObject refundInfo = null;
        /* 整个订单支付的总金额 */
        BigDecimal totalOrderPayPrice = BigDecimal.ZERO;
        /* 整个售后支付的虚拟金额总金额 */
        BigDecimal totalOrderVirtualPrice = BigDecimal.ZERO;
        /* 整个售后支付的非虚实金额总金额 */
        BigDecimal totalOrderNotVirtualPrice = BigDecimal.ZERO;
        /* 售后总金额 */
        BigDecimal factRefundPrice = BigDecimal.ZERO;
        // The null check is in the loop condition, so without refund info both totals are written
        // as 0.
        for (int i = 0; refundInfos != null && i < refundInfos.length(); i++) {
            refundInfo = refundInfos.optJSONObject(i);
            if (refundInfo == null) {
                continue;
            }
            // 售后实际退款金额
            factRefundPrice = new BigDecimal(refundInfo.optLong("factRefundPrice"));
            // Records are classified by refundWayId. For example, an electronic refund of 3000 and
            // another refund of 2000 give a virtual total of 3000 and a non-virtual total of 2000.
            String payInterfaceId = refundInfo.optString("refundWayId");
            // 判断虚实金额
            if (SalesReportHelper.isElectronicMoney(payInterfaceId)) {
                totalOrderVirtualPrice = totalOrderVirtualPrice.add(factRefundPrice);
            } else {
                totalOrderNotVirtualPrice = totalOrderNotVirtualPrice.add(factRefundPrice);
            }
        }
        // 设置订单的总虚实金额
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderVirtualPrice, totalOrderVirtualPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 设置订单的总非虚实金额
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNotVirtualPrice, totalOrderNotVirtualPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
    }

    /**
     * <p>
     * 订单状态
     * </p>
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setStates(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        String createUserId = jOrder.optString("createUserId");
        // Called before the two flags are read from jOrder; its return value is not kept.
        RefundOrderValueUtil.getRefundState(jOrder);
        String refundStatus = jOrder.optString("refundStatus");
        String approveState = jOrder.optString("approveState");
        // Only the exact string "1" counts, and each update is recorded against the refund's
        // creator.
        if (refundStatus.equals("1")) {// 为已退款
            OrderUtil.updateStateValue(jSalesReport, OrderStateType.payState, OrderState.p303, createUserId);
        }
        if (approveState.equals("1")) {// 为已审核
            OrderUtil.updateStateValue(jSalesReport, OrderStateType.approvalState, OrderState.a102, createUserId);
        }
        // The states gathered on the report by updateStateValue are stored under states.
        jSalesReport.put("states", OrderUtil.getStates(jSalesReport));
    }

    /**
     * 订单发票信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setInvoiceInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // The refund order's own invoice info is stored under invoiceInfo, with no fallback to the
        // original order.
        jSalesReport.put("invoiceInfo", OrderUtil.getInvoiceInfo(jOrder));
    }

    /**
     * 设置订单的备注信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderDescription(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // A missing remark becomes an empty description.
        jSalesReport.put("description", jOrder.optString("remark"));
    }

    /**
     * 设置订单配送信息的详细内容，包含取货时间，卖家备注
     *
     * @param jSalesReport
     * @param jOrder
     */
    public static void setDeliveryInfoExt(JSONObject jSalesReport, JSONObject jOrder) throws Exception {

        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // The refund's remark is added to the extension object as its description; a blank remark
        // leaves any existing description in place.
        JSONObject deliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOrder);
        if (StringUtils.isNotBlank(jOrder.optString("remark"))) {
            deliveryInfoExt.put("description", jOrder.optString("remark"));
        }
        // The extension info is fetched a second time here, after the description was added to the
        // first object.
        jSalesReport.put("deliveryInfoExt", OrderUtil.getDeliveryInfoExt(jOrder));
    }

    /**
     * 设置配送自提点信息
     *
     * @param jSalesReport
     * @param jOrder
     */
    public static void setDeliveryPointInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // The pick-up point always comes from the original order.
        JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
        jSalesReport.put("deliveryPoint", OrderUtil.getDeliveryPointInfo(originalOrder));
        // isDeliveryPoint is set to "1" only when the original order exists and its pick-up point
        // info is non-empty; otherwise the key is absent rather than "0".
        if (originalOrder != null && OrderUtil.getDeliveryPointInfo(originalOrder).length() > 0) {
            jSalesReport.put("isDeliveryPoint", "1");
        }
    }

    /**
     * 设置订单中备注信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setRemarks(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // Copies the refund's remarks into the report under remarks.
        jSalesReport.put("remarks", OrderUtil.getRemarks(jOrder));
    }

    /**
     * 为商品项添加订单中的信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderItems(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // All item handling is done by setOrderItemsPriceInfo, so priceInfo must already be on the
        // report.
        setOrderItemsPriceInfo(jSalesReport, jOrder);
    }

    /**
     * 设置商品项中的价格信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderItemsPriceInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        // Spreads the refund's delivery cost and total fee across the returned items, in
        // proportion to each item's share of totalOrderPayPrice, and writes the per-item price
        // blocks. When totalOrderPayPrice is zero, deliveryRation and the item shares stay zero.
        // With delivery 1000 and pay price 5000, deliveryRation = 0.2000.
        JSONArray items = OrderUtil.getItems(jOrder);
        if (jSalesReport == null || items == null) {
            return;
        }
        // 父结构中的金额
        JSONObject priceInfo = OrderUtil.getPriceInfo(jSalesReport);
        /* 整个订单支付的总金额 */
        BigDecimal totalOrderPayPrice = BigDecimal.ZERO;
        /* 整个订单配送收入占订单总金额的百分比 */
        BigDecimal deliveryRation = BigDecimal.ZERO;
        /* 本次售后订单总手续费 */
        BigDecimal totalOrderFactorage = BigDecimal.ZERO;
        /* 商品占用配送收入共有的百分比 */
        BigDecimal productAverageCount = BigDecimal.ZERO;
        /* 当前订单的商品项总价补差款 */
        BigDecimal totalOrderSupplementaryPrice = BigDecimal.ZERO;
        /* 当前配送占用的运费 */
        BigDecimal totalDeliveryRealPrice = BigDecimal.ZERO;
        /* 整个订单的供货价 */
        BigDecimal totalOrderSupplyPrice = BigDecimal.ZERO;
        /* 商品项退款的金额 */
        BigDecimal totalRefundPrice = BigDecimal.ZERO;
        /* 用户在商家下此商品的总价（明细） */
        BigDecimal totalPrice = BigDecimal.ZERO;
        /* 原订单中商品的原单价 */
        BigDecimal originalUnitPrice = BigDecimal.ZERO;
        /*商品项退款的单价（商家填写的单价）*/
        BigDecimal refundPrice = BigDecimal.ZERO;
        /* 所有商品项的手续费 */
        BigDecimal totalFactorage = BigDecimal.ZERO;
        /* 所有商品项的手续费累计总和 */
        BigDecimal totalFactorageCount = BigDecimal.ZERO;
        /* 散件商品的补差价格 */
        BigDecimal supplementaryPrice = BigDecimal.ZERO;
        /* 用户在商家下此商品的补差总价（明细） */
        BigDecimal totalSupplementaryPrice = BigDecimal.ZERO;
        /* 用户在商家下的商品原供货单价 */
        BigDecimal supplyPrice = BigDecimal.ZERO;
        /* 商家下此商品的总供货价钱数量统　计（明细） */
        BigDecimal totalSupplyPrice = BigDecimal.ZERO;
        /* 商品总价占比 */
        BigDecimal productAverage = BigDecimal.ZERO;
        /* 配送产生的费用 */
        BigDecimal deliveryPrice = BigDecimal.ZERO;
        /* 配送产生的费用 */
        BigDecimal totalDeliveryPrice = BigDecimal.ZERO;
        /* 配送产生的费用按照比例分配产生 */
        BigDecimal totalDeliveryPriceCount = BigDecimal.ZERO;
        /* 订单商品的购买数量 */
        int exchangedAmount = 0;
        // 获取整个售后商品中的整个订单金额
        totalOrderPayPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayPrice));
        // 本次售后订单总手续费
        totalOrderFactorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderFactorage));
        // 本次售后订单总实际配送金额
        totalDeliveryRealPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryRealPrice));
        // 配送收入占订单总价百分比
        if (totalOrderPayPrice.compareTo(BigDecimal.ZERO) != 0) {
            // Division keeps four decimals, half-even; for example 1000 / 3000 gives 0.3333.
            deliveryRation = totalDeliveryRealPrice.divide(totalOrderPayPrice, 4, BigDecimal.ROUND_HALF_EVEN);
        }
        // payAmountMap starts null, and each item's call returns the map that is passed to the
        // next, so pay amounts carry over from item to item.
        Map<String, JSONObject> payAmountMap = null;
        // 是否为最后一个商品项
        boolean lastItem = false;
        JSONObject item = null;
        JSONObject newItem = null;
        JSONArray newItems = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            // A "reason" or "change" refund stops at the first iteration, so no item is written
            // and the supply and supplementary totals are stored as 0.
            String refundType = jOrder.optString("refundType");
            //只处理退货的商品项
            if (refundType.equals("reason") || refundType.equals("change")) {
                break;
            }
            item = items.optJSONObject(i);
            // Null or empty items are skipped and never flagged as the last item.
            if (item == null || item.length() == 0) {
                continue;
            }
            // The item is copied through its JSON text, so the price changes below touch the copy
            // and never the refund order's own items.
            newItem = new JSONObject(item.toString());
            // itemId is used to look up the item's supplementary price from the original order.
            String newItemId = newItem.optString("itemId");
            // 获取订单商品的优惠价格信息
            JSONObject itemPriceInfo = OrderItemUtil.getItemPriceInfo(newItem);
            /*供货单价*/
            supplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplyPrice));
            /*商品项供货总价*/
            totalSupplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplyPrice));
            // 获取商品项退款总价
            totalRefundPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalRefundPrice));
            // 获取商品项退款单价
            refundPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.refundPrice));
            // 获取商品的数量
            exchangedAmount = newItem.optInt("exchangedAmount");
            //退款总价为0时，按退款单价乘以数量计算
            if (totalRefundPrice.compareTo(BigDecimal.ZERO) == 0) {
                // 计算商品项退款总价
                totalRefundPrice = refundPrice.multiply(new BigDecimal(exchangedAmount));
            }
            // 商品项的实际到货总价等于退货价格
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalPrice, totalRefundPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            // 往priceInfo里面put新的orderItem中的原始价格
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalRefundPrice, totalRefundPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            // 从原订单中获取商品的原补差价格
            supplementaryPrice = new BigDecimal(SalesReportHelper.getOriginalItemSupplementaryPrice(jSalesReport, newItemId));
            // 设置商品项总价补差款
            totalSupplementaryPrice = supplementaryPrice.multiply(new BigDecimal(exchangedAmount));
            // 设置整个订单补差总价
            totalOrderSupplementaryPrice = totalOrderSupplementaryPrice.add(totalSupplementaryPrice);
            // 设置商品项总供货价
            totalSupplyPrice = supplyPrice.multiply(new BigDecimal(exchangedAmount));
            // 设置整个订单供货总价
            totalOrderSupplyPrice = totalOrderSupplyPrice.add(totalSupplyPrice);
            // 获取订单商品的优惠后的总价格
            totalPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalPrice));
            // 用户支付金额占用的配送商家运费百分比
            if (i != items.length() - 1) {
                // An item's share is its refund total over the order pay price at four decimals;
                // for example 1500 / 5000 gives 0.3000. A zero pay price gives a share of 0
                // instead of dividing by zero.
                productAverage = totalOrderPayPrice.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : totalPrice.divide(totalOrderPayPrice, 4, BigDecimal.ROUND_HALF_EVEN);
            } else {
                // The share is not recomputed for the last index; lastItem tells getAveragePrice
                // to work from the running count of what earlier items already took.
                lastItem = true;
            }
            // 按商品占比分摊配送运费
            totalDeliveryPrice = SalesReportHelper.getAveragePrice(totalDeliveryRealPrice, productAverage, totalDeliveryPriceCount, lastItem);
            // 累计已过运费
            totalDeliveryPriceCount = totalDeliveryPriceCount.add(totalDeliveryPrice);
            // 按商品占比分摊售后总手续费
            totalFactorage = SalesReportHelper.getAveragePrice(totalOrderFactorage, productAverage, totalFactorageCount, lastItem);
            // 累计已过价钱手续费
            totalFactorageCount = totalFactorageCount.add(totalFactorage);
            //商品项退货的总价
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalRefundPrice, totalRefundPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            //商品项退货的单价
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.unitPrice, refundPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            // 售后总手续费
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.factorage, totalFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            // 散件商品补差单价
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplementaryPrice, supplementaryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            // 售后商品补差总价
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplementaryPrice, totalSupplementaryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            //商家下此商品供货价
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplyPrice, supplyPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            //商家下此商品的总供货价（明细）
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplyPrice, totalSupplyPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            // 售后配送金额
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalDeliveryPrice, totalDeliveryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            // 设置支付记录
            payAmountMap = SalesReportHelper.setOrderItemsPayRecInfo(newItem, jSalesReport, deliveryRation.doubleValue(), productAverage.doubleValue(), lastItem, payAmountMap);
            // 计算本商品项在售后中的虚实金额
            SalesReportHelper.setOrderItemsVirtualPrice(itemPriceInfo, SalesReportHelper.getPayRecArrayInfo(newItem));
            // 商品项在售后中如果有剩余金额扣除手续费
            SalesReportHelper.setOrderItemsTotalBalance(itemPriceInfo);
            // 将占用配送订单的商品项占用配送总费用的百分比占比加入商品项优惠结构中
            itemPriceInfo.put("productAverage", productAverage);
            // 每次循环的时候累计商品占用费用相加
            productAverageCount = productAverageCount.add(productAverage);
            // 将价格信息放回商品项
            newItem.put("priceInfo", itemPriceInfo);
            // 设置订单的实际购买数量
            newItem.put("amount", exchangedAmount);
            // 累加添加到新订单
            newItems.put(newItem);
        }
        // 设置销售概览中的商品总货款总价
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplyPrice, totalOrderSupplyPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 设置销售概览中的商品总货款总补差款
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplementaryPrice, totalOrderSupplementaryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // 设置配送收入占比
        OrderPriceUtil.setPriceDoubleValue(priceInfo, OrderPriceKey.deliveryRation, deliveryRation.doubleValue());
        // 计算本次售后的实际退回金额
        SalesReportHelper.setTotalOrderReturnRealPrice(priceInfo);
        // 将商品项放入订单中
        OrderUtil.setItemsInfo(jSalesReport, newItems);
    }

}
