package net.taltevan.isone.modules.storedcard.service;

import org.json.JSONObject;

/**
 * 产生卡号的规则接口
 *
 */
public interface IGenerateStoredCardRule {


	/**
	 * 产生储值卡号码
	 *
	 * @param objTypeId
	 * @param jRule
	 * @return
	 * @throws Exception
	 */
	String generateCardNumber(String objTypeId, JSONObject jRule) throws Exception;


	/**
	 * 判断储值卡号是否已经存在
	 * @param cardNumber
	 * @return
	 * @throws Exception
	 */
	boolean isExist(String cardNumber) throws Exception;
}
