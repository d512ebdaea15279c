/*
 * Builds collect-mode voucher entries, merging every payment type's amount for the same pay date
 * into one entry per date. The input map is keyed by payment type, and each value maps a date
 * string to an amount in cents. The template supplies per-type account, text and amount patterns.
 * A first pass fills payTimeEntryObj with one entry per date, and a second pass wraps each as
 * {"entry": ...} and appends it to voucher_body; failures are rethrown as RuntimeException.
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
 * 汇集模式：按支付日期汇总每天的支付数据
 * 
 */
public class CollectMgmModelVoucherBodyEntryList implements IManagementModelVoucherBodyEntryList{

	@Override
	public void createManagementModelVoucherBodyEntryList(JSONArray voucher_body, JSONObject map,
			JSONObject voucherBodyTemplate) {
		if(map == null || map.length() ==0 || voucherBodyTemplate == null || voucherBodyTemplate.length()==0){
			return ;
		}
		//按支付类型循环，每个支付类型下是每天的支付金额
		JSONObject voucherEntryObj = null;
		// Shared across all payment types: maps each date key to the entry being accumulated for
		// that date.
		JSONObject payTimeEntryObj = new JSONObject();
		
		// Numbering continues after entries already in voucher_body, such as those added by the
		// normal-mode pass.
		int count = voucher_body != null && voucher_body.length() != 0 ? voucher_body.length() : 0 ;
		try{
			
			for (Iterator it = map.keys(); it.hasNext();) {
				String payInterFaceKey = (String) it.next(); //获取支付类型Key
				JSONObject payInterfaceObj = map.optJSONObject(payInterFaceKey);
				for (Iterator payTimeIt = payInterfaceObj.keys(); payTimeIt.hasNext();) {
					String payTimeKey = (String) payTimeIt.next();
					long payMoneyAmount=payInterfaceObj.optLong(payTimeKey);
					if(payMoneyAmount==0){
						continue;
					}
					JSONObject auxiliary_accounting=null; 
					JSONObject item=null;
					// Payment types with no template are skipped, so their amounts are left out of
					// every date total.
					if(voucherBodyTemplate.optJSONObject(payInterFaceKey) != null 
							&& voucherBodyTemplate.optJSONObject(payInterFaceKey).length() > 0){
						JSONObject paymentTemp = voucherBodyTemplate.optJSONObject(payInterFaceKey);
						// Reuses the entry an earlier payment type created for this date, so its
						// texts are overwritten below by the current type's template.
						voucherEntryObj = payTimeEntryObj.optJSONObject(payTimeKey) == null 
								|| payTimeEntryObj.optJSONObject(payTimeKey).length() == 0 ? 
								new JSONObject() : payTimeEntryObj.optJSONObject(payTimeKey);
						String account_code=paymentTemp.optString("account_code");
						String abstractStr=paymentTemp.optString("abstract");
						String currency=paymentTemp.optString("currency");
						
						//重新计算金额，累加同一支付日期的金额
						 BigDecimal oldPayMoneyAmountBD = new BigDecimal(voucherEntryObj.optDouble("primary_credit_amount", 0.00 )  + "");
						 BigDecimal newPayMoneyAmountBD = PriceUtil.divide100(new BigDecimal(payMoneyAmount));
						 BigDecimal taxation = new BigDecimal(paymentTemp.optDouble("taxation", 1));
						 // The converted amount is multiplied by taxation, rounded half-even to 2
						 // places, then added to the running total: 100.00 with taxation 1 plus an
						 // earlier 50.5 gives 150.5.
						 double payMoneyAmountDB = newPayMoneyAmountBD.multiply(taxation).setScale(2, BigDecimal.ROUND_HALF_EVEN).add(oldPayMoneyAmountBD).doubleValue();
						String primary_debit_amount=paymentTemp.optString("primary_debit_amount");
						String natural_debit_currency=paymentTemp.optString("natural_debit_currency");
						String primary_credit_amount=paymentTemp.optString("primary_credit_amount");
						String natural_credit_currency=paymentTemp.optString("natural_credit_currency");
						
						// Incremented for each merged payment type, so a date entry keeps the last
						// count and entry_ids can skip numbers.
						count++;
						
						voucherEntryObj.put("entry_id", count);
						voucherEntryObj.put("account_code",NCReportTemplateUtils.replaceParam(account_code, ""));
						voucherEntryObj.put("abstract", payTimeKey + NCReportTemplateUtils.replaceParam(abstractStr, ""));
						voucherEntryObj.put("currency", NCReportTemplateUtils.replaceParam(currency, ""));
						voucherEntryObj.put("primary_debit_amount", NCReportTemplateUtils.replaceParam(primary_debit_amount, payMoneyAmountDB + ""));
						voucherEntryObj.put("natural_debit_currency",NCReportTemplateUtils.replaceParam(natural_debit_currency, payMoneyAmountDB + ""));
						voucherEntryObj.put("primary_credit_amount",NCReportTemplateUtils.replaceParam(primary_credit_amount, payMoneyAmountDB + ""));
						voucherEntryObj.put("natural_credit_currency",NCReportTemplateUtils.replaceParam(natural_credit_currency, payMoneyAmountDB + ""));
						
						item=paymentTemp.optJSONObject("item");
						if(item!=null && item.length()>0){
							// Only the part after the first colon is passed through replaceParam,
							// and the template's own item object is changed in place.
							if(StringUtils.indexOf(item.optString("name"), ":")>-1){
								String name=item.optString("name");
								String[] nameValue= name.split(":", -1);
								item.put("name", nameValue[0]+":"+NCReportTemplateUtils.replaceParam(nameValue[1], ""));
							}
							auxiliary_accounting=new JSONObject();
							auxiliary_accounting.put("item", item);
						}
						
						if(auxiliary_accounting != null && auxiliary_accounting.length() > 0){
							voucherEntryObj.put("auxiliary_accounting", auxiliary_accounting);
						}
						
						if(StringUtils.isNotBlank(paymentTemp.optString("addAttribute"))){
							voucherEntryObj.put("addAttribute", paymentTemp.optString("addAttribute"));
						}
						payTimeEntryObj.put(payTimeKey, voucherEntryObj);
					}
				}
			}
			// Order follows the key iteration of payTimeEntryObj, not date order.
			for (Iterator it = payTimeEntryObj.keys(); it.hasNext();) {
				String payTimeKey = (String) it.next(); //获取支付日期Key
				voucherEntryObj = payTimeEntryObj.optJSONObject(payTimeKey);
				if(voucherEntryObj == null || voucherEntryObj.length()==0){
					continue;
				}
				JSONObject entry = new JSONObject();
				entry.put("entry", voucherEntryObj);
				voucher_body.put(entry);
			}
		}catch(Exception e){
			// Failures are printed and passed on to the caller.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
