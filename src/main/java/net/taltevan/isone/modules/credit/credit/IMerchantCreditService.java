/*
 * Contract for a merchant's credit: reading it or a default, applying score changes, deriving its
 * storage id, and loading the grade rule and appraisal option settings.
 */
package net.taltevan.isone.modules.credit.credit;

import org.json.JSONObject;

public interface IMerchantCreditService {
	
	public JSONObject getCredit(String merchantId) throws Exception;
	
	public JSONObject getDefaultCredit() throws Exception;
	
	public boolean updateCredit(String merchantId, JSONObject jUpdateValues) throws Exception;
	
	public String getCreditId(String merchantId) throws Exception;
	
	/**
	 * 信用等级规则
	 */
	public JSONObject getMerchantCreditGradeRule() throws Exception;
	
	/**
	 * 商家评价项目
	 */
	public JSONObject getMerchantAppraiseOptions() throws Exception;
	
}
