/*
 * Contract for per-date room plans, which are created, read, updated and deleted by room id and
 * date. Plans can also be read in bulk for a list of rooms or sliced from a room's full plan map.
 */
package net.taltevan.isone.modules.hotel;

import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public interface IRoomPlanService {
	// 创建房间计划
	public void addRoomPlan(
	String roomID,
	String date,
	String userID,
	JSONObject jPlan)
	throws Exception;

	// 查询房间计划
	public JSONObject getRoomPlan(
	String planID)
	throws Exception;
	// 查询房间计划
	public List<JSONObject> getRoomPlans(
	List<String> roomIds)
	throws Exception;
	/**
	 * HotelUtil lines this result up by position with its room id list and treats a null entry as
	 * a room with no plan.
	 */
	public List<JSONObject> getRoomPlans(
	List<String> roomIds, boolean needNoVersion)
	throws Exception;
	// 查询房间计划
	public JSONObject getRoomPlans(
	JSONObject jPlans)
	throws Exception;
	// 更新房间计划
	public void updateRoomPlan(
	JSONObject jPlan,String roomID,
	String date,
	String userID)
	throws Exception;

	// 删除房间计划
	public void deleteRoomPlan(
	String roomID,
	String date,
	String userID)
	throws Exception;

	//获取某个房间全部房间计划
	public TreeMap getRoomPlanList(
	String roomID)
	throws Exception;
	public List<JSONObject> getRoomPlanList(
	TreeMap planMap,int start,int end)
	throws Exception;
	/**
	 * HotelUtil uses these date strings as the keys it looks up in the object returned by
	 * getRoomPlans(JSONObject).
	 */
	public List<String> getSearchDates(String beginDate,String endDate ) throws Exception;
	List<JSONObject> getAllRooms(String hotelId,String beginTime,String endTime) throws Exception; 
	public JSONObject getPlansAndTotalPrice(String roomId, String beginDate, String endDate) throws Exception;
}
