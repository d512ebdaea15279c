/*
 * Contract for keeping sales reports and their payment records. It exposes the pigeon engine and
 * its sorted lists, id generation, lookups, updates, deletes, and runDql, a query entry point that
 * takes and returns JSON. The list constants name the lists, and the key constants name categories
 * of report data.
 */
package net.taltevan.isone.modules.financials.sales.salesreport;

import java.util.List;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface ISalesReportService {
    /**
     * List names cover a default list, a pay record list, a list that includes items, and separate
     * lists for orders and for return, change, other-refund and cancel-refund documents.
     */
    public static String SALES_REPORT_DEFAULT_LIST = "SalesReport_defaultList";

    public static String SALES_REPORT_PAY_RECORD_LIST = "SalesReportPayRecordList";

    public static String INCLUDE_ITEMS_SALES_REPORT_DEFAULT_LIST = "Include_Items_SalesReport_defaultList";

    public static String SALES_REPORT_ORDER_LIST = "SalesReport_OrderList";

    public static String SALES_REPORT_RETURN_DOC_LIST = "SalesReport_ReturnDocList";

    public static String SALES_REPORT_CHANGE_DOC_LIST = "SalesReport_ChangeDocList";

    public static String SALES_REPORT_OTHER_REFUND_DOC_LIST = "SalesReport_OtherRefundDocList";

    public static String SALES_REPORT_CANCEL_REFUND_DOC_LIST = "SalesReport_CancelRefundDocList";

    //键值常量
    public static String SALE = "sale";


    public static String RETURN = "return";


    public static String CHANGE = "change";

    public static String CANCEL = "cancel";

    public static String REASON = "reason";

    public static String PROPRIETARY = "proprietary";

    public static String JOINT_VENTURE = "jointVenture";

    public ISortList getList() throws Exception;

    public ISortList getListByName(String listName) throws Exception;

    public IPigeonEngine getPigeon() throws Exception;

    public void addSalesReport(JSONObject jSalesReport) throws Exception;

    public boolean updateSalesReport(String salesReportId, JSONObject jSalesReport, String type) throws Exception;

    public JSONObject getSalesReportById(String salesReportId) throws Exception;

    /**
     * Deletion is overloaded: by the report object or by its id.
     */
    public void deleteSalesReport(JSONObject jSalesReport) throws Exception;

    public void deleteSalesReport(String salesReportId) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;


    public String getNewId() throws Exception;

    /**
     * getNewItemId takes an order item id and getNewPayRecId takes a sales report id, while
     * getNewId takes none.
     */
    public String getNewItemId(String ordItmId) throws Exception;

    public String getSalesReportKey(String id, String strCapacity);

    public String getNewPayRecId(String salesReportId) throws Exception;

    public void addSalesReportPayRecs(JSONObject jPayRecs) throws Exception;

    public void deleteSalesReportPayRecs(JSONObject jPayRecs) throws Exception;

    public JSONObject runDql(JSONObject jDql) throws Exception;

}
