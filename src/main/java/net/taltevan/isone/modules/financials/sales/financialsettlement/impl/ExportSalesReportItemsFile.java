/*
 * Exports the items of a sales-report search as Excel files for one financial settlement.
 * createFile reads the settlement's service mode and rate. getListData then flattens every
 * matching sales report into a single list of order items, each tagged with its salesReportId.
 * Items are processed in chunks of 30000: each item gets display strings for its prices, payment
 * methods, brokerage and settlement price, while method-wide accumulators sum the raw long
 * amounts. Once the processed count reaches the list size, a totals row is appended; each chunk
 * goes to ExcelUtils with a fixed column layout, and the result is "ok" only if every chunk write
 * returned "ok".
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.ExcelUtils;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.financialsettlement.AbstractExportFinancialSettlementFile;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportSearchArgs;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no instance fields of its own; every running total lives in locals of createFile, so
 * each call starts from zero.
 */
public class ExportSalesReportItemsFile extends AbstractExportFinancialSettlementFile {

    /**
     * Divisor used by divide100 to turn the long amounts summed from price info into two-decimal
     * values.
     */
    private static BigDecimal base100 = new BigDecimal("100.00");
    @Override
    public String createFile(String merchantId, String export_fileName, SalesReportSearchArgs salesReportSearchArgs) throws Exception {
        StringBuffer tempString = new StringBuffer();
        int start=0;
        // Rows per Excel chunk; for example 65000 items give the ranges [0,30000), [30000,60000)
        // and [60000,65000).
        int limit = 30000;
        int total=0;
        // index counts chunks attempted and stateCount counts chunks written "ok"; both start at
        // 1, so three chunks all written ok leave both at 4 and the method returns "ok".
        int index=1;
        int stateCount =1;
        int last = limit;
        // Counts items across all chunks, not per chunk; reaching total is what triggers the
        // totals row.
        int recordCount=0;
        ConcurrentHashMapExt<String, Object> map = new ConcurrentHashMapExt<>();
        //对应财务结算样式的附加数据项
        String fsId = this.getFsId();
        JSONObject jFinancialSettlement = IsoneOrderEngine.financialSettlementService.getFinancialSettlementById(fsId);
        // A blank mode falls back to cost-price settlement and a blank rate to "0", so the
        // non-cost branch below always has a parseable percentage.
        String  settlementServiceMode = StringUtils.isBlank(jFinancialSettlement.optString("settlementServiceMode"))?"isCostPrice":  jFinancialSettlement.optString("settlementServiceMode");
        String  settlementServiceVal = StringUtils.isBlank(jFinancialSettlement.optString("settlementServiceVal"))?"0":jFinancialSettlement.optString("settlementServiceVal");
        //匿名用户结算总应收总价
        BigDecimal anonymousTotalPrice_BD = new BigDecimal(jFinancialSettlement.optString("totalPayPrice"));
        //匿名用户结算总运费
        BigDecimal anonymousTotalDeleveryPrice_BD = new BigDecimal(jFinancialSettlement.optString("totalDeliveryRealPrice"));
        //匿名用户结算总进价
        BigDecimal alltotalSupplyPrice = new BigDecimal(jFinancialSettlement.optString("totalSupplyPrice"));
        BigDecimal beforeSettlementRealPrice = BigDecimal.ZERO;
        // Sums of the per-item brokerage and settlement strings, which are already decimal values,
        // unlike the long amounts summed further down.
        BigDecimal totalBrokeragePrice=BigDecimal.ZERO;
        BigDecimal deltaSettlePrice =BigDecimal.ZERO;
        BigDecimal deltaBrokeragePrice =BigDecimal.ZERO;
        BigDecimal settlementRealPrice =BigDecimal.ZERO;
        if(StringUtils.equals(settlementServiceMode,"isCostPrice")){
        }

        // Each element is an order item already tagged with salesReportId by getListData; total is
        // the item count, not the report count.
        List<JSONObject> listData = this.getListData(salesReportSearchArgs);
        total = listData.size();
        JSONObject jsonObject = getMaxSalesReport(listData);
        // These accumulators sum over every chunk for the totals row.
        BigDecimal amount = BigDecimal.ZERO;
        //商品总金额
        BigDecimal totalPrice = BigDecimal.ZERO;
        //电子总金额
        BigDecimal totalVirtualPrice = BigDecimal.ZERO;
        //支付方式总金额
        BigDecimal totalNotVirtualPrice = BigDecimal.ZERO;
        //交易服务费
        BigDecimal factorage = BigDecimal.ZERO;
        //交易服务费运费
        BigDecimal totalFactorageDeliveryPrice = BigDecimal.ZERO;
        //银行余额
        BigDecimal balance = BigDecimal.ZERO;
        //商品进价
        BigDecimal totalSupplyPrice = BigDecimal.ZERO;
        //商品补差
        BigDecimal totalSupplementaryPrice = BigDecimal.ZERO;
        //商品结算总价
        BigDecimal totalBalance = BigDecimal.ZERO;
        // The loop body runs at least once, so an empty list still writes one chunk: subList(0,0)
        // yields no items, recordCount 0 equals total 0, a totals row of zeros is added, and start
        // becomes 1.
        do {
            // Clamps the chunk end to the list size so subList never goes past the end.
            if(start +limit >total){
                last = total;
            }else{
                last = start + limit;
            }
            // A view into listData, so the put calls on each item below change the same objects
            // held in listData.
            List<JSONObject> subListData = listData.subList(start,last);
            List<JSONObject> recordList = new ArrayList<>();

            //商家结算佣金
            BigDecimal totalSettlementBrokeragePrice = BigDecimal.ZERO;
            //商家结算总拍款
            BigDecimal totalSettlementPayPrice = BigDecimal.ZERO;
            for (JSONObject item : subListData) {
                // Blank entries are skipped without counting, so recordCount only reaches total
                // when every item is non-empty.
                if(item == null || item.length()==0){
                    continue;
                }

                // The sales report is dereferenced directly, so every item's salesReportId must
                // resolve.
                JSONObject jSalesReport = IsoneOrderEngine.salesReportService.getSalesReportById(item.optString("salesReportId"));
                String symbol = "";
                // The formatted create time is stored on the report first and copied onto the item
                // near the end of the loop.
                String orderId = jSalesReport.optString("orderId");
                long orderCreateTime = jSalesReport.optLong("orderCreateTime");
                String strOrderCreateTime = DateUtil.getLongDate(orderCreateTime);
                jSalesReport.put("strOrderCreateTime", strOrderCreateTime);
                OrderType orderType = OrderUtil.getOrderType(jSalesReport);
                // orderTypeName falls back to an empty string when getOrderType finds no type.
                if (orderType != null) {
                    jSalesReport.put("orderTypeName", orderType.getDesc());
                } else {
                    jSalesReport.put("orderTypeName", "");
                }

                // Items whose report lacks sellerInfo get an empty merchant name.
                String merName = jSalesReport.optJSONObject("sellerInfo") != null ? jSalesReport.optJSONObject("sellerInfo").optString("merName") : "";

                StringBuilder virtualType = new StringBuilder();
                StringBuilder notVirtualType = new StringBuilder();
                String fFactorageAmount = "";
                String fFactorageDeliveryAmount = "";
                String fBalanceAmount = "";
                // Price and payment details are read from the item itself, not from the sales
                // report.
                JSONObject jPayRecsInfo = OrderUtil.getPayRecsInfo(item);
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(item);
                if (StringUtils.isNotBlank(symbol)) {
                    String excludeKey = "";
                    SalesReportHelper.setPriceSymbol(jPayRecsInfo, symbol, excludeKey);
                    SalesReportHelper.setPriceSymbol(jPriceInfo, symbol, excludeKey);
                }
                //商品总金额
                String fTotalPrice = jPriceInfo.optDouble("fTotalPrice", 0) + "";
                //电子总金额
                String fTotalVirtualPrice = jPriceInfo.optDouble("fTotalVirtualPrice", 0) + "";
                //支付方式总金额
                String fTotalNotVirtualPrice = jPriceInfo.optDouble("fTotalNotVirtualPrice", 0) + "";
                //交易服务费
                String fFactorage = jPriceInfo.optDouble("fFactorage", 0) + "";
                //银行余额
                String fBalance = jPriceInfo.optDouble("fBalance", 0) + "";
                //商品进价
                String fTotalSupplyPrice = jPriceInfo.optDouble("fTotalSupplyPrice", 0) + "";
                //商品补差
                String fTotalSupplementaryPrice = ((jPriceInfo.optDouble("fTotalSupplementaryPrice", 0) < 0) ? 0.0 : jPriceInfo.optDouble("fTotalSupplementaryPrice", 0)) + "";
                //商品结算总价
                String fTotalBalance = jPriceInfo.optDouble("fTotalBalance", 0) + "";
                //商家结算佣金
                String fBrokeragePrice = jPriceInfo.optDouble("fBrokeragePrice", 0) + "";
                // The f-prefixed values above are doubles joined into strings, so a missing key
                // gives "0.0" and a negative supplementary amount is shown as 0.0; amount is read
                // as a long and written back as a string.
                String priceInfoAmount = jPriceInfo.optLong("amount") + "";

                String skuId = item.optString("skuId");

                // These sums use the unprefixed long keys and are divided by 100 only in the
                // totals row, e.g. summed totalPrice 1999 is shown as 19.99; the supplementary sum
                // clamps negatives to 0 like the display value.
                totalVirtualPrice = totalVirtualPrice.add(new BigDecimal(jPriceInfo.optLong("totalVirtualPrice")));
                totalNotVirtualPrice = totalNotVirtualPrice.add(new BigDecimal(jPriceInfo.optLong("totalNotVirtualPrice")));
                totalPrice = totalPrice.add(new BigDecimal(jPriceInfo.optLong("totalPrice")));
                totalSupplyPrice = totalSupplyPrice.add(new BigDecimal(jPriceInfo.optLong("totalSupplyPrice")));
                totalSupplementaryPrice = totalSupplementaryPrice.add(new BigDecimal(Math.max(0L, jPriceInfo.optLong("totalSupplementaryPrice"))));
                amount = amount.add(new BigDecimal(jPriceInfo.optLong("amount")));

                String fSettlementPrice = "0.00";
                // In cost-price mode the settlement price is the supply price and brokerage is
                // zero. Otherwise brokerage is (electronic + other paid) times rate/100, with the
                // rate scaled to 4 decimals HALF_UP (mode 4), and settlement is paid minus
                // brokerage. For example, 30.0 + 70.0 at rate "5" gives rate 0.0500, brokerage 5.0
                // and settlement 95.0.
                if("isCostPrice".equals(settlementServiceMode)){
                    //如果为成本价则佣金将为 0
                    fSettlementPrice= new BigDecimal(fTotalSupplyPrice).doubleValue()+"";
                    fBrokeragePrice ="0.00";
                }else{
                    //如果非成本价则结算佣金将根据结算模板结算比例计算
                    fBrokeragePrice =new BigDecimal(fTotalVirtualPrice).add(new BigDecimal(fTotalNotVirtualPrice)).multiply((new BigDecimal(settlementServiceVal)).divide(new BigDecimal("100")).setScale(4,4)).doubleValue()+"";
                    // Rounds the difference to 4 decimals HALF_UP, then passes through double, so
                    // trailing zeros vanish: 95.0000 becomes "95.0".
                    fSettlementPrice = new BigDecimal(fTotalVirtualPrice).add(new BigDecimal(fTotalNotVirtualPrice)).subtract(new BigDecimal(fBrokeragePrice)).setScale(4,4).doubleValue()+"";
                }
//                商家结算佣金
                totalBrokeragePrice = totalBrokeragePrice.add(new BigDecimal(fBrokeragePrice));
                // Adds the decimal settlement string rather than a long amount, which is why the
                // totals row shows this sum without divide100.
                settlementRealPrice = settlementRealPrice.add(new BigDecimal(fSettlementPrice));
                factorage = factorage.add(new BigDecimal(jPriceInfo.optLong("factorage")));
                balance = balance.add(new BigDecimal(jPriceInfo.optLong("balance")));
                totalBalance = totalBalance.add(new BigDecimal(jPriceInfo.optLong("totalBalance")));
                totalSettlementPayPrice = totalSettlementPayPrice.add(new BigDecimal(fSettlementPrice)).setScale(4, 4);
                JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(item);
                // Each pay record goes to one of two columns by payInterfaceId: electronic money
                // into virtualType, everything else into notVirtualType. Only the non-electronic
                // records also add their payment name to fBalanceAmount.
                if (jPayRecs != null && jPayRecs.length() > 0) {
                    for (int j = 0; j < jPayRecs.length(); j++) {
                        JSONObject jPayRec = jPayRecs.optJSONObject(j);
                        if (jPayRec == null) {
                            continue;
                        }
                        String resultPayInterfaceId = jPayRec.optString("payInterfaceId");
                        if (SalesReportHelper.isElectronicMoney(resultPayInterfaceId)) {
                            // Produces, for example, "Card:12.00\n" followed by a line of five
                            // carriage returns and the deducted delivery amount.
                            virtualType.append(jPayRec.optString("paymentName") + ":" + jPayRec.optString("fPayMoneyAmount") + "\n");
                            virtualType.append("\r\r\r\r\r" + "已扣运费:" + jPayRec.optString("fDeliveryAmount") + "\n");
                        } else {
                            // Unlike the electronic branch, no newline separates the amount from
                            // the deducted-delivery text here.
                            notVirtualType.append(jPayRec.optString("paymentName") + ":" + jPayRec.optString("fPayMoneyAmount"));
                            notVirtualType.append("\r\r\r\r\r" + "已扣运费:" + jPayRec.optString("fDeliveryAmount") + "\n");
                            fFactorageAmount = fFactorageAmount + jPayRec.optString("paymentName") + ":" + jPayRec.optString("fFactorageAmount") + "\n";
                            fFactorageDeliveryAmount = fFactorageDeliveryAmount + jPayRec.optString("paymentName") + ":" + jPayRec.optString("fFactorageDeliveryAmount") + "\n";
                            fBalanceAmount = fBalanceAmount + jPayRec.optString("paymentName") + "\n";
                        }
                    }
                }
                // The item is enriched in place with display fields keyed to match the column keys
                // in titleList.
                item.put("merName", merName);
                item.put("virtualType", virtualType);
                item.put("notVirtualType", notVirtualType.toString());
                item.put("fBalanceAmount", StringUtils.isNotBlank(fBalanceAmount) ? fBalanceAmount : "");
                item.put("fTotalPrice", fTotalPrice);
                item.put("fTotalVirtualPrice", fTotalVirtualPrice);
                item.put("fTotalNotVirtualPrice", fTotalNotVirtualPrice);
                item.put("fTotalSupplyPrice", fTotalSupplyPrice);
                item.put("fTotalSupplementaryPrice", fTotalSupplementaryPrice);
                item.put("fSettlementBrokeragePrice", fBrokeragePrice);
                item.put("fTotalSettlementPayPrice",""+fSettlementPrice);
                item.put("fTotalBalance", fTotalBalance);
                item.put("amount", priceInfoAmount);
                item.put("orderAliasCode", jSalesReport.optString("orderAliasCode"));
                item.put("strOrderCreateTime", jSalesReport.optString("strOrderCreateTime"));
                // Counts the item toward the global total that decides when the totals row is
                // written.
                recordList.add(item);
                recordCount++;
            }
            //合计
            if(recordCount==total) {
                // Reached in the chunk holding the last item; merName serves as the label cell and
                // the other columns take the chunk-spanning sums.
                JSONObject item = new JSONObject();
                // divide100 rounds to 2 decimals HALF_UP, e.g. 12345 becomes 123.45.
                String fTotalPrice = divide100(totalPrice).toString();
                String fTotalVirtualPrice = divide100(totalVirtualPrice).toString();
                String fTotalNotVirtualPrice = divide100(totalNotVirtualPrice).toString();
                String fFactorage = divide100(factorage).toString();
                String fFactorageDeliveryPrice = divide100(totalFactorageDeliveryPrice).toString();
                String fBalance = divide100(balance).toString();
                String fTotalSupplyPrice = divide100(totalSupplyPrice).toString();
                String fTotalSupplementaryPrice = divide100(totalSupplementaryPrice).toString();
                String fTotalBalance = divide100(totalBalance).toString();
                // fBrokeragePrice has no column in titleList, so only fSettlementBrokeragePrice,
                // the undivided brokerage sum, appears in the file.
                String fBrokeragePrice =  divide100(totalBrokeragePrice).doubleValue()+"";
                item.put("merName", "合计:");
                item.put("fTotalPrice", "" + fTotalPrice);
                item.put("amount", "" + amount.toString());
                item.put("fTotalVirtualPrice", "" + fTotalVirtualPrice);
                item.put("fTotalNotVirtualPrice", "" + fTotalNotVirtualPrice);
                // In the totals row this column holds the summed balance, whereas item rows list
                // payment names here.
                item.put("fBalanceAmount", "" + fBalance);
                item.put("fTotalSupplyPrice", "" + fTotalSupplyPrice);
                item.put("fTotalSupplementaryPrice", "" + fTotalSupplementaryPrice);
                item.put("fBrokeragePrice", "" + fBrokeragePrice);
                item.put("fSettlementBrokeragePrice", "" + totalBrokeragePrice.doubleValue() + "");
                item.put("fTotalSettlementPayPrice", settlementRealPrice.doubleValue() + "");
                item.put("fTotalBalance", "" + fTotalBalance);
                recordList.add(item);
            }
            // The layout is rebuilt for each chunk; each creteExcelTitle call takes column
            // position, width, record key and header, with count numbering 16 columns from 0.
            List<JSONObject> titleList = new ArrayList<>();
            int count = 0;
            titleList.add(creteExcelTitle(count++ + "", "26", "merName", "商家名称"));
            titleList.add(creteExcelTitle(count++ + "", "16", "realSkuId", "商品ERP编码"));
            titleList.add(creteExcelTitle(count++ + "", "26", "name", "商品名称"));
            titleList.add(creteExcelTitle(count++ + "", "26", "orderAliasCode", "订单号"));
            titleList.add(creteExcelTitle(count++ + "", "26", "strOrderCreateTime", "生成订单时间"));
            titleList.add(creteExcelTitle(count++ + "", "16", "amount", "商品销售总量"));
            titleList.add(creteExcelTitle(count++ + "", "16", "fTotalPrice", "商品售价"));
            titleList.add(creteExcelTitle(count++ + "", "26", "virtualType", "电子货币类型"));
            titleList.add(creteExcelTitle(count++ + "", "16", "fTotalVirtualPrice", "电子货币总金额"));
            titleList.add(creteExcelTitle(count++ + "", "30", "notVirtualType", "支付方式"));
            titleList.add(creteExcelTitle(count++ + "", "26", "fTotalNotVirtualPrice", "支付方式总金额"));
            titleList.add(creteExcelTitle(count++ + "", "30", "fBalanceAmount", "银行余额"));

            titleList.add(creteExcelTitle(count++ + "", "16","fTotalSupplyPrice", "商品进价"));
            titleList.add(creteExcelTitle(count++ + "", "26", "fTotalSupplementaryPrice", "补差"));
            titleList.add(creteExcelTitle(count++ + "", "16", "fSettlementBrokeragePrice", "商家结算佣金"));
            titleList.add(creteExcelTitle(count++ + "", "16", "fTotalSettlementPayPrice", "商家结算总价"));

            //如果选择了财务结算表单则如下参数无需显示
            if (StringUtils.isBlank(fsId)) {
                // A seventeenth column is added only when no settlement id is set.
                titleList.add(creteExcelTitle(count++ + "", "16", "fTotalBalance", "商品结算总价"));
            }
            String export_file_type = "ExportSearchItems_xls";
            // The first argument is the settlement id when present, otherwise the merchant id;
            // every chunk uses the same file name and type.
            String isOk = ExcelUtils.createExcelList(StringUtils.isBlank(fsId) ? merchantId : fsId, export_fileName, export_file_type, titleList, recordList);
            if (StringUtils.equals(isOk, "ok")) {
                stateCount++;
            }
            // Advances by the rows written; in the last chunk the totals row adds one more,
            // pushing start past total and ending the loop.
            start+=recordList.size();
            index++;
        }while (start<total);
        // Any chunk that did not return "ok" leaves stateCount behind index and yields "error".
        return stateCount == index ? "ok" : "error";
    }

