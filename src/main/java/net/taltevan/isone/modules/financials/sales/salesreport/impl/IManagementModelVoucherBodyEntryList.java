/*
 * Contract for appending voucher entries to voucher_body from a per-key, per-date amount map and a
 * matching template.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 生成管理模式的凭证分录条目
 * 
 */
public interface IManagementModelVoucherBodyEntryList {
	public void createManagementModelVoucherBodyEntryList(JSONArray voucher_body, 
			JSONObject map, JSONObject voucherBodyTemplate);
}
