/*
 * Builds normal-mode voucher entries: one entry for each payment type and date whose cent amount
 * is nonzero and whose type has a template. Each amount is converted from cents, divided by the
 * template's taxation and written into the template's amount patterns. The entry is then appended
 * to voucher_body as {"entry": ...}. Unlike the collect builder, failures are printed and
 * swallowed, leaving any entries appended so far.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.math.BigDecimal;
import java.util.Iterator;

import net.taltevan.isone.modules.financials.sales.salesreport.utils.NCReportTemplateUtils;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 正常
 * 
 */
public class NormalMgmModelVoucherBodyEntryList implements IManagementModelVoucherBodyEntryList {

	@Override
	public void createManagementModelVoucherBodyEntryList(JSONArray voucher_body, JSONObject map,
			JSONObject voucherBodyTemplate) {
		if (map == null || map.length() == 0 || voucherBodyTemplate == null || voucherBodyTemplate.length() == 0) {
			return;
		}
		// 按支付类型循环，每个支付类型下是每天的支付金额
		JSONObject voucherEntryObj = null;

		// entry_id numbering continues after entries already in voucher_body.
		int count = voucher_body != null && voucher_body.length() != 0 ? voucher_body.length() : 0;
		try {

			for (Iterator it = map.keys(); it.hasNext();) {
				String payInterFaceKey = (String) it.next(); // 获取支付类型Key
				JSONObject payInterfaceObj = map.optJSONObject(payInterFaceKey);
				for (Iterator payTimeIt = payInterfaceObj.keys(); payTimeIt.hasNext();) {
					String payTimeKey = (String) payTimeIt.next();
					long payMoneyAmount = payInterfaceObj.optLong(payTimeKey);
					if (payMoneyAmount == 0) {
						continue;
					}

					// A fresh entry is made for each pair. It stays empty when the type has no
					// template, and the check before appending then drops it.
					voucherEntryObj = new JSONObject();
					JSONObject auxiliary_accounting = null;
					JSONObject item = null;
					if (voucherBodyTemplate.optJSONObject(payInterFaceKey) != null
							&& voucherBodyTemplate.optJSONObject(payInterFaceKey).length() > 0) {
						JSONObject paymentTemp = voucherBodyTemplate.optJSONObject(payInterFaceKey);
						// 重新计算金额
						BigDecimal payMoneyAmountBD = PriceUtil.divide100(new BigDecimal(payMoneyAmount));
						BigDecimal taxation = new BigDecimal(paymentTemp.optDouble("taxation", 1));
						// A taxation of 0 cannot be divided by, so that entry is skipped.
						if (taxation.signum() == 0) {
							continue;
						}
						// Division rounds half-even to 2 places: if the converted amount is 106.00
						// and taxation is 1.06, the entry carries 100.0. The default taxation of 1
						// leaves the amount unchanged.
						double payMoneyAmountDB = payMoneyAmountBD.divide(taxation, 2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
						String account_code = paymentTemp.optString("account_code");
						String abstractStr = paymentTemp.optString("abstract");
						String currency = paymentTemp.optString("currency");
						String primary_debit_amount = paymentTemp.optString("primary_debit_amount");
						String natural_debit_currency = paymentTemp.optString("natural_debit_currency");
						String primary_credit_amount = paymentTemp.optString("primary_credit_amount");
						String natural_credit_currency = paymentTemp.optString("natural_credit_currency");

						// Incremented only for entries that get filled, after the zero-taxation
						// skip, so ids stay consecutive.
						count++;

						voucherEntryObj.put("entry_id", count);
						voucherEntryObj.put("account_code", NCReportTemplateUtils.replaceParam(account_code, ""));
						// The date key prefixes the abstract text.
						voucherEntryObj.put("abstract", payTimeKey + NCReportTemplateUtils.replaceParam(abstractStr, ""));
						voucherEntryObj.put("currency", NCReportTemplateUtils.replaceParam(currency, ""));
						voucherEntryObj.put("primary_debit_amount", NCReportTemplateUtils.replaceParam(primary_debit_amount, payMoneyAmountDB + ""));
						voucherEntryObj.put("natural_debit_currency",
								NCReportTemplateUtils.replaceParam(natural_debit_currency, payMoneyAmountDB + ""));
						voucherEntryObj.put("primary_credit_amount",
								NCReportTemplateUtils.replaceParam(primary_credit_amount, payMoneyAmountDB + ""));
						voucherEntryObj.put("natural_credit_currency",
								NCReportTemplateUtils.replaceParam(natural_credit_currency, payMoneyAmountDB + ""));

						item = paymentTemp.optJSONObject("item");
						if (item != null && item.length() > 0) {
							// Only the part after the first colon is passed through replaceParam.
							// The template's item object is modified in place, and later entries
							// share it.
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

						if (StringUtils.isNotBlank(paymentTemp.optString("addAttribute"))) {
							voucherEntryObj.put("addAttribute", paymentTemp.optString("addAttribute"));
						}
					}

					// Skips entries left empty because no template matched.
					if (voucherEntryObj != null && voucherEntryObj.length() > 0) {
						JSONObject entry = new JSONObject();
						entry.put("entry", voucherEntryObj);
						voucher_body.put(entry);
					}
				}
			}
		} catch (Exception e) {
			// Entries already appended stay in voucher_body when an exception stops the loop.
			e.printStackTrace();
		}
	}

}
