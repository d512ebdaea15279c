/*
 * Provides two helpers for room data. One tests a room object's deletion flag. The other fetches a
 * room's seat layout from the room service and scans it for one seat.
 */
package net.taltevan.isone.modules.movie.tools;

import net.taltevan.isone.modules.IsoneMovieEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CinemaRoom的工具类
 */
public class CinemaRoomUtil {

    /**
     * 判断影厅是否为删除状态
     *
     * @param jScreen CinemaRoom对象
     * @return
     */
    public static boolean isDelete(JSONObject jScreen) {
        // A null room counts as deleted, so callers filtering on this skip it.
        if (jScreen == null)
            return true;

        // No "deleteLog" means not deleted. A log with no "isDeleted" value also gives false
        // through optBoolean.
        JSONObject jDeleteLog = jScreen.optJSONObject("deleteLog");
        if (jDeleteLog == null)
            return false;
        return jDeleteLog.optBoolean("isDeleted");

    }

    /**
     * 在影厅座位布局中按座位id查找座位
     */
    public static JSONObject getSeat(String roomId, String seatId)throws  Exception{
        JSONObject jSeatLayout = IsoneMovieEngine.cinemaRoomService.getRoomSeatLayout(roomId);
        if (null == jSeatLayout) {
            return null;
        }
        JSONArray seatList = jSeatLayout.optJSONArray("seatList");
        if (null == seatList || seatList.length() == 0) {
            return null;
        }
        // A linear scan returns the first seat whose "id" equals seatId. Non-object entries and
        // seats with a blank id are skipped. The method returns null when there is no match, and
        // also when the layout or its seatList is missing or empty.
        for (int i = 0; i < seatList.length(); i++) {
            JSONObject jSeat = seatList.optJSONObject(i);
            if (null != jSeat) {
                String id = jSeat.optString("id");
                if (StringUtils.isBlank(id)) {
                    continue;
                }
                if (seatId.equals(id)) {
                    return jSeat;
                }
            }
        }
        return null;
    }
}
