package net.taltevan.isone.modules.auction;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Storage for auction sign-up: SMS verification records, sign-ups, alias codes, deposit payments
 * and bids.
 */
public interface IAuctionBuyService {
	static final String All_SIGNUP_LIST = "all_signUp_list";				//拍卖报名列表
	static final String All_SECURITYDEPOSITPAYMENT_LIST = "securityDepositPayment";   //拍卖保证金
	static final String ISSUCCESS_Y = "1";

	/**
	 * AuctionBuyUtil.sendSms reads sendCount, lastModifyTime (underscore-joined send times) and
	 * verificationCode from this record and writes it back under the same id.
	 */
	String addOrUpdateSMSRecord(JSONObject smsRecord, String id) throws Exception;

	/**
	 * sendSms passes this id to getSMSRecord and treats null as a phone and auction pair with no
	 * record yet.
	 */
	String getNewIdForPhone(String phone, String auctionId) throws Exception;

	JSONObject getSMSRecord(String id) throws Exception;

	boolean auctionSignUp(String merchantId, String memberId, String auctionId,String ip, JSONObject signInfo) throws Exception;

	JSONObject getAuctionSignUp(String signUpId) throws Exception;

	/**
	 * virtualBids passes the result straight to getAuctionSignUp and treats null from there as not
	 * signed up.
	 */
	String getSignUpIdByPhone(String phone, String auctionId)
			throws Exception;

	String getSignUpIdByMemberId(String memberId, String auctionId)
			throws Exception;

	ISortList getSignUpList(String auctionId) throws Exception;

	/**
	 * 保存拍卖信息跟别名的对应关系 (1.拍卖id，2会员id，3别名)
	 * @param auctionId
	 * @param memberId
	 * @param aliasCode
	 * @return
	 * @throws Exception
	 */
	public boolean addAuctionAndAliasCodeRelation(String auctionId,String memberId,String aliasCode) throws Exception;
	
	/**
	 * 获取拍卖信息跟别名对应关系
	 * @param auctionId
	 * @param memberId
	 * @return
	 * @throws Exception
	 */
	public JSONObject getAuctionAndAliasCodeRelation(String auctionId,String memberId) throws Exception;
	
	/**
	 * 获取拍卖别名
	 * @param auctionId
	 * @param memberId
	 * @return
	 * @throws Exception
	 */
	public String getAliasCodeByAucIdAndMemId(String auctionId,String memberId)throws Exception;
	
	/**
	 * 根据别名，获取拍卖信息
	 * @param aliasCode
	 * @return
	 * @throws Exception
	 */
	public JSONObject getAuctionAndAliasCodeRelation(String aliasCode) throws Exception;
	
	/**
	 * 保存拍卖保证金支付记录
	 * @param auctionId
	 * @param memberId
	 * @param aliasCode
	 * @param jData
	 * @return
	 * @throws Exception
	 */
	public boolean addAuctionSecurityDepositPayment(String auctionId,String memberId,String aliasCode,JSONObject jData) throws Exception;
	
	/**
	 * 获取拍卖保证金列表
	 * @param auctionId
	 * @return
	 * @throws Exception
	 */
	ISortList getSecurityDepositPaymentList(String auctionId) throws Exception;

	/**
	 * 根据拍卖Id和会员Id获取保证金支付记录Id
	 * @param auctionId
	 * @param memberId
	 * @return
	 * @throws Exception
	 */
	String getSecurityDepositPaymentId(String auctionId, String memberId)
			throws Exception;
	
	/**
	 * 根据拍卖保证金Id 获取
	 * @param spId
	 * @return
	 * @throws Exception
	 */
	JSONObject getAuctionSecurityDeposit(String spId) throws Exception;
	
	/**
	 * 更新拍卖保证金是否退款
	 * @param mId
	 * @param auctionId
	 * @param isRefund 是否退款
	 * @return
	 * @throws Exception
	 */
	boolean updateAuctionSecurityDepositIsRefund(String mId,String auctionId,String isRefund) throws Exception;
	
	/**
	 * 添加拍卖出价
	 * @param memberId
	 * @param phone
	 * @param auctionId
	 * @param auctionBids
	 * @return
	 * @throws Exception
	 */
	String addAuctionBids(String memberId,String phone,String auctionId,JSONObject auctionBids) throws Exception;
	
	/**
	 * 添加拍卖虚拟出价
	 * @param memberId
	 * @param phone
	 * @param realName
	 * @param auctionId
	 * @param auctionBids
	 * @return
	 * @throws Exception
	 */
	String addAuctionBidsBySystem(String memberId,String phone,String realName,String auctionId,JSONObject auctionBids) throws Exception;
	
	/**
	 * 获取出价列表
	 * @param merchantId
	 * @param auctionId
	 * @return
	 * @throws Exception
	 */
	ISortList getAuctionBidsList(String merchantId,String auctionId) throws Exception;

	List<JSONObject> getListData(List<SortListObject> sortList,boolean isAll) throws Exception;

	List<JSONObject> getListDataByIds(List<String> ids,boolean isAll) throws Exception;

	/**
	 * 根据id获取数据
	 * @param id
	 * @return
	 * @throws Exception
	 */
	JSONObject getData(String id) throws Exception;

	/**
	 * 拍卖结束
	 * @param id
	 * @throws Exception
	 */
	void auctionOver(String id) throws Exception;

}
