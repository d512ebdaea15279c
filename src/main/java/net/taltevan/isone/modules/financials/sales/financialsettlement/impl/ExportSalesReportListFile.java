/*
 * Builds the sales-report spreadsheet for one financial settlement. getListData searches for every
 * matching report id and loads those records. createFile then walks the records in pages of 30000,
 * adds formatted price, payment, state, invoice and note text to each one, and passes each page
 * with a fixed column list to ExcelUtils.createExcelList. Running sums live in local variables
 * that span all pages, and they become a totals row on the page holding the last record.
 * createFile returns "ok" only when every page write reports "ok", and returns "error" otherwise
 * or on any exception.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.ExcelUtils;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.financialsettlement.AbstractExportFinancialSettlementFile;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportSearchArgs;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exports sales report rows for the settlement named by getFsId(). That id selects the settlement
 * record read for mode and percentage, and, when not blank, it is also the target passed to the
 * spreadsheet writer.
 */
public class ExportSalesReportListFile extends AbstractExportFinancialSettlementFile {

    /**
     * Divisor for divide100. Its own scale of two has no effect on the result, because divide100
     * sets the result scale itself.
     */
    private static BigDecimal base100 = new BigDecimal("100.00");

    /**
     * Never throws: any exception while loading, parsing or writing is printed and turned into
     * "error". merchantId is used only as the export target when getFsId() is blank, and
     * export_fileName goes unchanged to every page write.
     */
    @Override
    public String createFile(String merchantId, String export_fileName, SalesReportSearchArgs salesReportSearchArgs) throws Exception {
        // index starts at 1 and rises once per page. stateCount starts at 1 and rises once per
        // page whose write returned "ok", so the two end equal only if no page failed. For
        // example, three pages with one failure end with index 4 and stateCount 3.
        int index = 1;
        int stateCount = 1;
        try {
            int start = 0;
            // Page size. With 65000 records the pages cover [0,30000), [30000,60000) and
            // [60000,65000).
            int limit = 30000;
            int total = 0;
            int last = limit;

            // Mode and percentage come from this settlement record. A blank mode falls back to
            // isCostPrice, under which each row settles at its supply price with zero commission.
            JSONObject jFinancialSettlement = IsoneOrderEngine.financialSettlementService.getFinancialSettlementById(this.getFsId());
            //结算服务模式
            String settlementServiceMode = StringUtils.isBlank(jFinancialSettlement.optString("settlementServiceMode")) ? "isCostPrice" : jFinancialSettlement.optString("settlementServiceMode");
            //结算服务数值
            String settlementServiceVal = StringUtils.isBlank(settlementServiceMode) ? "0" : jFinancialSettlement.optString("settlementServiceVal");

            // These three fields go through new BigDecimal(String). An absent field (optString
            // gives "") or a non-numeric one throws NumberFormatException, and the whole export
            // returns "error".
            BigDecimal totalPayPrice = new BigDecimal(jFinancialSettlement.optString("totalPayPrice"));
            BigDecimal settlementDeliveryRealPrice = new BigDecimal(jFinancialSettlement.optString("totalDeliveryRealPrice"));
            BigDecimal totalSupplyPrice = new BigDecimal(jFinancialSettlement.optString("totalSupplyPrice"));

            BigDecimal beforeSettlementRealPrice = BigDecimal.ZERO;
            //根据服务模式以及拆分比例，算出的金额
            BigDecimal totalBrokeragePrice =  BigDecimal.ZERO;
            BigDecimal deltaSettlePrice = BigDecimal.ZERO;
            BigDecimal deltaBrokeragePrice = BigDecimal.ZERO;
            BigDecimal settlementRealPrice = BigDecimal.ZERO;

            // getListData returns null when its search or load fails. listData.size() below then
            // throws, and the export returns "error" without writing a page.
            List<JSONObject> listData = getListData(salesReportSearchArgs);
            // Holds the order ids already added to the per-order sums. Only the presence of a key
            // is checked.
            Map<String, String> map = new ConcurrentHashMapExt<String, String>();
            JSONObject moneyTypes = IsoneModulesEngine.priceService.getMoneyTypes();
            // Display name of the integral money type, used only in the header of the
            // integral-gift column.
            String moneyTypeName = PriceUtil.getMoneyTypeName(moneyTypes, "moneytype_INTEGRAL", "name");
            total = listData.size();

            getMaxSalesReport(listData);

            // These sums are declared outside the page loop and so cover every page. The
            // long-valued price fields they add are stored scaled by 100 and are divided only
            // when the totals row is built.
            BigDecimal totalOrderPayoffPrice = BigDecimal.ZERO;
            //积分
            BigDecimal integralGivePrice = BigDecimal.ZERO;
            //运费
            BigDecimal totalDeliveryPrice = BigDecimal.ZERO;
            //进价
            BigDecimal totalOrderSupplyPrice = BigDecimal.ZERO;
            //补价
            BigDecimal totalOrderSupplementaryPrice = BigDecimal.ZERO;
            //电子货币
            BigDecimal totalOrderVirtualPrice = BigDecimal.ZERO;
            //实际支付
            BigDecimal totalOrderNotVirtualPrice = BigDecimal.ZERO;
            //手续费
            BigDecimal totalOrderFactorage = BigDecimal.ZERO;
            //银行余额
            BigDecimal totalOrderBalance = BigDecimal.ZERO;
            //运费实收 运费
            BigDecimal totalDeliveryRealPrice = BigDecimal.ZERO;
            //运费手续费
            BigDecimal totalDeliveryFactorage = BigDecimal.ZERO;
            //运费 运费余额
            BigDecimal totalDeliveryBalance = BigDecimal.ZERO;
            //返还货款
            BigDecimal totalOrderReturnProductPrice = BigDecimal.ZERO;
            //返还总额
            BigDecimal totalOrderReturnRealPrice = BigDecimal.ZERO;
            //合计 结算金额
            BigDecimal totalSettlementPrice = BigDecimal.ZERO;
            //售价
            BigDecimal totalProductPrice = BigDecimal.ZERO;

            do {
                // last is min(start + limit, total). start then jumps to last, so pages never
                // overlap and each record falls on exactly one page.
                if (start + limit > total) {
                    last = total;
                } else {
                    last = start + limit;
                }
                // subList is a view over listData. The puts below therefore change the same
                // JSONObject instances that listData holds.
                List<JSONObject> subListData = listData.subList(start, last);
                List<JSONObject> recordList = new ArrayList<JSONObject>();

                for (JSONObject jSalesReport : subListData) {
                    // Null or empty entries are dropped: they appear in no row and in no total.
                    if (jSalesReport == null || jSalesReport.length() == 0) {
                        continue;
                    }
                    String symbol = "";
                    String orderId = jSalesReport.optString("orderId");
                    // optLong gives 0 when orderCreateTime is missing, and that 0 is still
                    // formatted into a date string.
                    long orderCreateTime = jSalesReport.optLong("orderCreateTime");
                    String strOrderCreateTime = DateUtil.getLongDate(orderCreateTime);
                    jSalesReport.put("strOrderCreateTime", strOrderCreateTime);

                    OrderType orderType = OrderUtil.getOrderType(jSalesReport);
                    if (orderType != null) {
                        // Records whose order type cannot be determined still get the
                        // orderTypeName key, set to an empty string, so the column is present on
                        // every row.
                        jSalesReport.put("orderTypeName", orderType.getDesc());
                    } else {
                        jSalesReport.put("orderTypeName", "");
                    }

                    JSONObject merchant = null;
                    JSONObject sellerInfo = OrderUtil.getSellerInfo(jSalesReport);
                    // The merchant service is queried only when the seller has no merchant name.
                    // Its name_cn is then copied into the seller info.
                    if (sellerInfo != null && StringUtils.isBlank(sellerInfo.optString("merName"))) {
                        String merId = sellerInfo.optString("merId");
                        merchant = IsoneModulesEngine.merchantService.getMerchant(merId);
                        sellerInfo.put("merName", merchant.optString("name_cn"));
                    }
                    JSONObject order = IsoneOrderEngine.orderService.getOrder(jSalesReport.optString("orderId"));
                    // merName is read back from the record's sellerInfo object. A record without
                    // that object gets an empty merchant name.
                    String merName = jSalesReport.optJSONObject("sellerInfo") != null ? jSalesReport.optJSONObject("sellerInfo").optString("merName") : "";
                    String deliveryWayName = "";
                    if (jSalesReport.optJSONObject("deliveryInfo") != null && jSalesReport.optJSONObject("deliveryInfo").length() > 0) {
                        deliveryWayName = jSalesReport.optJSONObject("deliveryInfo").optString("deliveryWayName");
                    }

                    String virtualType = "";
                    String notVirtualType = "";
                    String fFactorageAmount = "";
                    String fBalanceAmount = "";


                    JSONObject jPayRecsInfo = OrderUtil.getPayRecsInfo(jSalesReport);
                    JSONObject jPriceInfo = OrderUtil.getPriceInfo(jSalesReport);
                    if (StringUtils.isNotBlank(symbol)) {
                        String excludeKey = "state";
                        SalesReportHelper.setPriceSymbol(jPayRecsInfo, symbol, excludeKey);
                        SalesReportHelper.setPriceSymbol(jPriceInfo, symbol, excludeKey);
                    }
                    // per-order amounts are counted once even if the order appears in several report rows
                    if (!map.containsKey(orderId)) {
                        // Rows with a blank orderId all share the key "", so only the first such
                        // row adds to these six sums.
                        totalOrderPayoffPrice = totalOrderPayoffPrice.add(new BigDecimal(OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayoffPrice)));
                        integralGivePrice = integralGivePrice.add(new BigDecimal(jPriceInfo.optLong("integralGivePrice")));
                        totalDeliveryPrice = totalDeliveryPrice.add(new BigDecimal(jPriceInfo.optLong("totalDeliveryPrice")));
                        totalProductPrice = totalProductPrice.add(new BigDecimal(jPriceInfo.optLong("totalProductPrice")));
                        totalOrderSupplyPrice = totalOrderSupplyPrice.add(new BigDecimal(jPriceInfo.optLong("totalOrderSupplyPrice")));
                        totalOrderSupplementaryPrice = totalOrderSupplementaryPrice.add(new BigDecimal(jPriceInfo.optLong("totalOrderSupplementaryPrice")));
                        map.put(orderId, orderId);
                    }
                    // These sums add every row's value whatever its order id. A missing key adds
                    // 0, because optLong defaults to 0.
                    totalOrderVirtualPrice = totalOrderVirtualPrice.add(new BigDecimal(jPriceInfo.optLong("totalOrderVirtualPrice")));
                    totalOrderNotVirtualPrice = totalOrderNotVirtualPrice.add(new BigDecimal(jPriceInfo.optLong("totalOrderNotVirtualPrice")));
                    totalOrderFactorage = totalOrderFactorage.add(new BigDecimal(jPriceInfo.optLong("totalOrderFactorage")));
                    totalOrderBalance = totalOrderBalance.add(new BigDecimal(jPriceInfo.optLong("totalOrderBalance")));

                    totalDeliveryRealPrice = totalDeliveryRealPrice.add(new BigDecimal(jPriceInfo.optLong("totalDeliveryRealPrice")));
                    totalDeliveryFactorage = totalDeliveryFactorage.add(new BigDecimal(jPriceInfo.optLong("totalDeliveryFactorage")));
                    totalDeliveryBalance = totalDeliveryBalance.add(new BigDecimal(jPriceInfo.optLong("totalDeliveryBalance")));

                    totalOrderReturnProductPrice = totalOrderReturnProductPrice.add(new BigDecimal(jPriceInfo.optLong("totalOrderReturnProductPrice")));
                    totalOrderReturnRealPrice = totalOrderReturnRealPrice.add(new BigDecimal(jPriceInfo.optLong("totalOrderReturnRealPrice")));


                    //订单合计金额 fTotalOrderPayoffPrice
                    String fTotalOrderPayoffPrice = jPriceInfo.optString("fTotalOrderPayoffPrice");
                    //fIntegralGivePrice
                    String fIntegralGivePrice = jPriceInfo.optDouble("fIntegralGivePrice", 0) + "";
                    //合计电子货币
                    String fTotalOrderVirtualPrice = jPriceInfo.optString("fTotalOrderVirtualPrice");
                    //合计实际支付
                    String fTotalOrderNotVirtualPrice = jPriceInfo.optString("fTotalOrderNotVirtualPrice");
                    //手续费
                    String fTotalOrderFactorage = jPriceInfo.optString("fTotalOrderFactorage");
                    //银行余额
                    String fTotalOrderBalance = jPriceInfo.optString("fTotalOrderBalance");
                    //合计运费 运费
                    String fTotalDeliveryPrice = jPriceInfo.optString("fTotalDeliveryPrice");
                    //实收运费
                    String fTotalDeliveryRealPrice = jPriceInfo.optString("fTotalDeliveryRealPrice");
                    //运费手续费
                    String fTotalDeliveryFactorage = jPriceInfo.optString("fTotalDeliveryFactorage");
                    //运费余额
                    String fTotalDeliveryBalance = jPriceInfo.optString("fTotalDeliveryBalance");
                    //返还货款
                    String fTotalOrderReturnProductPrice = jPriceInfo.optString("fTotalOrderReturnProductPrice");
                    //售价
                    String fTotalProductPrice = jPriceInfo.optString("fTotalProductPrice");
                    //进价
                    String fTotalOrderSupplyPrice = jPriceInfo.optString("fTotalOrderSupplyPrice");
                    //补价
                    String fTotalOrderSupplementaryPrice = jPriceInfo.optString("fTotalOrderSupplementaryPrice");
                    //返还总额
                    String fTotalOrderReturnRealPrice = jPriceInfo.optString("fTotalOrderReturnRealPrice");
                    //佣金
                    String fTotalBrokeragePrice = jPriceInfo.optString("fTotalBrokeragePrice");
                    //结算金额
                    String fSettlementPrice = "0.00";

                    // The formatted strings above go into the row as they are. The calculation
                    // here parses them with new BigDecimal. In this mode fTotalOrderSupplyPrice
                    // must therefore be numeric. In the other mode the virtual, non-virtual and
                    // delivery-received strings and settlementServiceVal must be numeric, or the
                    // export returns "error".
                    if ("isCostPrice".equals(settlementServiceMode)) {
                        //结算金额
                        fSettlementPrice = new BigDecimal(fTotalOrderSupplyPrice).doubleValue() + "";
                        fTotalBrokeragePrice = "0.00";
                    } else {
                        // Commission is (virtual + non-virtual − delivery received) times
                        // settlementServiceVal/100, with the rate rounded to four places. For
                        // example, 10.00 + 90.00 − 5.00 = 95.00, and a value of 5 gives a rate of
                        // 0.0500 and a commission of 4.750000, printed as "4.75".
                        fTotalBrokeragePrice = new BigDecimal(fTotalOrderVirtualPrice).add(new BigDecimal(fTotalOrderNotVirtualPrice)).subtract(new BigDecimal(fTotalDeliveryRealPrice)).multiply(new BigDecimal(settlementServiceVal).divide(new BigDecimal("100")).setScale(4, BigDecimal.ROUND_HALF_UP)).doubleValue() + "";
                        // Settlement is the same base minus the commission, rounded to four
                        // places. Continuing the example, 95.00 − 4.75 = 90.25. Both results pass
                        // through doubleValue, so the text is the double's form, such as "90.25"
                        // or "0.0", rather than a fixed two decimals.
                        fSettlementPrice = new BigDecimal(fTotalOrderVirtualPrice).add(new BigDecimal(fTotalOrderNotVirtualPrice)).subtract(new BigDecimal(fTotalDeliveryRealPrice)).subtract(new BigDecimal(fTotalBrokeragePrice)).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue() + "";
                    }

                    // These two sums are built from the formatted currency strings, not from longs
                    // scaled by 100. The totals row therefore uses them without divide100.
                    totalBrokeragePrice = totalBrokeragePrice.add(new BigDecimal(fTotalBrokeragePrice));
                    settlementRealPrice = settlementRealPrice.add(new BigDecimal(fSettlementPrice));

                    JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jSalesReport);
                    // Defaults to paid. Any pay record whose state is not "1" turns it to unpaid,
                    // and an order with no pay records stays paid.
                    String payStateInfos = "已支付";
                    if (jPayRecs != null && jPayRecs.length() > 0) {
                        for (int i = 0; i < jPayRecs.length(); i++) {
                            JSONObject jPayRec = jPayRecs.optJSONObject(i);
                            if (jPayRec == null) {
                                continue;
                            }

                            String state = jPayRec.optString("state");
                            if (!StringUtils.equals(state, "1")) {
                                payStateInfos = "未支付";
                            }


                            String resultPayInterfaceId = jPayRec.optString("payInterfaceId");
                            // Electronic-money payments add a line to virtualType only. Every
                            // other payment adds one "name:amount" line to each of the method, fee
                            // and balance texts, so those three texts line up line by line.
                            if (SalesReportHelper.isElectronicMoney(resultPayInterfaceId)) {
                                virtualType += (jPayRec.optString("paymentName") + ":" + jPayRec.optString("fPayMoneyAmount")) + "\r\n";
                            } else {
                                notVirtualType += (jPayRec.optString("paymentName") + ":" + jPayRec.optString("fPayMoneyAmount")) + "\r\n";
                                fFactorageAmount += (jPayRec.optString("paymentName") + ":" + jPayRec.optString("fFactorageAmount")) + "\r\n";
                                fBalanceAmount += (jPayRec.optString("paymentName") + ":" + jPayRec.optString("fBalanceAmount")) + "\r\n";
                            }

                        }
                    }

                    List<OrderStateType> orderStateTypeList = new Vector<OrderStateType>();
                    orderStateTypeList.add(OrderStateType.payState);
                    JSONObject jStates = OrderUtil.getStates(jSalesReport);
                    //退款状态
                    OrderState refundState = OrderUtil.getRefundStateValue(jStates);
                    if (refundState != OrderState.p1 && refundState != OrderState.p300) {
                        orderStateTypeList.add(OrderStateType.refundState);
                    }

                    //订单支付状态、订单退款状态
                    OrderUtil.getOrderCurrentStates(jSalesReport, orderStateTypeList.toArray(new OrderStateType[orderStateTypeList.size()]));
                    JSONObject jCurState = null;
                    //处理状态
                    orderStateTypeList = new Vector<OrderStateType>();
                    StringBuilder
                            processStateInfos = new StringBuilder(512);
                    orderStateTypeList.add(OrderStateType.processState);
                    // Only the process state is requested here. Each returned entry contributes
                    // its name on its own line, so the cell holds one line per current processing
                    // state.
                    JSONArray jProcessState = OrderUtil.getOrderCurrentStates(jSalesReport, orderStateTypeList.toArray(new OrderStateType[orderStateTypeList.size()]));
                    int stateLength = jProcessState.length();
                    for (int stateI = 0; stateI < stateLength; ++stateI) {
                        jCurState = jProcessState.optJSONObject(stateI);
                        processStateInfos.append(jCurState.optString("name")).append("\r\n");
                    }

                    //getInvoiceInfo
                    StringBuilder invoiceInfoStr = new StringBuilder(512).append("");
                    JSONObject invoiceInfo = OrderUtil.getInvoiceInfo(jSalesReport);
                    // When an invoice is wanted (needInvoiceKey is non-blank and not "no"), the
                    // cell gets title and content lines, each preceded by a line break, so the
                    // text starts with an empty line. Otherwise it shows the needInvoice text.
                    // With no invoice info it stays empty.
                    if (invoiceInfo != null && invoiceInfo.length() > 0) {
                        String needInvoiceKey = invoiceInfo.optString("needInvoiceKey");
                        if (StringUtils.isNotBlank(needInvoiceKey) && !StringUtils.equals(needInvoiceKey, "no")) {
                            invoiceInfoStr.append("\r\n").append("发票抬头:").append(invoiceInfo.optString("invoiceTitle"));
                            invoiceInfoStr.append("\r\n").append("发票内容:").append(invoiceInfo.optString("invoiceType"));
                        } else {
                            invoiceInfoStr.append(invoiceInfo.optString("needInvoice"));
                        }
                    }

                    //getDescription
                    String info = "";
                    // The note comes from description.info. An absent or empty description leaves
                    // it blank.
                    if (jSalesReport.optJSONObject("description") != null && jSalesReport.optJSONObject("description").length() > 0) {
                        info = jSalesReport.optJSONObject("description").optString("info");
                    }

                    // The keys written here must match the keys passed to creteExcelTitle below. A
                    // title whose key is never set, such as abcd, has no value on any row.
                    jSalesReport.put("merName", merName);
                    jSalesReport.put("deliveryWayName", deliveryWayName);
                    jSalesReport.put("reportTypeName", SalesReportHelper.getReportTypeName(jSalesReport));
                    //订单合计交易金额
                    jSalesReport.put("fTotalOrderPayoffPrice", fTotalOrderPayoffPrice);
                    //积分金额
                    jSalesReport.put("fIntegralGivePrice", fIntegralGivePrice);
                    //订单电子货币支付方式
                    jSalesReport.put("virtualType", virtualType);
                    //电子货币
                    jSalesReport.put("fTotalOrderVirtualPrice", fTotalOrderVirtualPrice);
                    //订单现实货币支付方式
                    jSalesReport.put("notVirtualType", notVirtualType);
                    //实际支付
                    jSalesReport.put("fTotalOrderNotVirtualPrice", fTotalOrderNotVirtualPrice);
                    //手续费
                    jSalesReport.put("fFactorageAmount", fFactorageAmount);
                    //余额
                    jSalesReport.put("fBalanceAmount", fBalanceAmount);
                    //运费 合计
                    jSalesReport.put("fTotalDeliveryPrice", fTotalDeliveryPrice);
                    //实收运费
                    jSalesReport.put("fTotalDeliveryRealPrice", fTotalDeliveryRealPrice);
                    jSalesReport.put("fTotalDeliveryFactorage", fTotalDeliveryFactorage);
                    jSalesReport.put("fTotalDeliveryBalance", fTotalDeliveryBalance);
                    //返还货款
                    jSalesReport.put("fTotalOrderReturnProductPrice", fTotalOrderReturnProductPrice);

                    jSalesReport.put("fTotalOrderVirtualPrice", fTotalOrderVirtualPrice);
                    //售价
                    jSalesReport.put("fTotalProductPrice", fTotalProductPrice);
                    //进价
                    jSalesReport.put("fTotalOrderSupplyPrice", fTotalOrderSupplyPrice);
                    //补价
                    jSalesReport.put("fTotalOrderSupplementaryPrice", fTotalOrderSupplementaryPrice);
                    //返还总额
                    jSalesReport.put("fTotalOrderReturnRealPrice", fTotalOrderReturnRealPrice);
                    //佣金
                    jSalesReport.put("fTotalBrokeragePrice", fTotalBrokeragePrice);
                    //结算金额
                    jSalesReport.put("fSettlementPrice", fSettlementPrice);


                    //订单支付状态
                    jSalesReport.put("payStateInfos", payStateInfos.toString());
                    //订单处理状态
                    jSalesReport.put("processStateInfos", processStateInfos.toString());
                    //发票信息
                    jSalesReport.put("invoiceInfoStr", invoiceInfoStr.toString());
                    //描述信息
                    jSalesReport.put("info", info);

                    recordList.add(jSalesReport);
                }
                // The totals row goes only onto the page that reaches the last record. With an
                // empty list 0 == 0 holds, and a sheet holding only the totals row is still written.
                if (last == total) {
                    //转化聚合数据
                    String fTotalOrderPayoffPrice = divide100(totalOrderPayoffPrice).toString();
                    // Each sum scaled by 100 becomes a two-decimal string. For example, 123456
                    // becomes 1234.56 and 5 becomes 0.05.
                    String fIntegralGivePrice = divide100(integralGivePrice).toString();
                    String fTotalOrderVirtualPrice = divide100(totalOrderVirtualPrice).toString();
                    String fTotalOrderNotVirtualPrice = divide100(totalOrderNotVirtualPrice).toString();
                    String fTotalOrderFactorage = divide100(totalOrderFactorage).toString();
                    String fTotalOrderBalance = divide100(totalOrderBalance).toString();
                    String fTotalDeliveryPrice = divide100(totalDeliveryPrice).toString();
                    String fTotalDeliveryRealPrice = divide100(totalDeliveryRealPrice).toString();
                    String fTotalDeliveryFactorage = divide100(totalDeliveryFactorage).toString();
                    String fTotalDeliveryBalance = divide100(totalDeliveryBalance).toString();
                    String fTotalOrderReturnProductPrice = divide100(totalOrderReturnProductPrice).toString();
                    String fTotalProductPrice = divide100(totalProductPrice).toString();
                    String fTotalOrderSupplyPrice = divide100(totalOrderSupplyPrice).toString();
                    String fTotalOrderSupplementaryPrice = divide100(totalOrderSupplementaryPrice).toString();
                    String fTotalOrderReturnRealPrice = divide100(totalOrderReturnRealPrice).toString();
                    // The commission and settlement totals are already in currency units. They are
                    // printed through doubleValue, the same text form the individual rows use.
                    String fTotalBrokeragePrice = totalBrokeragePrice.doubleValue() + "";
                    String fTotalSettlementPrice = settlementRealPrice.doubleValue() + "";

                    // The totals row puts its label in the id column and fills only price columns.
                    // The fee and balance sums go under fFactorageAmount and fBalanceAmount, which
                    // on ordinary rows hold the per-payment text.
                    JSONObject jSalesReport = new JSONObject();
                    jSalesReport.put("id", "合计:");
                    jSalesReport.put("fTotalOrderPayoffPrice", "" + fTotalOrderPayoffPrice);
                    jSalesReport.put("fIntegralGivePrice", "" + fIntegralGivePrice);
                    jSalesReport.put("fTotalOrderVirtualPrice", "" + fTotalOrderVirtualPrice);
                    jSalesReport.put("fTotalOrderNotVirtualPrice", "" + fTotalOrderNotVirtualPrice);
                    jSalesReport.put("fFactorageAmount", "" + fTotalOrderFactorage);
                    jSalesReport.put("fBalanceAmount", "" + fTotalOrderBalance);
                    jSalesReport.put("fTotalDeliveryPrice", "" + fTotalDeliveryPrice);
                    jSalesReport.put("fTotalDeliveryRealPrice", "" + fTotalDeliveryRealPrice);
                    jSalesReport.put("fTotalDeliveryFactorage", "" + fTotalDeliveryFactorage);
                    jSalesReport.put("fTotalDeliveryBalance", "" + fTotalDeliveryBalance);
                    jSalesReport.put("fTotalOrderReturnProductPrice", "" + fTotalOrderReturnProductPrice);
                    jSalesReport.put("fTotalOrderVirtualPrice", "" + fTotalOrderVirtualPrice);
                    jSalesReport.put("fTotalProductPrice", "" + fTotalProductPrice);
                    jSalesReport.put("fTotalOrderSupplyPrice", "" + fTotalOrderSupplyPrice);
                    jSalesReport.put("fTotalOrderSupplementaryPrice", "" + fTotalOrderSupplementaryPrice);
                    jSalesReport.put("fTotalOrderReturnRealPrice", "" + fTotalOrderReturnRealPrice);
                    jSalesReport.put("fTotalBrokeragePrice", "" + fTotalBrokeragePrice);
                    jSalesReport.put("fSettlementPrice", "" + fTotalSettlementPrice);
                    recordList.add(jSalesReport);
                }

                // The title list is rebuilt the same way for every page. count supplies the first
                // argument of each call, rising by one per call in order, so inserting or removing
                // a title changes the number given to every later one.
                List<JSONObject> titleList = new ArrayList<JSONObject>();
                int count = 0;
                titleList.add(creteExcelTitle((count++) + "", "16", "id", "ID"));


                titleList.add(creteExcelTitle((count++) + "", "16", "reportTypeName", "账务类型"));
                titleList.add(creteExcelTitle((count++) + "", "16", "merName", "所属商家"));

                titleList.add(creteExcelTitle((count++) + "", "26", "orderAliasCode", "订单号"));

                titleList.add(creteExcelTitle((count++) + "", "26", "strOrderCreateTime", "生成订单时间"));
                titleList.add(creteExcelTitle((count++) + "", "10", "deliveryWayName", "配送方式"));
                titleList.add(creteExcelTitle((count++) + "", "16", "orderTypeName", "订单类型"));


                titleList.add(creteExcelTitle((count++) + "", "16", "fTotalOrderPayoffPrice", "订单总金额"));
                titleList.add(creteExcelTitle((count++) + "", "16", "fIntegralGivePrice", moneyTypeName + "赠送总额"));

                titleList.add(creteExcelTitle((count++) + "", "30", "virtualType", "电子货币类型"));
                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalOrderVirtualPrice", "电子货币总金额"));


                titleList.add(creteExcelTitle((count++) + "", "30", "notVirtualType", "支付方式"));
                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalOrderNotVirtualPrice", "支付方式总金额"));
                titleList.add(creteExcelTitle((count++) + "", "30", "fFactorageAmount", "手续费"));
                titleList.add(creteExcelTitle((count++) + "", "30", "fBalanceAmount", "银行余额"));


                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalDeliveryPrice", "订单运费"));
                titleList.add(creteExcelTitle((count++) + "", "20", "abcd", "运输形式"));
                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalDeliveryRealPrice", "实收运费"));
                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalDeliveryFactorage", "手续费"));
                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalDeliveryBalance", "运费余额"));

                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalOrderReturnProductPrice", "返还货款"));

                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalOrderVirtualPrice", "返还电子货币"));
                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalProductPrice", "售价"));

                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalOrderSupplyPrice", "进价"));
                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalOrderSupplementaryPrice", "补价"));
                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalOrderReturnRealPrice", "返款总额"));
                titleList.add(creteExcelTitle((count++) + "", "10", "fTotalBrokeragePrice", "佣金"));
                titleList.add(creteExcelTitle((count++) + "", "10", "fSettlementPrice", "结算金额"));

                titleList.add(creteExcelTitle((count++) + "", "20", "processStateInfos", "订单处理状态"));
                titleList.add(creteExcelTitle((count++) + "", "20", "payStateInfos", "订单支付状态"));



                titleList.add(creteExcelTitle((count++) + "", "20", "invoiceInfoStr", "发票信息"));

                titleList.add(creteExcelTitle((count++) + "", "20", "info", "订单备注"));

                String export_file_type = "ExportSearch_xls";
                // The export is keyed by the settlement id, or by merchantId when getFsId() is
                // blank. Every page passes the same file name and type. Only a return of exactly
                // "ok" counts the page as written.
                String isOk = ExcelUtils.createExcelList(StringUtils.isBlank(this.getFsId()) ? merchantId : this.getFsId(), export_fileName, export_file_type, titleList, recordList);
                if (StringUtils.equals(isOk, "ok")) {
                    stateCount++;
                }
                // Moving start to last ends the loop after the page that reached total. With an
                // empty list, start stays 0 and the single totals-only page ends the loop.
                start = last;
                index++;
            } while (start < total);
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
        if (stateCount == index) {
            return "ok";
        } else {
            return "error";
        }
    }

    /**
     * Walks the list and keeps the record with the largest totalOrderPayoffPrice. Whenever the
     * held record has no price info, the current record is taken outright. Later records replace
     * the held one only when strictly larger, so ties keep the earlier record. An empty list
     * returns the empty starting object, and an exception stops the scan and returns the best
     * record found so far.
     */
    private static JSONObject getMaxSalesReport(List<JSONObject> listData) {
        JSONObject maxSalesReport = new JSONObject();
        try {
            for (JSONObject jSalesReport : listData) {
                JSONObject priceInfo = OrderUtil.getPriceInfo(jSalesReport);
                BigDecimal orderPayoffPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalOrderPayoffPrice));
                JSONObject maxPriceInfo = OrderUtil.getPriceInfo(maxSalesReport);
                if (maxPriceInfo == null) {
                    maxSalesReport = jSalesReport;
                    continue;
                }

                BigDecimal maxOrderPayoffPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(maxPriceInfo, OrderPriceKey.totalOrderPayoffPrice));
                if (maxOrderPayoffPrice.compareTo(orderPayoffPrice) == -1) {
                    maxSalesReport = jSalesReport;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxSalesReport;
    }

    /**
     * Changes the caller's search args in place: offset 0, sorting by orderAliasCode then payTime
     * as strings with reverse set, and a fetch count that ends equal to the total hit count. The
     * ids from the second search are loaded through salesReportService. On any exception the stack
     * trace is printed and null is returned, which createFile turns into "error".
     */
    private List<JSONObject> getListData(SalesReportSearchArgs salesReportSearchArgs) {
        List<JSONObject> listData = null;
        try {
            salesReportSearchArgs.setFromPath(0);
            salesReportSearchArgs.setFetchCount(1);
            boolean reverse = true;
            SortField[] sortFields = new SortField[2];
            sortFields[0] = new SortField("orderAliasCode", SortField.Type.STRING, reverse);
            sortFields[1] = new SortField("payTime", SortField.Type.STRING, reverse);
            salesReportSearchArgs.setSortFields(sortFields);
            // first query only determines the total, second fetches all ids
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(salesReportSearchArgs);
            // With zero hits, the second search runs with a fetch count of 0, and the empty id
            // list is passed on to the loader.
            salesReportSearchArgs.setFetchCount(searchResult.getTotal());
            searchResult = IsoneFulltextSearchEngine.searchServices.search(salesReportSearchArgs);
            List<String> ids = searchResult.getLists();
            listData = IsoneOrderEngine.salesReportService.getListDataByIds(ids, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listData;
    }

    /**
     * Converts a sum stored scaled by 100 into currency with exactly two decimals, rounding half
     * up. For example, 12345 becomes 123.45 and 100 becomes 1.00.
     */
    private  BigDecimal divide100(BigDecimal price) {
        return price.divide(base100, 2, BigDecimal.ROUND_HALF_UP);
    }
}
