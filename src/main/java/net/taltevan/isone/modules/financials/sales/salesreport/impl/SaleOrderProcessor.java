/*
 * Builds a sales report as a JSON object from the order that getOrder() returns, and passes it to
 * setSalesReport. The report holds order fields, payment commission and balance totals, delivery
 * amounts, and each item's share of the order-level amounts. createSalesReport calls static
 * setters in a fixed order, and each one writes keys into the same report object. Later steps read
 * what earlier steps wrote: setPriceInfo uses the "payRecs" totals from setPayRecsInfo, and
 * setOrderItemsPriceInfo uses the delivery and commission totals that setPriceInfo stores. Money
 * is computed as BigDecimal and stored as longs rounded half-even, and ratios are kept to 4
 * decimal places.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.math.BigDecimal;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.ISalesReportProcessor;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单销售报表处理类
 * 
 */
public class SaleOrderProcessor extends SalesReport implements ISalesReportProcessor {

    /**
     * 生成订单销售报表
     */
    @Override
    public void createSalesReport() throws Exception {

        // With no order, the method returns before building anything, so setSalesReport is not
        // called and any report already held is left unchanged.
        if (getOrder() == null) {
            return;
        }

        JSONObject jOrder = getOrder();
        // A new report object is built on every call. The setters below must keep this order:
        // payment records before price info, because setPriceInfo reads "payRecs", and price info
        // before order items, because the item split reads totalDeliveryRealPrice and
        // totalOrderFactorage from it.
        JSONObject jSalesReport = new JSONObject();

        // 订单ID
        setOrderId(jSalesReport, jOrder);

        // 订单别名
        setOrderAliasCode(jSalesReport, jOrder);

        // 商家信息
        setSellerInfo(jSalesReport, jOrder);

        // 订单创建时间
        setOrderCreateTime(jSalesReport, jOrder);

        // 订单类型
        setOrderType(jSalesReport, jOrder);

        // 订单渠道
        setOrderChannelInfo(jSalesReport, jOrder);

        // 配送信息
        setDeliveryInfo(jSalesReport, jOrder);

        // 订单支付类型
        setOrderPayType(jSalesReport, jOrder);

        // 订单完成信息
        setOrderFinishInfo(jSalesReport, jOrder);

        // 订单关闭信息
        setOrderCloseInfo(jSalesReport, jOrder);

        // 支付信息
        setPayRecsInfo(jSalesReport, jOrder);

        // 价格信息
        setPriceInfo(jSalesReport, jOrder);

        // 订单商品信息
        setOrderItems(jSalesReport, jOrder);

        // 订单状态
        setStates(jSalesReport, jOrder);

        // 发票信息
        setInvoiceInfo(jSalesReport, jOrder);

        // 订单备注
        setOrderDescription(jSalesReport, jOrder);

        // 送货上门
        setDeliveryInfoExt(jSalesReport, jOrder);

        // 自提点
        setDeliveryPointInfo(jSalesReport, jOrder);

        // 商品编码，原始价格，第一次售价，最终售价，佣金，实际补价，促销活动，最终售出数量，商品总销售额
        SalesReportHelper.setIncludeItems(jSalesReport);

        // 添加前台显示字段 报表生成时间  报表类型
        jSalesReport.put("createTime", String.valueOf(System.currentTimeMillis()));
        // optString gives an empty string when the order has no reportType, so the key is always
        // written. createTime on the line above is the build time in epoch milliseconds, stored as
        // a string.
        jSalesReport.put("reportType", jOrder.optString("reportType"));

        // Hands the finished object to the inherited holder, which is the only output of
        // createSalesReport.
        setSalesReport(jSalesReport);
    }

    /**
     * 订单ID
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderId(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        // A null order or report makes this a no-op, and the orderId key stays absent. The other
        // setters follow the same guard pattern.
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        jSalesReport.put("orderId", OrderUtil.getOrderId(jOrder));
    }

    /**
     * 订单别名
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderAliasCode(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        jSalesReport.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
    }

    /**
     * 商家信息
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setSellerInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        jSalesReport.put("sellerInfo", OrderUtil.getSellerInfo(jOrder));
    }

    /**
     * 订单渠道
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderChannelInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jOrder == null || null == jSalesReport) {
            return;
        }
        // Both values start empty and are replaced in either branch below.
        String orderChannelId = "";
        String orderChannelName = "";
        // Looks up the channel through the interaction service, using the order's dynamic
        // attributes as input.
        JSONObject orderChannels = IsoneInteractionEngine.interactionService.getOrderChannelInfo(OrderUtil.getDynaAttrs(jOrder));
        // A found channel with no id or name yields empty strings through optString. A null lookup
        // falls through to the placeholder id "unKnow" and a fixed name.
        if (orderChannels != null) {
            orderChannelId = orderChannels.optString("id");
            orderChannelName = orderChannels.optString("name");
        } else {
            orderChannelId = "unKnow";
            orderChannelName = "未知订单渠道";
        }
        // Stored nested under "orderChannelInfo" with the keys orderChannel and orderChannelName,
        // which getOrderChannelInfo reads back as a whole.
        JSONObject orderChannelInfo = new JSONObject();
        orderChannelInfo.put("orderChannel", orderChannelId);
        orderChannelInfo.put("orderChannelName", orderChannelName);
        jSalesReport.put("orderChannelInfo", orderChannelInfo);
    }

    /**
     * 
     * @param jSalesReport
     * @return
     */
    public static JSONObject getOrderChannelInfo(JSONObject jSalesReport) {
        // Returns null both for a null report and when the key is missing or not an object.
        if (jSalesReport == null) {
            return null;
        }
        return jSalesReport.optJSONObject("orderChannelInfo");
    }

