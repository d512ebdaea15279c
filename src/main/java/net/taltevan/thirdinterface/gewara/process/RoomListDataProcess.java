/*
 * For the merchant from GewaraUtils.getMerchantId, goes through each cinema in that merchant's
 * col_m_Movie_003 list and asks Gewara for the cinema's rooms by cinema code. Each room whose code
 * has no local room id yet is added through CinemaRoomAddHelper.addRoom. statDoResult keeps counts
 * and record strings in a JSONObject for each cinema, and getLogInfo turns that object into one
 * thirdLogService entry. A static isRunning flag under LOCK_KEY stops overlapping runs, and a
 * one-second pause follows each cinema whose room list was processed.
 */
package net.taltevan.thirdinterface.gewara.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.movie.tools.CinemaRoomAddHelper;
import net.taltevan.isone.modules.movie.tools.CinemaValueUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;
import net.taltevan.thirdinterface.gewara.util.GewaraUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
* 获取格瓦拉影厅列表，并添加本地尚不存在的影厅。
*
*/
public class RoomListDataProcess {
   /**
    * Set and cleared only under synchronized (LOCK_KEY). A second call that finds it true returns
    * at once and does nothing.
    */
   public static boolean isRunning=false;
   public static final String LOCK_KEY="RoomListDataProcess";
   private static Log log =  LogFactory.getLog(RoomListDataProcess.class);
   public static void run(String[] args) throws Exception{
      // The check and the set are one locked step so that only one caller proceeds. The finally
      // block below clears the flag on every exit, including the early returns.
      synchronized (LOCK_KEY) {
         if (RoomListDataProcess.isRunning) {
            return;
         } else
         RoomListDataProcess.isRunning = true;
      }
      try {

         String merchantId = GewaraUtils.getMerchantId();
         // With a blank merchant id the run ends at once; finally still clears isRunning.
         if (StringUtils.isBlank(merchantId)) return;
         // 1.查询出格瓦拉这个商家下的所有影院 (col_m_Movie_003) 这个商家对应的集合
         ISortList list = null;
         list = IsoneModulesEngine.cinemaService.getList(merchantId, "col_m_Movie_003");
         if(list.getSize()<=0) return;
         List<SortListObject> sortListObjectList = list.getRange(0, -1);
         List<JSONObject> cinemaList = IsoneModulesEngine.cinemaService.getListData(sortListObjectList,false);
         for(JSONObject jCinema: cinemaList){
            if (jCinema == null) continue;
            String cinemaId = CinemaValueUtil.getId(jCinema);
            String cinemaCode = CinemaValueUtil.getCinemaCode(jCinema);
            String cinemaName = CinemaValueUtil.getName(jCinema);
            // A cinema without a code is skipped, because the Gewara room lookup is keyed on that
            // code.
            if(StringUtils.isBlank(cinemaCode)) continue;
            JSONObject response = IsoneThirdInterfacesEngine.gewaraService.getRoomList(cinemaCode);//通过格拉瓦提供的接口返回影院影厅列表信息
            String code = response.optString("code");
            // A failed lookup is logged with Gewara's code and error. The loop then moves to the
            // next cinema without the one-second pause.
            if (!"0".equals(code)){
               String logInfo = "格拉瓦院线获取影院代码为" + cinemaCode + ",影院名称为" + jCinema.optString("name") + "的影厅列表对接失败,失败code是" + response.optString("code") + "失败原因:" + response.optString("error");
               IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraCinema", "AddRoom", "格瓦拉院线", logInfo);
               continue;
            }
            JSONArray roomJsonArray =  response.optJSONArray("roomList");
            if(roomJsonArray==null||roomJsonArray.length()==0) continue;
                // 3 . 如果上面没有对应的影厅，则调用添加影厅接口添加影厅
                JSONObject jDoResult = new JSONObject();
                // jDoResult is created fresh for each cinema, so its counts and records cover only
                // that cinema's rooms. isDo becomes true only when an add was attempted. Rooms
                // that already exist are recorded in jDoResult, but on their own they produce no
                // log entry.
                boolean isDo=false;//标记是否执行过添加操作
            for(int i =0 ;i <roomJsonArray.length();i ++){
               JSONObject roomJson =roomJsonArray.optJSONObject(i);
               if(roomJson!=null){
                  String roomCode = roomJson.optString("roomid");
                  String roomName = roomJson.optString("roomname");
                  // Existence is checked by room code within the merchant, so the same code under
                  // another cinema of this merchant counts as existing.
                  String roomId = IsoneMovieEngine.code2CinemaService.getRoomIdByRoomCode(merchantId, roomCode);
                  if(StringUtils.isNotBlank(roomId)) {//2. 如果存在编码相同的影厅则不再进行添加，跳过
                     JSONObject existRoom = new JSONObject();
                     existRoom.put("roomCode",roomCode);
                     existRoom.put("name",roomName);
                     statDoResult(jDoResult,existRoom,false,"相同编码的影厅已经存在");
                     continue;
                  }
                  JSONObject mRoom = new JSONObject();
                  mRoom.put("roomCode",roomCode);
                  mRoom.put("name",roomName);
                  mRoom.put("cinemaId",cinemaId);
                  mRoom.put("merchantId", merchantId);
                  // Every added room gets the fixed format IMAX and screen type screenType00;
                  // nothing from roomJson besides id and name is used.
                  mRoom.put("imageSystem", "IMAX");//影厅制式
                  mRoom.put("screenType", "screenType00");//屏幕类型
                  // The add is done as u_sys. A result code other than "0" is counted as an error,
                  // with the helper's msg as the reason.
                  JSONObject jResult = CinemaRoomAddHelper.addRoom(mRoom, merchantId, "u_sys", null);
                  if(!"0".equals(jResult.optString("code"))) {
                     statDoResult(jDoResult, mRoom, false, jResult.optString("msg"));
                  } else{
                     statDoResult(jDoResult, mRoom, true, "");
                  }
                  isDo = true;
               }
            }
            if(isDo){
               String logInfo = getLogInfo(cinemaCode, cinemaName, jDoResult);
               IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraCinema", "AddRoom", "格瓦拉院线", logInfo);
               //存在任何操作则打记录日志，不存在任何动作不打记录
            }
             // Only cinemas that returned a non-empty room list reach this pause; empty lists and
             // failed lookups continue before it.
             Thread.sleep(1000);//延时操作
            }
      } catch (Exception e) {
         // Any exception stops the remaining cinemas and is written to the third-party log with
         // its message, as well as to the class log.
         String logInfo = "格拉瓦院线获取影厅列表对接出现异常，失败原因是"+e.getMessage();
         IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraCinema", "AddRoom", "格瓦拉院线", logInfo);
         e.printStackTrace();
         log.error(e);
      } finally {
         try {
            synchronized (LOCK_KEY) {
               RoomListDataProcess.isRunning = false;
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   /**
    * Reads the running totals and record strings from jDoResult, adds one room, and writes them
    * all back, so the same object must be passed for every room of a cinema. Each record is
    * roomCode=..., then roomName when it is not blank, then the reason for errors when one is
    * given. Records are joined with ';'. For example, failed rooms A1 and A2 with reason X give
    * "roomCode=A1,原因：X;roomCode=A2,原因：X", total 2 and totalError 2.
    */
   public static void statDoResult(JSONObject jDoResult,JSONObject jRecord,boolean isSuccess,String errorReason) throws Exception{
      int total = jDoResult.optInt("total");
      int totalSuccess =  jDoResult.optInt("totalSuccess");
      int totalError =  jDoResult.optInt("totalError");
      String record_success =  jDoResult.optString("record_success");
      String record_error =  jDoResult.optString("record_error");
      String roomCode= jRecord.optString("roomCode");
      String roomName = jRecord.optString("name");
      if(isSuccess){
         jRecord.put("totalSuccess",totalSuccess++);
         // The first record in a string gets no leading ';'; each later one is prefixed with it.
         if(StringUtils.isBlank(record_success)){
            record_success = record_success+"roomCode="+roomCode;
            if(StringUtils.isNotBlank(roomName)){
               record_success = record_success+",roomName="+roomName;
            }
         } else{
            record_success = record_success+";roomCode="+roomCode;
            if(StringUtils.isNotBlank(roomName)){
               record_success = record_success+",roomName="+roomName;
            }
         }
      } else{
         jRecord.put("totalError",totalError++);
         // Error entries follow the same pattern with the reason appended.
         if(StringUtils.isBlank(record_error)){
            record_error = record_error+"roomCode="+roomCode;
            if(StringUtils.isNotBlank(roomName)){
               record_error = record_error+",roomName="+roomName;
            }
            if(StringUtils.isNotBlank(errorReason)){
               record_error = record_error+",原因："+errorReason;
            }
         } else{
            record_error = record_error+";roomCode="+roomCode;
            if(StringUtils.isNotBlank(roomName)){
               record_error = record_error+",roomName="+roomName;
            }
            if(StringUtils.isNotBlank(errorReason)){
               record_error = record_error+",原因："+errorReason;
            }
         }
      }
      // total goes up on every call, success or not, so it equals totalSuccess plus totalError.
      total++;
      jDoResult.put("total",total);
      jDoResult.put("totalSuccess",totalSuccess);
      jDoResult.put("totalError",totalError);
      jDoResult.put("record_success",record_success);
      jDoResult.put("record_error",record_error);
   }

   /**
    * Values are read with optInt and optString, so a missing key shows as 0 or as an empty record.
    * For example, 3 rooms with 2 added give total 3, success 2 and error 1, followed by the two
    * bracketed record strings.
    */
   public static String getLogInfo(String cinemaCode,String cinemaName,JSONObject jDoResult) throws Exception{
      int total = jDoResult.optInt("total");
      int totalSuccess =  jDoResult.optInt("totalSuccess");
      int totalError =  jDoResult.optInt("totalError");
      String record_success =  jDoResult.optString("record_success");
      String record_error =  jDoResult.optString("record_error");

      String logInfo = "【"+cinemaCode+":"+cinemaName+"】对接报告！本次对接总数为："+total+";成功总数为："+totalSuccess+";失败总数为："+totalError+";成功的记录为【"+record_success + "】;失败的记录为【"+record_error+"】";
      return logInfo;
   }




}
