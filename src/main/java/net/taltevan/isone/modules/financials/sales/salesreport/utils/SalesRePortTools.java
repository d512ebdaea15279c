/*
 * Keeps one sales report processor wrapper per thread. getSalesRePortTools returns that thread's
 * instance, creating and storing it on first use. setProcessor must run before setOrder,
 * createSalesReport or the report getters, because each of them calls the processor and throws
 * NullPointerException while it is null. setProcessor builds a fresh instance through the class's
 * no-argument constructor, replacing any earlier processor on that thread.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.utils;

import java.util.List;

import net.taltevan.isone.modules.financials.sales.salesreport.ISalesReportProcessor;
import net.taltevan.isone.modules.financials.sales.salesreport.impl.SalesReport;

import org.json.JSONObject;

public class SalesRePortTools<T extends SalesReport & ISalesReportProcessor> {

	T processor;

	/**
	 * One instance per thread, so calling setProcessor on it replaces the processor only for callers on that thread.
	 */
	private static final ThreadLocal<SalesRePortTools> threadSalesRePortTools = new ThreadLocal<SalesRePortTools>();
	
	public T getProcessor() {
		return processor;
	}
	
	public static SalesRePortTools getSalesRePortTools() throws Exception {
		
		SalesRePortTools tools = threadSalesRePortTools.get();
		if(tools == null) {
			tools = new  SalesRePortTools();
			threadSalesRePortTools.set(tools);
		}
		return tools;
	}

	public void setProcessor(Class<T> processor) throws Exception {
		this.processor = processor.newInstance();
	}
	
	public void setOrder(JSONObject jOrder) throws Exception {
		this.processor.setOrder(jOrder);
	}
	
	public void createSalesReport() throws Exception {
		this.processor.createSalesReport();
	}
	
	public JSONObject getSalesReport() {
		return processor.getSalesReport();
	}
	
	public List<JSONObject> getSalesReports() {
		return processor.getSalesReports();
	}
}
