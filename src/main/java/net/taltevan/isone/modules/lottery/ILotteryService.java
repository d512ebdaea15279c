package net.taltevan.isone.modules.lottery;

import java.util.List;

import net.taltevan.isone.modules.lottery.bean.HitAward;
import net.taltevan.isone.modules.lottery.bean.Lottery;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 抽奖服务
 */
public interface ILotteryService {

	/**
	 * 存储抽奖JSON
	 * 
	 * @param lotteryInfo
	 * @param lotteryId
	 * @throws Exception
	 */
	void addLotteryInfo(JSONObject lotteryInfo, String lotteryId)
			throws Exception;

	/**
	 * 获取抽奖ID
	 * 
	 * @return
	 * @throws Exception
	 */
	String getLotteryId() throws Exception;

	/**
	 * 添加objId到列表中
	 * 
	 * @param listName
	 * 
	 * @param objId
	 */
	void add2List(String listName, String objId);

	/**
	 * 从列表中删除objId
	 * 
	 * @param listName
	 * 
	 * @param objId
	 * 
	 */
	void deleteList(String listName, String objId);

	/**
	 * 获取所有抽奖信息列表
	 * 
	 * @return
	 * @throws Exception
	 */
	ISortList getLotteryList(String lotteryListName) throws Exception;

	/**
	 * 获取抽奖对象
	 * 
	 * @param lotteryId
	 * @return
	 * @throws Exception
	 */
	Lottery getLottery(String lotteryId) throws Exception;

	/**
	 * 根据ids批量获取JSONObject
	 * 
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
			throws Exception;

	/**
	 * 获取列表对应的实体集合
	 * 
	 * @param sortObjects
	 * @return
	 * @throws Exception
	 */
	List<JSONObject> getListData(List<SortListObject> sortObjects,
			boolean keepNull) throws Exception;

	/**
	 * 添加中奖记录
	 * 
	 * @param lotteryId
	 * @param hitAward
	 * @return
	 * @throws Exception
	 */
	String addHitAward(String lotteryId, HitAward hitAward) throws Exception;

	/**
	 * 根据ID获取中奖记录
	 * 
	 * @param hitAwardId
	 * @return
	 * @throws Exception
	 */
	HitAward getHitAward(String hitAwardId) throws Exception;

	/**
	 * 根据lotteryId 获取中奖用户ID列表
	 * 
	 * @param lotteryId
	 * @return
	 * @throws Exception
	 */
	ISortList getHitAwardUserList(String lotteryId) throws Exception;

	/**
	 * 获取所有抽奖的用户列表
	 * 
	 * @param lotteryId
	 * @return
	 * @throws Exception
	 */
	List<JSONObject> getHitAwardUserListWithJSON(String lotteryId, int start,
			int end) throws Exception;

	/**
	 * 根据用户，获取抽奖纪录列表
	 * 
	 * @param lotteryId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	ISortList getUserHitAwardList(String lotteryId, String userId)
			throws Exception;

	/**
	 * 根据抽奖，设置奖品数量
	 * 
	 * @param lotteryId
	 * @param awardId
	 * @param hitCount
	 * @throws Exception
	 */
	boolean setAwardCount(String lotteryId, String awardId, int hitCount)
			throws Exception;

	/**
	 * 根据抽奖，更新奖品数量
	 * 
	 * @param lotteryId
	 * @param awardId
	 * @param hitCount
	 * @throws Exception
	 */
	boolean updateAwardCount(String lotteryId, String awardId, int hitCount)
			throws Exception;

	/**
	 * 获取奖品数量
	 * 
	 * @param lotteryId
	 * @param awardId
	 * @return
	 */
	long getAwardCount(String lotteryId, String awardId);

	/**
	 * @param objectId
	 * @return
	 * @throws Exception
	 */
	JSONObject getObjectByID(String objectId) throws Exception;

	/**
	 * 更新抽奖
	 * 
	 * @param lottery
	 * @throws Exception
	 */
	void updateLottery(JSONObject lottery) throws Exception;

	/**
	 * Json对象添加中奖记录
	 * 
	 * @param lotteryId
	 * @param hitAward
	 * @return
	 * @throws Exception
	 */
	String addHitAwardJSON(String lotteryId, JSONObject hitAward)
			throws Exception;

	/**
	 * 获取所有抽奖的用户个数
	 * 
	 * @param lotteryId
	 * @return
	 * @throws Exception
	 */
	long getHitAwardUserListSize(String lotteryId) throws Exception;
}
