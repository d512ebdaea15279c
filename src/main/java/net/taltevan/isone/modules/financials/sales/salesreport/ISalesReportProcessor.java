/*
 * Contract for one entry point that builds sales reports.
 */
package net.taltevan.isone.modules.financials.sales.salesreport;

public interface ISalesReportProcessor {
    public void createSalesReport() throws Exception;
}