    /**
     * 配送信息
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setDeliveryInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        // OrderUtil.getDeliveryInfo is called twice, once for the null test and once for the
        // value. When it is null, no deliveryInfo key is written.
        if (jSalesReport == null || jOrder == null || OrderUtil.getDeliveryInfo(jOrder) == null) {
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
        // A null report and a missing or non-object deliveryInfo both give null.
        if (jSalesReport == null || jSalesReport.optJSONObject("deliveryInfo") == null) {
            return null;
        }
        return jSalesReport.optJSONObject("deliveryInfo");
    }

    /**
     * 订单创建时间
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderCreateTime(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        long timeMilli = OrderUtil.getOrderCreateTimeMilli(jOrder);
        // A negative creation time leaves orderCreateTime unwritten rather than storing a negative
        // value.
        if (timeMilli < 0) {
            return;
        }
        // The time is stored as a decimal string. optLong in getOrderCreateTimeMilli parses it
        // back to a number.
        jSalesReport.put("orderCreateTime", timeMilli + "");
    }

    /**
     * 获取订单创建时间
     * 
     * @param jSalesReport
     * @return
     * @throws Exception
     */
    public static long getOrderCreateTimeMilli(JSONObject jSalesReport) throws Exception {
        // Only a null report returns -1. A report without orderCreateTime gives 0 from optLong,
        // not -1.
        if (jSalesReport == null) {
            return -1L;
        }
        return jSalesReport.optLong("orderCreateTime");
    }

    /**
     * 获取订单创建时间
     * 
     * @param jSalesReport
     * @return
     * @throws Exception
     */
    public static String getOrderCreateTime(JSONObject jSalesReport) throws Exception {
        long timeMilli = getOrderCreateTimeMilli(jSalesReport);
        // The empty string is returned only for negative values, which in practice means a null
        // report. A report with no time is formatted from 0.
        if (timeMilli < 0) {
            return "";
        }
        return DateUtil.getLongDate(timeMilli);
    }

