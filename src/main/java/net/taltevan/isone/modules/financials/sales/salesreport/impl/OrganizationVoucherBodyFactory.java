/*
 * Wires one OrganizationVoucherBody to the given reports, voucher_body, map and template. It then
 * runs createVoucherBody before createVoucherBodyEntryList, so the map is filled before entries
 * are built from it, and the results are written through getVoucher_body() and getMap().
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.util.List;

import net.taltevan.isone.modules.financials.sales.salesreport.VoucherBodyFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationVoucherBodyFactory implements VoucherBodyFactory{

	@Override
	public void create(List<JSONObject> salesReportDates, JSONArray voucher_body,
			JSONObject map,JSONObject voucherBodyTemplate) {
		OrganizationVoucherBody organizationVoucherBody = new OrganizationVoucherBody();
		//赋值
		organizationVoucherBody.setSalesReportDates(salesReportDates);
		organizationVoucherBody.setVoucher_body(voucher_body);
		organizationVoucherBody.setMap(map);
		organizationVoucherBody.setVoucherBodyTemplate(voucherBodyTemplate);
		organizationVoucherBody.createVoucherBody();
		organizationVoucherBody.createVoucherBodyEntryList();
	}

}
