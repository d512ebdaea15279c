/*
 * Wires report data, the caller's voucher_body, the aggregation map and the template into one
 * ManagementModelVoucherBody and runs both of its steps, so the entries land in the caller's
 * voucher_body.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.util.List;

import net.taltevan.isone.modules.financials.sales.salesreport.VoucherBodyFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagementModelVoucherBodyFactory implements VoucherBodyFactory{

	@Override
	public void create(List<JSONObject> salesReportDatas, JSONArray voucher_body
			,JSONObject map, JSONObject voucherBodyTemplate) {
		ManagementModelVoucherBody managementModelVoucherBody = new ManagementModelVoucherBody();
		managementModelVoucherBody.setSalesReportDates(salesReportDatas);
		managementModelVoucherBody.setVoucher_body(voucher_body);
		managementModelVoucherBody.setMap(map);
		managementModelVoucherBody.setVoucherBodyTemplate(voucherBodyTemplate);
		// Must run first, because entry creation reads the totals this step fills into the map.
		managementModelVoucherBody.createVoucherBody();
		managementModelVoucherBody.createVoucherBodyEntryList();
	}

}
