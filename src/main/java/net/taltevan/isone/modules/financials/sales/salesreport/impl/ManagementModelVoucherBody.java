/*
 * Aggregates the pay records of sales reports into the shared map, keyed by management model and
 * then by pay date, with totals in cents. It then turns that map into voucher entries through the
 * normal and collect builders. createVoucherBody must run before createVoucherBodyEntryList,
 * because the second only reads what the first accumulated. Non-sale reports have their price and
 * pay-record amounts sign-flipped before aggregation.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.math.BigDecimal;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.financials.sales.salesreport.service.VoucherBodyService;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.order.OrderUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理模式-- 汇集的凭证记录
 */
public class ManagementModelVoucherBody extends VoucherBodyService{

	/**
	 * 组装借贷方信息，按管理模式和支付日期累加支付金额，例如：
	 * 
		  {
		    "管理模式":
		    {
		      "支付日期":金额（单位分）
		     }
		  }
	 */
	@Override
	public void createVoucherBody(){
		// An absent or empty report list leaves the map unchanged.
		if(this.getSalesReportDates() == null || this.getSalesReportDates().size() == 0){
			return ;
		}
		
		try{
			for(JSONObject jSalesReport : this.getSalesReportDates()){
				if(jSalesReport == null || jSalesReport.length()==0){
					continue;
				}
				String managementModel = jSalesReport.optString("managementModel");//管理模式
				if(StringUtils.isBlank(managementModel)){
					continue;
				}
				// "-1" for every report type other than sale; sale gets an empty string, which
				// skips the sign change.
				String symbol = StringUtils.equals(jSalesReport.optString("reportType"), "sale") ? "" : "-1";
				JSONObject jPayRecsInfo = OrderUtil.getPayRecsInfo(jSalesReport);
				JSONObject jPriceInfo = OrderUtil.getPriceInfo(jSalesReport);
				if( StringUtils.isNotBlank(symbol)){
					//非销售报表，金额取负
					String excludeKey = "state";
					// Values under the state key keep their sign.
					SalesReportHelper.setPriceSymbol(jPayRecsInfo, symbol,excludeKey);
					SalesReportHelper.setPriceSymbol(jPriceInfo, symbol,excludeKey);
				}
				
				JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jSalesReport);
				/**
				 * 	根据管理模式及支付时间来统计支付金额。
				 */
				if (jPayRecs != null && jPayRecs.length() > 0) {
					setPayMoneyAmount(managementModel, jPayRecs,this.getMap());
					
				}
				
			}
		}catch(Exception e){
			// Errors are printed and swallowed, so totals from reports handled before the failure
			// stay in the map.
			e.printStackTrace();
		}
	}
	
	/**
	 * 生成单据正文中的，分录数据清单，包含：摘要、科目编码、本币借方金额、本币贷方金额。
	 */
	@Override
	public void createVoucherBodyEntryList() {
		try {
			if (this.getMap() == null || this.getMap().length() == 0 || this.getVoucherBodyTemplate() == null || this.getVoucherBodyTemplate().length() == 0) {
				return;
			}
			// 普通模式和汇集模式，处理方法不一样
			JSONObject norMap = new JSONObject(this.getMap().toString());
			JSONObject collMap = new JSONObject(this.getMap().toString());
			JSONObject voucherBodyTemplate = this.getVoucherBodyTemplate();
			JSONObject normalBodyTemplate = voucherBodyTemplate.optJSONObject("normal");//正常模式
			JSONObject collectBodyTemplate = voucherBodyTemplate.optJSONObject("collect");//汇集模式的模板
			
			// Normal entries go in first, so the collect builder's entry_id numbering continues
			// after them.
			IManagementModelVoucherBodyEntryList iManagementModelVoucherBodyEntryList = new NormalMgmModelVoucherBodyEntryList();
			iManagementModelVoucherBodyEntryList.createManagementModelVoucherBodyEntryList(this.getVoucher_body(),norMap,normalBodyTemplate);
			
			iManagementModelVoucherBodyEntryList = new CollectMgmModelVoucherBodyEntryList();
			iManagementModelVoucherBodyEntryList.createManagementModelVoucherBodyEntryList(this.getVoucher_body(),collMap,collectBodyTemplate);
			
			norMap.getObjectMap().clear();
			collMap.getObjectMap().clear();
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * 根据支付时间来统计支付金额。
	 * @param managementModel
	 * @param jPayRecs
	 * @param map
	 * BigDecimal单位分
	 */
	private void setPayMoneyAmount(String managementModel, JSONArray jPayRecs,
			JSONObject map) {
		try{
			if (jPayRecs == null || jPayRecs.length() == 0) {
				return;
			}
			for (int i = 0; i < jPayRecs.length(); i++) {
				JSONObject jPayRec = jPayRecs.optJSONObject(i);
				if(jPayRec == null || jPayRec.length()==0){
					continue;
				}
				long payMoneyAmount = jPayRec.optLong("payMoneyAmount");
				if(payMoneyAmount==0){
					continue;
				}
				//key=管理模式，其值中 key=支付日期
				JSONObject paymentMap=null;
				if (map.length() > 0){
					paymentMap = map.optJSONObject(managementModel);
				}
				if(paymentMap == null || paymentMap.length() == 0){
					// Returns rather than continues, so once the model has no entry the remaining
					// records are skipped too.
					return;
				}
				long payTime = jPayRec.optLong("payTime");
				String payDate = DateUtil.getShortDate(payTime);
				
				BigDecimal totalPayAmount = new BigDecimal(paymentMap.optLong(payDate)).add(new BigDecimal(payMoneyAmount));
				paymentMap.put(payDate, totalPayAmount.longValue());
				
				
				
				map.put(managementModel, paymentMap);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	
	
}
