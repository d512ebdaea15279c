package net.taltevan.thirdinterface.gewara;

import java.sql.Timestamp;
import java.util.Date;

import org.json.JSONObject;

/**
 * 影院（格瓦拉）API
 */
public interface IGewaraService {
	/**
	 * 获取城市列表
	 * @return 返回城市的信息列表。
	 * @throws Exception
	 */
	public JSONObject getCityList()throws Exception;
	
	
	/**
	 * 根据省份的区域编码获取区县列表
	 * @param provincecode 省份的区域编码
	 * @return 返回0到多个区县的信息列表。
	 * @throws Exception
	 */
	public JSONObject getCountyList(String provincecode)throws Exception;
	
	
	/**
	 * 获取开通合作的城市列表
	 * @return 返回开通合作的城市列表
	 * @throws Exception
	 */
	public JSONObject getOpenPartnerCityList()throws Exception;
	
	
	/**
	 * 获取影院详细信息
	 * @return 返回影院详细信息
	 * @throws Exception
	 */
	public JSONObject getCinemaDetail(String partner, String citycode,
			  String scorevalue, String moviename) throws Exception;
	

	/**
	 * 获取电影详细信息
	 * @return 返回电影详细信息
	 * @throws Exception
	 */
	public JSONObject getMovieDetail(String partner, String citycode,
			  String scorevalue, String moviename) throws Exception;

	
	/**
	 * 分页获取即将上映的电影列表
	 * @return 获取即将上映电影的详细信息列表
	 * @throws Exception
	 */
	public JSONObject getFutureMovieList(int page, int pageSize,
				 String partner, String fields, String state) throws Exception;
	
	/**
	 * 通过citycode获取开通合作的电影院列表信息
	 * @return 返回0到多个合作影院基本信息列表。
	 * @throws Exception
	 */
	public JSONObject getOpenCinemaListByCitycode(String citycode,String status, String fields,
			   String distinctivecode)throws Exception;
	

	/**
	 * 根据放映日期获取开通合作的影院列表
	 * @return  获取开通合作的影院列表
	 * @throws Exception
	 */
	public JSONObject getOpenCinemaListByPlaydate(String mpid, String partner,
			   String playdate, String requirefields, String sbm, String sub13)
			   throws Exception;
	
	
	/**
	 * 获取开通合作的电影列表
	 * @return   获取开通合作的电影列表
	 * @throws Exception
	 */
	public JSONObject getOpenMovieList(String mpid, String requirefields,
			String partner, String distinctivecode, String sbm, String q)
			throws Exception;
	
	
	/**
	 * 根据影院的id获取影院的放映日期列表
	 * @return  根据影院的id获取影院的放映日期列表
	 * @throws Exception
	 */
	public JSONObject getPlaydateList(String cinemaid, String mobile)
			throws Exception;
	
	
	/**
	 * 根据影院和放映日期获取场次列表
	 * @return   根据影院和放映日期获取场次列表
	 * @throws Exception
	 */
	public JSONObject getOpiList(String partner, String playdate, String cinemaid,
			String locktime) throws Exception;
	
	
	/**
	 * 根据场次ID获取场次的座位信息。
	 * @return  根据场次ID获取场次的座位信息。
	 * @throws Exception
	 */
	public JSONObject getOpiSeatInfo(String mpid, String distinctivecode)
			throws Exception;
	
	
	/**
	 * 根据场次ID获取该场次锁定过的座位信息。
	 * @return   根据场次ID获取该场次锁定过的座位信息。
	 * @throws Exception
	 */
	public JSONObject getOpiLockSeatInfo(String mpid)
			throws Exception;
	
	
	/**
	 * 根据影院ID获取影院影厅信息。
	 * @return   根据影院ID获取影院影厅信息。
	 * @throws Exception
	 */
	public JSONObject getRoomList(String cinemaid)
			throws Exception;
	
	
	/**
	 * 根据影院ID获取该影院的更新影厅信息。
	 * @return   根据影院ID获取该影院的更新影厅信息。
	 * @throws Exception
	 */
	public JSONObject getUpdateRoomList(Date lastupdatetime, String cinemaid,
			String sign) throws Exception;
	
	
	/**
	 * 根据影厅ID获取影厅座位信息。
	 * @return   根据影厅ID获取影厅座位信息。
	 * @throws Exception
	 */
	public JSONObject getRoomSeatInfo(String roomid)
			throws Exception;
	
	
	/**
	 * 电影下单锁座。
	 * @return     电影下单锁座。
	 * @throws Exception
	 */
	public JSONObject addTicketOrder(JSONObject requestParms)
			throws Exception;
	
	
	/**
	 * 根据订单号查看电影订单的详细状况。
	 * @return    根据订单号查看电影订单的详细状况。
	 * @throws Exception
	 */
	public JSONObject getTicketOrderDetail(String orderid, String tradeno)
			throws Exception;
	
	
	/**
	 * 根据订单号获取订单的其他相关信息和取票码等。
	 * @return    根据订单号获取订单的其他相关信息和取票码等。
	 * @throws Exception
	 */
	public JSONObject getTicketOrderOtherInfo(String tradeno)
			throws Exception;
	
	
	/**
	 * 根据订单号向用户的手机重新发送短信（即取票码）。
	 * @return    根据订单号向用户的手机重新发送短信（即取票码）。
	 * @throws Exception
	 */
	public JSONObject reSendSms(String tradeno)
			throws Exception;
	
	
	/**
	 * 影票交易成功后修改Gewara订单状态。
	 * @return     影票交易成功后修改Gewara订单状态。
	 * @throws Exception
	 */
	public JSONObject getPayNotify(String number, String tradeno, String paybank)
			throws Exception;
	
	
	/**
	 * 根据时间段电影拉去影评。
	 * @return     根据时间段电影拉去影评。
	 * @throws Exception
	 */
	public JSONObject getMovieCommentList(String movieid, Timestamp appraisetime,
			int index, int count) throws Exception;
	
	
	/**
	 * 根据电影ID获取电影的日记列表。
	 * @return    根据电影ID获取电影的日记列表。
	 * @throws Exception
	 */
	public JSONObject getMovieDiaryList(String movieid, String cinemaid,
			int index, int count) throws Exception;
	
	
	/**
	 * 根据日记ID查看日记详细。
	 * @return    根据日记ID查看日记详细。
	 * @throws Exception
	 */
	public JSONObject getMovieDiaryDetail(String diaryid)
			throws Exception;
	
	
	/**
	 * 根据订单号获取订单的有效时间
	 * @return    根据订单号获取订单的有效时间
	 * @throws Exception
	 */
	public JSONObject getTicketOrderValidTime(String ordercode)
			throws Exception;
	
	
	/**
	 * 拉取格瓦拉开通会员的订单信息
	 * @return    拉取格瓦拉开通会员的订单信息
	 * @throws Exception
	 */
	public JSONObject getQryOpenMemberOrderList(String radnumber, int lastid,
			int pagesize) throws Exception;
}
