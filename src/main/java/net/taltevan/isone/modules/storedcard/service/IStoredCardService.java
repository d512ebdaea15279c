package net.taltevan.isone.modules.storedcard.service;

import java.util.List;

import net.taltevan.isone.modules.storedcard.bean.SCTransactionRecord;
import net.taltevan.isone.modules.storedcard.bean.StoredCard;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.json.JSONObject;

/**
 * Service for stored cards: creation, lookup, status changes on lists of ids, balance updates and
 * transaction records. GenerateStoredCardRuleImpl returns checkCardNumberUnique as its isExist,
 * and a true answer makes it draw again.
 */
public interface IStoredCardService {

	/**
	 * 根据对象类型编码获取ID
	 *
	 * @param type
	 * @param code
	 * @return
	 * @throws Exception
	 */
	public String getId(String type, String code) throws Exception;

	/**
	 * 增加储值卡信息
	 *
	 * @param storedCardPara
	 * @return
	 * @throws Exception
	 */
	public String addStoredCard(StoredCard storedCardPara) throws Exception;

	/**
	 * Saves changes to an existing card.
	 */
	public void updateStoredCard(final StoredCard card) throws Exception;

	/**
	 * 读取储值卡信息.
	 *
	 * @param id
	 * @return
	 * @throws Exception
	 */

	public StoredCard getStoredCard(String id) throws Exception;


	/**
	 * Loads several cards by id in one call.
	 */
	public List<StoredCard> getStoredCardByIds(final List<String> sCardids) throws Exception;

	public void addToUserStoredCardList(StoredCard card, String userId) throws Exception;


	/**
	 * 记录储值卡活动日志.
	 *
	 * @param sCardId    储值卡ID
	 * @param operation  储值卡操作命令
	 * @param status     操作结果
	 * @param operator   操作用户
	 * @param memo
	 * @param previewLog 回滚日志值
	 */
	public void addToLogs(final String sCardId, final String operation, final String status, final String operator, final String memo, final String previewLog);

	/**
	 * Queues a card object id for indexing.
	 */
	public void addIndexingQue(final String objId) throws Exception;

	/**
	 * Exposes an IResourceLock to callers.
	 */
	public IResourceLock getLock();

	/**
	 *
	 * @param ids
	 * @param userId
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	public JSONObject activatedStoredCard(List<String> ids, String userId, String ip) throws Exception;

	/**
	 *
	 * @param ids
	 * @param userId
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	public JSONObject distributionStoredCard(List<String> ids, String userId, String ip) throws Exception;

	/**
	 *
	 * @param ids
	 * @param userId
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	public JSONObject freezeStoredCard(List<String> ids, String userId, String ip) throws Exception;

	/**
	 *
	 * @param ids
	 * @param userId
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	public JSONObject unFreezeStoredCard(List<String> ids, String userId, String ip) throws Exception;

	/**
	 *
	 * @param ids
	 * @param userId
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	public JSONObject invalidStoredCard(List<String> ids, String userId, String ip) throws Exception;

	/**
	 *
	 * @param ids
	 * @param beginTime
	 * @param endTime
	 * @return
	 * @throws Exception
	 */
	public JSONObject modifyStoredCardEffectedTime(List<String> ids, String userId, String ip, String beginTime, String endTime) throws Exception;

	/**
	 *
	 * @param ids
	 * @param userId
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	public JSONObject resetStoredCardPwd(String merchantId, List<String> ids, String userId, String ip) throws Exception;

	/**
	 * 获取储值卡批次列表.
	 *
	 * @param batchCardId 批次号码
	 * @return
	 * @throws Exception
	 */
	public ISortList getAbleUseListFromStoredCardBatch(final String batchCardId, final String merchantId) throws Exception;

	/**
	 * 获取储值卡列表.
	 *
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public ISortList getStoredCardList(final String merchantId) throws Exception;

	/**
	 * Cards of one type code within a merchant.
	 */
	public ISortList getStoredCardList(final String typeCode, final String merchantId) throws Exception;

	/**
	 * Cards listed for one user.
	 */
	public ISortList getUserStoredCards(String userId) throws Exception;

	/**
	 * 获取储值卡交易记录列表
	 *
	 * @param storedcardId
	 * @return
	 * @throws Exception
	 */
	public ISortList getTransactionRecordList(final String storedcardId) throws Exception;


	/**
	 * 获取储值卡余额.
	 * ＃余额精确到厘）-1.判断储值卡是否合法有效 –2.获取储值卡对象 –3.返回
	 *
	 * @param storedcardId
	 * @return 返回的数字精确到分
	 * @throws Exception
	 */
	public long getStoredCardBalance(final String storedcardId) throws Exception;

	/**
	 * 更新储值卡余额
	 *
	 * @param sCardId
	 * @param transType
	 * @param amount
	 * @param merchantId
	 * @param reason
	 * @param orderId
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	public JSONObject updateStoredCardBalance(final String sCardId, final String transType, float amount, final String merchantId,
											  final String reason, final String orderId, String ip) throws Exception;

	/**
	 * 查询储值卡交易记录.
	 *
	 * @param transactionID 交易记录ID
	 * @return
	 */
	public SCTransactionRecord getTransactionRecord(String transactionID) throws Exception;


	/**
	 * 新建一笔储值卡交易记录.
	 *
	 * @return 返回新创建的交易记录对象.
	 * @throws Exception
	 */
	public String addTransactionRecord(final String sCardId, final String transType, long orderid, final String transAmount,
									   final String merchantId, final String comment, String otherMemo) throws Exception;

	/**
	 * 返回 merchantIDList 的交易列表
	 *
	 * @param merchantIDList 商户ID
	 * @return
	 * @throws Exception
	 */
	public List<SCTransactionRecord> getTransactionRecordListByIds(final List<String> merchantIDList) throws Exception;

	/**
	 * 分配储值卡.
	 * @param storedCardIDs
	 * @param sCardTypeId
	 * @param needNumber
	 * @param userId
	 * @param memo
	 * @return
	 * @throws Exception
	 */
	public JSONObject bindUserByScTypeId(List<String> storedCardIDs, String sCardTypeId, int needNumber, String userId, String memo) throws Exception;

	/**
	 * 判断储值卡号是否已经存在
	 * @param objTypeId
	 * @param cardNumber
	 * @return
	 * @throws Exception
	 */
	boolean checkCardNumberUnique(String objTypeId, String cardNumber) throws Exception ;

	/**
	 * GenerateStoredCardRuleImpl saves the next fourth-range counter value here, keyed by object
	 * type and STOREDCARDNUM98TO99.
	 */
	void saveRandomNumber(String objTypeId, String key, String randomNumber) throws Exception;
	/**
	 * Returns the last saved counter value; blank means none yet, and the generator then starts at
	 * min4.
	 */
	String getRandomNumber98to99(String objTypeId, String key) throws Exception ;


	/**
	 * Links a track number to a stored card number.
	 */
	void addSCardNum2TrackNum(String sCardNum, String trackNum) throws Exception ;
	/**
	 * Reads back the card number linked to a track number.
	 */
	String getSCardNumByTrackNum(String trackNum) throws Exception ;

	/**
	 * Reads the make-up state of a card by its id.
	 */
	String getMakeUpState(String SCardId) throws Exception ;
	/**
	 * Takes only the card id, so the saved value is chosen inside the implementation.
	 */
	void saveMakeUpState(String SCardId) throws Exception ;
}
