/*
 * Turns sales report records into payment voucher entries in two passes over a shared map.
 * createVoucherBody walks each report's payment records and adds each record's payMoneyAmount into
 * map[payInterfaceId][pay date], where the pay date is DateUtil.getShortDate of payTime. Only
 * interface ids already present in the map receive amounts. createVoucherBodyEntryList then reads
 * every non-zero interface and date total, looks up that interface's template in the voucher body
 * template, and appends one entry per total to voucher_body. The first pass must run before the
 * second, because the second only reads the map.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.math.BigDecimal;
import java.util.Iterator;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.financials.sales.salesreport.service.VoucherBodyService;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.NCReportTemplateUtils;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 付款时间凭证
 */
public class PaymentVoucherBody extends VoucherBodyService {

    @Override
    public void createVoucherBody() {
        // With no reports the map is left unchanged, so the entry pass later builds nothing from
        // this call.
        if (this.getSalesReportDates() == null || this.getSalesReportDates().size() == 0) {
            return;
        }
        try {
            // A failure in any report ends the loop for all remaining reports; the exception is
            // only printed.
            for (JSONObject jSalesReport : getSalesReportDates()) {
                if (jSalesReport == null || jSalesReport.length() == 0) {
                    continue;
                }
                String symbol = "";
                // Any reportType other than "sale" sets the symbol to "-1"; a sale leaves it
                // empty, and the setPriceSymbol calls below are skipped.
                symbol = !StringUtils.equals(jSalesReport.optString("reportType"), "sale") ? "-1" : "";
                JSONObject jPayRecsInfo = OrderUtil.getPayRecsInfo(jSalesReport);
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jSalesReport);
                if (StringUtils.isNotBlank(symbol)) {
                    // The "state" key is passed as the excluded key to both setPriceSymbol calls.
                    String excludeKey = "state";
                    SalesReportHelper.setPriceSymbol(jPayRecsInfo, symbol, excludeKey);
                    SalesReportHelper.setPriceSymbol(jPriceInfo, symbol, excludeKey);
                }
                JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jSalesReport);
                if (jPayRecs != null && jPayRecs.length() > 0) {
                    // Each payment record is folded into the map on its own; a null entry from
                    // optJSONObject is dropped inside setPayMoneyAmount.
                    for (int i = 0; i < jPayRecs.length(); i++) {
                        JSONObject jPayRec = jPayRecs.optJSONObject(i);
                        setPayMoneyAmount(jPayRec, getMap());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void createVoucherBodyEntryList() {
        try {
            // Both the accumulated map and the template are required; if either is missing or
            // empty, no entry is appended.
            if (getMap() == null || getMap().length() == 0) {
                return;
            }
            if (getVoucherBodyTemplate() == null || getVoucherBodyTemplate().length() == 0) {
                return;
            }
            JSONObject voucherEntryObj = null;
            int count = 0;
            JSONObject voucherBodyTemplate = getVoucherBodyTemplate();
            // Numbering continues after the entries already in voucher_body: with 3 existing
            // entries, the first entry added here gets entry_id 4.
            count = getVoucher_body() == null || getVoucher_body().length() == 0 ? 0 : getVoucher_body().length();
            // Outer keys are pay interface ids, inner keys are short-date strings, and values are
            // summed amounts; entries follow the JSONObject key iteration order.
            Iterator it = getMap().keys();
            while (it.hasNext()) {
                String payInterFaceKey = (String) it.next();
                JSONObject payInterfaceObj = getMap().optJSONObject(payInterFaceKey);
                Iterator payTimeIt = payInterfaceObj.keys();
                while (payTimeIt.hasNext()) {
                    String payTimeKey = (String) payTimeIt.next();
                    long payMoneyAmount = payInterfaceObj.optLong(payTimeKey);
                    // A zero total, including an interface that was seeded but never paid, yields
                    // no entry.
                    if (payMoneyAmount == 0) {
                        continue;
                    }
                    voucherEntryObj = new JSONObject();
                    JSONObject auxiliary_accounting = null;
                    JSONObject item = null;
                    // An interface with no template object of its own is skipped even when it has
                    // a non-zero total.
                    if (voucherBodyTemplate.optJSONObject(payInterFaceKey) == null || voucherBodyTemplate.optJSONObject(payInterFaceKey).length() <= 0) {
                        continue;
                    }
                    JSONObject paymentTemp = voucherBodyTemplate.optJSONObject(payInterFaceKey);
                    // The stored long amount goes through PriceUtil.divide100, and its double
                    // value becomes the string put into all four debit and credit amount fields
                    // below.
                    double payMoneyAmountDB = PriceUtil.divide100(new BigDecimal(payMoneyAmount)).doubleValue();
                    String account_code = paymentTemp.optString("account_code");
                    String abstractStr = paymentTemp.optString("abstract");
                    String currency = paymentTemp.optString("currency");
                    String primary_debit_amount = paymentTemp.optString("primary_debit_amount");
                    String natural_debit_currency = paymentTemp.optString("natural_debit_currency");
                    String primary_credit_amount = paymentTemp.optString("primary_credit_amount");
                    String natural_credit_currency = paymentTemp.optString("natural_credit_currency");
                    voucherEntryObj.put("entry_id", ++count);
                    // Non-amount fields are run through replaceParam with an empty value, and
                    // amount fields with the converted amount.
                    voucherEntryObj.put("account_code", NCReportTemplateUtils.replaceParam(account_code, ""));
                    // The pay date key is prefixed to the template abstract, so each day gets its
                    // own entry text.
                    voucherEntryObj.put("abstract", payTimeKey + NCReportTemplateUtils.replaceParam(abstractStr, ""));
                    voucherEntryObj.put("currency", NCReportTemplateUtils.replaceParam(currency, ""));
                    voucherEntryObj.put("primary_debit_amount", NCReportTemplateUtils.replaceParam(primary_debit_amount, payMoneyAmountDB + ""));
                    voucherEntryObj.put("natural_debit_currency", NCReportTemplateUtils.replaceParam(natural_debit_currency, payMoneyAmountDB + ""));
                    voucherEntryObj.put("primary_credit_amount", NCReportTemplateUtils.replaceParam(primary_credit_amount, payMoneyAmountDB + ""));
                    voucherEntryObj.put("natural_credit_currency", NCReportTemplateUtils.replaceParam(natural_credit_currency, payMoneyAmountDB + ""));
                    item = paymentTemp.optJSONObject("item");
                    if (item != null && item.length() > 0) {
                        // Only a name holding a colon is rewritten: the part before the first
                        // colon is kept and the second part goes through replaceParam, so "a:b:c"
                        // keeps "a" and "b" and drops "c". The item object belongs to the template
                        // and is changed in place, so later entries for the same interface see the
                        // rewritten name.
                        if (StringUtils.indexOf(item.optString("name"), ":") > -1) {
                            String name = item.optString("name");
                            String[] nameValue = name.split(":", -1);
                            item.put("name", nameValue[0] + ":" + NCReportTemplateUtils.replaceParam(nameValue[1], ""));
                        }
                        auxiliary_accounting = new JSONObject();
                        auxiliary_accounting.put("item", item);
                    }
                    if (auxiliary_accounting != null && auxiliary_accounting.length() > 0) {
                        voucherEntryObj.put("auxiliary_accounting", auxiliary_accounting);
                    }
                    // addAttribute is copied as is when it is non-blank.
                    if (StringUtils.isNotBlank(paymentTemp.optString("addAttribute"))) {
                        voucherEntryObj.put("addAttribute", paymentTemp.optString("addAttribute"));
                    }
                    if (voucherEntryObj != null && voucherEntryObj.length() > 0) {
                        // Each entry is wrapped as {"entry": {...}} before being appended.
                        JSONObject entry = new JSONObject();
                        entry.put("entry", voucherEntryObj);
                        getVoucher_body().put(entry);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 装载付款金额Map
     *
     * @param jPayRec 支付信息
     * @param map
     */
    private void setPayMoneyAmount(JSONObject jPayRec, JSONObject map) {
        try {
            if (jPayRec == null) {
                return;
            }
            // payInterfaceId picks the bucket in the map; a missing key gives an empty string.
            String payInterfaceId = jPayRec.optString("payInterfaceId");
            long payMoneyAmount = jPayRec.optLong("payMoneyAmount");
            // A record with a missing or zero amount is ignored.
            if (payMoneyAmount == 0) {
                return;
            }
            JSONObject paymentMap = null;
            if (map.length() > 0) {
                paymentMap = map.optJSONObject(payInterfaceId);
            }
            // Only interface ids already present as objects in the map are summed, so the map must
            // be seeded with one object per interface before the first pass; otherwise the record
            // is dropped.
            if (paymentMap == null || paymentMap.length() == 0) {
                return;
            }
            long payTime = jPayRec.optLong("payTime");
            String payDate = DateUtil.getShortDate(payTime);
            // Adds the record to the day's running total, starting from 0: a stored 500 plus a
            // record of 300 writes 800.
            BigDecimal totalPayAmount = new BigDecimal(paymentMap.optString(payDate, "0")).add(new BigDecimal(payMoneyAmount));
            paymentMap.put(payDate, totalPayAmount.longValue());
            // Putting the same object back keeps the map entry in place.
            map.put(payInterfaceId, paymentMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
