/*
 * Builds and balances the money figures of sales reports and refund reports kept as JSON. A
 * refund's original order is found by cutting the "_refund_" suffix from its id. Payment,
 * delivery, fee and settlement amounts are split by ratio across items, pay records and pay
 * details, and the last share takes the remainder so the parts add back to the total. Arithmetic
 * is mostly BigDecimal, rounded with mode 4 (ROUND_HALF_UP), and amounts are stored as
 * whole-number longs. Methods mostly write into the JSON objects they are given, so call order
 * matters: setOrderItemsPayRecInfo runs per item and feeds setOrderItemsPayDetails, which shares
 * running totals across items through a map.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.card.ICardService;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so it keeps no state between calls; everything it
 * changes lives in the JSON objects passed in.
 */
public class SalesReportHelper {
    /**
     * 销售单报表类型表示
     */
    public static String getReportTypeName(JSONObject jSalesReport) {
        // Maps the report's reportType code to its display name. A null report, a blank or missing
        // code, or any code outside the five listed gives null, so callers have to handle null.
        if (jSalesReport == null) {
            return null;
        }
        String reportType = getReportType(jSalesReport);
        if (StringUtils.isBlank(reportType)) {
            return null;
        }
        if (reportType.equals("sale")) {
            return "销售订单";
        } else if (reportType.equals("return")) {
            return "退货退款单";
        } else if (reportType.equals("reason")) {
            return "其他原因退款单";
        } else if (reportType.equals("cancel")) {
            return "取消订单退款单";
        } else if (reportType.equals("change")) {
            return "变更订单退款单";
        }
        return null;
    }

    /**
     * 销售单报表类型
     */
    public static String getReportType(JSONObject jSalesReport) {
        if (jSalesReport == null) {
            return null;
        }
        // optString yields an empty string, not null, when reportType is absent, so only a null
        // report gives null here; getReportTypeName treats both the same way.
        return jSalesReport.optString("reportType");
    }

    /**
     * 获得原订单商品补差价
     */
    public static long getOriginalItemSupplementaryPrice(JSONObject jOrder, String itemId) throws Exception {
        // Strips any refund suffix from jOrder's orderId, loads the original order through the
        // order service, takes the item with the given id and returns its supplementary price. A
        // missing item gives 0, because getItemSupplementaryPrice returns 0 for null.
        if (jOrder == null) {
            return 0;
        }
        JSONObject originalItem = SalesReportHelper.getOriginalItemById(jOrder, itemId);
        return SalesReportHelper.getItemSupplementaryPrice(originalItem);
    }

