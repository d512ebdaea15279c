/*
 * Contract for hotel and room storage. Hotels are filed under merchant and column ids and rooms
 * under a hotel, each in sorted lists with positions. It also offers batch loads of JSON data by
 * id, a checkout/checkin pair, per-hotel version history and an indexing queue. The state
 * constants are the values the hotel records' state fields are compared against.
 */
package net.taltevan.isone.modules.hotel;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IHotelService {
  public static final String 		COLUMN_ALL		=		"c_h_102";
  public static final String 		COLUMN_M_ALL		=		"c_h_m_102";
  public static final String 		COLUMN_M_NEEDPLAN		=		"c_h_m_103";
  public static final String 		COLUMN_M_NEEDCERTIFY		=		"c_h_m_104";
  //state 及isCanPublish 所用到的常量 
  
  public static final String CERTIFY_STATE_NOT       = "0"; 
  /**
   * Only this value counts as certified in HotelUtil.isCanBeShow; the not-certified and failed
   * values do not.
   */
  public static final String CERTIFY_STATE_PASS          = "1";  //认证通过
  public static final String CERTIFY_STATE_NOTPASS  = "2";    //认证未通过
  
  /**
   * isCanBeShow requires both publishState and enableState to equal Y; N or a blank value hides
   * the hotel.
   */
  public static final String PUBLISH_STATE_Y="Y" ; // 发布状态
  public static final String PUBLISH_STATE_N="N" ; // 发布状态
  
  public static final String ENABLE_STATE_Y="Y"; // 启用停用状态
  public static final String ENABLE_STATE_N="N"; // 启用停用状态
  
  public static final String ISCANPUBLISH_Y="Y";
  public static final String ISCANPUBLISH_N="N";
  
  // 创建酒店
  public String addHotel(
    String merchantID,
    String columnID,
    String userID,
    JSONObject jHotel)
    throws Exception;

  // 查询酒店
  public JSONObject getHotel(
    String hotelID)
    throws Exception;
  public JSONObject getHotel(
		    String hotelID,String merchantID)
		    throws Exception;
  // 更新酒店
  public void updateHotel(
    String hotelID,
    JSONObject jHotel,
    String userID)
    throws Exception;
  
  /**
	 * 更新运营认证状态
	 * @param hotelId
	 * @param certifyState
	 * @param userId
	 */
	public boolean updateHotelCertifyState(String hotelId,String certifyState, String userId) 
		throws Exception;
	/**
	 * 更新运营启用状态
	 * @param hotelId
	 * @param enableState
	 * @param userId
	 */
	public boolean updateHotelEnableState(String hotelId,String enableState, String userId) 
		throws Exception;
	/**
	 * 更新运营发布状态
	 * @param hotelId
	 * @param publishState
	 * @param userId
	 */

	public boolean updateHotelPublishState(String hotelId,String publishState, String userId) 
		throws Exception;

  
  // 删除酒店
  public void deleteHotel(
    String hotelID,
    String merchantID,
    String columnID,
    String userID)
    throws Exception;
  
  // hotel排序
  public void updateHotelPos(
    String hotelID,
    String merchantID,
    String columnID,
    int pos)
    throws Exception;
  
  // 获得酒店列表
  public ISortList getHotelList(
    String merchantID,
    String columnID)
    throws Exception;
  
  // 获得酒店的排序位置
  public int getHotelPos( 
	String hotelID, 
	String merchantID, 
	String columnID )
	throws Exception;

  //添加至处理队列
  public void addIndexingQue(String hotelId)throws Exception;
  
  
  //-------------------------------------------------------------------------------------------------------
  //--------------------------------------分隔符---------------------------------------------------------
  // 创建房间
  public String addRoom(
    String hotelID,
    String userID,
    JSONObject jRoom)
    throws Exception;

  // 查询房间
  public JSONObject getRoom(
    String roomID)
    throws Exception;

  // 更新房间
  public void updateRoom(
    JSONObject jRoom,
    String userID)
    throws Exception;

  // 删除房间
  public void deleteRoom(
    String roomID,
    String hotelID,
    String userID)
    throws Exception;
  
  // room排序
  public void updateRoomPos(
    String hotelID,
    String roomID,
    int pos)
    throws Exception;
  
  // 获得房间列表
  public ISortList getRoomList(
    String hotelID)
    throws Exception;
  
  public List<JSONObject> getListDataByIds(List<String> hotelIds, boolean isWithVersion) throws Exception ;
  public List<JSONObject> getListData(List<SortListObject> sortList, boolean isWithVersion) throws Exception ;

  /**
   * 无版本  有value
   * @param sortList
   * @param isWithVersion
   */
  public List<JSONObject> getListDataNoVersion(List<SortListObject> sortList, boolean isWithVersion) throws Exception ;
  /**
   * HotelUtil passes room ids here and reads the result by position, relying on one entry per id,
   * in the order given.
   */
  public List<JSONObject> getListDataByIdsNoVersion(List<String> hotelIds, boolean isWithVersion) throws Exception ;
  /**
   * checkout takes a merchant id and checkin does not; isCheckedOut reports whether the hotel is
   * currently checked out.
   */
  public boolean checkout(String hotelId, String merchantID, String user) throws Exception;
  public boolean checkin(String hotelId, String user) throws Exception;
  public boolean isCheckedOut(String hotelId)  throws Exception;
  
  /**
   * 获得酒店对象的历史版本
   * @param hotelID
   */
  public ISortList getAllVersions(
    String hotelID)
    throws Exception;
}
