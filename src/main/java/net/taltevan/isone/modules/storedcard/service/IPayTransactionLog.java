package net.taltevan.isone.modules.storedcard.service;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IPayTransactionLog {

	/**
	 * 存储交易日志
	 * @param jPayTransLog
	 * @return
	 * @throws Exception
	 */
	String addPayTransactionLog(JSONObject jPayTransLog, String merchantId) throws Exception;

	/**
	 * Builds the log JSON from these fields and saves it through the JSON overload. transTime is
	 * stored as given, while the list key uses the save time.
	 */
	String addPayTransactionLog(String sCardNo,
								String transAmount,
								long transTime,
								String merchantId,
								String reason,
								String orderAliases
	) throws Exception;

	/**
	 * 根据id查找交易日志
	 * @param id
	 * @return
	 * @throws Exception
	 */
	JSONObject getPayTransactionLog(String id) throws Exception;

	/**
	 * 根据商户查找交易日志列表
	 *
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	ISortList getPayTransactionLogList(String merchantId) throws Exception;

	/**
	 * 根据对象编号列表获取储值卡对象
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	List<JSONObject> getStoredCardByIds(List<String> ids) throws Exception;

	/**
	 * Queues the id for the transaction-log indexing task.
	 */
	void addIndexingQue(final String objId) throws Exception;
}
