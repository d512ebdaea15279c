/*
 * Builds payment voucher entries by handing the four inputs to a new PaymentVoucherBody and
 * running its two steps in order. createVoucherBody first fills the map from the reports, and
 * createVoucherBodyEntryList then turns the map totals into entries appended to voucher_body.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.util.List;

import net.taltevan.isone.modules.financials.sales.salesreport.VoucherBodyFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 付款凭证
 *
 */
public class PaymentVoucherBodyFactory implements VoucherBodyFactory {
    @Override
    public void create(List<JSONObject> salesReportDates, JSONArray voucher_body, JSONObject map, JSONObject voucherBodyTemplate) {
        PaymentVoucherBody paymentVoucherBody = new PaymentVoucherBody();
        paymentVoucherBody.setSalesReportDates(salesReportDates);
        paymentVoucherBody.setVoucher_body(voucher_body);
        paymentVoucherBody.setMap(map);
        paymentVoucherBody.setVoucherBodyTemplate(voucherBodyTemplate);
        paymentVoucherBody.createVoucherBody();
        paymentVoucherBody.createVoucherBodyEntryList();
    }
}
