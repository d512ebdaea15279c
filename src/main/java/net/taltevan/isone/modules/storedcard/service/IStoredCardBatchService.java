package net.taltevan.isone.modules.storedcard.service;

import java.util.List;

import net.taltevan.isone.modules.storedcard.bean.StoredCardBatch;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service for stored-card batches: create, change, delete, check code uniqueness and list batches
 * by merchant and status. It also enables or disables whole batches by id list, recording the
 * acting user and ip, and keeps an activity log per batch.
 */
public interface IStoredCardBatchService {


	/**
	 * 获取已定义的objTypes.
	 *
	 * @return JSONArray. 结果集.
	 */
	public JSONArray getObjTypes();

	/**
	 * 新建储值卡批次.
	 *
	 * @param batchCardPara
	 * @throws Exception
	 */
	public String addStoredCardBatch(final StoredCardBatch batchCardPara) throws Exception;

	/**
	 * 修改储值卡批次.
	 *
	 * @param batchCardPara
	 * @throws Exception
	 */
	public void updateStoredCardBatch(final StoredCardBatch batchCardPara) throws Exception;


	/**
	 * 删除储值卡批次.
	 *
	 * @param batchCardNo
	 * @throws Exception
	 */
	public void deleteStoredCardBatch(final String batchCardNo) throws Exception;


	/**
	 * 读取储值卡批次信息.
	 *
	 * @param batchCardNo
	 * @return
	 * @throws Exception
	 */
	public StoredCardBatch getStoredCardBatch(final String batchCardNo) throws Exception;


	/**
	 * 读取储值卡批次信息.
	 * @param batchIDs
	 * @return
	 * @throws Exception
	 */
	public List<StoredCardBatch> getStoredCardBatchByIds(final List<String> batchIDs) throws Exception;

	/**
	 * 储值卡批次列表.
	 * @param merchantID
	 * @return
	 * @throws Exception
	 */
	public ISortList getStoredCardBatchList(final String merchantID) throws Exception;

	/**
	 * 储值卡批次列表.
	 *
	 * @param merchantID
	 * @param status
	 * @return
	 * @throws Exception
	 */
	public ISortList getStoredCardBatchList(final String merchantID, final String status) throws Exception;

	/**
	 * 检查储值卡批次编码的唯一性.
	 *
	 * @param merchantId
	 * @param targetValue
	 * @return
	 * @throws Exception
	 */
	boolean checkStoredCardBatchCodeUnique(final String merchantId, final String targetValue) throws Exception;

	/**
	 * 记录储值卡批次活动日志.
	 *
	 * @param batchId 卡批次ID
	 * @param operation 操作类型
	 * @param status 操作状态
	 * @param operator 操作用户
	 * @param memo 注记
	 */
	public void addToLogs(final String batchId, final String operation, final String status, final String operator, final String memo, final String log);


	/**
	 * 根据储值卡批次列表启用储值卡.
	 *
	 * @param batchCardNoList
	 * @param userid
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	public JSONObject enableStoredCardBatch(List<String> batchCardNoList, String userid, String ip) throws Exception;
	/**
	 * 根据储值卡批次列表禁用储值卡.
	 *
	 * @param batchCardNoList
	 * @param userid
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	public JSONObject disableStoredCardBatch(List<String> batchCardNoList, String userid, String ip) throws Exception;


	/**
	 * 获取序号范围.
	 * @return
	 * @throws Exception
	 */
	public long getSequenceRange() throws Exception;


	/**
	 *
	 * @param count
	 * @return
	 * @throws Exception
	 */
	public boolean addSequenceAtom(int count) throws Exception;

	/**
	 * Queues a batch object id for indexing.
	 */
	void addIndexingQue(final String objId) throws Exception;
}
