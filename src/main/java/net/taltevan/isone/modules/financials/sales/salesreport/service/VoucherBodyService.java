/*
 * Carries the inputs and output of a voucher body build as four JSON-valued properties with
 * getters and setters. Each setter stores the reference it is given, so the caller and the service
 * share the same list and JSON objects.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.service;

import java.util.List;

import net.taltevan.isone.modules.financials.sales.salesreport.VoucherBodyInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherBodyService implements VoucherBodyInterface {

	/**
	 * Like the other three fields, this stays null until its setter runs, so its getter returns
	 * null before then.
	 */
	private List<JSONObject> salesReportDates;  
	
	private JSONArray voucher_body;
	
	private JSONObject map;
	
	private JSONObject voucherBodyTemplate;
	
	public List<JSONObject> getSalesReportDates() {
		return salesReportDates;
	}

	public void setSalesReportDates(List<JSONObject> salesReportDates) {
		this.salesReportDates = salesReportDates;
	}

	public JSONArray getVoucher_body() {
		return voucher_body;
	}

	public void setVoucher_body(JSONArray voucher_body) {
		this.voucher_body = voucher_body;
	}

	public JSONObject getMap() {
		return map;
	}

	public void setMap(JSONObject map) {
		this.map = map;
	}

	public JSONObject getVoucherBodyTemplate() {
		return voucherBodyTemplate;
	}

	public void setVoucherBodyTemplate(JSONObject voucherBodyTemplate) {
		this.voucherBodyTemplate = voucherBodyTemplate;
	}

	@Override
	public void createVoucherBody() {
		
	}

	@Override
	public void createVoucherBodyEntryList() {
		
	}
	
	
}
