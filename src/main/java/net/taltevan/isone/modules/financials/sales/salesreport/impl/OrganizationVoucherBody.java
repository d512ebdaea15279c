/*
 * Builds accounting voucher entries from sales reports, one entry for each organization and pay
 * day. createVoucherBody runs first: for each report it passes symbol -1 to SalesReportHelper for
 * the pay and price info of non-sale reports, adds each pay record's amount into the shared map
 * under organization and then date, and records each organization's tax number.
 * createVoucherBodyEntryList then reads that map, fills the organization's template fields for
 * each nonzero daily total, converting the amount from cents to yuan, and appends the entry to
 * voucher_body. Both methods print and swallow exceptions.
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
 * 销售核算：包含收款信息，凭证信息，支付总额信息分别为payInterFaceObj，This,map  
 *
 */

public class OrganizationVoucherBody extends VoucherBodyService {
	/**
	 * 组织  => 税号
	 */
	private JSONObject taxNumberMap;
	public JSONObject getTaxNumberMap() {
		return taxNumberMap;
	}
	public void setTaxNumberMap(JSONObject taxNumberMap) {
		this.taxNumberMap = taxNumberMap;
	}
	
	@Override
	public void createVoucherBody() {
		try {
			// With no reports, the map and the tax number map are left as they were.
			if(this.getSalesReportDates() == null || this.getSalesReportDates().size() == 0){
				return ;
			}
			// Replaced on every run, so only the current reports' tax numbers remain.
			taxNumberMap = new JSONObject();
			for (JSONObject jSalesReport : this.getSalesReportDates()) {
				if(jSalesReport == null || jSalesReport.length() == 0){
					continue;
				}
				String organization = jSalesReport.optString("organization");
				String taxNumber = jSalesReport.optString("taxNumber");
				String symbol ="";
				// Any report type other than sale, for example refund, gets symbol -1, and the key
				// state is excluded from the change.
				if(!StringUtils.equals(jSalesReport.optString(
						"reportType"),"sale")){
					symbol = "-1";
				}
				JSONObject jPayRecsInfo = OrderUtil.getPayRecsInfo(jSalesReport);
				JSONObject jPriceInfo = OrderUtil.getPriceInfo(jSalesReport);
				if(StringUtils.isNotBlank(symbol)){
					String excludeKey = "state";
					SalesReportHelper.setPriceSymbol(jPayRecsInfo, symbol, excludeKey);
					SalesReportHelper.setPriceSymbol(jPriceInfo, symbol, excludeKey);
				}
				JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jSalesReport);
				if(jPayRecs != null && jPayRecs.length() > 0){
					// Adds into getMap(), which createVoucherBodyEntryList reads afterwards.
					setPayMoneyAmount(organization,jPayRecs,getMap());
				}
				// A later report for the same organization overwrites its tax number.
				taxNumberMap.put(organization, taxNumber);
			}
			this.setTaxNumberMap(taxNumberMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void createVoucherBodyEntryList() {
		//传入的参数有问题，返回
		if(this.getMap() == null || this.getMap().length() == 0 || 
				this.getVoucherBodyTemplate() == null || this.getVoucherBodyTemplate().length() == 0){
			return;
		}
		JSONObject voucherEntryObj = null;
		JSONObject voucherBodyTemplate = this.getVoucherBodyTemplate();
		// Numbering continues from entries already present: with 3 existing entries, the next
		// entry_id is 4.
		int count = 0;
		if(this.getVoucher_body() != null && this.getVoucher_body().length() != 0){
			count = this.getVoucher_body().length();
		}
		try {
			Iterator<String> it = this.getMap().keys();
			while(it.hasNext()){
				//该key为组织
				String payInterfaceKey = it.next();
				//该jobj包含 日期 => 金额
				JSONObject payInterfaceObj = this.getMap().optJSONObject(payInterfaceKey);
				Iterator<String> payTimeIt= payInterfaceObj.keys();
				while(payTimeIt.hasNext()){
					//payTimeKey为日期
					String payTimeKey = payTimeIt.next();
					//在支付内容下找到当天的收款金额
					long payMoneyAmount = payInterfaceObj.optLong(payTimeKey);
					// A zero daily total produces no entry.
					if(payMoneyAmount == 0){
						continue;
					}
					voucherEntryObj = new JSONObject();
					JSONObject auxiliary_accounting = null;
					JSONObject item = null;
					//根据该key查找对应的模板
					JSONObject templateOrgan = NCReportTemplateUtils.getOrganizeByTemplate(payInterfaceKey, voucherBodyTemplate);
					if(templateOrgan != null && templateOrgan.length() > 0){
						//因为数据库是以分为单位存储，所以将其转化为元输出
						double payMoneyAmountDB = PriceUtil.divide100(new BigDecimal(payMoneyAmount)).doubleValue();
						String account_code = templateOrgan.optString("account_code");
						String abstractStr = templateOrgan.optString("abstract");
						String currency = templateOrgan.optString("currency");
						String primary_debit_amount = templateOrgan.optString("primary_debit_amount");
						String natural_debit_currency = templateOrgan.optString("natural_debit_currency");
						String primary_credit_amount = templateOrgan.optString("primary_credit_amount");
						String natural_credit_currency = templateOrgan.optString("natural_credit_currency");
						//赋值voucherEntryObj
						count++;
						voucherEntryObj.put("entry_id", count);
						voucherEntryObj.put("account_code", NCReportTemplateUtils.replaceParam(account_code, ""));
						// The date key is prefixed to the template's abstract text.
						voucherEntryObj.put("abstract", payTimeKey+NCReportTemplateUtils.replaceParam(abstractStr, ""));
						voucherEntryObj.put("currency", NCReportTemplateUtils.replaceParam(currency, ""));
						// The same converted amount is passed to all four debit and credit
						// templates through replaceParam.
						voucherEntryObj.put("primary_debit_amount", NCReportTemplateUtils.replaceParam(primary_debit_amount, payMoneyAmountDB+""));
						voucherEntryObj.put("natural_debit_currency", NCReportTemplateUtils.replaceParam(natural_debit_currency, payMoneyAmountDB+""));
						voucherEntryObj.put("primary_credit_amount", NCReportTemplateUtils.replaceParam(primary_credit_amount, payMoneyAmountDB+""));
						voucherEntryObj.put("natural_credit_currency", NCReportTemplateUtils.replaceParam(natural_credit_currency, payMoneyAmountDB+""));
						//辅助账构造
						item  = templateOrgan.optJSONObject("item");
						if(item != null && item.length() > 0){
							// Only the segment after the first colon goes through replaceParam.
							// item is the template's own object, so the rewritten name stays in
							// the template for later entries.
							if(StringUtils.indexOf(item.optString("name"), ":") > -1 ){
								String name = item.optString("name");
								String[] nameValue = name.split(":", -1);
								item.put("name", nameValue[0] +":"+NCReportTemplateUtils.replaceParam(nameValue[1], ""));
							}
							auxiliary_accounting = new JSONObject();
							auxiliary_accounting.put("item", item);
						}
						if(auxiliary_accounting != null && auxiliary_accounting.length() > 0){
							voucherEntryObj.put("auxiliary_accounting", auxiliary_accounting);
						}
						//设置单据体的附加属性
						if(StringUtils.isNotBlank(templateOrgan.optString("addAttribute"))){
							voucherEntryObj.put("addAttribute", templateOrgan.optString("addAttribute"));
						}
					}
					// When no template matches the organization, voucherEntryObj stays empty and
					// nothing is appended.
					if(voucherEntryObj != null && voucherEntryObj.length() > 0){
						JSONObject entry = new JSONObject();
						entry.put("entry", voucherEntryObj);
						this.getVoucher_body().put(entry);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 按组织累加每天的收款金额
	 * @param organization
	 * @param jPayRecs
	 * @param map
	 */
	private void setPayMoneyAmount(String organization,JSONArray jPayRecs,JSONObject map){
		try {
			if(jPayRecs == null || jPayRecs.length() == 0){
				return ;
			}
			for (int i = 0; i < jPayRecs.length(); i++) {
				JSONObject jPayRec = jPayRecs.optJSONObject(i);
				if(jPayRec == null || jPayRec.length() == 0){
					continue;
				}
				long payMoneyAmount = jPayRec.optLong("payMoneyAmount");
				// A zero amount adds nothing, and later pay records are still added.
				if(payMoneyAmount == 0){
					continue;
				}
				JSONObject paymentMap = null;
				// The organization is looked up only when the map already has entries.
				if(map.length()>0){
					//该组织的 日期 => 金额
					paymentMap = map.optJSONObject(organization);
				}
				// Totals are added only to an organization entry that already exists and holds
				// data; otherwise the loop stops and later pay records are skipped.
				if(paymentMap == null || paymentMap.length() == 0){
					break;
				}
				long payTime = jPayRec.optLong("payTime");
				// Pay time is reduced to a date string, so all records from the same day share one
				// total.
				String payDate = DateUtil.getShortDate(payTime);
				// A date not yet a key starts from 0. For example, 1000 already stored plus 250
				// paid becomes 1250.
				BigDecimal totalPayAmount = 
					new BigDecimal(paymentMap.optLong(payDate)).add(
							new BigDecimal(payMoneyAmount));
				// longValue keeps the running total as a whole number.
				paymentMap.put(payDate,totalPayAmount.longValue());
				map.put(organization, paymentMap);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
 	

}
