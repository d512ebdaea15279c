/*
 * Applies a card rule to one user by binding a number of cards from a card batch. apply reads the
 * operation block, checks that the user exists, collects the ids of the batch's cards listed under
 * status "Y", and hands them to the card binding function; it returns true only when that binding
 * call completes.
 */
package net.taltevan.isone.modules.businessrule.rule.apply;

import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CardRuleApply {
	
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
	
	public CardRuleApply(String merchantId,String userID) {
		super();
		this.userID = userID;
		this.merchantId = merchantId;
	}
	
	public boolean apply(JSONObject jsonObject) throws Exception{
		//取得规则信息
		jsonObject.optString("title");
		String description = jsonObject.optString("description");
		
		// getJSONObject throws if "operation" or "condition" is missing, so a rule without either
		// one fails before any user check.
		JSONObject operation = jsonObject.getJSONObject("operation");
		
		int cardNumber = operation.optInt("cardNumber");
		
		jsonObject.getJSONObject("condition");
		
		
		//验证用户的信息
		JSONObject user = IsoneModulesEngine.memberService.getUser(this.userID);
		if(user==null)
			return false;
		
		String cardBatch = operation.optString("cardBatch");
		
		// A blank batch or user id skips binding and returns false.
		if(StringUtils.isNotBlank(cardBatch)&&StringUtils.isNotBlank(userID)){
			ISortList sortList = IsoneModulesEngine.cardService.getCardStatusList(cardBatch, "Y");
			// The whole status list is read, so every listed card id is offered to the binding
			// call.
			List<SortListObject> lists = sortList.getRange(0, (int)sortList.getSize());
			List<String> ids = Util.getIds(lists);
			
			try{
				CardFunction.bindCards2UserNoPwd(userID, cardNumber,ids,description);
				return true;
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return false;
	}
}