    /**
     * Searches twice: first with fetchCount 1 only to learn the hit total, then again with
     * fetchCount set to that total to get every id, sorted by orderAliasCode then payTime with
     * reverse set.
     */
    private List<JSONObject> getListData(SalesReportSearchArgs salesReportSearchArgs) {
        List<JSONObject> listData = new Vector<>();
        try {
            salesReportSearchArgs.setFromPath(0);
            salesReportSearchArgs.setFetchCount(1);
            boolean reverse = true;
            salesReportSearchArgs.setSortFields(new SortField[]{
                    new SortField("orderAliasCode", SortField.Type.STRING, reverse),
                    new SortField("payTime", SortField.Type.STRING, reverse)
            });
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(salesReportSearchArgs);
            salesReportSearchArgs.setFetchCount(searchResult.getTotal());

            searchResult = IsoneFulltextSearchEngine.searchServices.search(salesReportSearchArgs);
            List<String> ids = searchResult.getLists();

            // Loads the full sales reports for the ids from the second search.
            List<JSONObject> salesDatas = IsoneOrderEngine.salesReportService.getListDataByIds(ids, false);

            for (JSONObject jSalesReport : salesDatas) {
                if (jSalesReport == null || jSalesReport.length() == 0) {
                    continue;
                }
                JSONArray items = OrderUtil.getItems(jSalesReport);
                if (items == null || items.length() == 0) {
                    continue;
                }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null || item.length() == 0) {
                        continue;
                    }
                    // Tags each item with its parent report id so createFile can fetch the report
                    // again per item.
                    item.put("salesReportId", jSalesReport.optString("id"));
                    listData.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are printed and rethrown unchecked, so a search or load error aborts
            // createFile instead of returning partial data.
            throw new RuntimeException(e);
        }
        return listData;
    }