    /**
     * 订单类型
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderType(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null || OrderUtil.getOrderType(jOrder) == null) {
            return;
        }
        // Stores the enum constant's name, so the report holds a plain string rather than the
        // enum.
        jSalesReport.put("orderType", OrderUtil.getOrderType(jOrder).name());
    }

    /**
     * 订单关闭信息
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderCloseInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        // The close info is fetched twice. The closeInfo key is written only when the first fetch
        // is not null.
        if (jSalesReport == null || jOrder == null || OrderUtil.getOrderCloseInfo(jOrder) == null) {
            return;
        }
        jSalesReport.put("closeInfo", OrderUtil.getOrderCloseInfo(jOrder));
    }

    /**
     * 订单完成信息
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderFinishInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        // Same pattern as the close info: finishInfo is written only when the order has finish
        // info.
        if (jSalesReport == null || jOrder == null || OrderUtil.getOrderFinishInfo(jOrder) == null) {
            return;
        }
        jSalesReport.put("finishInfo", OrderUtil.getOrderFinishInfo(jOrder));
    }

    /**
     * 价格信息
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setPriceInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        // Without order price info, the report gets no priceInfo key and none of the delivery or
        // commission totals below are computed.
        if (jSalesReport == null || jOrder == null || OrderUtil.getPriceInfo(jOrder) == null) {
            return;
        }
        JSONObject priceInfo = OrderUtil.getPriceInfo(jOrder);
        BigDecimal totalOrderFactorage = BigDecimal.ZERO;
        BigDecimal totalOrderBalance = BigDecimal.ZERO;
        BigDecimal totalOrderPayPrice = BigDecimal.ZERO;
        BigDecimal totalOrderExpenseRation = BigDecimal.ZERO; // 订单佣金点数

        BigDecimal totalDeliveryRealPrice = BigDecimal.ZERO;
        BigDecimal totalDeliveryFactorage = BigDecimal.ZERO;
        BigDecimal deliveryWayBalance = BigDecimal.ZERO;
        BigDecimal totalDeliveryPrice = BigDecimal.ZERO;
        BigDecimal deliveryProductPreferPrice = BigDecimal.ZERO;
        BigDecimal deliveryCategoryPreferPrice = BigDecimal.ZERO;
        BigDecimal totalOrderReturnProductPrice = BigDecimal.ZERO;
        // 支付方式的佣金点数，结余
        JSONObject payRecsInfo = getPayRecsInfo(jSalesReport);
        // The order commission and balance come from the totals that setPayRecInfo stored on the
        // report's payRecs object. They are not summed here.
        totalOrderFactorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.factorageAmount));
        totalOrderBalance = new BigDecimal(OrderPriceUtil.getPriceLongValue(payRecsInfo, OrderPayPriceKey.balanceAmount));

        // The commission ratio is converted from double and rounded to 4 places half-even before
        // it is used in any multiplication.
        totalOrderExpenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(payRecsInfo, OrderPayPriceKey.expenseRation)).setScale(4,
                BigDecimal.ROUND_HALF_EVEN);
        // 设置订单佣金总额和结余
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderFactorage, totalOrderFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                .longValue());
        // Order commission and balance are copied onto priceInfo, so later steps read them from
        // price info rather than from payRecs.
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderBalance, totalOrderBalance.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                .longValue());

        // 计算物流佣金
        totalDeliveryPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryPrice));
        // Read but not used further in this method. setTotalOrderVirtualPrice reads the same key
        // again from priceInfo.
        totalOrderPayPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayPrice));
        deliveryProductPreferPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.deliveryProductPreferPrice));
        // Example: a delivery price of 1000 with a category discount of 200 and a product discount
        // of 100 gives a real delivery amount of 1000 - (200 + 100) = 700.
        deliveryCategoryPreferPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.deliveryCategoryPreferPrice));

        // 物流金额 totalDeliverPrice-totalDeliveryPreferPrice
        totalDeliveryRealPrice = totalDeliveryPrice.subtract(deliveryCategoryPreferPrice.add(deliveryProductPreferPrice));

        // Delivery commission is real delivery times the 4-place ratio, passed through
        // PriceUtil.divide100. With 700 and 2.0000, the product handed to divide100 is 1400.0000.
        totalDeliveryFactorage = PriceUtil.divide100(totalDeliveryRealPrice.multiply(totalOrderExpenseRation));
        // Delivery balance is what remains of the real delivery amount after its commission. It is
        // kept unrounded until it is stored.
        deliveryWayBalance = totalDeliveryRealPrice.subtract(totalDeliveryFactorage);

        // 设置物流金额，佣金和余额
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryRealPrice, totalDeliveryRealPrice.setScale(0,
                BigDecimal.ROUND_HALF_EVEN).longValue());
        // Each of the three delivery values is rounded half-even to a whole long only as it is
        // written. The unrounded values carry on into the next step.
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryFactorage, totalDeliveryFactorage.setScale(0,
                BigDecimal.ROUND_HALF_EVEN).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryBalance, deliveryWayBalance.setScale(0,
                BigDecimal.ROUND_HALF_EVEN).longValue());

        // 计算商品结余（订单结余-订单物流结余）
        totalOrderReturnProductPrice = totalOrderBalance.subtract(deliveryWayBalance);
        // 总商品金额(除去物流金额)
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderReturnProductPrice, totalOrderReturnProductPrice.setScale(0,
                BigDecimal.ROUND_HALF_EVEN).longValue());
        // This must run after priceInfo has totalOrderPayPrice and payRecsInfo is known. The
        // latter may be null when the order has no payment records.
        setTotalOrderVirtualPrice(priceInfo, payRecsInfo);
        // priceInfo is the order's price object, updated in place with the totals computed above,
        // then placed under the report's priceInfo key.
        jSalesReport.put("priceInfo", priceInfo);
    }

    /**
     * 获取价格信息
     * 
     * @param jSalesReport
     * @return
     */
    public static JSONObject getPriceInfo(JSONObject jSalesReport) {
        // Returns null for a null report and when the priceInfo key is missing.
        if (jSalesReport == null) {
            return null;
        }
        return jSalesReport.optJSONObject("priceInfo");
    }

    /**
     * 支付记录
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setPayRecsInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        // The test uses OrderUtil.getPayRecsInfo, but the work itself reads the record array
        // through SalesReportHelper.getPayRecArrayInfo.
        if (jSalesReport == null || jOrder == null || OrderUtil.getPayRecsInfo(jOrder) == null) {
            return;
        }
        setPayRecInfo(jSalesReport, jOrder);
    }

    /**
     * 获取支付记录
     * 
     * @param jSalesReport
     * @return
     */
    public static JSONObject getPayRecsInfo(JSONObject jSalesReport) {
        if (jSalesReport == null) {
            return null;
        }
        // Reads the "payRecs" key, which setPayRecInfo fills with the per-order commission,
        // balance and ratio totals.
        return jSalesReport.optJSONObject("payRecs");
    }

    /**
     * 订单支付类型
     */
    public static void setOrderPayType(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // No null check is made on the pay type. Whatever OrderUtil returns is put directly.
        jSalesReport.put("payType", OrderUtil.getOrderPayType(jOrder));
    }

