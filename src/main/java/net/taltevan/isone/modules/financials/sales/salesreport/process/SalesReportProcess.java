/*
 * Rebuilds daily sales report rows for orders and refund documents queued in five named lists, and
 * also offers a pass that groups sale reports by order. run is guarded by the static isRunning
 * flag under LOCK_KEY and reads SalesReport_OrderList for sales orders of type sale. It then reads
 * the return, change, other-refund and cancel-refund lists, whose refund documents get types
 * return, change, reason and cancel. For each id it deletes existing reports with the same order
 * id, alias code and type, stamps reportType on the document and adds fresh reports. Only then
 * does it remove the id from its list.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.ISalesReportService;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportSearchArgs;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 销售订单日报表
 *
 */
public class SalesReportProcess {
    /**
     * Checked and set under the LOCK_KEY monitor at the start of run, and cleared in its finally
     * block.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "SalesReportProcess";

    // 日志
    private static Log log = LogFactory.getLog(SalesReportProcess.class);

    /**
     * 销售订单日报表,处理各待处理列表中的订单与退换货单
     *
     * @param args
     */
    public static void run(String[] args) throws Exception {
        // An overlapping call returns at once without touching any list.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try // 保证一定会执行set false
        {
            try {
                try {
                    ISortList orderList = IsoneOrderEngine.salesReportService.getListByName("SalesReport_OrderList");
                    // The list is read once before the loop, and its entries are deleted one by
                    // one as they succeed.
                    List<SortListObject> oLists = orderList.getRange(0, -1);
                    for (SortListObject so : oLists) {
                        String orderId = so.getObjid();
                        // Blank ids are skipped but not deleted, so they remain in the list.
                        if (StringUtils.isBlank(orderId)) {
                            continue;
                        }
                        // Each id has its own try, so one failing order does not stop the rest; a
                        // failed id is not deleted and is processed again on the next run.
                        try {
                            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                            // A missing order is skipped and left in the list.
                            if (jOrder == null || jOrder.length() == 0) {
                                continue;
                            }
                            // An order whose splitted flag is "T" produces no report and also
                            // stays in the list.
                            if ("T".equals(jOrder.optString("splitted"))) {
                                continue;
                            }
                            String aliasCode = SalesReportHelper.getAliasCode(jOrder);
                            // Reports already built for this order, alias and type are removed
                            // first, so reprocessing the same order replaces its rows instead of
                            // adding a second set.
                            List<JSONObject> listData = SalesReportUtil.getSalesReportByOrder(orderId, aliasCode, "sale");
                            if (null != listData && listData.size() > 0) {
                                for (JSONObject obj : listData) {
                                    IsoneOrderEngine.salesReportService.deleteSalesReport(obj);
                                }
                            }
                            // The report type is written onto the loaded order before the order is
                            // passed on to build the rows.
                            jOrder.put("reportType", "sale");
                            SalesReportUtil.addSalesReportListBySaleOrder(jOrder);
                            // Removing the list entry last means that a failure while deleting or
                            // adding leaves the id queued.
                            orderList.delete(so);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The four refund lists follow the same steps, but they load documents through
                    // refundService and build rows with addSalesReportListByRefundOrder.
                    ISortList customerFeeList = IsoneOrderEngine.salesReportService.getListByName("SalesReport_ReturnDocList");
                    oLists = customerFeeList.getRange(0, -1);
                    for (SortListObject so : oLists) {
                        String orderId = so.getObjid();
                        if (StringUtils.isBlank(orderId)) {
                            continue;
                        }
                        try {
                            JSONObject jOrder = IsoneModulesEngine.refundService.getRefund(orderId);
                            if (jOrder == null || jOrder.length() == 0) {
                                continue;
                            }
                            String aliasCode = SalesReportHelper.getAliasCode(jOrder);
                            // Return documents use type "return" both to find old rows and to
                            // build the new ones.
                            List<JSONObject> listData = SalesReportUtil.getSalesReportByOrder(orderId, aliasCode, "return");
                            if (null != listData && listData.size() > 0) {
                                for (JSONObject obj : listData) {
                                    IsoneOrderEngine.salesReportService.deleteSalesReport(obj);
                                }
                            }
                            jOrder.put("reportType", "return");
                            SalesReportUtil.addSalesReportListByRefundOrder(jOrder);
                            customerFeeList.delete(so);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // The customerFeeList variable is reused for each refund list in turn.
                    customerFeeList = IsoneOrderEngine.salesReportService.getListByName("SalesReport_ChangeDocList");
                    oLists = customerFeeList.getRange(0, -1);
                    for (SortListObject so : oLists) {
                        String orderId = so.getObjid();
                        if (StringUtils.isBlank(orderId)) {
                            continue;
                        }
                        try {
                            JSONObject jOrder = IsoneModulesEngine.refundService.getRefund(orderId);
                            if (jOrder == null || jOrder.length() == 0) {
                                continue;
                            }
                            String aliasCode = SalesReportHelper.getAliasCode(jOrder);
                            // Change documents use type "change" for both lookup and rebuild.
                            List<JSONObject> listData = SalesReportUtil.getSalesReportByOrder(orderId, aliasCode, "change");
                            if (null != listData && listData.size() > 0) {
                                for (JSONObject obj : listData) {
                                    IsoneOrderEngine.salesReportService.deleteSalesReport(obj);
                                }
                            }
                            jOrder.put("reportType", "change");
                            SalesReportUtil.addSalesReportListByRefundOrder(jOrder);
                            customerFeeList.delete(so);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    customerFeeList = IsoneOrderEngine.salesReportService.getListByName("SalesReport_OtherRefundDocList");
                    oLists = customerFeeList.getRange(0, -1);
                    for (SortListObject so : oLists) {
                        String orderId = so.getObjid();
                        if (StringUtils.isBlank(orderId)) {
                            continue;
                        }
                        try {
                            JSONObject jOrder = IsoneModulesEngine.refundService.getRefund(orderId);
                            if (jOrder == null || jOrder.length() == 0) {
                                continue;
                            }
                            String aliasCode = SalesReportHelper.getAliasCode(jOrder);
                            // Documents from SalesReport_OtherRefundDocList use type "reason".
                            List<JSONObject> listData = SalesReportUtil.getSalesReportByOrder(orderId, aliasCode, "reason");
                            if (null != listData && listData.size() > 0) {
                                for (JSONObject obj : listData) {
                                    IsoneOrderEngine.salesReportService.deleteSalesReport(obj);
                                }
                            }
                            jOrder.put("reportType", "reason");
                            SalesReportUtil.addSalesReportListByRefundOrder(jOrder);
                            customerFeeList.delete(so);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    customerFeeList = IsoneOrderEngine.salesReportService.getListByName("SalesReport_CancelRefundDocList");
                    oLists = customerFeeList.getRange(0, -1);
                    for (SortListObject so : oLists) {
                        String orderId = so.getObjid();
                        if (StringUtils.isBlank(orderId)) {
                            continue;
                        }
                        try {
                            JSONObject jOrder = IsoneModulesEngine.refundService.getRefund(orderId);
                            if (jOrder == null || jOrder.length() == 0) {
                                continue;
                            }
                            String aliasCode = SalesReportHelper.getAliasCode(jOrder);
                            // Documents from SalesReport_CancelRefundDocList use type "cancel".
                            List<JSONObject> listData = SalesReportUtil.getSalesReportByOrder(orderId, aliasCode, "cancel");
                            if (null != listData && listData.size() > 0) {
                                for (JSONObject obj : listData) {
                                    IsoneOrderEngine.salesReportService.deleteSalesReport(obj);
                                }
                            }
                            jOrder.put("reportType", "cancel");
                            SalesReportUtil.addSalesReportListByRefundOrder(jOrder);
                            customerFeeList.delete(so);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    // An error outside the per-id handlers, such as failing to fetch a list, skips
                    // the remaining lists for this run.
                    e.printStackTrace();
                }
                // Printed even when the inner catch has swallowed an error, since that catch does
                // not rethrow.
                System.out.println("net.taltevan.isone.modules.financials.sales.salesreport.process.SalesReportProcess is ok!");
            } catch (Exception e) {
                e.printStackTrace();
                log.error(e);
                System.out.println("net.taltevan.isone.modules.financials.sales.salesreport.process.SalesReportProcess is error!");
            }

        } finally {
            // Cleared in finally so that an error cannot keep later runs from starting.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

    /**
     * Loads every sale report found by search and groups the rows by orderId. Within each group,
     * it calls deleteSalesReport on a row only when that row's orderId differs from the reference
     * orderId taken from the group's first row.
     */
    public static void deleteRepeatReport() throws Exception {
        SalesReportSearchArgs searchArgs = new SalesReportSearchArgs();
        searchArgs.setReportType("sale");
        searchArgs.setFromPath(0);
        // A first search of 100 rows also yields the total. When more rows exist, the search is
        // repeated with the fetch count set to that total; for example, 250 matches lead to a
        // second search for 250 rows from offset 0.
        searchArgs.setFetchCount(100);
        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        int rowsCount = searchResult.getTotal();
        if (rowsCount > 100) {
            searchArgs.setFetchCount(rowsCount);
            searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        }
        List<String> ids = searchResult.getLists();
        ISalesReportService salesReportService = IsoneOrderEngine.salesReportService;
        // Rows are loaded by the ids returned from the search.
        List<JSONObject> listData = salesReportService.getListDataByIds(ids, false);
        Map<String, List<JSONObject>> orderMap = new HashMap<String, List<JSONObject>>();
        for (JSONObject obj : listData) {
            // Rows without an orderId share the empty-string key.
            String orderId = obj.optString("orderId");
            List<JSONObject> tempList = new ArrayList<JSONObject>();
            if (orderMap.containsKey(orderId)) {
                tempList = orderMap.get(orderId);
            }
            tempList.add(obj);
            orderMap.put(orderId, tempList);
        }
        for (String key : orderMap.keySet()) {
            List<JSONObject> list = orderMap.get(key);
            String firstOrderId = "";
            for (JSONObject obj : list) {
                String orderId = obj.optString("orderId");
                // The first row of a group sets the reference orderId and is never deleted; a
                // blank orderId leaves the reference unset, so the next row is taken as the
                // reference instead.
                if (StringUtils.isBlank(firstOrderId)) {
                    firstOrderId = orderId;
                    continue;
                }
                if (!firstOrderId.equals(orderId)) {
                    salesReportService.deleteSalesReport(obj);
                }
            }
        }
    }
}