    /**
     * 取出list中订单最大值
     * @param listData
     * @return  订单最大值jsonObject
     */
    private static JSONObject getMaxSalesReport(List<JSONObject> listData){
        // Starts as an empty object, which has no price info, so the first item read becomes the
        // current maximum.
        JSONObject maxSalesReport = new JSONObject();
        try {
            for (JSONObject item : listData){
                JSONObject itemPriceInfo = OrderItemUtil.getItemPriceInfo(item);
                BigDecimal totalPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalPrice));
                JSONObject maxPriceInfo = OrderItemUtil.getItemPriceInfo(maxSalesReport);
                // Replaces the current maximum outright whenever it has no price info, as happens
                // on the first pass.
                if(maxPriceInfo == null){
                    maxSalesReport = item;
                    continue;
                }
                BigDecimal maxPrice = new BigDecimal(OrderPriceUtil.getPriceLongValue(maxPriceInfo, OrderItemPriceKey.totalPrice));
                // Uses a strict comparison, so when two items share the same totalPrice the
                // earlier one is kept.
                if(maxPrice.compareTo(totalPrice) == -1){
                    maxSalesReport = item;
                }
            }
        } catch (Exception e) {
            // An exception is only printed, and the maximum found up to that point is returned.
            e.printStackTrace();
        }

        return maxSalesReport;
    }

    /**
     * Divides by 100 to two decimals with rounding mode 4 (HALF_UP), e.g. 199 gives 1.99 and 0
     * gives 0.00.
     */
    private BigDecimal divide100(BigDecimal price) {
        return price.divide(base100, 2, 4);
    }
}
