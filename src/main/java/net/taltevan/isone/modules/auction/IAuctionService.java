package net.taltevan.isone.modules.auction;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Auction records. highPrice and cappedPrice are read by virtualBids as longs in hundredths;
 * buyTime is "start-end" in epoch milliseconds as parsed by AuctionUtil.
 */
public interface IAuctionService {
	static final String ISSUCCESS_Y = "1";
	/**
	 * Publish flags are the strings "1" and "0", not booleans; compare with equals.
	 */
	static final String PUBLISH_STATE_Y = "1";           //发布
	static final String PUBLISH_STATE_N = "0";			//不发布
	/**
	 * These match the strings returned by AuctionUtil.getAuctionState and getAuctionStateByDay:
	 * "1" running, "-1" ended, "0" not started.
	 */
	static final String AUCTION_STATE_VALID = "1";		//有效
	static final String AUCTION_STATE_EXPIRED = "-1";	//过期
	static final String AUCTION_STATE_NOTSTART = "0";	//未开始

	/**
	 * 添加拍卖
	 * 
	 * @param jAuction
	 * @return
	 * @throws Exception
	 */
	String addAuction(JSONObject jAuction, String memberId, String merchantId) throws Exception;

	/**
	 * 根据拍卖id获取拍卖
	 * 
	 * @param auctionId
	 * @return
	 * @throws Exception
	 */
	JSONObject getAuction(String auctionId) throws Exception;

	/**
	 * 仅仅根据auctionId获取数据
	 * @param auctionId
	 * @return
	 * @throws Exception
	 */
	JSONObject getAuctionNoCondition(String auctionId) throws Exception;

	/**
	 * 获取当天拍卖数据列表
	 * 
	 * @return
	 * @throws Exception
	 */
	ISortList getTodayListNameSort(String merchantId) throws Exception;

	/**
	 * 获取过期拍卖数据列表
	 * 
	 * @return
	 * @throws Exception
	 */
	ISortList getExpiredListNameSort(String merchantId) throws Exception;

	/**
	 * 获取未过期拍卖数据列表
	 * 
	 * @return
	 * @throws Exception
	 */
	ISortList getNoExpiredListNameSort(String merchantId) throws Exception;

	/**
	 * 获取未开始拍卖列表
	 * 
	 * @return
	 * @throws Exception
	 */
	ISortList getNoStartListNameSort(String merchantId) throws Exception;

	/**
	 * 获取正常拍卖数据列表
	 * 
	 * @return
	 * @throws Exception
	 */
	public ISortList getNormalListNameSort(String merchantId) throws Exception;

	/**
	 * 获取全部拍卖数据列表
	 * 
	 * @return
	 * @throws Exception
	 */
	ISortList getAllListNameSort(String merchantId) throws Exception;

	/**
	 * 删除拍卖
	 * 
	 * @param auctionId
	 * @return
	 * @throws Exception
	 */
	boolean deleteAuction(String auctionId,String merchantId) throws Exception;

	/**
	 * 更新拍卖
	 * 
	 * @param jAuction
	 * @param auctionId
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	boolean updateAuction(JSONObject jAuction, String auctionId,String merchantId) throws Exception;

	/**
	 * 更新发布状态
	 * 
	 * @param auctionId
	 * @param memberId
	 * @param publishState
	 * @return
	 * @throws Exception
	 */
	String updatePublishState(String auctionId,String memberId, String publishState,String merchantID) throws Exception;

	/**
	 * 更新最高出价
	 * 
	 * @param auctionId
	 * @return
	 * @throws Exception
	 */
	boolean updateHighPrice(JSONObject jBuyInfo, String auctionId) throws Exception;

	/**
	 * 此方法是添加报价者的信息
	 * 
	 * @param jBuyInfo
	 * @param auctionId
	 * @return
	 * @throws Exception
	 */
	boolean updateBuyInfo(JSONObject jBuyInfo, String auctionId) throws Exception;
	
	boolean updateHighPriceBySystem(JSONObject jBuyInfo, String auctionId) throws Exception;

	/**
	 * 根据List来查询所有的列表
	 *
	 * @param sortList
	 * @return
	 * @throws Exception
	 */
	List<JSONObject> getListData(List<SortListObject> sortList, boolean isAll) throws Exception;

	/**
	 * 根据ids获取拍卖列表
	 * @param ids
	 * @param isAll
	 * @return
	 * @throws Exception
	 */
	List<JSONObject> getListDataByIds(List<String> ids,boolean isAll) throws Exception;
}
