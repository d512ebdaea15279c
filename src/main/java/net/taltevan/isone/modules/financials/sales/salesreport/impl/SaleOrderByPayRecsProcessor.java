/*
 * Turns an order JSON object that carries payment records into one or more sales-report JSON
 * objects. createSalesReport copies the order's sections into a new report through the static
 * setters below, and their order matters. setPayRecInfo first filters the paid records and writes
 * per-order totals into the report's payRecs object. setPriceInfo then derives fees, delivery
 * amounts and balances from those totals into the price info. setOrderItemsPriceInfo finally
 * spreads those order-level amounts across the items by each item's share of the paid price, and
 * the finished report goes to setSalesReports either split by payment records or as a
 * single-element list.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.ISalesReportProcessor;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 生成销售数据统计
 */
public class SaleOrderByPayRecsProcessor extends SalesReport implements ISalesReportProcessor
{
    /**
     * Returns without producing any report when the order or its pay-record info is missing or
     * empty, so setSalesReports is not called in that case. Otherwise the report is filled from
     * the order by the setters below, then finished and stored.
     */
    @Override
    public void createSalesReport() throws Exception
    {
        if (getOrder() == null)
        {
            return;
        }

        final JSONObject jOrder = getOrder();
        // An order whose pay-record info is null or has no entries produces no report; the amounts
        // that setPriceInfo derives all start from these records.
        if (OrderUtil.getPayRecsInfo(jOrder) == null || OrderUtil.getPayRecsInfo(jOrder).length() == 0)
        {
            return;
        }

        //创建销售统计表
        final JSONObject jSalesReport = new JSONObject();
        //主单号
        setOrderId(jSalesReport, jOrder);
        //订单别名编号
        setOrderAliasCode(jSalesReport, jOrder);
        //卖家(商家)信息
        setSellerInfo(jSalesReport, jOrder);
        //买家(会员)信息
        setBuyerInfo(jSalesReport, jOrder);
        //订单创建时间
        setOrderCreateTime(jSalesReport, jOrder);
        //订单类型
        setOrderType(jSalesReport, jOrder);
        //订单渠道
        setOrderChannelInfo(jSalesReport, jOrder);
        //配货信息
        setDeliveryInfo(jSalesReport, jOrder);
        //支付方式
        setOrderPayType(jSalesReport, jOrder);
        //完成信息
        setOrderFinishInfo(jSalesReport, jOrder);
        //关闭信息
        setOrderCloseInfo(jSalesReport, jOrder);
        //支付记录
        setPayRecsInfo(jSalesReport, jOrder);
        //订单价格
        setPriceInfo(jSalesReport, jOrder);
        //订单项
        setOrderItems(jSalesReport, jOrder);
        //处理状况
        setStates(jSalesReport, jOrder);
        //发票信息
        setInvoiceInfo(jSalesReport, jOrder);
        //买家备注
        setOrderDescription(jSalesReport, jOrder);
        //设置配送信息
        setDeliveryInfoExt(jSalesReport, jOrder);
        //自提信息
        setDeliveryPointInfo(jSalesReport, jOrder);
        /**
         * 设置物流公司信息
         */
        setLogisticsInfo(jSalesReport, jOrder);

        // These helpers run after every setter, so they are given the report with all its sections
        // filled in, including the item list written by setOrderItems.
        SalesReportHelper.setIncludeItems(jSalesReport);

        //订单的管理模式
        SalesReportHelper.setManagementModel(jSalesReport);

        // createTime is the report's build time in epoch milliseconds, stored as a string;
        // reportType is copied from the order and becomes an empty string when the order lacks it.
        jSalesReport.put("createTime", String.valueOf(System.currentTimeMillis()));
        jSalesReport.put("reportType", jOrder.optString("reportType"));
        List<JSONObject> salesReports = null;
        // When splitting is enabled, the helper receives both the finished report and the source
        // order and returns the list of reports built from the order's several payments. Otherwise
        // the single report is wrapped in a fixed-size list, to which nothing can be added.
        if (SalesReportUtil.isSplitSalesReport()) //按多笔支付信息拆分一笔订单
        {
            salesReports = SalesReportUtil.generateSalesReportsByPayRecs(jSalesReport, jOrder);
        } else
        {
            salesReports = Arrays.asList(jSalesReport);
        }
        setSalesReports(salesReports);
    }