    /**
     * 原订单商品与退货订单商品得比率 计算商品在订单中的比重
     *
     */
    public static double getItemPriceRation(JSONObject jOrder, String itemId) throws Exception {
        // Computes each item's share of the order's totalProductPrice and returns the share for
        // itemId. Every item except the one at the last index gets its own totalPrice divided by
        // the order total (when that total is not 0), rounded to 4 places half-up; the last gets 1
        // minus the shares already given, so the shares add up to exactly 1. With three items of
        // 100 in an order of 300 the shares are 0.3333, 0.3333 and 0.3334. A null or empty order
        // returns 0.
        if (jOrder == null || jOrder.length() == 0) {
            return 0;
        }
        JSONArray jItems = OrderUtil.getItems(jOrder);
        JSONObject jOriginalPriceInfo = OrderUtil.getPriceInfo(jOrder);
        JSONObject jOriginalItemPriceInfo = null;
        BigDecimal totalProductPrice = BigDecimal.ZERO;
        BigDecimal totalItemPrice = BigDecimal.ZERO;
        BigDecimal orderItemPriceRation = BigDecimal.ZERO;
        BigDecimal orderItemPriceRationTotal = BigDecimal.ONE;
        BigDecimal orderItemPriceRationCount = BigDecimal.ZERO;
        // Shares are keyed by itemId, so a repeated itemId overwrites the earlier share while the
        // running sum still counts both.
        Map<String, Double> rationMap = new ConcurrentHashMapExt<>();
        // 订单商品总价格
        totalProductPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jOriginalPriceInfo,
                OrderPriceKey.totalProductPrice));
        for (int i = 0; i < jItems.length(); i++) {
            JSONObject jItem = jItems.optJSONObject(i);
            if (jItem == null || jItem.length() == 0) {
                continue;
            }
            String jTempItemId = jItem.optString("itemId");
            jOriginalItemPriceInfo = OrderUtil.getPriceInfo(jItem);
            // 商品总价
            totalItemPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jOriginalItemPriceInfo,
                    OrderItemPriceKey.totalPrice));
            if (i != (jItems.length() - 1)) {
                if (totalProductPrice.compareTo(BigDecimal.ZERO) != 0) {
                    // 根据商品总价占整个订单得到商品比例
                    orderItemPriceRation = totalItemPrice.divide(totalProductPrice, 4, 4);
                }
            } else {
                orderItemPriceRation = orderItemPriceRationTotal.subtract(orderItemPriceRationCount);
            }
            orderItemPriceRationCount = orderItemPriceRationCount.add(orderItemPriceRation);
            rationMap.put(jTempItemId, orderItemPriceRation.doubleValue());
        }
        return rationMap.get(itemId).doubleValue();
    }

    /**
     * 获得原商品项
     */
    public static JSONObject getOriginalItemById(JSONObject jOrder, String itemId) throws Exception {
        // The original order's items form a JSON object keyed by item id, so an unknown id returns
        // null rather than throwing.
        if (jOrder == null) {
            return null;
        }
        JSONObject jOriginalOrder = SalesReportHelper.getOriginalOrder(jOrder);
        JSONObject items = OrderUtil.getOrderItems(jOriginalOrder);
        return items.optJSONObject(itemId);
    }

    /**
     * 商品组合不包含在销售报表商品项中
     */

    public static List<JSONObject> getItemsWithNoCombine(List<JSONObject> itemList) {
        // Returns null for null or empty input, and otherwise a new list of the items that are not
        // virtual combine items. The combine items are also removed from the passed list through
        // the iterator, so the caller's list changes too. Any exception is printed, and the list
        // built so far is returned.
        List<JSONObject> result = null;
        try {
            if (itemList == null || itemList.size() == 0) {
                return result;
            }
            result = new ArrayList<>();
            Iterator<JSONObject> iterator = itemList.iterator();
            while (iterator.hasNext()) {
                JSONObject item = iterator.next();
                // An item is dropped only when both tests hold; a virtual item of another object
                // type, or a combine item that is not virtual, is kept.
                if (OrderItemUtil.checkItemIsVirtual(item)
                        && OrderItemUtil.getItemObjectType(item) == OrderItemObjectType.combine) {
                    iterator.remove();
                    continue;
                }
                result.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 单商品补差价
     */
    public static long getItemSupplementaryPrice(JSONObject item) throws Exception {
        // Returns the item's unit price minus its supply price only when that difference is
        // negative, and 0 otherwise. unitPrice 800 with supplyPrice 1000 gives -200, while 1000
        // with 800 gives 0. A null or empty item, or missing price info, also gives 0.
        if (item == null || item.length() == 0) {
            return 0;
        }
        JSONObject priceInfo = OrderItemUtil.getItemPriceInfo(item);
        if (priceInfo == null || priceInfo.length() == 0) {
            return 0;
        }
        BigDecimal unitPrice = BigDecimal.ZERO;
        BigDecimal supplyPrice = BigDecimal.ZERO;
        BigDecimal supplementaryPrice = BigDecimal.ZERO;
        unitPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderItemPriceKey.unitPrice));
        supplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderItemPriceKey.supplyPrice));
        if (unitPrice.subtract(supplyPrice).compareTo(BigDecimal.ZERO) == -1) {
            supplementaryPrice = unitPrice.subtract(supplyPrice);
        }
        return supplementaryPrice.longValue();
    }

    /**
     * 获取订单编号
     */
    public static String subOrderId(String orderId) {
        // Cuts everything from the first "_refund_" onward, so "A1001_refund_2" becomes "A1001".
        // The marker has to appear after position 0: an id that starts with it, has no marker, or
        // is null is returned unchanged, since StringUtils.indexOf gives -1 for null.
        if (StringUtils.indexOf(orderId, "_refund_") > 0) {
            orderId = orderId.substring(0, StringUtils.indexOf(orderId, "_refund_"));
        }
        return orderId;
    }

    /**
     * 获得订单编号
     */
    public static String getOrderId(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        return jOrder.optString("orderId");
    }

    /**
     * 获得原订单编号 无论是支付单 还是押金支付单都是从原订单当中提取出来的
     */
    public static String getSaleOrderId(JSONObject jOrder) {
        if (jOrder == null) {
            return null;
        }
        // A refund report's orderId carries the refund suffix, and stripping it gives the sale
        // order's id; a plain order id passes through. A missing orderId becomes an empty string
        // rather than null.
        String orderId = jOrder.optString("orderId");
        return subOrderId(orderId);
    }

    /**
     * 销售单报表 获得原订单
     */
    public static JSONObject getOriginalOrder(JSONObject jOrder) throws Exception {
        // Has no null check of its own: a null jOrder yields a null id, which is handed to the
        // order service as is.
        String orderId = SalesReportHelper.getSaleOrderId(jOrder);
        return IsoneOrderEngine.orderService.getOrder(orderId);
    }

    /**
     * 获得订单别名
     */
    public static String getOrderAliasCode(JSONObject jOrder) {
        // Reads orderAliasCode straight from the object. An empty object gives null and a missing
        // key gives an empty string, which setPayRecBasicInfo counts as blank.
        if (jOrder == null || jOrder.length() == 0) {
            return null;
        }
        return jOrder.optString("orderAliasCode");
    }

    /**
     * 获得订单别名 退货退款单从原订单中获取orderAliasCode
     */
    public static String getAliasCode(JSONObject jOrder) throws Exception {
        if (jOrder == null || jOrder.length() == 0) {
            return null;
        }
        // For a report whose refundType is "return", the alias comes from the original order
        // loaded through getOriginalOrder and the report's own alias is dropped; any other
        // refundType, or none, keeps the alias read from the report.
        String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
        if ("return".equals(jOrder.optString("refundType"))) { // 退货退款单 订单别名根据原订单中的获取
            JSONObject originalOrder = SalesReportHelper.getOriginalOrder(jOrder);
            aliasCode = OrderUtil.getOrderAliasCode(originalOrder);
        }
        return aliasCode;
    }

    /**
     * 构造支付局部信息对像
     */
    public static JSONObject buildOrderPaidPayRecInfo(JSONObject jPayment, long payMoneyAmount, String moneyTypeId,
                                                      String moneyTypeName, String userId, String state, String tranSerialNo, String addTime) throws Exception {

        // Builds a pay record for an amount already paid in full: moneyAmount and payMoneyAmount
        // both take payMoneyAmount, and needPayMoneyAmount is 0. Identity fields come from
        // jPayment and from the caller's state, serial number, user and time, and a single pay
        // detail with the same amounts is attached. jPayment is read without a null check.
        JSONObject jPayInfo_one = new JSONObject();
        jPayInfo_one.put("paymentName", jPayment.optString("paymentName"));
        jPayInfo_one.put("paymentId", jPayment.optString("id"));
        jPayInfo_one.put("payInterfaceId", jPayment.optString("payInterfaceId"));
        jPayInfo_one.put("state", state);
        jPayInfo_one.put("stateName", OrderHelper.getPayRecStateName(state));
        jPayInfo_one.put("tranSerialNo", tranSerialNo);
        // The transaction serial number doubles as the remark, here and in
        // decorateOrderTicketPayRecInfo.
        jPayInfo_one.put("remark", tranSerialNo);
        jPayInfo_one.put("lastModifyTime", addTime);
        jPayInfo_one.put("lastModifyUserId", userId);
        jPayInfo_one.put("payRecId", jPayment.optString("payRecId"));
        jPayInfo_one.put("cardIds", jPayment.optString("cardIds"));
        BigDecimal lowerLimit = BigDecimal.ZERO;
        BigDecimal expenseRation = BigDecimal.ZERO;
        // 如果下限已经被设置
        if (StringUtils.isNotBlank(jPayment.optString("lowerLimit"))) {
            // Presence is tested on the raw string, but the value is read through OrderPriceUtil;
            // when the key is absent the fee floor stays 0 and is still written below as 0.
            lowerLimit = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayment, OrderPayPriceKey.lowerLimit));//分
        }
        // 如果费率已经被设置
        if (StringUtils.isNotBlank(jPayment.optString("expenseRation"))) {
            // The rate is kept to 4 decimal places, half-up, before it is stored on both the pay
            // record and its detail; an absent rate is stored as 0.
            expenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPayment, OrderPayPriceKey.expenseRation)).setScale(4, 4);//%
        }
        // 商品订单支付总额
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.moneyAmount, payMoneyAmount);
        // 商品订单支付金额
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
        // 需支付金额为零
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.needPayMoneyAmount, 0);
        // 手续费额度下限
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.lowerLimit, lowerLimit.longValue());
        // 手续费费率
        OrderPriceUtil.setPriceDoubleValue(jPayInfo_one, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());
        // 支付币种
        jPayInfo_one.put("moneyTypeId", moneyTypeId);
        jPayInfo_one.put("moneyTypeName", moneyTypeName);

        // 支付流水
        JSONObject jPayDetail = new JSONObject();
        // Detail identity fields are copied from the record built above rather than from jPayment,
        // so both carry the same values, including empty strings for keys that jPayment lacked.
        jPayDetail.put("payRecId", jPayInfo_one.optString("payRecId"));
        jPayDetail.put("payInterfaceId", jPayInfo_one.optString("payInterfaceId"));
        jPayDetail.put("paymentId", jPayInfo_one.optString("paymentId"));
        jPayDetail.put("paymentName", jPayInfo_one.optString("paymentName"));
        jPayDetail.put("tranSerialNo", jPayInfo_one.optString("tranSerialNo"));
        jPayDetail.put("cardIds", jPayInfo_one.optString("cardIds"));
        jPayDetail.put("state", state);
        jPayDetail.put("stateName", OrderHelper.getPayRecStateName(state));
        jPayDetail.put("createTime", addTime);
        // Both createTime and payTime take addTime; setPayDetails later copies the last detail's
        // payTime up to the record.
        jPayDetail.put("payTime", addTime);
        // 商品订单实际支付总额
        OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
        // 商品订单支付总额
        OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.moneyAmount, payMoneyAmount);
        // 手续费额度下限
        OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.lowerLimit, lowerLimit.longValue());
        // 手续费费率
        OrderPriceUtil.setPriceDoubleValue(jPayDetail, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());
        // 加入支付流水
        OrderUtil.setPayDetails(jPayInfo_one, jPayDetail, userId);
        // The detail is attached through OrderUtil.setPayDetails with userId. Fees and balances
        // are not computed here; setPayDetails derives them from the rate and floor stored above.
        return jPayInfo_one;
    }

    /**
     * 设置支付流水信息
     */
    public static void setPayDetails(JSONObject jSalesReport, JSONObject jPayRecInfo) throws Exception {
        // Recomputes the fee and balance of every pay detail and writes totals onto the pay
        // record. For each non-empty detail the fee is the paid amount times the rate, passed
        // through PriceUtil.divide100 and raised to lowerLimit when below it; the balance is paid
        // minus fee, and the product amount is paid minus delivery. The record then receives the
        // sums of fee, balance, rate, floor, delivery, product, supply and fee on delivery. Null
        // inputs, or a record without details, are left untouched.
        if (jSalesReport == null || jPayRecInfo == null) {
            return;
        }

        JSONArray jPayDetails = OrderUtil.getPayDetails(jPayRecInfo);
        if (jPayDetails == null || jPayDetails.length() == 0) {
            return;
        }
        BigDecimal totalFactorage = BigDecimal.ZERO;// 手续费
        BigDecimal totalBalanceAmount = BigDecimal.ZERO;
        BigDecimal totalLowerLimit = BigDecimal.ZERO;
        BigDecimal totalExpenseRation = BigDecimal.ZERO;
        BigDecimal payMoneyAmount = BigDecimal.ZERO;// 支付总金额
        BigDecimal deliveryAmount = BigDecimal.ZERO;// 应收邮费
        BigDecimal supplyAmount = BigDecimal.ZERO;// 应结金额
        BigDecimal productAmount = BigDecimal.ZERO;// 商品金额
        BigDecimal factorageDeliveryAmount = BigDecimal.ZERO;// 邮费手续费
        BigDecimal totalDeliveryAmount = BigDecimal.ZERO;// 总邮费
        BigDecimal totalProductAmount = BigDecimal.ZERO;// 总商品金额
        BigDecimal totalSupplyAmount = BigDecimal.ZERO;// 总应结金额
        BigDecimal totalFactorageDeliveryAmount = BigDecimal.ZERO;// 总邮费手续费
        BigDecimal factorage = BigDecimal.ZERO;
        BigDecimal expenseRation = BigDecimal.ZERO;
        BigDecimal lowerLimit = BigDecimal.ZERO;
        BigDecimal balanceAmount = BigDecimal.ZERO;
        BigDecimal payTime = BigDecimal.ZERO;
        for (int i = 0; i < jPayDetails.length(); i++) {
            JSONObject jPayDetail = jPayDetails.optJSONObject(i);
            if (jPayDetail == null || jPayDetail.length() == 0) {
                continue;
            }
            expenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPayDetail, OrderPayPriceKey.expenseRation)).setScale(4, 4);
            lowerLimit = new BigDecimal(jPayDetail.optLong("lowerLimit"));
            factorage = new BigDecimal(jPayDetail.optLong("factorageAmount"));
            balanceAmount = new BigDecimal(jPayDetail.optLong("balanceAmount"));
            payMoneyAmount = new BigDecimal(jPayDetail.optLong("payMoneyAmount"));
            deliveryAmount = new BigDecimal(jPayDetail.optLong("deliveryAmount"));
            productAmount = new BigDecimal(jPayDetail.optLong("productAmount"));
            supplyAmount = new BigDecimal(jPayDetail.optLong("supplyAmount"));
            factorageDeliveryAmount = new BigDecimal(jPayDetail.optLong("factorageDeliveryAmount"));
            // 支付时间
            payTime = new BigDecimal(jPayDetail.optLong("payTime"));
            factorage = PriceUtil.divide100(payMoneyAmount.multiply(expenseRation));
            // The fee never drops below the floor: a computed fee of 30 with lowerLimit 100
            // becomes 100, and the balance is then the paid amount minus 100.
            if (factorage.compareTo(lowerLimit) == -1) {
                factorage = lowerLimit;
            }
            // 余额支付金额
            balanceAmount = payMoneyAmount.subtract(factorage);
            // 计算总和
            totalBalanceAmount = totalBalanceAmount.add(balanceAmount);
            totalFactorage = totalFactorage.add(factorage);
            // Rates are summed, not averaged: two details at 0.6 each leave 1.2 as the record's
            // rate. Floors are summed the same way.
            totalExpenseRation = totalExpenseRation.add(expenseRation);
            totalLowerLimit = totalLowerLimit.add(lowerLimit);
            // 订单应收金额 - 商品邮费
            productAmount = payMoneyAmount.subtract(deliveryAmount);

            // 计算总邮费、总商品、总应结金额、总手续费邮费
            totalDeliveryAmount = totalDeliveryAmount.add(deliveryAmount);
            // Each detail's product amount is its paid amount minus its delivery, so the product
            // and delivery totals add back to the paid total of the details.
            totalProductAmount = totalProductAmount.add(productAmount);
            totalSupplyAmount = totalSupplyAmount.add(supplyAmount);
            totalFactorageDeliveryAmount = totalFactorageDeliveryAmount.add(factorageDeliveryAmount);
            // 新增手续费
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.factorageAmount, factorage.setScale(0, 4).longValue());
            // 余款
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.balanceAmount, balanceAmount.setScale(0, 4).longValue());
            // 费率
            OrderPriceUtil.setPriceDoubleValue(jPayDetail, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());
            // 下限
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.lowerLimit, lowerLimit.setScale(0, 4).longValue());
            // 商品金额
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.productAmount, productAmount.setScale(0, 4).longValue());
        }
        // 新增手续费
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageAmount, totalFactorage.setScale(0, 4).longValue());
        // 余款
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.balanceAmount, totalBalanceAmount.setScale(0, 4).longValue());
        // 费率
        OrderPriceUtil.setPriceDoubleValue(jPayRecInfo, OrderPayPriceKey.expenseRation, totalExpenseRation.doubleValue());
        // 下限
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.lowerLimit, totalLowerLimit.setScale(0, 4).longValue());
        // 总邮费
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.deliveryAmount, totalDeliveryAmount.setScale(0, 4).longValue());
        // 总商品金额
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.productAmount, totalProductAmount.setScale(0, 4).longValue());
        // 总应结金额
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.supplyAmount, totalSupplyAmount.setScale(0, 4).longValue());
        // 总手续费邮费
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageDeliveryAmount, totalFactorageDeliveryAmount.setScale(0, 4).longValue());
        // 支付日期
        jPayRecInfo.put("payTime", payTime + "");
        // payTime holds the last non-empty detail's payTime, or 0 when none had one, and is stored
        // as a string; the details array is put back so the record keeps the updated details.
        jPayRecInfo.put("payDetails", jPayDetails);
    }

    /**
     * 订单总补差价
     */

    public static long getTotalOrderSupplementaryPrice(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return 0;
        }
        JSONObject priceInfo = OrderUtil.getPriceInfo(jOrder);
        if (priceInfo == null || priceInfo.length() == 0) {
            return 0;
        }
        BigDecimal totalProductPrice = BigDecimal.ONE;
        BigDecimal totalOrderSupplyPrice = BigDecimal.ONE;
        BigDecimal totalOrderSupplementaryPrice = BigDecimal.ONE;
        if (totalProductPrice.subtract(totalOrderSupplyPrice).compareTo(BigDecimal.ZERO) == -1) {
            totalOrderSupplementaryPrice = totalOrderSupplyPrice.subtract(totalProductPrice);
        }
        return totalOrderSupplementaryPrice.longValue();
    }

    /**
     * 计算订单商品退款金额
     */
    public static void setTotalOrderReturnRealPrice(JSONObject jPriceInfo) throws Exception {
        // Overwrites totalOrderReturnRealPrice with the sum of three components read from the same
        // price object, so the components have to be set before this runs. A null price object is
        // ignored.
        if (jPriceInfo == null) {
            return;
        }
        BigDecimal totalOrderReturnRealPrice = BigDecimal.ZERO;
        BigDecimal totalOrderReturnProductPrice = BigDecimal.ZERO;
        BigDecimal totalOrderVirtualPrice = BigDecimal.ZERO;
        BigDecimal totalOrderSupplementaryPrice = BigDecimal.ZERO;
        // 商品总退款
        totalOrderReturnProductPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderReturnProductPrice));
        // 虚拟金额
        totalOrderVirtualPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderVirtualPrice));
        // 补差价
        totalOrderSupplementaryPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderSupplementaryPrice));
        // 退款金额 = 商品总退款 + 虚拟金额 + 补差价
        totalOrderReturnRealPrice = totalOrderReturnRealPrice.add(totalOrderReturnProductPrice)
        // 虚拟金额
                .add(totalOrderVirtualPrice)
                // 补差价
                .add(totalOrderSupplementaryPrice);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderReturnRealPrice, totalOrderReturnRealPrice.setScale(0, 4).longValue());
    }

    /**
     * 统计订单虚拟金额更改支付渠道 设置虚拟金额 应结金额 手续费
     */
    public static void setOrderItemsVirtualPrice(JSONObject jPriceInfo, JSONArray jPayRecs) throws Exception {
        // Splits the pay records by channel. Records paid through an electronic-money interface
        // (see isElectronicMoney) add only their paid amount to the virtual total, while all
        // others add paid amount, balance and fee to the non-virtual totals. The four totals are
        // written under item price keys on jPriceInfo, rounded half-up to whole units, and
        // setOrderItemsTotalBalance reads two of them afterwards. Null entries are skipped, and a
        // record without payInterfaceId counts as non-virtual.
        if (jPayRecs == null || jPayRecs.length() == 0) {
            return;
        }
        if (jPriceInfo == null) {
            return;
        }
        BigDecimal totalVirtualPrice = BigDecimal.ZERO;// 电子货币支付总额
        BigDecimal totalNotVirtualPrice = BigDecimal.ZERO;// 非电子货币支付总额
        BigDecimal totalBalance = BigDecimal.ZERO;// 非电子货币应结总额
        BigDecimal totalFactorage = BigDecimal.ZERO;// 非电子货币手续费总额
        BigDecimal balance = BigDecimal.ZERO;
        BigDecimal factorage = BigDecimal.ZERO;
        BigDecimal payMoneyAmount = BigDecimal.ZERO;
        for (int i = 0; i < jPayRecs.length(); i++) {
            JSONObject jPayRecInfo = jPayRecs.optJSONObject(i);
            if (jPayRecInfo == null) {
                continue;
            }
            // 支付金额 = 应结 + 手续费
            payMoneyAmount = new BigDecimal(jPayRecInfo.optLong("payMoneyAmount"));
            // 应结
            balance = new BigDecimal(jPayRecInfo.optLong("balanceAmount"));
            // 手续费
            factorage = new BigDecimal(jPayRecInfo.optLong("factorageAmount"));
            // 支付渠道
            String payInterfaceId = jPayRecInfo.optString("payInterfaceId");
            // Each record triggers one pay interface lookup through the modules engine.
            if (isElectronicMoney(payInterfaceId)) {
                totalVirtualPrice = totalVirtualPrice.add(payMoneyAmount);
            } else {
                totalNotVirtualPrice = totalNotVirtualPrice.add(payMoneyAmount);
                // 非电子货币应结总额
                totalBalance = totalBalance.add(balance);
                // 非电子货币手续费总额
                totalFactorage = totalFactorage.add(factorage);
            }
        }
        // 电子货币支付总金额
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.totalVirtualPrice, totalVirtualPrice.setScale(0, 4).longValue());
        // 非电子货币支付总金额
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.totalNotVirtualPrice, totalNotVirtualPrice.setScale(0, 4).longValue());
        // 非电子货币支付应结总金额
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.balance, totalBalance.setScale(0, 4).longValue());
        // 非电子货币支付手续费总金额
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.factorage, totalFactorage.setScale(0, 4).longValue());
    }

    /**
     * 计算商品项应结总额
     */

    public static void setOrderItemsTotalBalance(JSONObject jPriceInfo)
            throws Exception {
        // Reads totalVirtualPrice and balance, which setOrderItemsVirtualPrice writes, so that
        // method has to run first on the same price object; totalSupplementaryPrice has to be set
        // beforehand as well. Virtual 3000, non-virtual balance 6500 and supplementary -200 give a
        // total balance of 9300. jPriceInfo is used without a null check.
        BigDecimal totalVirtualPrice = BigDecimal.ZERO;// 电子货币支付总额
        BigDecimal balance = BigDecimal.ZERO;// 非电子货币应结总额
        BigDecimal totalSupplementaryPrice = BigDecimal.ZERO;// 补差价
        BigDecimal totalBalance = BigDecimal.ZERO;
        totalVirtualPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.totalVirtualPrice));
        balance = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.balance));
        totalSupplementaryPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.totalSupplementaryPrice));
        // 应结金额 =虚拟金额+ 应结 +补差价
        totalBalance = totalBalance
                // 电子货币支付总额
                .add(totalVirtualPrice)
                // 非电子货币应结总计
                .add(balance)
                // 补差价
                .add(totalSupplementaryPrice);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.totalBalance, totalBalance.setScale(0, 4).longValue());
    }

    /**
     * 设置订单商品项佣金
     */
    public static long setOrderItemsTotalBrokerage(JSONObject jPriceInfo) {
        BigDecimal itemTotalPrice = BigDecimal.ZERO;
        BigDecimal itemBrokerageProportion = BigDecimal.ZERO;
        BigDecimal itemBrokeragePrice = BigDecimal.ZERO;
        // Stores brokeragePrice as the item's totalPrice times brokerageProportion, with the
        // proportion used as a plain fraction: 10000 at 0.05 gives 500. A null or empty price
        // object returns 0 and writes nothing.
        if (jPriceInfo == null || jPriceInfo.length() == 0) {
            return itemBrokeragePrice.longValue();
        }
        try {
            itemTotalPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.totalPrice));
            itemBrokerageProportion = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPriceInfo, OrderItemPriceKey.brokerageProportion));
            itemBrokeragePrice = itemTotalPrice.multiply(itemBrokerageProportion);
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.brokeragePrice, itemBrokeragePrice.setScale(0, 4).longValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemBrokeragePrice.longValue();
    }

    /**
     * 设置订单支付局部信息 根据商品项总价与订单总金额比例得到 应结金额 手续费 支付金额
     */
    public static Map<String, JSONObject> setOrderItemsPayRecInfo(JSONObject item, JSONObject jSalesReport, double deliveryRation,
                                                                  double productAverage, boolean lastItem, Map<String, JSONObject> payAmountsMap)
            throws Exception {
        // Gives one item its share of every pay record on the sales report. Each record's share of
        // the order is its payMoneyAmount over totalOrderPayoffPrice, to 6 places half-up. The
        // item's delivery, fee-on-delivery and supply totals are scaled by that share; on the last
        // record of a fully paid order they become the item totals minus the earlier shares. The
        // report's own pay records are updated in place, and a copy carrying the item's shares
        // goes to setOrderItemsPayDetails and into the item's new pay record array.
        if (item == null || jSalesReport == null || getPayRecArrayInfo(jSalesReport) == null) {
            return payAmountsMap;
        }
        // 支付流水
        JSONArray jPayRecArray = getPayRecArrayInfo(jSalesReport);
        // 商品项实体对像
        JSONObject itemPriceInfo = OrderItemUtil.getItemPriceInfo(item);
        // 订单实体对像
        JSONObject priceInfo = OrderUtil.getPriceInfo(jSalesReport);

        // 订单支付总额
        BigDecimal totalOrderPayoffPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayoffPrice));
        // 订单总配送费
        BigDecimal totalDeliveryRealPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryRealPrice));
        // 订单总手续费邮费
        BigDecimal totalDeliveryFactorage = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryFactorage));
        // 订单总结算金额
        BigDecimal totalOrderSupplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplyPrice));
        // 订单项支付邮费
        BigDecimal itemTotalDeliveryPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalDeliveryPrice));
        // 订单项应结金额
        BigDecimal itemTotalSupplyPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplyPrice));
        // 订单项手续费邮费
        BigDecimal itemTotalFactorageDeliveryPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalFactorageDeliveryPrice));
        BigDecimal totalSupplyPriceCount = BigDecimal.ZERO;
        BigDecimal totalPayMoneyAmount = BigDecimal.ZERO;
        BigDecimal totalPayMoneyDeliveryAmount = BigDecimal.ZERO;
        BigDecimal totalSupplyAmount = BigDecimal.ZERO;
        BigDecimal totalFactorageDeliveryAmount = BigDecimal.ZERO;
        BigDecimal paymentRation = BigDecimal.ZERO;
        BigDecimal expenseRation = BigDecimal.ZERO;
        BigDecimal itemPaymentDeliveryPrice = BigDecimal.ZERO;// 商品项支付邮费
        BigDecimal itemPaymentSupplyPrice = BigDecimal.ZERO;// 商品项应结
        BigDecimal itemPaymentDeliveryPriceCount = BigDecimal.ZERO;// 商品项支付邮费总和
        BigDecimal itemPaymentSupplyPriceCount = BigDecimal.ZERO;// 商品项应结总和
        BigDecimal itemPaymentFactorageDeliveryPrice = BigDecimal.ZERO;// 商品项手续费邮费
        BigDecimal itemPaymentFactorageDeliveryPriceCount = BigDecimal.ZERO;// 商品项手续费邮费总和
        int isVirtualPayOnlineAmount = 0;//累计在线支付电子货币 次数
        int isNotVirtualPayOnlineAmount = 0; //累计在线支付非电子货币次数
        JSONArray newPayRecArray = new JSONArray();
        JSONObject itemPayInfo = null;
        // The last record is recognised when count reaches payRecCount, the number of non-empty
        // records; the remainder rule then applies only if the order is also fully paid.
        int payRecCount = SalesReportHelper.getPayRecArrayInfoCount(jPayRecArray);
        int count = 0;
        // isPayComplete compares successful payments with totalOrderPayoffPrice. When the order is
        // not fully paid, every record, including the last, uses the plain ratio, so rounding can
        // leave the item's shares off its totals.
        boolean isPayComplete = isPayComplete(jSalesReport);//判断订单是否已经付清款项
        boolean last = false;
        for (int i = 0; i < jPayRecArray.length(); i++) {
            JSONObject jPayRecInfo = jPayRecArray.optJSONObject(i);
            if (jPayRecInfo == null)
                continue;
            count++;
            // The copy is taken before the report record is updated below, so it keeps the
            // record's own payMoneyAmount and factorageAmount, which setOrderItemsPayDetails
            // scales by the item share; poundage is set to 0 on the copy only.
            itemPayInfo = new JSONObject(jPayRecInfo.toString());
            itemPayInfo.put("poundage", 0);// 手续费
            // 支付金额
            totalPayMoneyAmount = new BigDecimal(jPayRecInfo.optLong("payMoneyAmount"));
            // 总配送费
            totalPayMoneyDeliveryAmount = new BigDecimal(jPayRecInfo.optLong("deliveryAmount"));
            // 总手续费邮费
            totalFactorageDeliveryAmount = new BigDecimal(jPayRecInfo.optLong("factorageDeliveryAmount"));
            // 总结算金额
            totalSupplyAmount = new BigDecimal(jPayRecInfo.optLong("supplyAmount"));
            // 费率
            expenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPayRecInfo, OrderPayPriceKey.expenseRation)).setScale(6, 4);
            // 计算付款流水比例
            if (totalOrderPayoffPrice.compareTo(BigDecimal.ZERO) != 0) {
                // A record of 3000 in an order paid 10000 gives 0.300000, so an item with 500
                // delivery gets 150 from this record.
                paymentRation = totalPayMoneyAmount.divide(totalOrderPayoffPrice, 6, 4);
            }
            // 商品项对应的支付流水邮费
            itemPaymentDeliveryPrice = itemTotalDeliveryPrice.multiply(paymentRation).setScale(0, 4);
            // 商品项对应支付流水手续费邮费
            itemPaymentFactorageDeliveryPrice = itemTotalFactorageDeliveryPrice.multiply(paymentRation).setScale(0, 4);
            // 商品项对应的支付流水应结金额
            itemPaymentSupplyPrice = itemTotalSupplyPrice.multiply(paymentRation).setScale(0, 4);
            // 订单应结金额
            totalSupplyAmount = totalOrderSupplyPrice.multiply(paymentRation).setScale(0, 4);
            //如果最后一个支付流水，并判断全部已经付款完毕，则取订单总费用 减去商品项总费用。
            if ((count == payRecCount) && isPayComplete) {
                // 商品项对应的支付流水邮费
                itemPaymentDeliveryPrice = itemTotalDeliveryPrice.subtract(itemPaymentDeliveryPriceCount);
                // 商品项对应支付流水手续费邮费
                itemPaymentFactorageDeliveryPrice = itemTotalFactorageDeliveryPrice.subtract(itemPaymentFactorageDeliveryPriceCount);
                // 商品项对应的支付流水应结金额
                itemPaymentSupplyPrice = itemTotalSupplyPrice.subtract(itemPaymentSupplyPriceCount);
                // On this final record the item's shares are its totals minus what earlier records
                // took: with two records and 150 given to the first, this one gets 350. Setting
                // last also makes getAveragePrice give the order-level supply remainder.
                last = true;
            }

            // A record with a zero rate carries no fee on delivery, even when it is the last
            // record and the remainder would not be 0.
            if (expenseRation.compareTo(BigDecimal.ZERO) == 0) {
                itemPaymentFactorageDeliveryPrice = BigDecimal.ZERO;
            }
            // 订单应结金额
            totalSupplyAmount = SalesReportHelper.getAveragePrice(totalOrderSupplyPrice, paymentRation, totalSupplyPriceCount, last);
            // The report record's deliveryAmount and factorageDeliveryAmount were read into these
            // running values at the top of the loop, so each item adds its share to what earlier
            // items left there. The record's supplyAmount, by contrast, is replaced with the
            // order-level share from getAveragePrice. setPayDetailDeliveryAmount then spreads the
            // new values over the record's details.
            totalPayMoneyDeliveryAmount = totalPayMoneyDeliveryAmount.add(itemPaymentDeliveryPrice);
            totalFactorageDeliveryAmount = totalFactorageDeliveryAmount.add(itemPaymentFactorageDeliveryPrice);
            // 原订单支付流水邮费
            OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.deliveryAmount, totalPayMoneyDeliveryAmount.longValue());
            // 原订单支付流水手续费邮费
            OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageDeliveryAmount, totalFactorageDeliveryAmount.longValue());
            // 原订单支付流水应结金额
            OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.supplyAmount, totalSupplyAmount.longValue());
            // 分配支付流水详细对应的订单邮费
            SalesReportHelper.setPayDetailDeliveryAmount(jPayRecInfo);

            // paymentRation and deliveryRation are stored only on the item's copy, not on the
            // report record.
            OrderPriceUtil.setPriceDoubleValue(itemPayInfo, OrderPayPriceKey.paymentRation, paymentRation.doubleValue());
            OrderPriceUtil.setPriceDoubleValue(itemPayInfo, OrderPayPriceKey.deliveryRation, deliveryRation);
            // 商品项支付邮费
            OrderPriceUtil.setPriceLongValue(itemPayInfo, OrderPayPriceKey.deliveryAmount, itemPaymentDeliveryPrice.longValue());
            // 商品项支付应结
            OrderPriceUtil.setPriceLongValue(itemPayInfo, OrderPayPriceKey.supplyAmount, itemPaymentSupplyPrice.longValue());
            // 商品项支付手续费邮费
            OrderPriceUtil.setPriceLongValue(itemPayInfo, OrderPayPriceKey.factorageDeliveryAmount, itemPaymentFactorageDeliveryPrice.longValue());
            // 设置商品支付明细
            payAmountsMap = SalesReportHelper.setOrderItemsPayDetails(itemPayInfo, jSalesReport, productAverage, lastItem, payAmountsMap, i);
            // Sums are updated after the record is handled, so on the last record they hold only
            // earlier records, which the remainder rule subtracts.
            itemPaymentDeliveryPriceCount = itemPaymentDeliveryPriceCount.add(itemPaymentDeliveryPrice);
            itemPaymentFactorageDeliveryPriceCount = itemPaymentFactorageDeliveryPriceCount.add(itemPaymentFactorageDeliveryPrice);
            itemPaymentSupplyPriceCount = itemPaymentSupplyPriceCount.add(itemPaymentSupplyPrice);
            totalSupplyPriceCount = totalSupplyPriceCount.add(totalSupplyAmount);
            newPayRecArray.put(itemPayInfo);
            String payInterfaceId = itemPayInfo.optString("payInterfaceId");
            // Counts, per item, how many of its records went through electronic-money channels and
            // how many through others; a record without payInterfaceId counts as non-electronic.
            if (isElectronicMoney(payInterfaceId)) { //累计在线支付电子货币次数
                isVirtualPayOnlineAmount++;
            } else {
                isNotVirtualPayOnlineAmount++;
            }
        }
        // The item ends up with the two counts and a pay record array of the copies, one per
        // non-null report record, set through OrderUtil.
        item.put("isVirtualPayOnlineAmount", isVirtualPayOnlineAmount);
        item.put("isNotVirtualPayOnlineAmount", isNotVirtualPayOnlineAmount);
        OrderUtil.setPayRecArrayInfo(item, newPayRecArray);
        return payAmountsMap;
    }

    /**
     * 获取支付流水数据
     */
    public static JSONArray getPayRecArrayInfo(JSONObject jSalesReport) throws Exception {
        // Turns the report's payRecs object, keyed by name, into an array ordered as names()
        // returns the keys. Missing or empty payRecs give an empty array; only a null report gives
        // null.
        if (jSalesReport == null) {
            return null;
        }
        JSONObject jPayRecsInfo = getPayRecsInfo(jSalesReport);
        if (jPayRecsInfo != null && jPayRecsInfo.length() != 0) {
            // org.json's toJSONArray places the stored values themselves into the array, so
            // writing to an entry writes to the report's pay record; setOrderItemsPayRecInfo
            // depends on this.
            return jPayRecsInfo.toJSONArray(jPayRecsInfo.names());
        }
        return new JSONArray();
    }

    /**
     * 获取有效支付流水条数
     */
    public static int getPayRecArrayInfoCount(JSONArray jPayRecArray) throws Exception {
        // Counts entries that are JSON objects with at least one key; nulls, non-object entries
        // and empty objects are left out, so the count can be lower than the array length.
        int count = 0;
        if (jPayRecArray == null || jPayRecArray.length() == 0) {
            return count;
        }
        for (int i = 0; i < jPayRecArray.length(); i++) {
            JSONObject jPayRec = jPayRecArray.optJSONObject(i);
            if (jPayRec == null || jPayRec.length() == 0) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * 设置支付流水详情中的配送费
     */
    public static void setPayDetailDeliveryAmount(JSONObject jPayRecInfo) throws Exception {
        // Spreads the record's deliveryAmount, factorageDeliveryAmount and supplyAmount over its
        // pay details in proportion to each detail's payMoneyAmount, with the last detail taking
        // the remainder through getAveragePrice. A record paid 10000 with 500 delivery and details
        // paid 6000 and 4000 gives 300 and then 200. Nothing happens for an empty record or one
        // without details.
        if (jPayRecInfo == null || jPayRecInfo.length() == 0) {
            return;
        }
        JSONArray jPayDetails = OrderUtil.getPayDetails(jPayRecInfo);
        if (jPayDetails == null || jPayDetails.length() == 0) {
            return;
        }
        BigDecimal totalDeliveryAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.deliveryAmount));
        BigDecimal totalPayMoneyAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.payMoneyAmount));
        BigDecimal totalSupplyAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.supplyAmount));
        BigDecimal totalFactorageDeliveryAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageDeliveryAmount));
        BigDecimal payMoneyAmount = BigDecimal.ZERO;
        BigDecimal deliveryAmount = BigDecimal.ZERO;
        BigDecimal supplyAmount = BigDecimal.ZERO;
        BigDecimal deliveryAmountCount = BigDecimal.ZERO;
        BigDecimal factorageDeliveryAmount = BigDecimal.ZERO;
        BigDecimal factorageDeliveryAmountCount = BigDecimal.ZERO;
        BigDecimal supplyAmountCount = BigDecimal.ZERO;
        BigDecimal average = BigDecimal.ZERO;
        boolean last = Boolean.FALSE;
        for (int i = 0; i < jPayDetails.length(); i++) {
            JSONObject jPayDetail = jPayDetails.optJSONObject(i);
            if (jPayDetail == null || jPayDetail.length() == 0) {
                continue;
            }
            payMoneyAmount = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount));
            // The last detail is chosen by array position, not by counting non-empty details. If
            // the record's payMoneyAmount is 0, the non-last details get 0 and the last one
            // receives the whole amount.
            if (i != (jPayDetails.length() - 1)) {
                if (totalPayMoneyAmount.compareTo(BigDecimal.ZERO) != 0) {
                    average = payMoneyAmount.divide(totalPayMoneyAmount, 6, 4);
                }
            } else {
                last = true;
            }
            deliveryAmount = getAveragePrice(totalDeliveryAmount, average, deliveryAmountCount, last);
            factorageDeliveryAmount = getAveragePrice(totalFactorageDeliveryAmount, average, factorageDeliveryAmountCount, last);
            supplyAmount = getAveragePrice(totalSupplyAmount, average, supplyAmountCount, last);
            deliveryAmountCount = deliveryAmountCount.add(deliveryAmount);
            supplyAmountCount = supplyAmountCount.add(supplyAmount);
            factorageDeliveryAmountCount = factorageDeliveryAmountCount.add(factorageDeliveryAmount);
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.deliveryAmount, deliveryAmount.setScale(0, 4).longValue());
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.factorageDeliveryAmount, factorageDeliveryAmount.setScale(0, 4).longValue());
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.supplyAmount, supplyAmount.setScale(0, 4).longValue());
        }
    }

    /**
     * 获取支付流水数据
     */
    public static JSONObject getPayRecsInfo(JSONObject jSalesReport) {
        // optJSONObject gives null when payRecs is missing or is not an object, and callers treat
        // that as having no pay records.
        if (jSalesReport == null) {
            return null;
        }
        return jSalesReport.optJSONObject("payRecs");
    }

    /**
     * 设置商品对应流水 根据支付比例设置支付流水，配送费，结算金额，手续费 根据原价得出支付金额
     * @param jPayRecInfo 支付流水
     * @param jSalesReport 销售单
     * @param dbProductAverage 商品比例
     * @param lastItem 是否是最后一个商品项
     * @param payAmountsMap 支付流水统计记录
     * @param index 第几个支付流水
     */
    public static Map<String, JSONObject> setOrderItemsPayDetails(JSONObject jPayRecInfo, JSONObject jSalesReport, double dbProductAverage,
                                                                  boolean lastItem, Map<String, JSONObject> payAmountsMap, int index) throws Exception {
        // Sets one item's part of each detail of one pay record, the record being the item's copy
        // built in setOrderItemsPayRecInfo. For any item but the last, amounts are the record's
        // totals scaled by the item share and rounded; the last item gets the record totals minus
        // what earlier items took, read from payAmountsMap. Entries are keyed by payInterfaceId
        // plus the record's array index, so items have to be processed in order with the same map
        // and with lastItem set only on the final one.
        if (jPayRecInfo == null) {
            return payAmountsMap;
        }
        JSONArray jPayDetails = OrderUtil.getPayDetails(jPayRecInfo);
        if (jPayDetails == null || jPayDetails.length() == 0) {
            return payAmountsMap;
        }
        // 原总手续费
        BigDecimal totalFactorage = new BigDecimal(jPayRecInfo.optLong(OrderPayPriceKey.factorageAmount.name()));
        // 原总支付金额
        BigDecimal totalPayMoneyAmount = new BigDecimal(jPayRecInfo.optLong(OrderPayPriceKey.payMoneyAmount.name()));
        // 原总支付邮费
        BigDecimal totalDeliveryAmount = new BigDecimal(jPayRecInfo.optLong(OrderPayPriceKey.deliveryAmount.name()));
        // 原总支付手续费邮费
        BigDecimal totalFactorageDeliveryAmount = new BigDecimal(jPayRecInfo.optLong(OrderPayPriceKey.factorageDeliveryAmount.name()));
        // 邮费比例
        BigDecimal deliveryRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPayRecInfo, OrderPayPriceKey.deliveryRation)).setScale(4, 4);
        // 原总结算金额
        BigDecimal totalSupplyAmount = new BigDecimal(jPayRecInfo.optLong(OrderPayPriceKey.supplyAmount.name()));
        BigDecimal totalPayMoneyDeliveryPrice = BigDecimal.ZERO;
        BigDecimal totalFactorageDeliveryPrice = BigDecimal.ZERO;
        // 需支付金额
        BigDecimal payInfoPayMoneyAmount = BigDecimal.ZERO;
        // 手续费
        BigDecimal payInfoFactorage = BigDecimal.ZERO;
        // 余额
        BigDecimal payInfoBalanceAmount = BigDecimal.ZERO;
        // 邮费
        BigDecimal deliveryAmount = BigDecimal.ZERO;
        BigDecimal supplyAmount = BigDecimal.ZERO;
        BigDecimal factorage = BigDecimal.ZERO;
        BigDecimal balanceAmount = BigDecimal.ZERO;
        BigDecimal payMoneyAmount = BigDecimal.ZERO;
        BigDecimal payMoneyDeliveryAmount = BigDecimal.ZERO;
        BigDecimal factorageDeliveryAmount = BigDecimal.ZERO;
        // The double goes through its decimal string, so 0.4 becomes exactly 0.4; new
        // BigDecimal(0.4) would carry the full binary expansion into the products below.
        BigDecimal productAverage = new BigDecimal(dbProductAverage + "");
        BigDecimal previousMoneyAmount = BigDecimal.ZERO;
        BigDecimal previousFactorageAmount = BigDecimal.ZERO;
        BigDecimal previousSupplyAmount = BigDecimal.ZERO;
        String payInterfaceId = "";
        JSONObject jPaymentAmount = null;
        for (int i = 0; i < jPayDetails.length(); i++) {
            JSONObject jPayDetail = jPayDetails.optJSONObject(i);
            if (jPayDetail == null || jPayDetail.length() == 0) {
                continue;
            }
            // Per-detail amounts restart from 0 on each pass, so one detail's values never leak
            // into the next.
            payMoneyAmount = BigDecimal.ZERO;
            factorage = BigDecimal.ZERO;
            balanceAmount = BigDecimal.ZERO;
            payInterfaceId = jPayDetail.optString("payInterfaceId");
            // 判断是否已经统计过对应的支付流水金额,如果存在在 payAmountsMap 当中
            if (payAmountsMap == null || payAmountsMap.get(payInterfaceId + "_" + index) == null) {
                // First use of this channel and record index: a fresh entry starts every running
                // total at 0, stored as strings and read back with optLong.
                jPaymentAmount = new JSONObject();
                // 总金额
                jPaymentAmount.put("payMoneyAmount", payMoneyAmount.toString());
                // 支付总手续费
                jPaymentAmount.put("factorage", factorage.toString());
                // 总支付配送费
                jPaymentAmount.put("totalPayMoneyDeliveryPrice", totalPayMoneyDeliveryPrice.toString());
                // 总的手续费配送费
                jPaymentAmount.put("totalFactorageDeliveryPrice", totalFactorageDeliveryPrice.toString());
                // 总的结算金额
                jPaymentAmount.put("supplyAmount", supplyAmount.toString());
                if (payAmountsMap == null) {
                    payAmountsMap = new ConcurrentHashMapExt<>();
                }
            } else {
                // An entry left by an earlier item for the same channel and record index; the code
                // below adds to its totals or subtracts them.
                jPaymentAmount = payAmountsMap.get(payInterfaceId + "_" + index);
            }
            // 当其不是最后一个商品时，会根据原来的支付流水数据和商品数据进行计算
            if (!lastItem) {
                // 由于比例不是精确的，所以需要算一次减一次，不能直接拿商品应支付的邮费
                // *原支付流水金额 * 商品比例
                deliveryAmount = totalDeliveryAmount;
                // With a record paid 10000, an item share of 0.4 and the item's 200 delivery on
                // this record, the goods part is 4000 - 200 = 3800; the fee is scaled the same way
                // and then reduced by the fee on delivery.
                payMoneyAmount = totalPayMoneyAmount.multiply(productAverage).setScale(0, 4)
                        .subtract(deliveryAmount);
                factorage = totalFactorage.multiply(productAverage).setScale(0, 4)
                        .subtract(totalFactorageDeliveryAmount);
                supplyAmount = totalSupplyAmount.multiply(productAverage).setScale(0, 4);
                // 累计已分配的金额，供最后一个商品做减法
                jPaymentAmount.put("payMoneyAmount", payMoneyAmount
                        .add(new BigDecimal(jPaymentAmount.optLong(OrderPayPriceKey.payMoneyAmount.name()))) + "");
                // The map entry keeps the goods part and the delivery part separately, so the last
                // item can rebuild how much of the record's total earlier items took.
                jPaymentAmount.put("factorage", factorage
                        .add(new BigDecimal(jPaymentAmount.optLong("factorage"))) + "");
                jPaymentAmount.put("totalPayMoneyDeliveryPrice", totalPayMoneyDeliveryPrice.add(deliveryAmount)
                        .add(new BigDecimal(jPaymentAmount.optLong("totalPayMoneyDeliveryPrice"))) + "");
                jPaymentAmount.put("totalFactorageDeliveryPrice", totalFactorageDeliveryPrice.add(totalFactorageDeliveryAmount)
                        .add(new BigDecimal(jPaymentAmount.optLong("totalFactorageDeliveryPrice"))) + "");
                jPaymentAmount.put("supplyAmount", supplyAmount
                        .add(new BigDecimal(jPaymentAmount.optLong("supplyAmount"))) + "");
            } else {
                // 当为最后一个商品时，用原支付流水的值减去之前商品已分配的金额
                // 由于比例不是精确的，所以需要算一次减一次，不能直接拿商品应支付的邮费
                deliveryAmount = totalDeliveryAmount;
                // Continuing the example: earlier items took 3800 + 200 = 4000 of 10000, so a last
                // item with 300 delivery gets 10000 - 4000 - 300 = 5700 as goods, and the parts
                // add back to the record total. Supply and fee follow the same subtraction.
                previousMoneyAmount = new BigDecimal(jPaymentAmount.optLong("payMoneyAmount"))
                        .add(new BigDecimal(jPaymentAmount.optLong("totalPayMoneyDeliveryPrice")));
                payMoneyAmount = totalPayMoneyAmount.subtract(previousMoneyAmount)
                        .subtract(deliveryAmount);
                previousSupplyAmount = new BigDecimal(jPaymentAmount.optLong("supplyAmount"));
                supplyAmount = totalSupplyAmount.subtract(previousSupplyAmount);
                previousFactorageAmount = new BigDecimal(jPaymentAmount.optLong("factorage"))
                        .add(new BigDecimal(jPaymentAmount.optLong("totalFactorageDeliveryPrice")));
                factorage = totalFactorage.subtract(previousFactorageAmount)
                        .subtract(totalFactorageDeliveryAmount);
            }
            // The entry is stored on every pass, which is where a new one first enters the map; on
            // the last item its totals are only read, not increased.
            payAmountsMap.put(payInterfaceId + "_" + index, jPaymentAmount);
            // A detail's balance is its goods part minus its fee, and the record totals below are
            // sums of these per-detail values.
            balanceAmount = payMoneyAmount.subtract(factorage);
            payInfoPayMoneyAmount = payInfoPayMoneyAmount.add(payMoneyAmount);
            payInfoFactorage = payInfoFactorage.add(factorage);
            payInfoBalanceAmount = payInfoBalanceAmount.add(balanceAmount);
            payMoneyDeliveryAmount = payMoneyDeliveryAmount.add(deliveryAmount);
            factorageDeliveryAmount = factorageDeliveryAmount.add(totalFactorageDeliveryAmount);
            // 支付总金额
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount, payMoneyAmount.setScale(0, 4).longValue());
            // 总手续费
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.factorageAmount, factorage.setScale(0, 4).longValue());
            // 手续费邮费
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.factorageDeliveryAmount, totalFactorageDeliveryAmount.setScale(0, 4).longValue());
            // 余额
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.balanceAmount, balanceAmount.setScale(0, 4).longValue());
            // 配送费
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.deliveryAmount, deliveryAmount.setScale(0, 4).longValue());
            // 总的结算金额
            OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.supplyAmount, supplyAmount.setScale(0, 4).longValue());
        }
        // These writes replace the record's payMoneyAmount, factorageAmount, balanceAmount,
        // deliveryAmount and factorageDeliveryAmount with the item's sums; the record's
        // supplyAmount is not rewritten.
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.payMoneyAmount, payInfoPayMoneyAmount.setScale(0, 4).longValue());
        // 总手续费
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageAmount, payInfoFactorage.setScale(0, 4).longValue());
        // 余额
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.balanceAmount, payInfoBalanceAmount.setScale(0, 4).longValue());
        // 配送费
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.deliveryAmount, payMoneyDeliveryAmount.setScale(0, 4).longValue());
        // 手续费邮费
        OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.factorageDeliveryAmount, factorageDeliveryAmount.setScale(0, 4).longValue());
        jPayRecInfo.put("payDetails", jPayDetails);
        return payAmountsMap;
    }

    /**
     * 重新设定价格符号 正、负
     */
    public static void setPriceSymbol(JSONObject jPrice, String symbol, String excludeKey) throws Exception {
        // Multiplies every non-zero numeric value in the object by symbol, walking nested objects,
        // and writes the results back as strings. symbol has to be a number string such as "-1",
        // and because it multiplies, applying "-1" twice restores the sign. Keys named in
        // excludeKey, and blank keys, are skipped at every nesting level, and zero or non-numeric
        // values stay as they are.
        if (jPrice == null || jPrice.length() == 0) {
            return;
        }
        //遍历所有键值，设置正负
        for (Iterator iterator = jPrice.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            Object value = jPrice.opt(key);
            //排除的键不需要设值正负
            if (matchExcludeKey(key, excludeKey)) {
                continue;
            }
            // For a nested object setObjectVal changes the child in place and returns null, so the
            // key is not rewritten; only scalar values get a replacement string.
            String priceValue = setObjectVal(value, symbol, excludeKey);
            if (StringUtils.isBlank(priceValue)) {
                continue;
            }
            jPrice.put(key, priceValue);
        }
    }

    /**
     * Returns the multiplied value as a string for numeric strings and for Double, Long and
     * Integer values, or null when the value is 0, non-numeric or of another type.
     */
    private static String setObjectVal(Object objectVal, String symbol, String excludeKey) throws Exception {
        if (objectVal instanceof JSONArray) {
            JSONArray valueArr = (JSONArray) objectVal;
            for (int i = 0; i < valueArr.length(); i++) {
                Object subObj = valueArr.opt(i);
                if (subObj == null) {
                    continue;
                }
                setObjectVal(subObj, symbol, excludeKey);
            }
        }
        if (objectVal instanceof JSONObject) {
            //递归处理嵌套对象
            setPriceSymbol((JSONObject) objectVal, symbol, excludeKey);
        }
        if (objectVal instanceof String) {

            String valueStr = String.valueOf(objectVal);
            // Util.isNumb decides what counts as a number string; anything it rejects is kept
            // unchanged.
            if (!Util.isNumb(valueStr)) {
                return null;
            }

            // A value with a decimal point keeps its number of decimal places: "12.50" with symbol
            // "-1" gives "-12.50", and "0.00" is left alone because it equals 0.
            if (StringUtils.indexOf(valueStr, ".") > 0) {
                //非零值乘以符号，并保留原有小数位数
                String bitStr = valueStr.substring(valueStr.indexOf(".") + 1, valueStr.length());
                int bit = 0;
                if (StringUtils.isNotBlank(bitStr)) {
                    bit = bitStr.length();
                }
                double valueD = new BigDecimal(valueStr).doubleValue();
                if (valueD != 0d) {
                    return new BigDecimal(symbol).multiply(new BigDecimal(valueStr)).setScale(bit, 4).toString();
                }
            } else {
                // Whole-number strings are multiplied exactly: "300" gives "-300", while "0"
                // returns null and is kept.
                long valueL = new BigDecimal(valueStr).longValue();
                if (valueL != 0l) {
                    return new BigDecimal(symbol).multiply(new BigDecimal(valueStr)).toString();
                }
            }
        }
        // Doubles take their decimal places from String.valueOf, so 0.5 becomes "-0.5" and the
        // stored value turns into a string.
        if (objectVal instanceof Double) {
            //非零值乘以符号，并保留原有小数位数
            double valueD = new BigDecimal(String.valueOf(objectVal)).doubleValue();
            String valueStr = String.valueOf(objectVal);
            String bitStr = valueStr.substring(valueStr.indexOf(".") + 1, valueStr.length());
            int bit = 0;
            if (StringUtils.isNotBlank(bitStr)) {
                bit = bitStr.length();
            }
            if (valueD != 0d) {
                return new BigDecimal(symbol).multiply(new BigDecimal(valueStr)).setScale(bit, 4).toString();
            }
        }

        // Long and Integer values are multiplied exactly and also come back as strings, so 300
        // becomes "-300".
        if (objectVal instanceof Long) {
            long valueL = new BigDecimal(String.valueOf(objectVal)).longValue();
            if (valueL != 0l) {
                return new BigDecimal(symbol).multiply(new BigDecimal(valueL)).toString();
            }
        }
        if (objectVal instanceof Integer) {
            int valueI = new BigDecimal(String.valueOf(objectVal)).intValue();
            if (valueI != 0) {
                return new BigDecimal(symbol).multiply(new BigDecimal(valueI)).toString();
            }
        }
        return null;
    }

    /**
     * A blank key always counts as excluded. excludeKey is a comma-separated list compared
     * exactly, without trimming, so "a, b" excludes "a" and " b" but not "b".
     */
    private static boolean matchExcludeKey(String key, String excludeKey) {
        if (StringUtils.isBlank(key)) {
            return true;
        }
        if (StringUtils.isBlank(excludeKey)) {
            return false;
        }
        String[] excludeKeys = excludeKey.split(",");
        for (int i = 0; i < excludeKeys.length; i++) {
            if (excludeKeys[i].equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置售后服务报表中包含项状态
     */
    public static void setIncludeItems(JSONObject jSalesReport) throws Exception {
        // Marks whether the report has any items, storing the strings "true" or "false" rather
        // than booleans; a null or empty report is left unmarked.
        if (jSalesReport == null || jSalesReport.length() == 0) {
            return;
        }
        JSONArray items = OrderUtil.getItems(jSalesReport);
        if (items != null && items.length() > 0) {
            jSalesReport.put("includeItems", "true");
        } else {
            jSalesReport.put("includeItems", "false");
        }
    }

    public static void setMerchantType(JSONObject jSalesReport) {

    }

    /**
     * 按比例均摊金额，最后一笔取总额减去已分配的金额
     */
    public static BigDecimal getAveragePrice(BigDecimal totalPrice, BigDecimal average, BigDecimal priceCount, boolean last) {
        // A non-last share is totalPrice times average, rounded half-up to a whole number; the
        // last share is totalPrice minus priceCount, the sum already handed out, so the shares add
        // up exactly. Splitting 100 three ways at 0.333333 gives 33, 33 and 100 - 66 = 34. The
        // caller keeps priceCount and has to add each returned share to it.
        BigDecimal averagePrice = BigDecimal.ZERO;
        if (!last) {
            averagePrice = totalPrice.multiply(average).setScale(0, 4);
        } else {
            averagePrice = totalPrice.subtract(priceCount);
        }
        return averagePrice;
    }

    /**
     * 判断订单是否已经付清款项
     */
    public static boolean isPayComplete(JSONObject jOrder) throws Exception {
        // True only when the payMoneyAmount of records in state "1" adds up exactly to
        // totalOrderPayoffPrice; overpayment, underpayment, no records or no price info all give
        // false.
        boolean isPayComplete = Boolean.FALSE;
        if (jOrder == null || jOrder.length() == 0) {
            return isPayComplete;
        }
        JSONArray payRecArrayInfo = OrderUtil.getPayRecArrayInfo(jOrder);
        if (payRecArrayInfo == null || payRecArrayInfo.length() == 0) {
            return isPayComplete;
        }
        JSONObject priceInfo = OrderUtil.getPriceInfo(jOrder);
        if (priceInfo == null || priceInfo.length() == 0) {
            return isPayComplete;
        }
        //已经支付款项
        BigDecimal payMoneyAmount = BigDecimal.ZERO;
        // 订单支付总额
        BigDecimal totalOrderPayoffPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayoffPrice));
        for (int i = 0; i < payRecArrayInfo.length(); i++) {
            JSONObject jPayRecInfo = payRecArrayInfo.optJSONObject(i);
            if (jPayRecInfo == null || jPayRecInfo.length() == 0) {
                continue;
            }
            String state = jPayRecInfo.optString("state");
            // 成功
            if (state.equals("1")) {
                payMoneyAmount = payMoneyAmount.add(new BigDecimal(jPayRecInfo.optLong("payMoneyAmount")));
            }
        }
        if (payMoneyAmount.compareTo(totalOrderPayoffPrice) == BigDecimal.ZERO.intValue()) {
            isPayComplete = Boolean.TRUE;
        }
        return isPayComplete;
    }

    /**
     * 设置订单支付总额 （包括原价与支付流水真实支付金额相比较）
     */
    public static BigDecimal setTotalOrderPayoffPrice(JSONObject jPriceInfo, JSONObject jOrder) throws Exception {
        // Returns the order's totalOrderPayoffPrice when it is already above 0. Otherwise it sums
        // payMoneyAmount over records in state "1", stores that as the new payoff total in the
        // price info read from jOrder, and rescales the items to it through reDoOrderItems. An
        // order without pay records or price info returns 0 and is not changed.
        BigDecimal totalOrderPayoffPrice = BigDecimal.ZERO;
        if (jOrder == null || jOrder.length() == 0) {
            return totalOrderPayoffPrice;
        }
        JSONArray payRecArrayInfo = OrderUtil.getPayRecArrayInfo(jOrder);
        if (payRecArrayInfo == null || payRecArrayInfo.length() == 0) {
            return totalOrderPayoffPrice;
        }
        JSONObject priceInfo = OrderUtil.getPriceInfo(jOrder);
        if (priceInfo == null || priceInfo.length() == 0) {
            return totalOrderPayoffPrice;
        }
        //已经支付款项
        BigDecimal payMoneyAmount = BigDecimal.ZERO;
        // 订单支付总额
        totalOrderPayoffPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayoffPrice));
        if (totalOrderPayoffPrice.compareTo(BigDecimal.ZERO) == BigDecimal.ONE.intValue()) {
            return totalOrderPayoffPrice;
        }
        // 订单项实付
        BigDecimal totalOrderRealPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderRealPrice));
        for (int i = 0; i < payRecArrayInfo.length(); i++) {
            JSONObject jPayRecInfo = payRecArrayInfo.optJSONObject(i);
            if (jPayRecInfo == null || jPayRecInfo.length() == 0) {
                continue;
            }
            String state = jPayRecInfo.optString("state");
            // 成功
            if (state.equals("1")) {
                payMoneyAmount = payMoneyAmount.add(new BigDecimal(jPayRecInfo.optLong("payMoneyAmount")));
            }
        }
        // The sum replaces the stored payoff even when no record succeeded and it is 0.
        totalOrderPayoffPrice = payMoneyAmount;
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayoffPrice, totalOrderPayoffPrice.longValue());
        //处理订单项，主要包括计算订单原价(不含邮费)占比，按占比均摊支付金额
        SalesReportHelper.reDoOrderItems(jOrder, totalOrderPayoffPrice.longValue());
        return totalOrderPayoffPrice;
    }

    /*
    * 计算订单原价(不含邮费)占比，按占比均摊商品价、邮费、结算款项等
    */
    public static void reDoOrderItems(JSONObject jOrder, long totalOrderPayoffPrice) {
        // Rescales each item's totalPrice and totalSupplyPrice so the items add up to a new payoff
        // total, then rewrites the order's product, delivery and supply totals. Each item's share
        // of the payoff follows its share of totalProductPrice, and part of that share goes to
        // delivery at the order's delivery-to-real-price ratio. The item at the last index absorbs
        // rounding, so goods plus delivery equal the payoff exactly. Any exception is printed, and
        // items already rewritten stay rewritten.
        try {
            if (jOrder == null || jOrder.length() == 0) {
                return;
            }
            JSONArray items = OrderUtil.getItems(jOrder);
            if (items == null || items.length() == 0) {
                return;
            }
            JSONObject priceInfo = OrderUtil.getPriceInfo(jOrder);
            long totalRealPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderRealPrice);
            // Nothing changes when the payoff already equals totalOrderRealPrice.
            if (totalOrderPayoffPrice == totalRealPrice) {
                return;
            }
            long totalProductPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalProductPrice);
            long totalDeliveryPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryPrice);
            long totalOrderSupplyPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplyPrice);
            double deliveryRatio = 1.0;//配送费占比
            double totalSupplyRatio = 1.0;//结算款占比
            // Both ratios are rounded to 4 places half-up and stay at 1.0 when their divisor is 0;
            // an order with 1000 delivery and 10000 real price gets a deliveryRatio of 0.1.
            if (totalRealPrice != 0) deliveryRatio = new BigDecimal(totalDeliveryPrice).divide(new BigDecimal(totalRealPrice), 4, 4).doubleValue();
            if (totalProductPrice != 0) totalSupplyRatio = new BigDecimal(totalOrderSupplyPrice).divide(new BigDecimal(totalProductPrice), 4, 4).doubleValue();
            BigDecimal itemPriceCount = BigDecimal.ZERO; // 已分配的商品价格（含邮费）
            BigDecimal newProductPrice = BigDecimal.ZERO; // 商品价格合计
            BigDecimal newDeliveryPrice = BigDecimal.ZERO; //配送费合计
            BigDecimal newSupplyPriceCount = BigDecimal.ZERO;//结算款合计
            int len = items.length();
            for (int i = 0; i < len; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;

                JSONObject itemPriceInfo = OrderItemUtil.getItemPriceInfo(item);
                long totalPrice = itemPriceInfo.optLong("totalPrice");//商品总价

                //计算商品在订单里的占比
                double itemRatio = 1.0;//商品占比
                double supplyRatio = 1.0;//结算款占比
                if (totalProductPrice != 0) itemRatio =  new BigDecimal(totalPrice).divide(new BigDecimal(totalProductPrice), 4, 4).doubleValue();

                // Example with payoff 9000, deliveryRatio 0.1 and items of 6000 and 3000 out of
                // 9000: the first item's ratio of 0.6667 gives 6000 paid, 600 delivery and 5400
                // goods.
                long itemPrice = new BigDecimal(totalOrderPayoffPrice).multiply(new BigDecimal(itemRatio)).setScale(0, 4).longValue();//商品支付总价（含邮费）
                long itemDeliveryPrice = new BigDecimal(itemPrice).multiply(new BigDecimal(deliveryRatio)).setScale(0, 4).longValue();//商品邮费
                long newTotalPrice = new BigDecimal(itemPrice).subtract(new BigDecimal(itemDeliveryPrice)).setScale(0, 4).longValue();//重置商品价格
                // Item supply keeps its old supply-to-price ratio, applied to the new goods price.
                // A zero item totalPrice keeps the default ratio of 1.0, and a zero amount further
                // down leaves the item's unit supply price as it was.
                if (totalPrice != 0) supplyRatio = new BigDecimal(itemPriceInfo.optLong("totalSupplyPrice")).divide(new BigDecimal(totalPrice), 4, 4).doubleValue();
                long newSupplyPrice = new BigDecimal(newTotalPrice).multiply(new BigDecimal(supplyRatio)).setScale(0, 4).longValue();//商品结算价

                // The last item's goods are the payoff minus everything allocated before, minus
                // its own delivery: in the example 9000 - 6000 - 300 = 2700, so goods of 8100 plus
                // delivery of 900 equal 9000.
                if (i == len-1) {
                    //把尾数加给最后一个商品
                    newTotalPrice = new BigDecimal(totalOrderPayoffPrice).subtract(itemPriceCount).subtract(new BigDecimal(itemDeliveryPrice)).setScale(0, 4).longValue();
                    // The last item's supply is the order's supply-to-product ratio applied to all
                    // new goods, minus the supply already given to earlier items, so the supply
                    // total follows totalSupplyRatio rather than the per-item ratios.
                    newSupplyPrice = newProductPrice.add(new BigDecimal(newTotalPrice)).multiply(new BigDecimal(totalSupplyRatio)).subtract(newSupplyPriceCount).setScale(0, 4).longValue();//商品结算价
                }

                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalPrice, newTotalPrice);
                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplyPrice, newSupplyPrice);
                // Unit supply price is the new total supply divided by amount, rounded half-up to
                // a whole number; 1000 over 3 gives 333.
                if (item.optInt("amount") != 0) OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.supplyPrice, new BigDecimal(newSupplyPrice).divide(new BigDecimal(item.optInt("amount")), 0, 4).longValue());

                newProductPrice = newProductPrice.add(new BigDecimal(newTotalPrice)).setScale(0, 4);
                newDeliveryPrice = newDeliveryPrice.add(new BigDecimal(itemDeliveryPrice)).setScale(0, 4);
                itemPriceCount = itemPriceCount.add(new BigDecimal(newTotalPrice).add(new BigDecimal(itemDeliveryPrice)));
                newSupplyPriceCount = newSupplyPriceCount.add(new BigDecimal(newSupplyPrice));
            }

            // Order totals become the sums of the rewritten item values; totalOrderRealPrice and
            // the payoff itself are not touched here.
            OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalProductPrice, newProductPrice.longValue());
            OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryPrice, newDeliveryPrice.longValue());
            OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderSupplyPrice, newSupplyPriceCount.setScale(0, 4).longValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断支付渠道是否为电子货币（在线支付且非三方支付）
     */
    public static boolean isElectronicMoney(String payInterfaceId) throws Exception {
        // Looks up the pay interface on every call. The result is true only when the interface
        // exists, isPayOnLine is "y" and isThirdPart is "n", both compared ignoring case; a blank
        // id or unknown interface gives false.
        boolean isElectronicMoney = Boolean.FALSE;
        if (StringUtils.isBlank(payInterfaceId)) {
            return isElectronicMoney;
        }
        JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
        if (jPayInterface == null || jPayInterface.length() == 0) {
            return isElectronicMoney;
        }
        // 是否在线支付
        if (StringUtils.equalsIgnoreCase(jPayInterface.optString("isPayOnLine"), "y")
                // 是否三方支付
                && StringUtils.equalsIgnoreCase(jPayInterface.optString("isThirdPart"), "n")) {
            isElectronicMoney = true;
        }
        return isElectronicMoney;
    }

    /**
     * 按支付流水汇总各商品项对应的邮费
     */
    public static long getPaymentDeliveryAmount(JSONObject jSalesReport) throws Exception {
        // For each report pay record, sums the deliveryAmount of matching item pay records, writes
        // that sum onto the record and adds it to the returned total. Matching goes by position
        // and paymentId: the counter of item records resets only after a match, so, starting from
        // 0, the n-th report record picks up an item's n-th non-empty record when the paymentIds
        // agree. A report without pay records returns 0.
        long totalDeliveryAmount = 0;
        if (jSalesReport == null || jSalesReport.length() == 0 || OrderUtil.getPayRecsInfo(jSalesReport) == null || OrderUtil.getPayRecsInfo(jSalesReport).length() == 0) {
            return totalDeliveryAmount;
        }
        JSONArray payRecs = OrderUtil.getPayRecArrayInfo(jSalesReport);
        JSONArray items = null;
        int payRecCount = 0;
        int itemPayRecCount = 0;
        String paymentId = "";
        String itemPaymentId = "";
        BigDecimal deliveryBD = BigDecimal.ZERO;
        BigDecimal totalDeliveryBD = new BigDecimal(totalDeliveryAmount);
        for (int i = 0; i < payRecs.length(); i++) {
            JSONObject jPayRec = payRecs.optJSONObject(i);
            if (jPayRec == null || jPayRec.length() == 0) {
                continue;
            }
            payRecCount++;
            paymentId = jPayRec.optString("paymentId");
            items = OrderUtil.getItems(jSalesReport);
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item == null || items.length() == 0) {
                    continue;
                }
                JSONArray itemPayRecArray = SalesReportHelper.getPayRecArrayInfo(item);
                if (itemPayRecArray == null || itemPayRecArray.length() == 0) {
                    continue;
                }
                for (int k = 0; k < itemPayRecArray.length(); k++) {
                    JSONObject itemPayRec = itemPayRecArray.optJSONObject(k);
                    if (itemPayRec == null || itemPayRec.length() == 0) {
                        continue;
                    }
                    itemPayRecCount++;
                    itemPaymentId = itemPayRec.optString("paymentId");
                    // A match adds that item record's deliveryAmount, resets the counter and stops
                    // scanning the item, so each item adds at most one record per report record.
                    if ((payRecCount == itemPayRecCount) && paymentId.equals(itemPaymentId)) {
                        deliveryBD = deliveryBD.add(new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPayRec,
                                OrderPayPriceKey.deliveryAmount)));
                        itemPayRecCount = 0;
                        break;
                    }
                }
            }
            // The record's deliveryAmount is replaced even when no item matched, which leaves it
            // at 0.
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.deliveryAmount, deliveryBD.longValue());
            totalDeliveryBD = totalDeliveryBD.add(deliveryBD);
            deliveryBD = BigDecimal.ZERO;
        }
        return totalDeliveryBD.longValue();
    }

    /**
     * 设置管理模型 合资还是自营
     */
    public static void setManagementModel(JSONObject jSalesReport) throws Exception {
        // Tags the report as proprietary or joint venture from the managementModel configuration.
        // proprietary maps merchant ids to model ids: a key equal to the seller's merId sets
        // managementModel to "proprietary" and managementModelId to the mapped value. Otherwise
        // each entry of the jointVenture array is compared with the report's organization. The
        // first match wins, and a proprietary match returns before joint ventures are checked;
        // blank configuration or no match leaves the report untouched.
        String managementModelStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("managementModel");
        if (StringUtils.isBlank(managementModelStr)) {
            return;
        }
        JSONObject managementModel = new JSONObject(managementModelStr);
        //自营
        JSONObject proprietary = managementModel.optJSONObject("proprietary");
        if (proprietary != null && proprietary.length() > 0) {
            JSONObject sellerInfo = OrderUtil.getSellerInfo(jSalesReport);
            String merId = sellerInfo.optString("merId");
            for (Iterator iterator = proprietary.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                if (StringUtils.isBlank(key) || !StringUtils.equals(key, merId)) {
                    continue;
                }
                String value = proprietary.optString(key);
                jSalesReport.put("managementModel", "proprietary");
                jSalesReport.put("managementModelId", value);
                return;
            }
        }
        //合资
        JSONArray jointVenture = managementModel.optJSONArray("jointVenture");
        if (jointVenture != null && jointVenture.length() > 0) {
            String organization = jSalesReport.optString("organization");
            for (int i = 0; i < jointVenture.length(); i++) {
                String jointVentureId = jointVenture.optString(i);
                if (StringUtils.isBlank(jointVentureId) || !StringUtils.equals(jointVentureId, organization)) {
                    continue;
                }
                jSalesReport.put("managementModel", "jointVenture");
                jSalesReport.put("managementModelId", jointVentureId);
                return;
            }
        }
    }

    /**
     * 查询是否需要根据管理模型处理报表
     */
    public static boolean isNeedManagementModel() throws Exception {
        // Tells only whether the managementModel configuration is non-blank; setManagementModel
        // still decides per report whether anything matches.
        String managementModelStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("managementModel");
        if (StringUtils.isBlank(managementModelStr)) {
            return false;
        }
        return true;
    }

    /**
     * 查询是否需要生成售后服务 nc 销售收入报表
     */
    public static boolean isNeedNCSalesRevenueReport() {
        try {
            String templateStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("ncReport4SalesRevenueTemplate");
            // A blank template means no such report is generated.
            if (StringUtils.isBlank(templateStr)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * 查询是否需要将销售单与售后服务按日汇总
     */
    public static boolean isNeedSalesReportsCollect() {
        // Reads the salesReportCollect configuration as JSON and returns its view flag; a blank
        // value, a missing flag or a parse failure gives false.
        try {
            String collectStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("salesReportCollect");
            if (StringUtils.isBlank(collectStr)) {
                return false;
            }
            JSONObject salesReportCollect = new JSONObject(collectStr);
            return salesReportCollect.optBoolean("view");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 设置技术服务费率 与技术服务费
     */
    public static void setTotalOrderTechnicalServiceFee(JSONObject priceInfo, JSONObject jSalesReport) throws Exception {
        // Stores totalOrderTechnicalServiceFee on the price info. A null or empty price info is
        // replaced by a new object attached to the report and gets a fee of 0. Otherwise the fee
        // is totalOrderPayPrice times the report's technicalServiceFeeRate, taken to 4 places
        // half-up, passed through PriceUtil.divide100; a non-numeric rate gives 0. jSalesReport is
        // used without a null check.
        BigDecimal totalOrderTechnicalServiceFee = BigDecimal.ZERO;
        if (priceInfo == null || priceInfo.length() == 0) {
            priceInfo = new JSONObject();
            jSalesReport.put("priceInfo", priceInfo);
        } else {
            String technicalServiceFeeRateStr = jSalesReport.optString("technicalServiceFeeRate");
            if (Util.isNumb(technicalServiceFeeRateStr)) {
                BigDecimal totalOrderPayPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayPrice));
                BigDecimal technicalServiceFeeRate = new BigDecimal(jSalesReport.optString("technicalServiceFeeRate")).setScale(4, 4);
                totalOrderTechnicalServiceFee = PriceUtil.divide100(totalOrderPayPrice.multiply(technicalServiceFeeRate));
            }
        }
        OrderPriceUtil.setPriceLongValue(priceInfo, OrderPriceKey.totalOrderTechnicalServiceFee, totalOrderTechnicalServiceFee.setScale(0, 4).longValue());
    }


    /**
     * 获得NC报表配置
     */
    public static JSONObject getNCReport() {
        // Parses the NCReport configuration; a blank value or a parse failure gives null, so
        // callers such as getGroupCompany have to accept null.
        JSONObject NCReport = null;
        try {
            String NCReportStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("NCReport");
            if (StringUtils.isBlank(NCReportStr)) {
                return null;
            }
            NCReport = new JSONObject(NCReportStr);
            if (NCReport == null || NCReport.length() == 0) {
                return NCReport;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NCReport;
    }

    /**
     * 获得集团公司编号
     */
    public static String getGroupCompany(JSONObject NCReport) {
        // Never returns null: a missing configuration or a missing groupCompany gives an empty
        // string.
        String result = "";
        if (NCReport == null || NCReport.length() == 0) {
            return result;
        }
        result = StringUtils.isBlank(NCReport.optString("groupCompany")) ? "" : NCReport.optString("groupCompany");
        return result;
    }

    /**
     * 获得订单渠道信息
     */
    public static JSONObject getOrderChannelInfo(JSONObject jSalesReport) {
        // Returns null for a missing or non-object orderChannelInfo, which setPayRecBasicInfo uses
        // to decide whether to copy the report's value.
        if (jSalesReport == null) {
            return null;
        }
        return jSalesReport.optJSONObject("orderChannelInfo");
    }

    /**
     * 设置销售单支付流水id
     */
    public static void setReportPayRecId(JSONObject jOrder, JSONObject jPayRecInfo) {
        try {
            // Assigns a new id only when the pay record has none, asking the sales report service
            // for one by the report's reportType; an existing id is never replaced. Any failure,
            // including a null argument, is printed and leaves the record as it was.
            String reportType = jOrder.optString("reportType");
            if (StringUtils.isNotBlank(jPayRecInfo.optString("id"))) {
                return;
            }
            String reportPayRecId = IsoneOrderEngine.salesReportService.getNewPayRecId(reportType);
            jPayRecInfo.put("id", reportPayRecId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置支付流水卡
     */
    public static void setCards(JSONObject jPayRecInfo) {
        // Replaces the record's cards array with a summary of each card named in its
        // comma-separated cardIds. Ids that do not contain "card_cardType_coupons_" get it as a
        // prefix before lookup, blank ids and unknown cards are skipped, and each card amount goes
        // through PriceUtil.multiply100. A failure anywhere is printed and leaves the record
        // without the new array.
        if (jPayRecInfo == null || jPayRecInfo.length() == 0) {
            return;
        }
        if (StringUtils.isBlank(jPayRecInfo.optString("cardIds"))) {
            return;
        }

        try {
            String cardIdsStr = jPayRecInfo.optString("cardIds");
            String delimiter = ",";
            String[] cardIds = cardIdsStr.split(delimiter);
            ICardService cardService = IsoneModulesEngine.cardService;
            JSONObject cardObj = null;
            JSONArray cards = new JSONArray();
            for (int i = 0; i < cardIds.length; i++) {
                String cardId = cardIds[i];
                if (StringUtils.isBlank(cardId)) {
                    continue;
                }
                if (cardId.indexOf("card_cardType_coupons_") == -1) {
                    cardId = "card_cardType_coupons_" + cardId;
                }
                JSONObject jCard = cardService.getCard(cardId);
                if (jCard == null || jCard.length() == 0) {
                    continue;
                }
                cardObj = new JSONObject();
                long amount = PriceUtil.multiply100(jCard.optDouble("amount", 0.0));//转换成分
                cardObj.put("payMoneyAmount", amount);
                cardObj.put("merchantId", jCard.optString("merchantId"));
                cardObj.put("cardNumber", jCard.optString("cardNumber"));
                cardObj.put("innerTypeId", jCard.optString("innerTypeId"));
                cardObj.put("cardTypeId", jCard.optString("cardTypeId"));
                cardObj.put("cardId", cardId);
                cards.put(cardObj);
            }
            jPayRecInfo.put("cards", cards);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用退款信息中的交易流水号更新支付流水
     */
    public static void decorateOrderTicketPayRecInfo(JSONObject jPayRec, JSONObject jRefundInfo) throws Exception {
        // Copies the refund's tranSerialNo onto the pay record and onto every detail, where it
        // also fills remark. A refund without tranSerialNo writes an empty string over the
        // existing values.
        if (jPayRec == null || jRefundInfo == null) {
            return;
        }
        String tranSerialNo = jRefundInfo.optString("tranSerialNo");
        //更新 退货退款交易流水号
        jPayRec.put("tranSerialNo", tranSerialNo);
        JSONArray jDetailArray = OrderUtil.getPayDetails(jPayRec);
        if (jDetailArray == null || jDetailArray.length() <= 0) {
            return;
        }
        int length = jDetailArray.length();
        JSONObject jDetail = null;
        for (int i = 0; i < length; i++) {
            jDetail = jDetailArray.optJSONObject(i);
            //更新交易流水
            jDetail.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
            jDetail.put("remark", jPayRec.optString("tranSerialNo"));
        }

    }

    /**
     * 获得支付流水卡信息
     */
    public static JSONArray getCardsByPayRec(JSONObject jPayRec) {

        // Returns the cards array that setCards stores, or null when the record is empty or has no
        // cards.
        JSONArray cards = null;
        if (jPayRec == null || jPayRec.length() == 0) {
            return cards;
        }

        cards = jPayRec.optJSONArray("cards");

        return cards;
    }

    /**
     * 设置支付流水基本信息
     */
    public static void setPayRecBasicInfo(JSONObject jPayRec, JSONObject jSaleReport) {
        // Fills the pay record from the sale report only where the record's own value is missing:
        // order id, alias code, seller, channel, creation time, report id, pay record id and
        // shipping time. Finish and logistics info are copied whenever the report has them,
        // replacing the record's own. Failures are printed and leave whatever was already filled.
        if (jPayRec == null || jSaleReport == null) {
            return;
        }
        try {
            //订单编号 orderId
            if (StringUtils.isBlank(SalesReportHelper.getOrderId(jPayRec))) {
                jPayRec.put("orderId", SalesReportHelper.getOrderId(jSaleReport));
            }
            //订单别名 orderAliasCode
            if (StringUtils.isBlank(SalesReportHelper.getOrderAliasCode(jPayRec))) {
                jPayRec.put("orderAliasCode", SalesReportHelper.getOrderAliasCode(jSaleReport));
            }
            //设置了卖家信息
            if (OrderUtil.getSellerInfo(jPayRec) == null) {
                jPayRec.put("sellerInfo", OrderUtil.getSellerInfo(jSaleReport));
            }
            //设置订单渠道信息
            if (SalesReportHelper.getOrderChannelInfo(jPayRec) == null) {
                jPayRec.put("orderChannelInfo", SalesReportHelper.getOrderChannelInfo(jSaleReport));
            }
            //设置了订单创建时间
            if (jPayRec.optLong("orderCreateTime") <= 0) {
                // A missing or non-positive orderCreateTime counts as unset.
                jPayRec.put("orderCreateTime", jSaleReport.optLong("orderCreateTime"));
            }
            //设置了销售单编号
            if (StringUtils.isBlank(jPayRec.optString("reportId"))) {
                // reportId links the record to the sale report through the report's id, while
                // orderId above comes from the report's orderId.
                jPayRec.put("reportId", jSaleReport.optString("id"));
            }
            //设置了支付流水编号
            if (StringUtils.isBlank(jPayRec.optString("payRecId"))) {
                jPayRec.put("payRecId", jSaleReport.optString("payRecId"));
            }
            // 保持原始订单发货时间
            if (StringUtils.isBlank(jPayRec.optString("orderShippingTime"))) {
                // Shipping time is the lastModifyTime of the p102 entry in the report's process
                // state, copied only when positive; without that entry the record gets none.
                JSONObject states = OrderUtil.getStates(jSaleReport);
                JSONObject processState = OrderUtil.getProcessState(states);
                if (processState != null) {
                    JSONObject jPaidState = processState.optJSONObject(OrderState.p102.name());
                    if (jPaidState != null) {
                        long shippingTime = jPaidState.optLong("lastModifyTime");
                        if (shippingTime > 0) {
                            jPayRec.put("orderShippingTime", shippingTime);
                        }
                    }
                }

            }

            // 设置订单完成信息
            if (OrderUtil.getOrderFinishInfo(jSaleReport) != null) {
                OrderUtil.setOrderFinishInfo(jPayRec, OrderUtil.getOrderFinishInfo(jSaleReport));
            }
            // 设置物流信息
            if (OrderUtil.getLogisticsInfo(jSaleReport) != null) {
                jPayRec.put("logisticsInfo", OrderUtil.getLogisticsInfo(jSaleReport));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置销售单id
     */
    public static void setId(JSONObject jSaleReport) {
        // Keeps an existing id and otherwise asks the sales report service for a new one; the id
        // is written back either way. Failures are printed and leave the report without an id.
        if (jSaleReport == null || jSaleReport.length() == 0) {
            return;
        }
        try {
            String id = jSaleReport.optString("id");
            if (StringUtils.isBlank(id)) {
                id = IsoneOrderEngine.salesReportService.getNewId();
            }
            jSaleReport.put("id", id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 重置订单价格
     * 
     * @param jOrder  订单
     * @param amount  按多少个商品算
     */
    public static void reSetOrderPriceInfo(JSONObject jOrder, int amount) {
    	try {
    		// Multiplies five order totals by amount: real price, delivery, product, need-to-pay
    		// and supply; other price keys are left as they are. A real price of 1999 with amount
    		// 3 becomes 5997, and an amount of 0 sets all five to 0. Missing price info does
    		// nothing, and failures are printed.
    		JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
    		if (jPriceInfo == null || jPriceInfo.length() == 0) return;
    		
    		long totalOrderRealPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice); //订单项实付
    		long totalDeliveryPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice); //订单项邮费总和
    		long totalProductPrice= OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalProductPrice); //订单项商品总折后价
    		long totalOrderNeedPayPrice= OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice); //订单总需支付金额
    		long totalOrderSupplyPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderSupplyPrice); //订单总结算金额
    		
    		OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice, new BigDecimal(totalOrderRealPrice).multiply(new BigDecimal(amount)).longValue()); //订单项实付
    		OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice, new BigDecimal(totalDeliveryPrice).multiply(new BigDecimal(amount)).longValue()); //订单项邮费总和
    		OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalProductPrice, new BigDecimal(totalProductPrice).multiply(new BigDecimal(amount)).longValue()); //订单项商品总折后价
    		OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, new BigDecimal(totalOrderNeedPayPrice).multiply(new BigDecimal(amount)).longValue()); //订单总需支付金额
    		OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderSupplyPrice, new BigDecimal(totalOrderSupplyPrice).multiply(new BigDecimal(amount)).longValue()); //订单总结算金额
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
