/*
 * Moves the whole remaining balance of a prepaid card into a member's eWallet account, then voids
 * the card. Blank ids are rejected first. Under a lock on the card id, the card, the member, the
 * card's validity and its balance are checked. The account service then credits the account, and
 * the card is zeroed, marked canceled, and given an operate log and a consume log. Each outcome
 * comes back as a JSONObject with a boolean state and a message; service failures surface as
 * exceptions.
 */
package net.taltevan.isone.modules.card.impl;

import net.taltevan.isone.functions.card.CardUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 *
 * 卡号转账帮助类
 *
 */

public class CardHelper {
	
	/**
	 * 卡金额充值到有效账户
	 */
	public static JSONObject addCardAmountToAccount(String objId,String cardId,String operatorId) throws Exception{
		JSONObject jResult = new JSONObject();
		if(StringUtils.isBlank(objId) || StringUtils.isBlank(cardId)){
			jResult.put("state", false);
			jResult.put("msg", "参数不能为空");
			return jResult;
		}
		// A blank operator falls back to the member being credited, so the account record always
		// carries an operator id.
		operatorId=StringUtils.isBlank(operatorId)?objId:operatorId;
        IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();
		try {
			// The lock on the card id covers everything from reading the balance to updating the
			// card, so two calls for the same card cannot both see a positive balance and credit
			// it twice. The finally block releases the lock on every early return too.
			resourceLock.Lock(cardId);
			
			JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
			if(jCard == null){// 卡不存在
				jResult.put("state", false);
				jResult.put("msg", "卡号不存在");
				return jResult;
			}
			JSONObject jUser = IsoneModulesEngine.memberService.getUser(objId);
			if(jUser == null){// 会员
				jResult.put("state", false);
				jResult.put("msg", "要充值的会员不存在");
				return jResult;
			}
			boolean isUse = CardUtils.checkCard(jCard);			
			if(!isUse){// 卡无效
				jResult.put("state", false);
				jResult.put("msg", "此卡无效");
				return jResult;
			}
			double remainAmount = jCard.optDouble("remainAmount");
			if(remainAmount <= 0){// 卡金额为空
				jResult.put("state", false);
				jResult.put("msg", "此卡余额已用完");
				return jResult;
			}
			String merchantId = jCard.optString("merchantId");
			boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
			if(!multi_merchant){// 非多商城
				// Outside multi-merchant mode the card's own merchantId is ignored, and the credit
				// goes to the head_merchant account.
				merchantId = "head_merchant";
			}
			String accountTypeId="eWallet";
			// The balance is converted to the long amount the account service takes, and the same
			// value is written to the consume log below.
			long amount=PriceUtil.multiply100(remainAmount);
			String transactionReason="卡号"+jCard.optString("cardNumber")+"金额值充值到"+jUser.optString("loginId")+"预存款帐户";
			boolean isOk = IsoneModulesEngine.accountService.updateAccount(objId, merchantId, accountTypeId, amount, transactionReason,operatorId,"objType_user","transationType_cardRecharge"
					,null,true);
			if(!isOk){
				jResult.put("state", false);
				jResult.put("msg", "充值失败,请重试");
				return jResult;
			}
			String currTime = String.valueOf(System.currentTimeMillis());
			jCard.put("canceled", "1");// 作废
			jCard.put("canceledTime", currTime);
			jCard.put("amount","0");
			jCard.put("remainAmount", "0");
			jCard.put("modifyTime", currTime);
			IsoneModulesEngine.cardService.updateCard(jCard);
			
			// 添加卡操作记录
			JSONObject jCardOperaLog = new JSONObject();
			jCardOperaLog.put("operateType","作废");
			jCardOperaLog.put("operateReason", transactionReason);
			jCardOperaLog.put("operateContent","作废卡，卡号为:"+jCard.optString("cardNumber"));
			jCardOperaLog.put("operateUser",jUser.optString("loginId"));
			jCardOperaLog.put("operateTime",currTime);
			IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);
			// 添加卡消费记录
			String remark = "本次消费金额为："+remainAmount;
			IsoneModulesEngine.cardService.addConsumeLogs(cardId, "1" ,amount,transactionReason,remark);

		} finally {
			resourceLock.Unlock(cardId);
		}
		jResult.put("state", true);
		jResult.put("msg", "充值成功");
		return jResult;
	}
			
}