    /**
     * 主单号
     *
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderId(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        // Like the other setters here, a null report or order makes this a no-op, so the section's
        // key is left absent instead of the call failing.
        if (jOrder == null || null == jSalesReport)
        {
            return;
        }
        jSalesReport.put("orderId", OrderUtil.getOrderId(jOrder));
    }

    /**
     * 买家(会员)信息
     *
     * @param jOrder
     * @throws Exception
     */
    public static void setBuyerInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jOrder == null || null == jSalesReport)
        {
            return;
        }
        jSalesReport.put("buyerInfo", OrderUtil.getBuyerInfo(jOrder));
    }

    /**
     * 设置订单别名编号
     *
     * @param jSalesReport   jsonObject
     * @param jOrder        OrderObject
     * @throws Exception OTHERS
     */
    public static void setOrderAliasCode(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jOrder == null || null == jSalesReport)
        {
            return;
        }
        jSalesReport.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
    }

    /**
     * 卖家(商家)信息
     *
     * @param jOrder
     * @throws Exception
     */
    public static void setSellerInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jOrder == null || null == jSalesReport)
        {
            return;
        }
        JSONObject sellerInfo = OrderUtil.getSellerInfo(jOrder);
        // sellerInfo must be non-null and the merchant lookup must return an object, since
        // optString is called on both; the merchant's columnId becomes the report's organization.
        JSONObject sellerMerchant = IsoneModulesEngine.merchantService.getMerchant(sellerInfo.optString("merId"), false);

        // When run from createSalesReport, this rate is already on the report by the time
        // setPriceInfo hands the report to setTotalOrderTechnicalServiceFee.
        jSalesReport.put("technicalServiceFeeRate", OrderUtil.getTechnicalServiceFeeRate(jOrder));
        jSalesReport.put("organization", sellerMerchant.optString("columnId"));
        jSalesReport.put("sellerInfo", sellerInfo);
        return;
    }

    /**
     * 订单渠道信息
     *
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderChannelInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jOrder == null || null == jSalesReport)
        {
            return;
        }
        JSONObject channelInfo = OrderUtil.getChannelInfo(jOrder);
        jSalesReport.put("orderChannelInfo", channelInfo);
    }

    /**
     * Returns null for a null report, and also when orderChannelInfo is absent or is not a JSON
     * object.
     */
    public static JSONObject getOrderChannelInfo(JSONObject jSalesReport)
    {
        if (jSalesReport == null)
        {
            return null;
        }
        return jSalesReport.optJSONObject("orderChannelInfo");
    }

    /**
     *
     * 配货信息
     *
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setDeliveryInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        // OrderUtil.getDeliveryInfo is evaluated twice, once for the null check and once for the
        // value; a null result leaves deliveryInfo unset.
        if (jSalesReport == null || jOrder == null || OrderUtil.getDeliveryInfo(jOrder) == null)
        {
            return;
        }
        jSalesReport.put("deliveryInfo", OrderUtil.getDeliveryInfo(jOrder));
    }

    public static JSONObject getDeliveryInfo(JSONObject jSalesReport)
    {
        if (jSalesReport == null || jSalesReport.optJSONObject("deliveryInfo") == null)
        {
            return null;
        }
        return jSalesReport.optJSONObject("deliveryInfo");
    }

    /**
     * 设置订单创建时间
     *
     * @param jSalesReport 销售统计表
     * @param jOrder        订单
     * @throws Exception ERROR
     */
    public static void setOrderCreateTime(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null)
        {
            return;
        }
        long timeMilli = OrderUtil.getOrderCreateTimeMilli(jOrder);
        // A negative creation time from the order is treated as unknown and leaves orderCreateTime
        // unset; otherwise it is stored as a string of milliseconds.
        if (timeMilli < 0)
        {
            return;
        }
        jSalesReport.put("orderCreateTime", timeMilli + "");
    }

    public static long getOrderCreateTimeMilli(JSONObject jSalesReport) throws Exception
    {
        if (jSalesReport == null)
        {
            return -1;
        }
        // optLong returns 0 when orderCreateTime is absent, so only a null report yields -1.
        return jSalesReport.optLong("orderCreateTime");
    }

    public static String getOrderCreateTime(JSONObject jSalesReport) throws Exception
    {
        long timeMilli = getOrderCreateTimeMilli(jSalesReport);
        // Only the -1 from a null report reaches this branch; a report without orderCreateTime
        // gives 0 and is formatted by DateUtil.getLongDate as time 0.
        if (timeMilli < 0)
        {
            return "";
        }
        return DateUtil.getLongDate(timeMilli);
    }

    /**
     * 订单类型
     *
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setOrderType(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null || OrderUtil.getOrderType(jOrder) == null)
        {
            return;
        }
        // The enum constant's name is stored, so the report holds a plain string rather than the
        // enum.
        jSalesReport.put("orderType", OrderUtil.getOrderType(jOrder).name());
    }

    /**
     * 设置订单关闭信息
     *
     * @param jSalesReport 销售报表
     * @param jOrder        订单
     * @throws Exception ERROR
     */
    public static void setOrderCloseInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null || OrderUtil.getOrderCloseInfo(jOrder) == null)
        {
            return;
        }
        jSalesReport.put("closeInfo", OrderUtil.getOrderCloseInfo(jOrder));
    }

    /**
     * 设置订单完成信息
     *
     * @param jSalesReport 销售报表
     * @param jOrder        订单
     * @throws Exception ERROR
     */
    public static void setOrderFinishInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null || OrderUtil.getOrderFinishInfo(jOrder) == null)
        {
            return;
        }
        jSalesReport.put("finishInfo", OrderUtil.getOrderFinishInfo(jOrder));
    }

    /**
     * 订单价格信息
     *
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setPriceInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        // createSalesReport reaches this overload, so the report's delivery price and delivery fee
        // are recomputed from the order's price info rather than taken from the payment totals.
        setPriceInfo(jSalesReport, jOrder, false);
    }

    /**
     * Combines the per-order payment totals that setPayRecInfo left in the report's payRecs with
     * the order's own price info, and writes the derived figures back into that price info, which
     * is stored under the report's priceInfo key. With deliveryPriceByPaymentCount true, delivery
     * price and delivery fee come straight from payRecs. With false, the delivery price is the
     * order's total delivery price minus both delivery discounts, and the delivery fee is the
     * order fee scaled by deliveryRation.
     */
    public static void setPriceInfo(JSONObject jSalesReport, JSONObject jOrder, boolean deliveryPriceByPaymentCount) throws Exception
    {
        if (jSalesReport == null || jOrder == null || OrderUtil.getPriceInfo(jOrder) == null)
        {
            return;
        }
        JSONObject priceInfo = null;
        BigDecimal totalOrderFactorage = BigDecimal.ZERO;
        BigDecimal totalOrderBalance = BigDecimal.ZERO;
        BigDecimal totalOrderPayoffPrice = BigDecimal.ZERO;
        BigDecimal totalDeliveryRealPrice = BigDecimal.ZERO;
        BigDecimal totalOrderSupplyPrice = BigDecimal.ZERO;
        BigDecimal totalDeliveryFactorage = BigDecimal.ZERO;
        BigDecimal deliveryWayBalance = BigDecimal.ZERO;
        BigDecimal totalDeliveryPrice = BigDecimal.ZERO;
        BigDecimal deliveryRation = BigDecimal.ZERO;
        BigDecimal deliveryProductPreferPrice = BigDecimal.ZERO;
        BigDecimal deliveryCategoryPreferPrice = BigDecimal.ZERO;
        BigDecimal totalOrderReturnProductPrice = BigDecimal.ZERO;
        BigDecimal totalSupplyAmount = BigDecimal.ZERO;


        // payRecs must already be on the report, so setPayRecsInfo has to run first; its
        // factorageAmount, balanceAmount, deliveryAmount and supplyAmount are sums over the kept
        // pay records.
        JSONObject payRecsInfo = getPayRecsInfo(jSalesReport);
        //多笔支付中取一笔订单的手续费
        totalOrderFactorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.factorageAmount));
        //多笔支付中取一笔订单的余额部分
        totalOrderBalance = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.balanceAmount));
        //多笔支付中取一笔订单的配送金额
        totalDeliveryRealPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.deliveryAmount));
        totalSupplyAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.supplyAmount));

        //订单支付价格
        totalOrderPayoffPrice = SalesReportHelper.setTotalOrderPayoffPrice(priceInfo, jOrder);
        //订单价格信息
        priceInfo = OrderUtil.getPriceInfo(jOrder);
        // 订单采购价
        totalOrderSupplyPrice = new BigDecimal(getTotalOrderSupplyPrice(jOrder));
        // compareTo returning 1 means the payment supply total is above zero; only then does it
        // replace the sum of item supply price times amount from getTotalOrderSupplyPrice. A zero
        // or negative payment total keeps the item-based figure.
        if (totalSupplyAmount.compareTo(BigDecimal.ZERO) == 1)
        {
            totalOrderSupplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.supplyAmount));
        }
        //派送商手续费
        totalDeliveryFactorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.factorageDeliveryAmount));
        //总配送费
        totalDeliveryPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryPrice));
        //商品优惠券总价格
        deliveryProductPreferPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.deliveryProductPreferPrice));
        //活动优惠券总价格
        deliveryCategoryPreferPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.deliveryCategoryPreferPrice));


        // deliveryRation is the delivery share of the paid price, to six decimals: deliveryAmount
        // 100 over a payoff of 1000 gives 0.100000. A zero payoff price skips the division and
        // leaves the ratio at zero, which avoids an ArithmeticException.
        if (totalOrderPayoffPrice.compareTo(BigDecimal.ZERO) != 0)
        {
            //配送比
            deliveryRation = totalDeliveryRealPrice.divide(totalOrderPayoffPrice, 6, BigDecimal.ROUND_HALF_EVEN);
        }

        // With the flag true, the delivery price and delivery fee read from payRecs above are kept
        // as they are.
        if (!deliveryPriceByPaymentCount)
        {
            // Worked example: totalDeliveryPrice 120 with two discounts of 10 each gives 100, and
            // an order fee of 30 times ratio 0.1 gives 3.0, rounded half-even to 3. Below, the
            // delivery balance is then 100 - 3 = 97 and, with an order balance of 970, the product
            // return price is 970 - 97 = 873.
            totalDeliveryRealPrice = totalDeliveryPrice.subtract(deliveryCategoryPreferPrice.add(deliveryProductPreferPrice));
            totalDeliveryFactorage = totalOrderFactorage.multiply(deliveryRation).setScale(0, BigDecimal.ROUND_HALF_EVEN);
        }

        //订单配送费-配送商手续费
        deliveryWayBalance = totalDeliveryRealPrice.subtract(totalDeliveryFactorage);
        //提取一笔订单的部分余额-订单一笔支付部分配送商的余额
        totalOrderReturnProductPrice = totalOrderBalance.subtract(deliveryWayBalance);


        //多笔支付取一笔订单的手续费
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderFactorage, totalOrderFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //多笔支付取一笔订单的余额部分
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderBalance, totalOrderBalance.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //多笔支付取一笔订单的配送部分金额(实收配送费)
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryRealPrice, totalDeliveryRealPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //多笔支付取一笔订单的配送部分手续费
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryFactorage, totalDeliveryFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //多笔支付取一笔订单的配送部分余额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryBalance, deliveryWayBalance.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //提取一笔订单的部分余额-订单配送部分余额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderReturnProductPrice, totalOrderReturnProductPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());

        //订单采购价格
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplyPrice, totalOrderSupplyPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());

        //虚拟现金总金额和实际总支付金额(已付总金额＝虚拟现金＋实际总支付金额)
        setTotalOrderVirtualPrice(priceInfo, payRecsInfo);
        //订单技术服务费
        SalesReportHelper.setTotalOrderTechnicalServiceFee(priceInfo, jSalesReport);

        // setOrderItemsPriceInfo later reads price info back from the report and, for a non-empty
        // item list, writes totalOrderSupplyPrice again from the item sums.
        jSalesReport.put("priceInfo", priceInfo);
        return;
    }

    public static JSONObject getPriceInfo(JSONObject jSalesReport)
    {
        if (jSalesReport == null)
        {
            return null;
        }
        return jSalesReport.optJSONObject("priceInfo");
    }

    /**
     * 支付记录
     *
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setPayRecsInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        // Only checks that the order has pay-record info; the filtering and totalling happen in
        // setPayRecInfo, which reads the records through SalesReportHelper.getPayRecArrayInfo.
        if (jSalesReport == null || jOrder == null || OrderUtil.getPayRecsInfo(jOrder) == null)
        {
            return;
        }

        //支付记录
        setPayRecInfo(jSalesReport, jOrder);
    }

    public static JSONObject getPayRecsInfo(JSONObject jSalesReport)
    {
        if (jSalesReport == null)
        {
            return null;
        }
        // Returns the payRecs object whose total keys setPayRecInfo fills, or null when it is
        // absent or not an object.
        return jSalesReport.optJSONObject("payRecs");
    }

    /**
     * 支付方式
     *
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setOrderPayType(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null)
        {
            return;
        }
        jSalesReport.put("payType",OrderUtil.getOrderPayType(jOrder));
    }


    /**
     * Keeps only pay records whose state is exactly "1", enriches each kept record in place, and
     * stores the kept records as the report's pay-record array. Delivery, delivery-fee and supply
     * amounts are summed over every kept record, while fee, balance and expense ratio are summed
     * only over records whose pay interface is not electronic money. Example: a kept
     * electronic-money record plus a kept card record with fee 12 and balance 388 give
     * virtualAmount 1, notVirtualAmount 1, factorageAmount 12 and balanceAmount 388.
     */
    public static void setPayRecInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || SalesReportHelper.getPayRecArrayInfo(jOrder) == null)
        {
            return;
        }
        JSONArray jPayRecArray = SalesReportHelper.getPayRecArrayInfo(jOrder);
        JSONObject jPayRecInfo = null;
        int virtualAmount = 0;
        int notVirtualAmount = 0;

        JSONArray newPayRecArray = new JSONArray();
        BigDecimal totalFactorage = BigDecimal.ZERO;//设置手续费
        BigDecimal totalBalanceAmount = BigDecimal.ZERO;//设置余额部分
        BigDecimal totalExpenseRation = BigDecimal.ZERO;//设置费比
        BigDecimal totalDeliveryAmount = BigDecimal.ZERO;
        BigDecimal totalFactorageDeliveryAmount = BigDecimal.ZERO;
        BigDecimal totalSupplyAmount = BigDecimal.ZERO;

        BigDecimal factorage = BigDecimal.ZERO;//设置手续费
        BigDecimal expenseRation = BigDecimal.ZERO;
        BigDecimal balanceAmount = BigDecimal.ZERO;//设置余额部分
        BigDecimal deliveryAmount = BigDecimal.ZERO;
        BigDecimal factorageDeliveryAmount = BigDecimal.ZERO;
        BigDecimal supplyAmount = BigDecimal.ZERO;

        for (int i = 0; i < jPayRecArray.length(); i++)
        {
            jPayRecInfo = jPayRecArray.optJSONObject(i);
            if (jPayRecInfo == null)
            {
                continue;
            }
            String state = jPayRecInfo.optString("state");
            // A record with no state, or a state other than "1", is dropped from the report's
            // array and from every total.
            if (!state.equals("1"))
            {
                continue;
            }
            //处理手续费,
            jPayRecInfo.put("poundage", 0);

            // The helpers modify the kept record in place, after poundage has been reset to 0, and
            // the enriched record is then added to the new array.
            SalesReportHelper.setPayDetails(jSalesReport, jPayRecInfo);
            SalesReportHelper.setCards(jPayRecInfo);
            //报表编号
            SalesReportHelper.setReportPayRecId(jOrder, jPayRecInfo);
            newPayRecArray.put(jPayRecInfo);

            deliveryAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.deliveryAmount));
            totalDeliveryAmount = totalDeliveryAmount.add(deliveryAmount);

            factorageDeliveryAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageDeliveryAmount));
            totalFactorageDeliveryAmount = totalFactorageDeliveryAmount.add(factorageDeliveryAmount);

            supplyAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo,OrderPayPriceKey.supplyAmount));
            totalSupplyAmount = totalSupplyAmount.add(supplyAmount);

            String payInterfaceId = jPayRecInfo.optString("payInterfaceId");
            // Electronic-money records count toward virtualAmount only; their fee, balance and
            // expense ratio stay out of the order totals.
            if (SalesReportHelper.isElectronicMoney(payInterfaceId))
            {
                virtualAmount += 1;
            } else
            {
                factorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageAmount));
                balanceAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.balanceAmount));
                // expenseRation is read as a double and held to six decimals half-even. The ratios
                // of non-electronic records are added together, not averaged, so two records of
                // 0.03 give 0.06.
                expenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPayRecInfo, OrderPayPriceKey.expenseRation)).setScale(6, BigDecimal.ROUND_HALF_EVEN);
                totalFactorage = totalFactorage.add(factorage);
                totalBalanceAmount = totalBalanceAmount.add(balanceAmount);
                totalExpenseRation = totalExpenseRation.add(expenseRation);
                notVirtualAmount += 1;
            }

        }

        jSalesReport.put("virtualAmount", virtualAmount);
        jSalesReport.put("notVirtualAmount", notVirtualAmount);

        // The filtered array replaces the pay-record array on the report; the totals below go into
        // the report's payRecs object, which is read back after this call.
        OrderUtil.setPayRecArrayInfo(jSalesReport, newPayRecArray);

        JSONObject jPayRecs = jSalesReport.optJSONObject("payRecs");
        //设置一个则订单手续费
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.factorageAmount, totalFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //设置一笔订单余额部分
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.balanceAmount, totalBalanceAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //设置一笔订单配送部分金额(支付记录配送费)
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.deliveryAmount, totalDeliveryAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //设置一笔订单配送部分手续费
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.factorageDeliveryAmount, totalFactorageDeliveryAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //设置一笔订单的采购价格
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.supplyAmount, totalSupplyAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //设置一个则订单费比
        OrderPriceUtil.setPriceDoubleValue(jPayRecs, OrderPayPriceKey.expenseRation, totalExpenseRation.doubleValue());

    }

    /**
     * Reads isPayOnLineAmount; optInt yields 0 when the key is absent, the same value as for a
     * null report.
     */
    public static int getPayOnLineAmount(JSONObject jSalesReport)
    {
        if (jSalesReport == null)
        {
            return 0;
        }
        return jSalesReport.optInt("isPayOnLineAmount");
    }

    /**
     * 配送方式
     *
     * @param jDeliveryInfo
     * @return deliveryWayId
     */
    public static String getDeliveryWayId(JSONObject jDeliveryInfo)
    {
        if (jDeliveryInfo == null)
        {
            return null;
        }
        // Returns null only for null delivery info; a missing deliveryWayId gives an empty string
        // through optString.
        return jDeliveryInfo.optString("deliveryWayId");
    }

    /**
     * Recomputes the paid total as the sum of payMoneyAmount over the state "1" entries among
     * payRecsInfo's values, split into electronic-money and other parts. The totalOrderPayPrice
     * read from the price info is replaced by this sum. Example: electronic 200 plus card 800
     * stores virtual 200, not-virtual 800 and paid 1000.
     */
    public static void setTotalOrderVirtualPrice(JSONObject jPriceInfo, JSONObject payRecsInfo) throws Exception
    {
        if (jPriceInfo == null)
        {
            return;
        }
        BigDecimal totalOrderPayPrice = BigDecimal.ZERO; //订单实际支付金额 totalOrderPayPrice = totalOrderVirtualPrice+totalOrderNotVirtualPrice
        BigDecimal totalOrderVirtualPrice = BigDecimal.ZERO; //虚拟现金部分
        BigDecimal totalOrderNotVirtualPrice = BigDecimal.ZERO; //非虚拟现金部分
        BigDecimal integralGivePrice = BigDecimal.ZERO;

        totalOrderPayPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice));
        integralGivePrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.integralGivePrice));

        // Takes the values of every key in payRecsInfo; the check below skips values that are not
        // JSON objects, as well as empty objects.
        JSONArray jPayRecArray = payRecsInfo.toJSONArray(payRecsInfo.names());
        String payInterfaceId = null;
        JSONObject jPayRecInfo = null;
        for (int i = 0; i < jPayRecArray.length(); i++)
        {
            jPayRecInfo = jPayRecArray.optJSONObject(i);
            if (jPayRecInfo == null || jPayRecInfo.length() == 0)
            {
                continue;
            }
            payInterfaceId = jPayRecInfo.optString("payInterfaceId");
            String state = jPayRecInfo.optString("state");
            if (StringUtils.equalsIgnoreCase(state, "1"))
            {
                if (SalesReportHelper.isElectronicMoney(payInterfaceId))
                { //虚拟现金部分
                    // payMoneyAmount must be present and numeric, or the BigDecimal constructor
                    // throws NumberFormatException.
                    totalOrderVirtualPrice = totalOrderVirtualPrice.add(new BigDecimal(jPayRecInfo.optString("payMoneyAmount")));
                } else
                {
                    totalOrderNotVirtualPrice = totalOrderNotVirtualPrice.add(new BigDecimal(jPayRecInfo.optString("payMoneyAmount")));
                }
            }
        }

        totalOrderPayPrice = totalOrderVirtualPrice.add(totalOrderNotVirtualPrice);

        //虚拟现金总金额
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderVirtualPrice, totalOrderVirtualPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //现金总金额
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNotVirtualPrice, totalOrderNotVirtualPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        //已付总金额(虚拟现金＋现金部分)
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
    }

    /**
     * Stores the subsidy as supply price minus product price when the supply price is higher, and
     * zero otherwise: product 900 with supply 1000 gives 100, while product 1000 with supply 900
     * gives 0. Both totals are read from the given price info, so totalOrderSupplyPrice must be
     * set before the call.
     */
    public static void setTotalOrderSupplementaryPrice(JSONObject jPriceInfo) throws Exception
    {
        if (jPriceInfo == null)
        {
            return;
        }
        BigDecimal totalOrderSupplementaryPrice = BigDecimal.ZERO; //订单总的补贴款额
        BigDecimal totalProductPrice = BigDecimal.ZERO; //商品总金额
        BigDecimal totalOrderSupplyPrice = BigDecimal.ZERO; //订单采购商品总额
        totalProductPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalProductPrice));
        totalOrderSupplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderSupplyPrice));
        //采购价高于商品价时:补贴款＝采购价－商品价
        if (totalProductPrice.subtract(totalOrderSupplyPrice).compareTo(BigDecimal.ZERO) == -1)
        {
            totalOrderSupplementaryPrice = totalOrderSupplyPrice.subtract(totalProductPrice);
        }

        //设置订单补贴总价格
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderSupplementaryPrice, totalOrderSupplementaryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
    }

    /**
     * 处理状况
     *
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setStates(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null || OrderUtil.getStates(jOrder) == null)
        {
            return;
        }
        jSalesReport.put("states", OrderUtil.getStates(jOrder));
    }

    /**
     * 发票信息
     *
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setInvoiceInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null)
        {
            return;
        }
        jSalesReport.put("invoiceInfo", OrderUtil.getInvoiceInfo(jOrder));
    }

    /**
     * 买家备注
     *
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setOrderDescription(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null)
        {
            return;
        }
        jSalesReport.put("description", OrderUtil.getOrderDescription(jOrder));
    }

    /**
     * 设置配送信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setDeliveryInfoExt(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null)
        {
            return;
        }
        jSalesReport.put("deliveryInfoExt", OrderUtil.getDeliveryInfoExt(jOrder));
    }

    /**
     * 自提信息
     *
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setDeliveryPointInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null)
        {
            return;
        }
        // getDeliveryPointInfo is called twice and length() is taken on its result, so it must
        // return a non-null object.
        jSalesReport.put("deliveryPoint", OrderUtil.getDeliveryPointInfo(jOrder));
        // The flag is set to "1" only when the order has a delivery point.
        if (OrderUtil.getDeliveryPointInfo(jOrder).length() > 0)
        {
            jSalesReport.put("isDeliveryPoint", "1");
        }
    }

    /**
     * 卖家备注
     *
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setRemarks(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null)
        {
            return;
        }
        // createSalesReport does not call this setter.
        jSalesReport.put("remarks", OrderUtil.getRemarks(jOrder));
    }

    /**
     * 设置物流信息
     *
     * @param jSalesReport
     * @param jOrder
     * @throws java.lang.Exception
     */
    public static void setLogisticsInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null)
        {
            return;
        }
        JSONObject logisticsInfo = OrderUtil.getLogisticsInfo(jOrder);
        jSalesReport.put("logisticsInfo", logisticsInfo);
    }

    /**
     * In createSalesReport this runs after setPriceInfo, whose order-level totals it reads from
     * the report.
     */
    public static void setOrderItems(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        if (jSalesReport == null || jOrder == null)
        {
            return;
        }

        /**
         * 订单项的价格信息
         */
        setOrderItemsPriceInfo(jSalesReport, jOrder);
    }

    /**
     * Spreads the order-level fee, delivery price and delivery fee over the items in proportion to
     * each item's total price against the order payoff price. It also fills per-item supply,
     * subsidy, brokerage and payment figures and writes the order totals back. The item list first
     * passes through getItemsWithNoCombine, and that filtered list, not the order's original
     * array, is what gets stored on the report at the end.
     */
    public static void setOrderItemsPriceInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception
    {
        JSONArray items = OrderUtil.getItems(jOrder);
        List<JSONObject> itemList = SalesReportHelper.getItemsWithNoCombine(Util.toJSONObjectList(items));
        // A null or empty report, or no items left after filtering, ends the method before any
        // price info is touched.
        if (jSalesReport == null || jSalesReport.length() == 0 || itemList == null || itemList.size() == 0)
        {
            return;
        }
        items = Util.toJSONArray(itemList);
        JSONObject priceInfo = OrderUtil.getPriceInfo(jSalesReport);

        JSONObject itemPriceInfo = null;
        JSONObject item = null;

        BigDecimal totalOrderSupplementaryPrice = BigDecimal.ZERO;//总的订单项补贴价
        BigDecimal totalOrderSupplyPrice = BigDecimal.ZERO;//总的订单项采购价
        BigDecimal totalBrokeragePrice = BigDecimal.ZERO;//总订单项服务费
        BigDecimal totalOrderPayoffPrice = BigDecimal.ZERO;//订单项线下支付总价格
        BigDecimal deliveryRation = BigDecimal.ZERO;//订单项配送费比

        BigDecimal totalOrderFactorage = BigDecimal.ZERO;//订单手续费
        BigDecimal totalDeliveryRealPrice = BigDecimal.ZERO;//订单配送费
        BigDecimal totalDeliveryFactorage = BigDecimal.ZERO;//订单配送手续费

        BigDecimal brokerageProportion = BigDecimal.ZERO;//服务费比例

        BigDecimal productAverage = BigDecimal.ZERO;//平均分摊百分比
        BigDecimal productAverageCount = BigDecimal.ZERO;

        BigDecimal totalDeliveryPrice = BigDecimal.ZERO;//每个商品对应分摊的配送费
        BigDecimal totalDeliveryPriceCount = BigDecimal.ZERO;
        BigDecimal totalFactorageDeliveryPrice = BigDecimal.ZERO;//每个商品对应分摊的手续费
        BigDecimal totalFactorageDeliveryPriceCount = BigDecimal.ZERO;
        BigDecimal totalFactorage = BigDecimal.ZERO;//每个商品对应分摊的订单手续费
        BigDecimal totalFactorageCount = BigDecimal.ZERO;//每个商品对应分摊的订单手续费

        BigDecimal totalPrice = BigDecimal.ZERO;

        BigDecimal amount = BigDecimal.ZERO;

        BigDecimal supplementaryPrice = BigDecimal.ZERO;
        BigDecimal totalSupplementaryPrice = BigDecimal.ZERO;
        BigDecimal supplyPrice = BigDecimal.ZERO;
        BigDecimal totalSupplyPrice = BigDecimal.ZERO;


        boolean lastItem = false;
        // These order-level figures come from the price info on the report; deliveryRation is read
        // from the key of that name and written back unchanged after the loop.
        totalOrderPayoffPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayoffPrice));
        totalOrderFactorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderFactorage));
        totalDeliveryRealPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryRealPrice));
        deliveryRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(priceInfo, OrderPriceKey.deliveryRation));
        totalDeliveryFactorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryFactorage));

        // payAmountMap starts null and is passed into, and replaced by the result of,
        // setOrderItemsPayRecInfo for each item, carrying state from one item to the next.
        Map<String, JSONObject> payAmountMap = null;

        for (int i = 0; i < items.length(); i++)
        {
            item = items.optJSONObject(i);

            itemPriceInfo = OrderItemUtil.getItemPriceInfo(item);

            //订单项单个商品采购价
            supplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplyPrice));
            amount = new BigDecimal(OrderItemUtil.getItemAmount(item));

            //订单项补贴款单价
            supplementaryPrice = new BigDecimal(SalesReportHelper.getItemSupplementaryPrice(item));
            // Per-item totals are unit price times quantity: a subsidy of 5 for 3 units adds 15,
            // and a supply price of 250 for 3 units adds 750 to the order sums.
            totalSupplementaryPrice = supplementaryPrice.multiply(amount);
            totalOrderSupplementaryPrice = totalOrderSupplementaryPrice.add(totalSupplementaryPrice);

            totalSupplyPrice = supplyPrice.multiply(amount);
            totalOrderSupplyPrice = totalOrderSupplyPrice.add(totalSupplyPrice);

            totalPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalPrice));

            // Every item but the last gets share = item total price / order payoff price, to six
            // decimals half-up: 300 of 1000 gives 0.300000. The last item only raises lastItem and
            // keeps the share left by the previous item; a zero payoff price leaves the share at
            // its prior value, which starts at zero.
            if (i != items.length() - 1)
            {
                if (totalOrderPayoffPrice.compareTo(BigDecimal.ZERO) != 0)
                {
                    productAverage = totalPrice.divide(totalOrderPayoffPrice, 6, BigDecimal.ROUND_HALF_UP);
                }
            } else
            {
                lastItem = true;
            }

            // Each amount is shared out with getAveragePrice, given the order amount, the current
            // share, the sum already handed to earlier items, and lastItem. Each result is added
            // to its running sum, which is what the next item's call receives.
            totalDeliveryPrice = SalesReportHelper.getAveragePrice(totalDeliveryRealPrice, productAverage, totalDeliveryPriceCount, lastItem);
            totalDeliveryPriceCount = totalDeliveryPriceCount.add(totalDeliveryPrice);

            totalFactorage = SalesReportHelper.getAveragePrice(totalOrderFactorage, productAverage, totalFactorageCount, lastItem);
            totalFactorageCount = totalFactorageCount.add(totalFactorage);

            totalFactorageDeliveryPrice = SalesReportHelper.getAveragePrice(totalDeliveryFactorage, productAverage, totalFactorageDeliveryPriceCount, lastItem);
            totalFactorageDeliveryPriceCount = totalFactorageDeliveryPriceCount.add(totalFactorageDeliveryPrice);


            // The per-item figures are rounded half-even to whole values before storage; the
            // running sums above keep the unrounded results.
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.factorage, totalFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());

            //订单项的线上补贴款单价
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplementaryPrice, supplementaryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            //订单项的线上补贴款总价
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplementaryPrice, totalSupplementaryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());

            //订单项单个商品采购价
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplyPrice, supplyPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            //订单项采购商品总额
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplyPrice, totalSupplyPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());

            //设置配送费(实收配送费)
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalDeliveryPrice, totalDeliveryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            //设置配送手续费
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalFactorageDeliveryPrice, totalFactorageDeliveryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());

            //设置商品数量
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.amount, amount.longValue());

            // Receives the order delivery ratio and this item's share as doubles, along with
            // lastItem.
            payAmountMap = SalesReportHelper.setOrderItemsPayRecInfo(item, jSalesReport, deliveryRation.doubleValue(), productAverage.doubleValue(), lastItem, payAmountMap);

            // Runs after setOrderItemsPayRecInfo has been given this item, and reads the item's
            // pay records through getPayRecArrayInfo.
            SalesReportHelper.setOrderItemsVirtualPrice(itemPriceInfo, SalesReportHelper.getPayRecArrayInfo(item));

            SalesReportHelper.setOrderItemsTotalBalance(itemPriceInfo);

            /**
             * 订单项服务费
             */
            JSONObject jOrderBrokerage = OrderUtil.getOrderBrokerage(jOrder);
            // The order brokerage object is fetched again for each item. The proportion is stored
            // on the item, and the value returned by setOrderItemsTotalBrokerage is summed into
            // totalBrokeragePrice.
            brokerageProportion = new BigDecimal(OrderItemUtil.getItemBrokerageProportion(item, jOrderBrokerage));
            OrderPriceUtil.setPriceDoubleValue(itemPriceInfo, OrderItemPriceKey.brokerageProportion, brokerageProportion.doubleValue());
            totalBrokeragePrice = totalBrokeragePrice.add(new BigDecimal(SalesReportHelper.setOrderItemsTotalBrokerage(itemPriceInfo)));

            // The unrounded share is stored under productAverage, so each item shows the
            // proportion used for its split.
            itemPriceInfo.put("productAverage", productAverage);
            productAverageCount = productAverageCount.add(productAverage);

            // Writing the price info back onto the item keeps the filtered items array up to date
            // before it is stored on the report.
            item.put("priceInfo", itemPriceInfo);
        }


        //订单采购商品总额，补贴款总额，服务费总额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplyPrice, totalOrderSupplyPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        // These totals replace the earlier values in the price info read at the start;
        // totalOrderSupplyPrice here is the plain item sum, even where setPriceInfo had taken it
        // from the payment supply amount.
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplementaryPrice, totalOrderSupplementaryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalBrokeragePrice, totalBrokeragePrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());


        //订单配送费比
        OrderPriceUtil.setPriceDoubleValue(priceInfo, OrderPriceKey.deliveryRation, deliveryRation.doubleValue());

        // Runs after every item figure and order total has been written, so it is given the
        // completed price info.
        SalesReportHelper.setTotalOrderReturnRealPrice(priceInfo);

        // Stores the filtered, updated items on the report.
        OrderUtil.setItemsInfo(jSalesReport, items);
        return;
    }


    /**
     * Sums supply price times quantity over the items left by getItemsWithNoCombine, rounding each
     * product half-up to a whole value, so 250 × 3 adds 750. Null or empty items are skipped. Any
     * exception is printed and the sum built so far is returned, so a failure partway through the
     * list yields a partial total rather than an error.
     */
    private static long getTotalOrderSupplyPrice(JSONObject jOrder)
    {
        BigDecimal totalOrderSupplyPrice = BigDecimal.ZERO;//总的订单项采购价
        try
        {
            // A null order or a null item array gives 0.
            if (jOrder == null || OrderUtil.getItems(jOrder) == null)
            {
                return totalOrderSupplyPrice.longValue();
            }
            JSONArray items = OrderUtil.getItems(jOrder);
            List<JSONObject> itemList = SalesReportHelper.getItemsWithNoCombine(Util.toJSONObjectList(items));
            JSONObject itemPriceInfo = null;
            JSONObject item = null;
            for (int i = 0; i < itemList.size(); i++)
            {
                item = itemList.get(i);
                if (item == null || item.length() == 0)
                {
                    continue;
                }

                itemPriceInfo = OrderItemUtil.getItemPriceInfo(item);
                BigDecimal totalSupplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplyPrice)).multiply(new BigDecimal(OrderItemUtil.getItemAmount(item))).setScale(0, BigDecimal.ROUND_HALF_UP);
                totalOrderSupplyPrice = totalOrderSupplyPrice.add(totalSupplyPrice);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return totalOrderSupplyPrice.longValue();
    }


}
