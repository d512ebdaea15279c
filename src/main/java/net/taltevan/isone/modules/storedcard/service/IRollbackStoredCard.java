package net.taltevan.isone.modules.storedcard.service;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 储值卡充值回滚信息
 *
 */
public interface IRollbackStoredCard {

	/**
	 *
	 * @param sCardId
	 * @param transAmt
	 * @param merchantId
	 * @param orderId
	 * @param aliasCode
	 * @param reason
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	JSONObject buildRollbackInfo(String sCardId,
								 String transAmt,
								 String merchantId,
								 String orderId,
								 String aliasCode,
								 String reason,
								 String ip
	) throws Exception;


	/**
	 * Keeps a non-blank id already in the info, otherwise assigns a new one; returns the id used.
	 */
	String addRollbackInfo(JSONObject rollbackInfo) throws Exception;


	/**
	 * Returns null for ids without the sRol_ prefix or with no stored content.
	 */
	JSONObject getRollbackInfo(String id) throws Exception;


	void deleteRollbackInfo(String id) throws Exception;


	ISortList getRollbackInfoList() throws Exception;

	/**
	 * 根据编号列表获取回滚信息列表
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;
}