    /**
     * 支付信息
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setPayRecInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {

        // When the helper finds no pay record array, the report gets no virtualAmount,
        // notVirtualAmount or payRecs totals.
        if (jSalesReport == null || SalesReportHelper.getPayRecArrayInfo(jOrder) == null) {
            return;
        }

        JSONArray jPayRecArray = SalesReportHelper.getPayRecArrayInfo(jOrder);
        // Counts records, not money. virtualAmount counts electronic-money records and
        // notVirtualAmount counts all others.
        int virtualAmount = 0; // 电子币交易次数
        int notVirtualAmount = 0;
        JSONArray newPayRecArray = new JSONArray();
        BigDecimal totalFactorage = BigDecimal.ZERO;
        BigDecimal totalBalanceAmount = BigDecimal.ZERO;
        BigDecimal totalExpenseRation = BigDecimal.ZERO;

        BigDecimal factorage = BigDecimal.ZERO;
        BigDecimal expenseRation = BigDecimal.ZERO;
        BigDecimal balanceAmount = BigDecimal.ZERO;

        for (int i = 0; i < jPayRecArray.length(); i++) {
            JSONObject jPayRecInfo = jPayRecArray.optJSONObject(i);
            if (jPayRecInfo != null) {

                // Each record's poundage is reset to 0 on the record object itself, before its
                // details are processed.
                jPayRecInfo.put("poundage", 0);
                // Recomputes this record's commission, balance, ratio and lower limit from its pay
                // details. The values read a few lines below are therefore the recomputed ones, or
                // the stored ones when the record has no details.
                setPayDetails(jSalesReport, jPayRecInfo);
                // The record is added to the output array before the electronic-money test, so
                // electronic records still appear in the report but add nothing to the totals.
                newPayRecArray.put(jPayRecInfo);

                String payInterfaceId = jPayRecInfo.optString("payInterfaceId");

                // Electronic-money records skip the totals and the notVirtualAmount count.
                if (SalesReportHelper.isElectronicMoney(payInterfaceId)) {
                    virtualAmount++;
                    // 互通币不纳入结算因此，佣金和实际结算额为零
                    continue;
                }

                // 非电子币计算
                factorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageAmount));
                // Non-electronic records add their commission, balance and ratio to the running
                // totals.
                balanceAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.balanceAmount));
                expenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPayRecInfo, OrderPayPriceKey.expenseRation)).setScale(4,
                        BigDecimal.ROUND_HALF_EVEN);

                // 支付总额的佣金、结余、点数
                totalFactorage = totalFactorage.add(factorage);
                totalBalanceAmount = totalBalanceAmount.add(balanceAmount);
                // Ratios are added, not averaged. Two records at 0.6000 and 0.4000 give a total
                // ratio of 1.0000.
                totalExpenseRation = totalExpenseRation.add(expenseRation);
                notVirtualAmount++;
            }
        }
        // Null entries in the source array are skipped, so they are counted in neither
        // virtualAmount nor notVirtualAmount.
        jSalesReport.put("virtualAmount", virtualAmount);
        jSalesReport.put("notVirtualAmount", notVirtualAmount);
        // Replaces the report's pay record array with the processed copies. The totals are then
        // written onto the report's "payRecs" object read on the next line.
        OrderUtil.setPayRecArrayInfo(jSalesReport, newPayRecArray);

        JSONObject jPayRecs = jSalesReport.optJSONObject("payRecs");
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.factorageAmount, totalFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                .longValue());
        OrderPriceUtil.setPriceLongValue(jPayRecs, OrderPayPriceKey.balanceAmount, totalBalanceAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                .longValue());
        // The summed ratio is stored as a double without further rounding, while the money totals
        // are rounded half-even to longs.
        OrderPriceUtil.setPriceDoubleValue(jPayRecs, OrderPayPriceKey.expenseRation, totalExpenseRation.doubleValue());
    }

    /**
     * 获取支付是否被计算过
     * 
     * @param jSalesReport
     * @return
     */
    public static int getPayOnLineAmount(JSONObject jSalesReport) {
        if (jSalesReport == null) {
            return 0;
        }
        // optInt yields 0 when the key is absent or not numeric.
        return jSalesReport.optInt("isPayOnLineAmount");
    }

