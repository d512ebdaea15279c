/*
 * Holds a list of sales report objects, a single sales report and an order, each exposed through
 * plain getters and setters with no checks or defaults.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.util.List;

import org.json.JSONObject;

public class SalesReport {

    private List<JSONObject> salesReports;
    private JSONObject salesReport;
    private JSONObject order;

    public List<JSONObject> getSalesReports() {
        return salesReports;
    }
    public void setSalesReports(List<JSONObject> salesReports) {
        this.salesReports = salesReports;
    }

    public JSONObject getSalesReport() {
        return salesReport;
    }
    public void setSalesReport(JSONObject salesReport) {
        this.salesReport = salesReport;
    }

    public JSONObject getOrder() {
        return order;
    }
    public void setOrder(JSONObject order) {
        this.order = order;
    }
}
