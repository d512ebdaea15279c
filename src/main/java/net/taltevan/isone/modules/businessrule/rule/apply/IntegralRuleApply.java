/*
 * Applies an integral-granting rule by crediting a user's shoppingIntegral account. apply reads
 * the integral amount from the rule's operation, either using it as a fixed value or, for type 1,
 * as a percentage of the deduction amount derived from baseCount. It rejects a zero result, picks
 * a transaction type from the rule type, scales the amount by 100 and posts it through the account
 * service, returning the service's success flag.
 */
package net.taltevan.isone.modules.businessrule.rule.apply;

import java.math.BigDecimal;

import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.businessrule.BusinessRuleType;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;

import org.json.JSONObject;

public class IntegralRuleApply {
	
	String userID;
	String merchantId;

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	public IntegralRuleApply(String merchantId,String userID) {
		super();
		this.userID = userID;
		this.merchantId = merchantId;
	}
	
	public boolean apply(JSONObject jsonObject,long baseCount,BusinessRuleType businessRuleType) throws Exception{
		//取得规则信息
		String title = jsonObject.optString("title");
		jsonObject.optString("description");
		
		JSONObject operation = jsonObject.getJSONObject("operation");
		
		int getIntegralType = operation.optInt("getIntegralType");//按值，按%
		String integral = operation.optString("integral");
		
		new BigDecimal(baseCount);
		// new BigDecimal throws NumberFormatException when the integral string is blank or not
		// numeric.
		BigDecimal bigIntegral = new BigDecimal(integral);//抵用积分数位整
		
		// For type 1 a zero baseCount is rejected; a negative baseCount skips the percentage step
		// and keeps the fixed integral value.
		if(getIntegralType==1&&baseCount==0){
			throw new Exception("规则送积分为零");
		}
		
		if(getIntegralType==1&&baseCount>0){
			long totalPriceIntegral = AccountFunction.getAccountDeductionAmount(baseCount);
			
			// Percentage case: the integral is multiplied by the deduction amount and divided by
			// 100 through BomUtil.div; for example integral "10" and a deduction amount of 500
			// give 5000 / 100 = 50.
			double integralDBVal = Double.valueOf(BomUtil.div(new BigDecimal(integral).multiply(new BigDecimal(totalPriceIntegral)).longValue(),new BigDecimal("100").longValue(),3));
			
			bigIntegral = new BigDecimal(integralDBVal);//结果位乘
			
		}
		
		if(bigIntegral.signum()==0){
			throw new Exception("规则送积分为零");
		}
		
		//取得帐户积分
		String transactionReason = "业务规则：'"+title+"'送积分";
		String transactionType = "";
		// Only the register and recommend rule types set a transaction type; any other type posts
		// with an empty string.
		switch(businessRuleType){
        case registerIntegral:
        		transactionType ="transationType_user_register";//注册送积分
               break;
        case recommendIntegral:
        		transactionType = "transationType_user_recommend";//推荐送积分
               break;
        default:
               break;
		}
		
        // The credited value is the amount times 100, cut to a whole number by longValue; for
        // example 50 becomes 5000.
        bigIntegral = bigIntegral.multiply(new BigDecimal("100"));
        
        boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
        if(!multi_merchant){
        	// This overwrites the instance field, so later calls on the same object also post to
        	// "head_merchant".
        	this.merchantId = "head_merchant";
        }
        
        boolean isOk = IsoneModulesEngine.accountService.updateAccount(this.userID, this.merchantId, "shoppingIntegral", bigIntegral.longValue(),
        		transactionReason, "u_0", "objType_user", transactionType);
		
		
		
		return isOk;
	}


}
