/*
 * Turns hotel, room and room-plan JSON records into display data. isCanBeShow gates a hotel on its
 * certify, enable and publish states, and the name helpers map a code to a name from a parameter
 * object. getRoomsAndPlansByHotels loads the rooms of many hotels in one batch and prices each
 * room per search date. It then splits the rooms back to their hotels by index ranges recorded on
 * the way in. getOneRoomPrice prices a single room plan over a date span and fails as soon as any
 * day is unavailable.
 */
package net.taltevan.isone.modules.hotel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HotelUtil  {
	/**
	 * A null or deleted hotel is never shown. Otherwise certifyState must equal the pass constant,
	 * and enableState and publishState must both be Y. A missing field reads as an empty string
	 * and so fails the check.
	 */
	public static boolean isCanBeShow(JSONObject jHotel) throws Exception {
		if(jHotel==null) return false;
		String certifyState   = jHotel.optString("certifyState");
		String publishState   = jHotel.optString("publishState");
		String enableState    = jHotel.optString("enableState");
		boolean isDeleted    = jHotel.optBoolean("isDeleted");
		if(isDeleted) return false;
		if (certifyState.equals(IHotelService.CERTIFY_STATE_PASS)
				&& enableState.equals(IHotelService.ENABLE_STATE_Y)
				&& publishState.equals(IHotelService.PUBLISH_STATE_Y))
			return true;
		else
			return false;
	}
	
	  /**
	   * Returns the fallback 未知 when the params object, the entry under key, or its name is
	   * missing or blank.
	   */
	  public static String paramsKey2Name(String key,JSONObject jParams) {
		  if(jParams==null) return "未知";
		  JSONObject object=jParams.optJSONObject(key);
		  if(object==null) return "未知";
		  String name=object.optString("name");
		  if(StringUtils.isBlank(name)) return "未知";
		  return name;
	  }
	  
	  /**
	   * Every hotel's room ids go into one flat list, and each hotel records the start (inclusive)
	   * and end (exclusive) of its rooms in that list. For example, hotels with 2 and 3 rooms get
	   * ranges 0–2 and 2–5. The code relies on the batch loads returning one room and one plan per
	   * id, in id order, because plans are read by position and the ranges index the priced list.
	   */
	  public static List<JSONObject> getRoomsAndPlansByHotels (List<JSONObject> hotels,String beginTime,String endTime)throws Exception{
		    //将所有酒店的房间查询出来
		  int hotelIndex=0;
		  List<String> roomIds=new ArrayList<String>();
		  // Keyed by objId, so a hotel id that appears twice keeps only its last range, and both
		  // copies then receive it.
		  Map<String,Map> hotelMap=new HashMap<String,Map>();
		  for (JSONObject jHotel:hotels) {
			 String hotelId=jHotel.optString("objId");
			 Map<String,Integer> indexMap=new HashMap<String,Integer>();
			 indexMap.put("start",hotelIndex);
			 ISortList roomIList=IsoneModulesEngine.hotelService.getRoomList(hotelId);
			 List<SortListObject> slist=roomIList.getRange(0, -1);
			 List<String> tempList=Util.getIds(slist);
			 roomIds.addAll(tempList);
			 hotelIndex+=tempList.size();
			 indexMap.put("end",hotelIndex);
			 hotelMap.put(hotelId,indexMap);
		  }
		  
		  List<JSONObject> roomList= IsoneModulesEngine.hotelService.getListDataByIdsNoVersion(roomIds,true);
		  List<JSONObject> roomPlanList=IsoneModulesEngine.roomPlanService.getRoomPlans( roomIds,true);
		  List<String> dates=IsoneModulesEngine.roomPlanService.getSearchDates( beginTime,endTime);
		  List<JSONObject> roomAndPlanList=new ArrayList<JSONObject>();
		  //遍历每个房间
		  int roomIndex=0;
		  for (JSONObject jRoom:roomList) { 
				// Starts at 1 and drops to 0 for good if any date has no plan, is disabled, or has
				// no rooms. Such dates show price X.
				jRoom.put("hasRoomAvailable", 1);
			  String roomId = jRoom.optString("id");
			  JSONObject jRoomPlan=roomPlanList.get(roomIndex++);
			  long price = 0L;
			  int availableRoomCount=0;
			  JSONArray jDatePrices = new JSONArray();
			  for(String date : dates) {
				  JSONObject dateResult = new JSONObject();
				  if(jRoomPlan==null){
				    dateResult.put("price", "X");
				    jRoom.put("hasRoomAvailable", 0);
				  }  else{
				    JSONObject plans = IsoneModulesEngine.roomPlanService.getRoomPlans( jRoomPlan);
					JSONObject jDayPlan = plans.optJSONObject(date);
					if(jDayPlan==null) {
				    	dateResult.put("price", "X");
						jRoom.put("hasRoomAvailable", 0);
				    } else{
				      String  enableState=jDayPlan.optString("enableState");
				      long price_member=jDayPlan.optLong("price_member");
				      int roomCount=jDayPlan.optInt("roomCount");
				      if(enableState.equals("Y")&&roomCount>0){
				      	dateResult.put("price", PriceUtil.getMoneyValue(price_member, false));
						// Only available days add to the sum and the day count, so the average
						// below ignores days marked X.
						price += price_member;
						availableRoomCount++;
				      }else{
				    	dateResult.put("price", "X");
						jRoom.put("hasRoomAvailable", 0);
				      }
				   }
				  }
				  jDatePrices.put(dateResult);
			  }
			  // The average is rounded half up to a whole unit. For example, member prices 300 and
			  // 301 give 601/2 = 300.5, which becomes 301. With no available day the average stays
			  // 0.
			  long averagePrice = 0L;
			  if (availableRoomCount > 0) {
				  BigDecimal bd = new BigDecimal(price);
				  BigDecimal dayBd = new BigDecimal(availableRoomCount);
				  BigDecimal resultBd = bd.divide(dayBd, 0, BigDecimal.ROUND_HALF_UP);
				  averagePrice = resultBd.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
			  }
				jRoom.put("averagePrice", PriceUtil.getMoneyValue(averagePrice, false));
				jRoom.put("datePrices", jDatePrices);
				roomAndPlanList.add(jRoom);
		  }
		 hotelIndex=0;
		 List<JSONObject> result=new ArrayList<JSONObject>();
		 for (JSONObject jHotel:hotels) {
			String id= jHotel.optString("objId");
			Map<String,Integer> roomIndexMap=hotelMap.get(id);
			int start=roomIndexMap.get("start");
			int end=roomIndexMap.get("end"); 
			// subList returns a view, so every hotel's roomList is backed by the shared
			// roomAndPlanList.
			List<JSONObject> roomAndPlans=roomAndPlanList.subList(start, end);
			jHotel.put("roomList", roomAndPlans);
			result.add(jHotel);
		 }
		return result;
		  
	  }
	  
	  /**
	   * Any date with no plan, a disabled plan or zero rooms returns isOK false at once, with no
	   * prices. Otherwise it returns isOK true, the summed member price and the half-up average.
	   * With an empty date list the loop is skipped and the result is isOK true with both prices
	   * 0.
	   */
	  public static JSONObject getOneRoomPrice(JSONObject jRoomPlan, String beginDate, String endDate,String userId) throws Exception {
		  	JSONObject result = new JSONObject();
		    long totalUnitPrice = 0L;
		    int availableRoomCount=0;
		    List<String> dates=IsoneModulesEngine.roomPlanService.getSearchDates( beginDate,endDate);
		    for(String date: dates) {
		    	  JSONObject dateResult = new JSONObject();
			      if(jRoomPlan==null){
					    result.put("isOK",false);
					    return result;
			      }  else{
					    JSONObject plans = IsoneModulesEngine.roomPlanService.getRoomPlans(jRoomPlan);
						JSONObject jDayPlan = plans.optJSONObject(date);
						if(jDayPlan==null) {
							result.put("isOK",false);
							return result;
					    }  else{
					      String  enableState=jDayPlan.optString("enableState");
					      long price_member=jDayPlan.optLong("price_member");
					      int roomCount=jDayPlan.optInt("roomCount");
					      if(enableState.equals("Y")&&roomCount>0){
					    	  totalUnitPrice += price_member;
					    	  availableRoomCount++;
					      }else{
					    	  result.put("isOK",false);
							  return result;
					      }
					   }
			     }
			  }
			  long averagePrice = 0L;
			  if (availableRoomCount > 0) {
				  BigDecimal bd = new BigDecimal(totalUnitPrice);
				  BigDecimal dayBd = new BigDecimal(availableRoomCount);
				  BigDecimal resultBd = bd.divide(dayBd, 0, BigDecimal.ROUND_HALF_UP);
				  averagePrice = resultBd.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
			  }
			  result.put("isOK",true);
			  result.put("totalUnitPrice", totalUnitPrice);
			  result.put("averagePrice", averagePrice);
			  return result;
	  }
	  


	  /**
	    * 获取酒店名称,有英文名时附在括号中
	    * @param jHotel
	    */
	  public static String getHotelName(JSONObject jHotel) throws Exception {
		  if(jHotel==null ) return "";
		  String name=jHotel.optString("name");
		  String name_en=jHotel.optString("name_en");
		  // For example, name A with name_en B gives A(B); a blank English name leaves the name
		  // alone.
		  if(StringUtils.isNotBlank(name_en)) name+="("+name_en+")";
		  return name;
	  }
	  
	  public static String getRoomTypeName(JSONObject jRoom,JSONObject jRoomTypes) throws Exception {
		  if(jRoom==null ) return "";
		  String roomType=jRoom.optString("roomType");
		  return paramsKey2Name(roomType,jRoomTypes);
	  }
	  
	  /**
	   * This overload fetches the room-type parameter object on every call. The two-argument form
	   * lets a caller load it once and reuse it for many rooms.
	   */
	  public static String getRoomTypeName(JSONObject jRoom) throws Exception {
		  if(jRoom==null ) return "";
		  JSONObject jRoomTypes=IsoneModulesEngine.hotelParamService.getParamsObject(IHotelParamService.PARAM_COLUMN_ID_ROOMTYPE);
		  String roomType=jRoom.optString("roomType");
		  return paramsKey2Name(roomType,jRoomTypes);
	  }
}
