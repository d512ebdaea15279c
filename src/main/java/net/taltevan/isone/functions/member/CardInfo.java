/*
 * Looks up the bound member-card record for a card number through the interaction engine's
 * interactionService and returns that JSON unchanged.
 */
package net.taltevan.isone.functions.member;

import net.taltevan.isone.modules.IsoneInteractionEngine;

import org.json.JSONObject;

/**
 * 绑定会员卡相关方法
 */
public class CardInfo {
	
	/**
	 * 根据卡号cardNo获取绑定的会员卡信息
	 * @param cardNo
	 * @return
	 * @throws Exception
	 */
	public JSONObject getCardInfoByCardNO(String cardNo) throws Exception{
		
		JSONObject jCardInfo = IsoneInteractionEngine.interactionService.getCardInfo(cardNo);
		
		return jCardInfo;
	}
}