    /**
     * 支付明细
     * 
     * @param jSalesReport
     * @param jPayRecInfo
     * @throws Exception
     */
    public static void setPayDetails(JSONObject jSalesReport, JSONObject jPayRecInfo) throws Exception {
        if (jSalesReport == null || jPayRecInfo == null) {
            return;
        }
        JSONArray jPayDetails = OrderUtil.getPayDetails(jPayRecInfo);
        // A record with no details keeps its stored commission and balance, and its payDetails key
        // is not rewritten.
        if (jPayDetails == null || jPayDetails.length() == 0) {
            return;
        }

        // 支付记录的金额、点数、佣金、结余、支付金额
        BigDecimal factorage;
        BigDecimal expenseRation;
        BigDecimal lowerLimit;

        // 支付总额的佣金、结余、点数
        BigDecimal totalFactorage = BigDecimal.ZERO;
        BigDecimal totalBalanceAmount = BigDecimal.ZERO;
        BigDecimal totalLowerLimit = BigDecimal.ZERO;
        BigDecimal totalExpenseRation = BigDecimal.ZERO;

        BigDecimal payMoneyAmount = BigDecimal.ZERO;
        factorage = BigDecimal.ZERO;
        expenseRation = BigDecimal.ZERO;
        lowerLimit = BigDecimal.ZERO;
        BigDecimal balanceAmount = BigDecimal.ZERO;

        for (int i = 0; i < jPayDetails.length(); i++) {
            JSONObject jPayDetail = jPayDetails.optJSONObject(i);
            // Null or empty detail entries are skipped and add nothing to any total.
            if (jPayDetail == null || jPayDetail.length() == 0) {
                continue;
            }

            expenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPayDetail, OrderPayPriceKey.expenseRation)).setScale(4,
                    BigDecimal.ROUND_HALF_EVEN);
            lowerLimit = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayDetail, OrderPayPriceKey.lowerLimit));
            // The stored commission and balance read here are replaced below. Only the ratio, the
            // lower limit and the pay amount feed the calculation.
            factorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayDetail, OrderPayPriceKey.factorageAmount));
            balanceAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayDetail, OrderPayPriceKey.balanceAmount));
            payMoneyAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount));

            // 计算佣金 = 支付金额 * 点数
            factorage = PriceUtil.divide100(payMoneyAmount.multiply(expenseRation));
            // 佣金低于下限时取下限
            if (factorage.compareTo(lowerLimit) == -1) {
                // Commission never goes below the detail's lower limit. Example: with a pay amount
                // of 1000, a lower limit of 50 and a computed commission under 50, the commission
                // becomes 50 and the balance 950.
                factorage = lowerLimit;
            }
            // The balance is the pay amount minus the final commission, so a lower limit above the
            // pay amount gives a negative balance.
            balanceAmount = payMoneyAmount.subtract(factorage);

            // 支付总额的佣金、结余、点数
            totalBalanceAmount = totalBalanceAmount.add(balanceAmount);
            totalFactorage = totalFactorage.add(factorage);
            // Ratios and lower limits are summed across details, in the same way setPayRecInfo
            // sums ratios across records.
            totalExpenseRation = totalExpenseRation.add(expenseRation);
            totalLowerLimit = totalLowerLimit.add(lowerLimit);

            // Each detail gets its own rounded commission, balance and lower limit, and its
            // 4-place ratio as a double.
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.factorageAmount, factorage.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                    .longValue());
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.balanceAmount, balanceAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                    .longValue());
            OrderPriceUtil.setPriceDoubleValue(jPayDetail, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.lowerLimit, lowerLimit.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                    .longValue());
        }
        // These record-level totals overwrite the record's own values, and setPayRecInfo then
        // reads them.
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageAmount, totalFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                .longValue());
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.balanceAmount, totalBalanceAmount.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                .longValue());
        OrderPriceUtil.setPriceDoubleValue(jPayRecInfo, OrderPayPriceKey.expenseRation, totalExpenseRation.doubleValue());
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.lowerLimit, totalLowerLimit.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                .longValue());
        // Writes the same detail array, now updated, back under payDetails.
        jPayRecInfo.put("payDetails", jPayDetails);

    }

    /**
     * 获取配送方式ID
     * 
     * @param jDeliveryInfo
     * @return
     */
    public static String getDeliveryWayId(JSONObject jDeliveryInfo) {
        if (jDeliveryInfo == null) {
            return null;
        }
        // Returns null for a null argument and an empty string when deliveryWayId is missing.
        return jDeliveryInfo.optString("deliveryWayId");
    }

    /**
     * 电子币总额
     * 
     * @param jPriceInfo
     * @param payRecsInfo
     * @throws Exception
     */
    public static void setTotalOrderVirtualPrice(JSONObject jPriceInfo, JSONObject payRecsInfo) throws Exception {
        // Without price info nothing is written. A null payRecsInfo alone only leaves the
        // electronic-money total at 0.
        if (jPriceInfo == null) {
            return;
        }

        // 电子币支付总额
        BigDecimal totalOrderPayPrice = BigDecimal.ZERO;
        BigDecimal totalOrderVirtualPrice = BigDecimal.ZERO;
        BigDecimal totalOrderNotVirtualPrice = BigDecimal.ZERO;

        // The order pay total must already be in priceInfo, because the non-electronic amount is
        // derived from it.
        totalOrderPayPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice));
        // Turns the payRecs object into an array of its values. An empty object has no names,
        // which gives a null array and an empty loop.
        JSONArray jPayRecArray = payRecsInfo == null ? null : payRecsInfo.toJSONArray(payRecsInfo.names());
        for (int i = 0; jPayRecArray != null && i < jPayRecArray.length(); i++) {
            JSONObject jPayRecInfo = jPayRecArray.optJSONObject(i);
            // Values that are not objects give null from optJSONObject and are skipped, as are
            // empty objects.
            if (jPayRecInfo == null || jPayRecInfo.length() == 0) {
                continue;
            }
            String payInterfaceId = jPayRecInfo.optString("payInterfaceId");
            if (SalesReportHelper.isElectronicMoney(payInterfaceId)) {
                // payMoneyAmount is read as a string. A missing amount yields an empty string,
                // which the BigDecimal constructor rejects with a NumberFormatException.
                totalOrderVirtualPrice = totalOrderVirtualPrice.add(new BigDecimal(jPayRecInfo.optString("payMoneyAmount")));
            }
        }
        // 非电子币支付总额
        totalOrderNotVirtualPrice = totalOrderPayPrice.subtract(totalOrderVirtualPrice);
        // The non-electronic amount is the pay total minus the electronic total. For example,
        // 10000 paid with 3000 in electronic money gives 7000.
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderVirtualPrice, totalOrderVirtualPrice.setScale(0,
                BigDecimal.ROUND_HALF_EVEN).longValue());
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNotVirtualPrice, totalOrderNotVirtualPrice.setScale(0,
                BigDecimal.ROUND_HALF_EVEN).longValue());
    }

    /**
     * price info 补差价格，订单当前补差价格等于订单补差价格总额和订单价格总额的应收差价
     * 
     * @param jPriceInfo
     * @throws Exception
     */
    public static void setTotalOrderSupplementaryPrice(JSONObject jPriceInfo) throws Exception {

        // Without price info nothing is written.
        if (jPriceInfo == null) {
            return;
        }

        BigDecimal totalOrderSupplementaryPrice = BigDecimal.ZERO;
        BigDecimal totalProductPrice = BigDecimal.ZERO;
        BigDecimal totalOrderSupplyPrice = BigDecimal.ZERO;

        totalProductPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalProductPrice));
        totalOrderSupplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderSupplyPrice));

        // Only a supply total above the product total gives a non-zero value. Product 8000 and
        // supply 9000 give 1000, and every other case stores 0.
        if (totalProductPrice.subtract(totalOrderSupplyPrice).compareTo(BigDecimal.ZERO) == -1) {
            totalOrderSupplementaryPrice = totalOrderSupplyPrice.subtract(totalProductPrice);
        }
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderSupplementaryPrice, totalOrderSupplementaryPrice.setScale(0,
                BigDecimal.ROUND_HALF_EVEN).longValue());
    }

    /**
     * 订单状态
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setStates(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null || OrderUtil.getStates(jOrder) == null) {
            return;
        }
        // The states value is fetched twice, and the key is written only when it is not null.
        jSalesReport.put("states", OrderUtil.getStates(jOrder));
    }

    /**
     * 发票信息
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setInvoiceInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // No null check is made on the invoice value. With org.json, putting a null value removes
        // the key instead of storing it.
        jSalesReport.put("invoiceInfo", OrderUtil.getInvoiceInfo(jOrder));
    }

    /**
     * 订单备注
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderDescription(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // The description goes to the description key, while setRemarks below writes a separate
        // remarks key from OrderUtil.getRemarks.
        jSalesReport.put("description", OrderUtil.getOrderDescription(jOrder));
    }

    /**
     * 送货上门
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setDeliveryInfoExt(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // The extended delivery info is copied as returned, without inspection.
        jSalesReport.put("deliveryInfoExt", OrderUtil.getDeliveryInfoExt(jOrder));
    }

    /**
     * 送货到点自提点
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setDeliveryPointInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // isDeliveryPoint is set to "1" only when the delivery point lookup returns a value.
        jSalesReport.put("deliveryPoint", OrderUtil.getDeliveryPointInfo(jOrder));
        if (OrderUtil.getDeliveryPointInfo(jOrder).length() > 0) {
            jSalesReport.put("isDeliveryPoint", "1");
        }
    }

    /**
     * 订单备注
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setRemarks(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // Stores the order's remarks under the remarks key, independently of the description.
        jSalesReport.put("remarks", OrderUtil.getRemarks(jOrder));
    }

    /**
     * 计算商品占整个订单的比例
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderItems(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        if (jSalesReport == null || jOrder == null) {
            return;
        }
        // Only adds the null guard on the report and order before delegating.
        setOrderItemsPriceInfo(jSalesReport, jOrder);
    }

    /**
     * 计算商品价格信息
     * 
     * @param jSalesReport
     * @param jOrder
     * @throws Exception
     */
    public static void setOrderItemsPriceInfo(JSONObject jSalesReport, JSONObject jOrder) throws Exception {
        // Items are fetched before the report is checked. A missing item array ends the method
        // with no item or order totals written.
        JSONArray items = OrderUtil.getItems(jOrder);
        if (jSalesReport == null || items == null) {
            return;
        }
        // Price info is taken from the report, not the order. The totalOrderFactorage and
        // totalDeliveryRealPrice keys read below are the ones setPriceInfo wrote.
        JSONObject priceInfo = OrderUtil.getPriceInfo(jSalesReport);
        BigDecimal totalOrderPayPrice = BigDecimal.ZERO; // 订单总额
        BigDecimal deliveryRation = BigDecimal.ZERO; // 订单物流占比

        BigDecimal totalOrderFactorage = BigDecimal.ZERO;
        BigDecimal cardPayPrice = BigDecimal.ZERO; // 阶梯积分
        BigDecimal ticketPayPrice = BigDecimal.ZERO; // 优惠券
        BigDecimal integralPayPrice = BigDecimal.ZERO; // 会员积分
        BigDecimal rechargeCardPayPrice = BigDecimal.ZERO;

        BigDecimal totalProductAverage = BigDecimal.ONE; // 订单总额所占比为1
        BigDecimal productAverageCount = BigDecimal.ZERO; // 商品占整个单据比例

        // 补差价格
        BigDecimal totalOrderSupplementaryPrice = BigDecimal.ZERO;// 订单商品补差价总额
        BigDecimal totalDeliveryRealPrice = BigDecimal.ZERO; // 订单物流实际结余
        BigDecimal totalOrderSupplyPrice = BigDecimal.ZERO; // 订单商品供货价总额
        BigDecimal totalPrice = BigDecimal.ZERO; // 商品金额
        BigDecimal originalUnitPrice = BigDecimal.ZERO;

        // 佣金
        BigDecimal totalFactorage = BigDecimal.ZERO;
        BigDecimal totalFactorageCount = BigDecimal.ZERO;
        BigDecimal supplementaryPrice = BigDecimal.ZERO;
        BigDecimal totalSupplementaryPrice = BigDecimal.ZERO;
        BigDecimal supplyPrice = BigDecimal.ZERO;
        BigDecimal totalSupplyPrice = BigDecimal.ZERO;

        BigDecimal getOrderIntegral = BigDecimal.ZERO; // 会员积分
        BigDecimal getOrderIntegralCount = BigDecimal.ZERO;
        // 阶梯积分
        BigDecimal getCard = BigDecimal.ZERO;
        BigDecimal getCardCount = BigDecimal.ZERO;
        // 优惠券
        BigDecimal getTicket = BigDecimal.ZERO;
        BigDecimal getTicketCount = BigDecimal.ZERO;
        BigDecimal getRechargeCard = BigDecimal.ZERO;
        BigDecimal getRechargeCardCount = BigDecimal.ZERO;

        BigDecimal productAverage = BigDecimal.ZERO; // 商品总额占此单据比例
        BigDecimal deliveryPrice = BigDecimal.ZERO;
        BigDecimal totalDeliveryPrice = BigDecimal.ZERO; // 每项商品分摊的物流金额

        BigDecimal totalDeliveryPriceCount = BigDecimal.ZERO; // 物流总额

        // Every amount to be split across items is read once here: commission, real delivery
        // amount, and the card, ticket, integral and recharge-card payments.
        totalOrderPayPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayPrice));
        totalOrderFactorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderFactorage));

        cardPayPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.cardPayPrice));
        ticketPayPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.ticketPayPrice));
        integralPayPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.integralPayPrice));
        rechargeCardPayPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.rechargeCardPayPrice));
        totalDeliveryRealPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryRealPrice));
        // Share of the order total taken by delivery, to 4 places: 700 real delivery over a 10000
        // pay total gives 0.0700. A zero pay total leaves the ratio at 0.
        if (totalOrderPayPrice.signum() != 0) {
            deliveryRation = totalDeliveryRealPrice.divide(totalOrderPayPrice, 4, BigDecimal.ROUND_HALF_EVEN);
        }
        // 订单商品信息
        Map<String, JSONObject> payAmountMap = null;
        // Set only on the final pass. From then on it tells each getAveragePrice call, and the
        // deductions below, that this is the last item.
        boolean lastItem = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject itemPriceInfo = OrderItemUtil.getItemPriceInfo(item);
            
            supplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplyPrice));
            // The stored total supply price read here is replaced below by the unit supply price
            // times the item amount.
            totalSupplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplyPrice));
            long amount = OrderItemUtil.getItemAmount(item);
            supplementaryPrice = new BigDecimal(SalesReportHelper.getItemSupplementaryPrice(item));
            // The per-unit supplementary price times the quantity. For example, 40 per unit over 3
            // units gives 120, which is added to the order-wide supplementary total.
            totalSupplementaryPrice = supplementaryPrice.multiply(new BigDecimal(amount));
            totalOrderSupplementaryPrice = totalOrderSupplementaryPrice.add(totalSupplementaryPrice);
            // 设置补差
            totalSupplyPrice = supplyPrice.multiply(new BigDecimal(amount));
            totalOrderSupplyPrice = totalOrderSupplyPrice.add(totalSupplyPrice);

            totalPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalPrice));

            // 商品占此单据的比例
            if (i != (items.length() - 1)) {
                // Non-last items take their item total over the order pay total, to 4 places: 3000
                // over 10000 gives 0.3000. A zero pay total gives 0. The last item skips this
                // division.
                productAverage = totalOrderPayPrice.signum() == 0 ? BigDecimal.ZERO : totalPrice.divide(totalOrderPayPrice, 4,
                        BigDecimal.ROUND_HALF_EVEN);
            } else {
                lastItem = true;
            }
            // 订单物流金额
            totalDeliveryPrice = SalesReportHelper.getAveragePrice(totalDeliveryRealPrice, productAverage, totalDeliveryPriceCount, lastItem);
            totalDeliveryPriceCount = totalDeliveryPriceCount.add(totalDeliveryPrice);

            // 佣金
            totalFactorage = SalesReportHelper.getAveragePrice(totalOrderFactorage, productAverage, totalFactorageCount, lastItem);
            totalFactorageCount = totalFactorageCount.add(totalFactorage);

            // 订单积分
            getOrderIntegral = SalesReportHelper.getAveragePrice(integralPayPrice, productAverage, getOrderIntegralCount, lastItem);
            // On the last item, the integral share is reduced by the integral payment times the
            // delivery ratio. For example, 500 × 0.0700 = 35. The same deduction is repeated below
            // for card, ticket and recharge-card payments.
            if (lastItem) {
                deliveryPrice = integralPayPrice.multiply(deliveryRation);
                getOrderIntegral = getOrderIntegral.subtract(deliveryPrice);
            }
            // The running sum includes the last item's reduced share.
            getOrderIntegralCount = getOrderIntegralCount.add(getOrderIntegral);

            // 阶梯积分
            getCard = SalesReportHelper.getAveragePrice(cardPayPrice, productAverage, getCardCount, lastItem);
            // The card payment share is reduced on the last item by its delivery portion, computed
            // with the same delivery ratio.
            if (lastItem) {
                deliveryPrice = cardPayPrice.multiply(deliveryRation);
                getCard = getCard.subtract(deliveryPrice);
            }
            getCardCount = getCardCount.add(getCard);

            // 优惠券
            getTicket = SalesReportHelper.getAveragePrice(ticketPayPrice, productAverage, getTicketCount, lastItem);
            // The coupon share gets the same last-item deduction based on the delivery ratio.
            if (lastItem) {
                deliveryPrice = ticketPayPrice.multiply(deliveryRation);
                getTicket = getTicket.subtract(deliveryPrice);
            }

            getTicketCount = getTicketCount.add(getTicket);

            getRechargeCard = SalesReportHelper.getAveragePrice(rechargeCardPayPrice, productAverage, getRechargeCardCount, lastItem);
            // The recharge-card share follows the same last-item deduction as the other payment
            // types.
            if (lastItem) {
                deliveryPrice = rechargeCardPayPrice.multiply(deliveryRation);
                getRechargeCard = getRechargeCard.subtract(deliveryPrice);
            }
            getRechargeCardCount = getRechargeCardCount.add(getRechargeCard);

            // Every split and per-item amount is rounded half-even to a whole long only as it is
            // written to the item's price info.
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.factorage, totalFactorage.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                    .longValue());
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.getOrderIntegral, getOrderIntegral.setScale(0,
                    BigDecimal.ROUND_HALF_EVEN).longValue());
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.getCard, getCard.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.getTicket,
                    getTicket.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());

            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.getRechargeCard,
                    getRechargeCard.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplementaryPrice, supplementaryPrice.setScale(0,
                    BigDecimal.ROUND_HALF_EVEN).longValue());
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplementaryPrice,
                    totalSupplementaryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplyPrice, supplyPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN)
                    .longValue());
            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplyPrice,
                    totalSupplyPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());

            OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalDeliveryPrice,
                    totalDeliveryPrice.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue());

            // The map returned for one item is passed back in for the next, starting from null, so
            // state carries across the loop. The delivery and item ratios are passed as doubles.
            payAmountMap = SalesReportHelper.setOrderItemsPayRecInfo(item, jSalesReport, deliveryRation.doubleValue(),
                    productAverage.doubleValue(), lastItem, payAmountMap);
            // The item's electronic-money amounts come from the item's own pay records, which the
            // helper call just before this one works on.
            SalesReportHelper.setOrderItemsVirtualPrice(itemPriceInfo, SalesReportHelper.getPayRecArrayInfo(item));
            SalesReportHelper.setOrderItemsTotalBalance(itemPriceInfo);
            // The ratio is stored as an unrounded BigDecimal. On the last item it is the value
            // left over from the item before, or 0 when there is only one item.
            itemPriceInfo.put("productAverage", productAverage);
            productAverageCount = productAverageCount.add(productAverage);
            // Writes the updated price object back onto the item, so the items array passed to
            // setItemsInfo carries the new values.
            item.put("priceInfo", itemPriceInfo);
        }
        // The order-level supply and supplementary totals are the sums built in the loop, rounded
        // only here.
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplyPrice, totalOrderSupplyPrice.setScale(0,
                BigDecimal.ROUND_HALF_EVEN).longValue());
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplementaryPrice, totalOrderSupplementaryPrice.setScale(0,
                BigDecimal.ROUND_HALF_EVEN).longValue());

        // The 4-place delivery ratio is stored as a double, so readers of the price info can see
        // the ratio used for the last-item deductions.
        OrderPriceUtil.setPriceDoubleValue(priceInfo, OrderPriceKey.deliveryRation, deliveryRation.doubleValue());

        // 设置订单游离金额
        SalesReportHelper.setTotalOrderReturnRealPrice(priceInfo);
        // Stores the items array, with every item's updated price info, on the report.
        OrderUtil.setItemsInfo(jSalesReport, items);
    }

}
