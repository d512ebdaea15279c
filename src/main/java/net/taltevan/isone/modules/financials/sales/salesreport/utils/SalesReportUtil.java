/*
 * Builds, stores, deletes and queries sales report records for orders and refunds. Report creation
 * hands an order JSON to SalesRePortTools together with a processor class, then passes the
 * produced report or reports to addSalesReport, which stores the report and then each non-empty
 * pay record as a separate entry. generateSalesReportsByPayRecs splits one combined report into
 * one report per successful payment, narrowing matching item pay records to that payment. Refund
 * handling first deletes earlier reports for a refund, then adds the refund id to a queue list
 * chosen by refund type, skipping ids already queued. A pigeon content record under a report key
 * holds comma-separated report ids for later deletion, and lookups and totals run through the
 * full-text search engine.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.FacetSumArg;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.discovery.search.client.services.SumArg;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.impl.RefundOrderByPayRecsProcessor;
import net.taltevan.isone.modules.financials.sales.salesreport.impl.RefundOrderProcessor;
import net.taltevan.isone.modules.financials.sales.salesreport.impl.SaleOrderByPayRecsProcessor;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportSearchArgs;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SalesReportUtil {

    // Each add method takes the calling thread's tools, sets the processor and then the order
    // before calling createSalesReport, and that order has to be kept.

    /**
     * 生成销售报表
     *
     * @param order
     * @throws Exception
     */
    public static void addSalesReportBySaleOrder(JSONObject order) throws Exception {
        // Exceptions are printed here and then passed on to callers.
        try {
            // This path reads back one combined report with getSalesReport, while the list
            // variants below read getSalesReports from the same tools after createSalesReport.
            SalesRePortTools tools = SalesRePortTools.getSalesRePortTools();
            tools.setProcessor(SaleOrderByPayRecsProcessor.class);
            tools.setOrder(order);
            //通过processor 生成 salesReport list
            tools.createSalesReport();
            JSONObject saleReport = tools.getSalesReport();
            // addSalesReport returns at once on a null or empty report, so an order from which the
            // processor produced nothing stores nothing.
            addSalesReport(saleReport);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 拆单后生成销售报表
     *
     * @param order
     * @throws Exception
     */
    public static void addSalesReportListBySaleOrder(JSONObject order) throws Exception {
        try {
            SalesRePortTools tools = SalesRePortTools.getSalesRePortTools();
            tools.setProcessor(SaleOrderByPayRecsProcessor.class);
            tools.setOrder(order);
            //通过processor 生成 salesReports list
            tools.createSalesReport();
            // The processor's output is read as a list here, so one order can produce several
            // stored reports; a null or empty list ends the method without storing anything.
            List<JSONObject> saleReports = tools.getSalesReports();
            if (saleReports != null && saleReports.size() > 0) {
                for (JSONObject saleReport : saleReports) {
                    // Reports are stored one at a time; if one throws, those before it stay stored
                    // and the rest are skipped.
                    addSalesReport(saleReport);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 生成销售报表
     *
     * @param order
     * @throws Exception
     */
    public static void addSalesReportByRefundOrder(JSONObject order) throws Exception {
        try {
            SalesRePortTools tools = SalesRePortTools.getSalesRePortTools();
            // RefundOrderProcessor builds a single report from the refund order, read back with
            // getSalesReport just as on the sale-order path.
            tools.setProcessor(RefundOrderProcessor.class);
            tools.setOrder(order);
            //通过processor 生成 salesReport list
            tools.createSalesReport();
            JSONObject saleReport = tools.getSalesReport();
            addSalesReport(saleReport);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 按支付方式生成报表
     *
     * @param order
     * @throws Exception
     */
    public static void addSalesReportListByRefundOrder(JSONObject order) throws Exception {
        try {
            SalesRePortTools tools = SalesRePortTools.getSalesRePortTools();
            tools.setProcessor(RefundOrderByPayRecsProcessor.class);
            tools.setOrder(order);
            //通过processor 生成 salesReports list
            tools.createSalesReport();
            List<JSONObject> saleReports = tools.getSalesReports();
            if (saleReports != null && saleReports.size() > 0) {
                for (JSONObject saleReport : saleReports) {
                    // Unlike the sale-order list path, each per-payment refund report is given an
                    // id by SalesReportHelper.setId before it is stored.
                    SalesReportHelper.setId(saleReport);
                    addSalesReport(saleReport);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 根据订单ID获取销售报表列表
     *
     * @param orderId
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getSalesReportByOrder(String orderId, String aliasCode) throws Exception {
        // An empty report type counts as blank, so the three-argument overload adds no report-type
        // criterion and matches reports of every type for the order.
        return getSalesReportByOrder(orderId, aliasCode, "");
    }

    /**
     * 根据订单ID获取销售报表列表
     *
     * @param orderId
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getSalesReportByOrder(String orderId, String aliasCode, String reportType) throws Exception {
        List<JSONObject> listData = null;
        try {
            SalesReportSearchArgs searchArgs = new SalesReportSearchArgs();
            // Each criterion is added only when its value is non-blank; with all three blank no
            // order, alias or type criterion is set on the search.
            if (StringUtils.isNotBlank(orderId)) {
                searchArgs.setOrderId(orderId);
            }
            if (StringUtils.isNotBlank(aliasCode)) {
                searchArgs.setOrderAliasCode(aliasCode);
            }
            if (StringUtils.isNotBlank(reportType)) {
                searchArgs.setReportType(reportType);
            }
            searchArgs.setFromPath(0);
            // The first search fetches up to 1000 ids; when the total is larger the search is
            // repeated with fetchCount equal to the total. For example, a total of 2500 triggers a
            // second search fetching 2500 ids.
            searchArgs.setFetchCount(1000);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            if (searchResult.getTotal() > 1000) {
                searchArgs.setFetchCount(searchResult.getTotal());
                searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            }
            List<String> ids = searchResult.getLists();
            // Ids are turned into report JSON by the sales report service. On any exception the
            // method prints it and returns null, so callers must check for null as well as for an
            // empty list.
            listData = IsoneOrderEngine.salesReportService.getListDataByIds(ids, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listData;
    }

    /**
     * 添加销售报表的队列
     *
     * @param orderId
     * @throws Exception
     */
    public static void addSalesReportQueByOrderId(String orderId) throws Exception {
        try {
            // Exceptions from queueing are printed and not rethrown, so the declared throws clause
            // does not pass failures on to callers of this wrapper or its siblings below.
            addAutomaticQue(orderId, "SalesReport_OrderList");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加销售报表的队列 退货
     *
     * @param customerFeeId
     * @throws Exception
     */
    public static void addSalesReportQueCustomerFeeId(String customerFeeId) throws Exception {
        try {
            addAutomaticQue(customerFeeId, "SalesReport_ReturnDocList");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加销售报表的队列 取消订单
     *
     * @param refundDocId
     * @throws Exception
     */
    public static void addSalesReportQueCancelRefundDocId(String refundDocId) throws Exception {
        try {
            addAutomaticQue(refundDocId, "SalesReport_CancelRefundDocList");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加销售报表的队列 退差价
     *
     * @param rejectFeeId
     * @throws Exception
     */
    public static void addSalesReportQueRejectFeeId(String rejectFeeId) throws Exception {
        try {
            addAutomaticQue(rejectFeeId, "SalesReport_ChangeDocList");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加销售报表的队列 其他退款
     *
     * @param refundDocId
     * @throws Exception
     */
    public static void addSalesReportQueOtherRefundDocId(String refundDocId) throws Exception {
        try {
            addAutomaticQue(refundDocId, "SalesReport_OtherRefundDocList");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加 队列
     *
     * @param orderId
     * @throws Exception
     */
    private static void addAutomaticQue(String orderId, String listName) throws Exception {
        // A blank id or list name is ignored silently rather than enqueued.
        if (StringUtils.isBlank(orderId) || StringUtils.isBlank(listName)) {
            return;
        }
        SortListObject sobj = new SortListObject();
        sobj.setObjid(orderId);
        // The key is the current time in milliseconds as a string, so entries carry their enqueue
        // time; two calls within the same millisecond get equal keys.
        sobj.setKey(String.valueOf(System.currentTimeMillis()));
        ISortList queList = IsoneOrderEngine.salesReportService.getListByName(listName);
        List<SortListObject> oULists = queList.getRange(0, -1);
        // judgeIsExists returns true when the id is absent, so the entry is added only for a new
        // id; an id already waiting is not queued twice and keeps its earlier key.
        if (judgeIsExists(oULists, sobj)) {
            queList.add(sobj);
        }
    }

    /**
     * 判断生成报表队列中是否存在该订单id，存在时返回false
     *
     * @param list
     * @param slo
     * @return
     */
    public static boolean judgeIsExists(List<SortListObject> list, SortListObject slo) {

        // Despite its name the method returns true when the id is not found, and also when either
        // argument is null; callers treat true as permission to add and false as a duplicate.
        if (list == null || slo == null) {
            return true;
        }
        List<String> oIds = Util.getIds(list);
        for (String id : oIds) {
            // Blank ids in the list never match, and matching compares each id with slo.getObjid()
            // exactly and case-sensitively. Example: ids [a, "", b] with slo id b return false at
            // the third entry.
            if (StringUtils.isNotBlank(id)) {
                if (id.equals(slo.getObjid())) {
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * 设置退货单处理中需要  加入队列
     *
     * @throws Exception
     */
    public static void setRefundReportList(JSONObject jRefund) throws Exception {
        // A null or empty refund, or one without refundInfo entries, returns before any deletion,
        // so existing reports for it are left in place.
        if (jRefund == null || jRefund.length() == 0) {
            return;
        }
        JSONArray refundInfos = jRefund.optJSONArray("refundInfo");
        if (null == refundInfos || refundInfos.length() == 0) {
            return;
        }
        boolean canAddSalesReport = Boolean.FALSE;
        // The refund qualifies when at least one refundInfo entry has state "1" and a non-zero
        // factRefundPrice; later entries never clear the flag. Example: entries [{state 1,
        // factRefundPrice 0}, {state 1, factRefundPrice 1200}] qualify through the second.
        for (int i = 0; i < refundInfos.length(); i++) {
            JSONObject refundInfo = refundInfos.optJSONObject(i);
            if (refundInfo == null || refundInfo.length() == 0) {
                continue;
            }
            String state = refundInfo.optString("state");
            long factRefundPrice = refundInfo.optLong("factRefundPrice");
            if (StringUtils.equals(state, "1") && factRefundPrice != 0) {
                canAddSalesReport = Boolean.TRUE;
            }
        }
        String orderAliasCode = RefundUtil.getOrderAliasCode(jRefund);
        // The refund's order is fetched by its alias code; only when that order's pay state equals
        // p201 does the flag survive, whatever the refundInfo entries say.
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        JSONObject states = OrderUtil.getStates(jOrder);
        OrderState payState = OrderUtil.getPayStateValue(states);
        if (!OrderState.p201.equals(payState)) {
            canAddSalesReport = Boolean.FALSE;
        }
        String refundId = jRefund.optString("id");
        String refundType = jRefund.optString("refundType");
        String key = getSalesReportKey(refundId, refundType);
        // Old reports are deleted before the flag is checked, so a refund that no longer qualifies
        // loses its earlier reports and is not queued, while a qualifying one is queued again. The
        // refund id stands in the order id position and the refund type is used as the report
        // type.
        deleteReport(key, refundId, refundType);
        if (!canAddSalesReport) {
            return;
        }
        //按退款类型加入对应队列
        if (StringUtils.isNotBlank(refundType) && StringUtils.equals(refundType, "return")) {
            addSalesReportQueCustomerFeeId(refundId);
            return;
        }
        if (StringUtils.isNotBlank(refundType) && StringUtils.equals(refundType, "change")) {
            addSalesReportQueRejectFeeId(refundId);
            return;
        }
        if (StringUtils.isNotBlank(refundType) && StringUtils.equals(refundType, "cancel")) {
            addSalesReportQueCancelRefundDocId(refundId);
            return;
        }
        if (StringUtils.isNotBlank(refundType) && StringUtils.equals(refundType, "reason")) {
            addSalesReportQueOtherRefundDocId(refundId);
        }
    }

    /**
     * 生成对应支付方式单独的list
     *
     * @param jTotalSalesReport
     * @param jOrder
     * @return
     */
    public static List<JSONObject> generateSalesReportsByPayRecs(JSONObject jTotalSalesReport, JSONObject jOrder) throws Exception {
        // The returned list is never null; it is empty when the combined report or its pay records
        // are missing.
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (jTotalSalesReport == null || jTotalSalesReport.length() == 0) {
            return list;
        }
        JSONArray jPayRecArray = SalesReportHelper.getPayRecArrayInfo(jTotalSalesReport);
        if (jPayRecArray == null || jPayRecArray.length() == 0) {
            return list;
        }
        JSONObject jSalesReport = null;
        JSONObject jNewOrder = null;
        JSONArray newPayRecs = null;

        JSONArray itemNewPayRecs = null;
        JSONArray items = null;

        int payRecCount = 0;
        int itemPayRecCount = 0;
        String payInterfaceId = "";
        String itemPayInterfaceId = "";
        List<Object> payRecList = Util.toJSONObjectList(jPayRecArray);
        // Pay records are sorted with SortPayRecArray here and again for each item below; matching
        // item records to order records depends on both sorts placing records in the same relative
        // order.
        Collections.sort(payRecList, new SortPayRecArray());
        for (int i = 0; i < payRecList.size(); i++) {
            JSONObject jPayRec = (JSONObject) payRecList.get(i);
            if (jPayRec == null || jPayRec.length() == 0) {
                continue;
            }
            String state = jPayRec.optString("state");
            // Only records with state "1" (compared ignoring case) yield a report. payRecCount is
            // the 1-based position of this record among such records in sorted order, e.g. sorted
            // [A state 1, B state 0, C state 1] gives C the count 2.
            if (StringUtils.equalsIgnoreCase(state, "1")) {
                payRecCount++;
                payInterfaceId = jPayRec.optString("payInterfaceId");
                // Both objects are deep-copied by serializing and re-parsing, so each report edits
                // its own copy and the combined report and order stay untouched for the next
                // record; jOrder must be non-null at this point.
                jSalesReport = new JSONObject(jTotalSalesReport.toString());
                jNewOrder = new JSONObject(jOrder.toString());
                //整单金额
                newPayRecs = new JSONArray();
                newPayRecs.put(jPayRec);
                // The copied order carries only this one pay record, so setPayRecsInfo and
                // setPriceInfo compute payment and price fields for this payment alone.
                OrderUtil.setPayRecArrayInfo(jNewOrder, newPayRecs);
                //重新计算价格信息
                SaleOrderByPayRecsProcessor.setPayRecsInfo(jSalesReport, jNewOrder);
                SaleOrderByPayRecsProcessor.setPriceInfo(jSalesReport, jNewOrder, true);
                //组合生成订单商品总优惠信息
                SalesReportHelper.setTotalOrderReturnRealPrice(OrderUtil.getPriceInfo(jSalesReport));

                //订单商品信息
                items = OrderUtil.getItems(jSalesReport);
                // A report without items is added as it is and item matching is skipped.
                if (items == null || items.length() == 0) {
                    list.add(jSalesReport);
                    continue;
                }
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    if (item == null || items.length() == 0) {
                        continue;
                    }
                    JSONArray itemPayRecArray = SalesReportHelper.getPayRecArrayInfo(item);
                    // An item with no pay records is left unchanged in this report.
                    if (itemPayRecArray == null || itemPayRecArray.length() == 0) {
                        continue;
                    }
                    List<Object> itemPayRecList = Util.toJSONObjectList(itemPayRecArray);
                    Collections.sort(itemPayRecList, new SortPayRecArray()); // 对支付数组进行 排序
                    itemPayRecCount = 0; // 每个订单项重新计数
                    for (int k = 0; k < itemPayRecList.size(); k++) {
                        JSONObject itemPayRec = (JSONObject) itemPayRecList.get(k);
                        if (itemPayRec == null || itemPayRec.length() == 0) {
                            continue;
                        }
                        String itemState = itemPayRec.optString("state");
                        if (StringUtils.equalsIgnoreCase(itemState, "1")) {
                            itemPayRecCount++;
                            itemPayInterfaceId = itemPayRec.optString("payInterfaceId");
                            // An item record matches when it has the same position among
                            // successful records and the same payInterfaceId as the order record.
                            // Example: order records sorted [A, B], both state 1; for the B report
                            // payRecCount is 2, and an item with records [A, B] reaches
                            // itemPayRecCount 2 at B and matches. An item with no such record
                            // keeps all its original pay records.
                            if (payRecCount == itemPayRecCount && payInterfaceId.equals(itemPayInterfaceId)) {
                                itemNewPayRecs = new JSONArray();
                                itemNewPayRecs.put(itemPayRec);
                                // item lives inside the copied report, so keeping only the matched
                                // record changes this report's item alone.
                                OrderUtil.setPayRecArrayInfo(item, itemNewPayRecs);
                                JSONObject itemPriceInfo = OrderUtil.getPriceInfo(item);
                                //设置虚拟支付金额
                                SalesReportHelper.setOrderItemsVirtualPrice(itemPriceInfo, itemNewPayRecs);
                                //设置订单结算金额信息
                                SalesReportHelper.setOrderItemsTotalBalance(itemPriceInfo);
                                long amount = OrderItemUtil.getItemAmount(item);
                                // When the matched record's payMoneyAmount is negative, the amount
                                // read before this change is stored negated in both the item and
                                // its price info; amount 3 with payMoneyAmount -500 becomes -3.
                                OrderItemUtil.setItemAmount(item, (itemPayRec.optLong("payMoneyAmount") < 0) ? -amount : amount);
                                OrderPriceUtil.setPriceLongValue(itemPriceInfo, OrderItemPriceKey.amount, (itemPayRec.optLong("payMoneyAmount") < 0) ? -amount : amount);
                                // The counter is also reset after a match, so that the next order
                                // pay record starts counting item records from zero.
                                itemPayRecCount = 0; // 重置 订单项支付计数
                                // Stopping at the first match keeps at most one pay record per
                                // item in this report.
                                break;
                            }
                        }
                    }
                }
                // Every successful order pay record adds exactly one report, either here or in the
                // no-items branch, so the list size equals the number of state "1" records.
                list.add(jSalesReport);
            }
        }
        return list;
    }

    /**
     * 销售报表 按订单汇总
     *
     * @param args
     * @param start 开始位置
     * @param limit 数量
     * @return
     * @throws Exception
     */
    public static SearchResults getCollectByOrder(SalesReportSearchArgs args, int start, int limit) throws Exception {
        // Sums are grouped by the SALESREPORT facet field, and start and limit are applied to this
        // facet as its offset and limit rather than to the search's own paging.
        FacetSumArg fs = new FacetSumArg();
        fs.setFacetField(SearchTypes.SALESREPORT.name());
        fs.getSumFields().add(new SumArg("orderTotalPrice", "sum")); // 订单总金额
        fs.getSumFields().add(new SumArg("orderProductTotalPrice", "sum")); // 订单商品总金额
        fs.getSumFields().add(new SumArg("orderSavedTotalPrice", "sum")); // 订单商品优惠总金额
        fs.getSumFields().add(new SumArg("orderDeliveryPrice", "sum"));//快递费
        fs.getSumFields().add(new SumArg("totalOrderSupplyPrice", "sum"));
        fs.getSumFields().add(new SumArg("totalOrderSupplementaryPrice", "sum"));
        fs.getSumFields().add(new SumArg("totalOrderVirtualPrice", "sum")); // 订单虚拟支付金额
        fs.getSumFields().add(new SumArg("totalOrderNotVirtualPrice", "sum")); // 订单非虚拟支付金额
        fs.getSumFields().add(new SumArg("totalOrderFactorage", "sum"));
        fs.getSumFields().add(new SumArg("totalOrderBalance", "sum")); // 商品总结算金额
        fs.getSumFields().add(new SumArg("totalDeliveryRealPrice", "sum"));
        fs.getSumFields().add(new SumArg("totalDeliveryFactorage", "sum"));
        fs.getSumFields().add(new SumArg("totalDeliveryBalance", "sum"));
        fs.getSumFields().add(new SumArg("totalOrderReturnProductPrice", "sum"));
        fs.getSumFields().add(new SumArg("totalOrderReturnRealPrice", "sum"));
        fs.setOffset(start);
        fs.setLimit(limit);
        args.getSumFacetFields().add(fs);
        return IsoneFulltextSearchEngine.searchServices.search(args);
    }

    /**
     * 销售报表 按商品汇总
     *
     * @param args
     * @param start 开始位置
     * @param limit 数量
     * @return
     * @throws Exception
     */
    public static SearchResults getCollectByOrderItems(SalesReportSearchArgs args, int start, int limit) throws Exception {
        // Uses the same facet setup as getCollectByOrder but sums item-level fields such as amount
        // and balance instead of order totals.
        FacetSumArg fs = new FacetSumArg();
        fs.setFacetField(SearchTypes.SALESREPORT.name());
        fs.getSumFields().add(new SumArg("amount", "sum")); // 商品数目
        fs.getSumFields().add(new SumArg("totalPrice", "sum")); // 商品金额
        fs.getSumFields().add(new SumArg("totalVirtualPrice", "sum"));
        fs.getSumFields().add(new SumArg("totalNotVirtualPrice", "sum"));
        fs.getSumFields().add(new SumArg("factorage", "sum"));
        fs.getSumFields().add(new SumArg("balance", "sum")); // 商品结算金额
        fs.getSumFields().add(new SumArg("totalSupplyPrice", "sum"));
        fs.getSumFields().add(new SumArg("totalSupplementaryPrice", "sum"));
        fs.getSumFields().add(new SumArg("totalBalance", "sum")); // 结算总金额
        fs.setOffset(start);
        fs.setLimit(limit);
        args.getSumFacetFields().add(fs);
        return IsoneFulltextSearchEngine.searchServices.search(args);
    }

    /**
     * 获取 map 中 key 对应的值
     *
     * @param map
     * @param key
     * @return
     */
    public static String getMapValue(Map<String, String> map, String key) {
        // Returns "" for a null or empty map or a blank key, but null when a non-empty map lacks
        // the key, since Map.get returns null in that case.
        String value = "";
        try {
            if (map == null || map.size() == 0 || StringUtils.isBlank(key)) {
                return value;
            }
            value = map.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 删除上次操作被取消或者删除的id
     *
     * @param key
     */
    public static void deleteOldReport(String key) throws Exception {
        if (StringUtils.isBlank(key)) {
            return;
        }
        // The record at key is JSON whose "ids" field holds the comma-separated report ids written
        // by addReportKeyObj; a missing or blank record or ids value means there is nothing to
        // delete.
        String pigeonContent = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(key);
        if (StringUtils.isBlank(pigeonContent)) {
            return;
        }
        JSONObject object = new JSONObject(pigeonContent);
        if (object == null) {
            return;
        }
        String ids = object.optString("ids");
        if (StringUtils.isBlank(ids)) {
            return;
        }
        // split drops trailing empty strings, so "a,b," yields [a, b], and each of those ids is
        // deleted through the sales report service.
        String[] array = ids.split(",");
        for (String id : array) {
            IsoneOrderEngine.salesReportService.deleteSalesReport(id);
        }
        // After deletion ids is reset to "" but the record itself is saved back, so the key still
        // holds a non-empty object and deleteReport keeps taking its stored-record branch for this
        // key.
        object.put("ids", "");
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(key, object.toString());
    }

    /**
     * 把报表id追加到key对应的记录中
     *
     * @param key
     * @param id
     */
    public static void addReportKeyObj(String key, String id) throws Exception {
        if (StringUtils.isBlank(key) || StringUtils.isBlank(id)) {
            return;
        }
        // A missing record starts as a new JSON object; any other fields already in an existing
        // record are kept when it is saved back.
        String pigeonContent = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(key);
        JSONObject object = null;
        if (StringUtils.isBlank(pigeonContent)) {
            object = new JSONObject();
        } else {
            object = new JSONObject(pigeonContent);
        }
        String ids = object.optString("ids");
        // Ids are appended with a trailing comma and without a duplicate check, e.g. "a," plus b
        // gives "a,b,", and adding the same id twice stores it twice.
        ids += id + ",";
        object.put("ids", ids);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(key, object.toString());
        return;
    }

    /**
     * 根据队列中的orderId及报表类型删除list中的销售报表
     *
     * @param orderId
     */
    public static void deleteReport(String key, String orderId, String reportType) {
        try {
            String pigeonContent = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(key);
            JSONObject object = null;
            // A stored key record with any field, even an empty ids list, selects deleteOldReport;
            // only when no record exists does the method search by order and delete every matching
            // report. Example: after deleteOldReport has cleared ids to "", the record is still
            // non-empty, so the search branch is not used.
            if (StringUtils.isNotBlank(pigeonContent)) {
                object = new JSONObject(pigeonContent);
            }
            if (object != null && object.length() > 0) {
                //如果上次处理过 还残留销售报表数据 先删除
                deleteOldReport(key);
            } else {
                // orderId is used both to load the order for its alias code and as a search
                // criterion; when called from setRefundReportList it holds the refund id.
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                String aliasCode = SalesReportHelper.getAliasCode(jOrder);
                List<JSONObject> listData = getSalesReportByOrder(orderId, aliasCode, reportType);
                if (null != listData && listData.size() > 0) {
                    for (JSONObject obj : listData) {
                        IsoneOrderEngine.salesReportService.deleteSalesReport(obj);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so a failed deletion does not stop
            // setRefundReportList from going on to queue the refund.
            e.printStackTrace();
        }
    }

    public static String getSalesReportKey(String orderId, String reportType) {
        // Key building is delegated to the sales report service; setRefundReportList passes the
        // refund id and refund type.
        return IsoneOrderEngine.salesReportService.getSalesReportKey(orderId, reportType);
    }

    /**
     * 创建该笔订单的销售报表信息
     *
     * @param saleReport
     */
    public static void addSalesReport(JSONObject saleReport) throws Exception {
        // A null or empty report is skipped without storing anything.
        if (saleReport == null || saleReport.length() == 0) {
            return;
        }
        try {
            //插入销售报表 list
            IsoneOrderEngine.salesReportService.addSalesReport(saleReport);
            //插入单独的支付方式list
            JSONArray payRecs = OrderUtil.getPayRecArrayInfo(saleReport);
            if (payRecs == null || payRecs.length() == 0) {
                return;
            }
            for (int i = 0; i < payRecs.length(); i++) {
                JSONObject payRec = payRecs.optJSONObject(i);
                if (payRec == null || payRec.length() == 0) {
                    continue;
                }
                //设置相关基本信息
                SalesReportHelper.setPayRecBasicInfo(payRec, saleReport);
                IsoneOrderEngine.salesReportService.addSalesReportPayRecs(payRec);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 根据查询条件获取销售报表列表信息
     *
     * @param searchArg
     * @return
     */
    public static JSONObject getSaleReportList(JSONObject searchArg, int start, int limit) {
        JSONObject jResult = new JSONObject();
        try {
            String aliasCode = searchArg.optString("aliasCode");
            String orderCreateBeginDate = searchArg.optString("orderCreateBeginDate");
            String orderCreateEndDate = searchArg.optString("orderCreateEndDate");
            String beginPayDate = searchArg.optString("beginPayDate");
            String endPayDate = searchArg.optString("endPayDate");
            String merchantId = searchArg.optString("merchantId");
            String sellerId = searchArg.optString("sellerId");
            // In a single-merchant setup merchantId is forced to head_merchant, so only sellerId
            // can narrow the results by seller.
            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!multi_merchant) {
                merchantId = "head_merchant";
            }
            boolean searchIndex = true;
            List<String> ids;
            int rowsCount = 0;
            SalesReportSearchArgs salesReportSearchArgs = new SalesReportSearchArgs();
            // A non-head merchant is always restricted to its own id as seller; the head merchant
            // filters by sellerId only when it is non-blank and not "-1".
            if (!StringUtils.equals(merchantId, "head_merchant")) {
                salesReportSearchArgs.setSellerId(merchantId); // 供货商
                searchIndex = true;
            } else {
                if (StringUtils.isNotBlank(sellerId) && !StringUtils.equals(sellerId, "-1")) {
                    salesReportSearchArgs.setSellerId(sellerId); // 供货商
                    searchIndex = true;
                }
            }
            if (StringUtils.isNotBlank(aliasCode)) {
                salesReportSearchArgs.setOrderAliasCode(aliasCode);
                searchIndex = true;
            }
            if (StringUtils.isNotBlank(orderCreateBeginDate)) {
                // Dates are parsed as long numbers; a non-numeric value throws, the catch below
                // swallows it, and the result comes back without resultList or total.
                salesReportSearchArgs.setOrderCreateBeginDate(Long.parseLong(orderCreateBeginDate));// 开始时间
                searchIndex = true;
            }
            if (StringUtils.isNotBlank(orderCreateEndDate)) {
                salesReportSearchArgs.setOrderCreateEndDate(Long.parseLong(orderCreateEndDate));// 结束时间
                searchIndex = true;
            }
            if (StringUtils.isNotBlank(beginPayDate)) {
                salesReportSearchArgs.setBeginPayTime(Long.parseLong(beginPayDate)); // 支付开始时间
                searchIndex = true;
            }
            if (StringUtils.isNotBlank(endPayDate)) {
                salesReportSearchArgs.setEndPayTime(Long.parseLong(endPayDate)); // 支付结束时间
                searchIndex = true;
            }
            if (searchIndex) {
                salesReportSearchArgs.setFetchCount(limit);
                salesReportSearchArgs.setFromPath(start);
                boolean reverse = true;
                // Results are ordered by orderAliasCode and then payTime, both descending and
                // compared as strings, so values are ordered character by character rather than
                // numerically.
                SortField[] sortFields = new SortField[2];
                //按倒序排序
                sortFields[0] = new SortField("orderAliasCode", SortField.Type.STRING, reverse);
                sortFields[1] = new SortField("payTime", SortField.Type.STRING, reverse);
                salesReportSearchArgs.setSortFields(sortFields);
                SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(salesReportSearchArgs);
                // total is the full hit count from the search, while resultList holds only the
                // page fetched with start and limit.
                rowsCount = searchResult.getTotal();
                ids = searchResult.getLists();
            } else {
                ISortList sortList = IsoneOrderEngine.salesReportService.getList();
                long last;
                if (start + limit > rowsCount) {
                    last = rowsCount;
                } else {
                    last = start + limit;
                }
                last = last - start;
                List<SortListObject> list = sortList.getRange(start, (int) last);
                rowsCount = (int) sortList.getSize();
                ids = Util.getIds(list);
            }
            // Each stored report is reduced to its list-view form by getSmallReport before being
            // added to resultList.
            List<JSONObject> saleList = IsoneOrderEngine.salesReportService.getListDataByIds(ids, false);
            JSONArray resultList = new JSONArray();
            for (JSONObject saleReport : saleList) {
                resultList.put(getSmallReport(saleReport));
            }
            jResult.put("resultList", resultList);
            jResult.put("total", rowsCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * 生成列表展示用的精简报表信息
     *
     * @param jSaleReport
     * @return
     */
    public static JSONObject getSmallReport(JSONObject jSaleReport) {
        JSONObject smallJson = new JSONObject();
        try {
            // Fields are filled in order; if a step throws, for example when priceInfo is absent
            // and optString is called on null, the exception is printed and smallJson is returned
            // holding only the fields set before it.
            smallJson.put("aliasCode", jSaleReport.optString("orderAliasCode")); // 订单号
            long orderCreateTime = jSaleReport.optLong("orderCreateTime"); // 订单生成日期
            String strOrderCreateTime = DateUtil.getLongDate(orderCreateTime);
            smallJson.put("orderCreateTime", strOrderCreateTime);
            JSONObject deliveryInfo = jSaleReport.optJSONObject("deliveryInfo");
            if (deliveryInfo != null && deliveryInfo.length() > 0) {
                smallJson.put("deliveryWayName", deliveryInfo.optString("deliveryWayName")); // 配送方式名称
            }
            OrderType orderType = OrderUtil.getOrderType(jSaleReport);
            if (orderType != null) {
                smallJson.put("orderTypeName", orderType.getDesc()); // 订单类型名称
            } else {
                smallJson.put("orderTypeName", "");
            }
            JSONObject priceInfo = jSaleReport.optJSONObject("priceInfo");
            smallJson.put("fTotalOrderPayoffPrice", priceInfo.optString("fTotalOrderPayoffPrice")); // 支付总金额
            smallJson.put("fTotalDeliveryPrice", priceInfo.optString("fTotalDeliveryPrice")); // 快递收取款项
            JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jSaleReport);
            BigDecimal total_pay135_Price = BigDecimal.ZERO;//支付方式为payi_135的总价格
            BigDecimal total_pay2_Price = BigDecimal.ZERO;//支付方式为payi_2的总价格
            BigDecimal total_pay4_Price = BigDecimal.ZERO;//支付方式为payi_4的总价格
            BigDecimal total_other_Price = BigDecimal.ZERO;//支付方式为其他的总价格
            String paymentName = "";//除payi_135,payi_2,payi_4以外的其他支付方式
            // Each pay record's payMoneyAmount goes to one of four totals by payInterfaceId:
            // payi_135, payi_2, payi_4, or everything else. Example: records payi_2 500, payi_9
            // 300 and payi_7 200 give total_pay2 500 and total_other 500, and paymentName is taken
            // from the last other record, here payi_7's.
            for (int i = 0; i < jPayRecs.length(); i++) {
                JSONObject payRec = jPayRecs.optJSONObject(i);
                if (payRec == null || payRec.length() == 0) {
                    continue;
                }
                if (!StringUtils.equals(payRec.optString("payInterfaceId"), "payi_135") &&
                        !StringUtils.equals(payRec.optString("payInterfaceId"), "payi_2") &&
                        !StringUtils.equals(payRec.optString("payInterfaceId"), "payi_4")) {
                    total_other_Price = total_other_Price.add(new BigDecimal(payRec.optLong("payMoneyAmount")));
                    paymentName = payRec.optString("paymentName");
                } else {
                    if (StringUtils.equals(payRec.optString("payInterfaceId"), "payi_135")) {
                        total_pay135_Price = total_pay135_Price.add(new BigDecimal(payRec.optLong("payMoneyAmount")));
                    } else if (StringUtils.equals(payRec.optString("payInterfaceId"), "payi_2")) {
                        total_pay2_Price = total_pay2_Price.add(new BigDecimal(payRec.optLong("payMoneyAmount")));
                    } else if (StringUtils.equals(payRec.optString("payInterfaceId"), "payi_4")) {
                        total_pay4_Price = total_pay4_Price.add(new BigDecimal(payRec.optLong("payMoneyAmount")));
                    }
                }
            }
            // Each total goes through PriceUtil.divide100 and is stored as the string form of its
            // double value.
            smallJson.put("total_pay135_Price", PriceUtil.divide100(total_pay135_Price).doubleValue() + ""); // 支付方式为payi_135的总价格
            smallJson.put("total_pay2_Price", PriceUtil.divide100(total_pay2_Price).doubleValue() + ""); // 支付方式为payi_2的总价格
            smallJson.put("total_pay4_Price", PriceUtil.divide100(total_pay4_Price).doubleValue() + ""); // 支付方式为payi_4的总价格
            smallJson.put("total_other_Price", PriceUtil.divide100(total_other_Price).doubleValue() + ""); // 支付方式为其他的总价格
            smallJson.put("paymentName", paymentName); // 其他支付方式的名称

            //订单状态
            List<OrderStateType> orderStateTypeList = new Vector<OrderStateType>();
            orderStateTypeList.add(OrderStateType.payState);
            JSONObject jStates = OrderUtil.getStates(jSaleReport);
            OrderState refundState = OrderUtil.getRefundStateValue(jStates);
            if (refundState != OrderState.p1 && refundState != OrderState.p300) {
                orderStateTypeList.add(OrderStateType.refundState);
            }
            JSONObject jCurState = null;
            String strShippingTime = "";
            if (jStates != null) {
                JSONObject processState = OrderUtil.getProcessState(jStates);
                JSONObject p102ProcessState = processState.optJSONObject(OrderState.p102.name());
                if (p102ProcessState != null && p102ProcessState.length() > 0) {
                    long lastModifyTime = p102ProcessState.optLong("lastModifyTime");
                    strShippingTime = DateUtil.getLongDate(lastModifyTime);
                }
            }
            //processStates
            orderStateTypeList = new Vector<OrderStateType>();
            StringBuilder processStateInfos = new StringBuilder(512);
            orderStateTypeList.add(OrderStateType.processState);
            // Only processState entries are read here; each current state's name is followed by
            // CRLF, so the text ends with a line break whenever any state exists.
            JSONArray jProcessState = OrderUtil.getOrderCurrentStates(jSaleReport, orderStateTypeList.toArray(new OrderStateType[0]));
            int stateLength = jProcessState.length();
            for (int stateI = 0; stateI < stateLength; stateI++) {
                jCurState = jProcessState.optJSONObject(stateI);
                processStateInfos.append(jCurState.optString("name")).append("\r\n");
            }
            smallJson.put("processStateInfos", processStateInfos.toString()); // 订单状态信息
            // The pay state text is a fixed value rather than one read from the report's states.
            smallJson.put("payStateInfos", "已支付"); // 支付状态信息
            //发票及留言信息
            StringBuilder invoiceInfoStr = new StringBuilder(512).append("  ");
            JSONObject invoiceInfo = OrderUtil.getInvoiceInfo(jSaleReport);
            if (invoiceInfo != null && invoiceInfo.length() > 0) {
                String needInvoiceKey = invoiceInfo.optString("needInvoiceKey");
                if (StringUtils.isNotBlank(needInvoiceKey) && !StringUtils.equals(needInvoiceKey, "no")) {
                    invoiceInfoStr.append("<br/>").append("发票抬头:").append(StringEscapeUtils.escapeHtml(invoiceInfo.optString("invoiceTitle"))); // invoiceTitle  抬头
                    invoiceInfoStr.append("<br/>").append("发票内容:").append(StringEscapeUtils.escapeHtml(invoiceInfo.optString("invoiceType"))); // invoiceType  发票内容
                } else {
                    invoiceInfoStr.append(invoiceInfo.optString("needInvoice")); // needInvoice  不需要发票
                }
            }
            smallJson.put("invoiceInfoStr", invoiceInfoStr.toString()); // 发票及内容信息
            JSONObject jDescription = OrderUtil.getOrderDescription(jSaleReport);
            String descriptionInfo = "";
            // The message text is used only when non-blank; otherwise descriptionInfo stays "".
            if (jDescription != null && jDescription.length() > 0) {
                if (StringUtils.isNotBlank(jDescription.optString("info"))) {
                    descriptionInfo = jDescription.optString("info"); // 留言信息
                }
            }
            smallJson.put("descriptionInfo", descriptionInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return smallJson;
    }

    /**
     * 拆分销售报表
     *
     * @return
     */
    public static boolean isSplitSalesReport() {
        //默认需要拆分
        boolean result = true;
        try {
            // Splitting is on by default, so with no stored splitSalesReport content the method
            // returns true. Stored JSON is read through optBoolean, so {"split":false} and {} both
            // give false and {"split":true} gives true; content that fails to parse is caught and
            // leaves true.
            String splitSalesReport = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("splitSalesReport");
            if (StringUtils.isBlank(splitSalesReport)) {
                return result;
            }
            JSONObject salesReportCollect = new JSONObject(splitSalesReport);
            result = salesReportCollect.optBoolean("split");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
