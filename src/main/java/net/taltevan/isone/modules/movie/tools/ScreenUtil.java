/*
 * Screen record helpers: a deletion check that matches MovieUtil.isDelete, and a lookup of one
 * seat in a screen's stored seat layout.
 */
package net.taltevan.isone.modules.movie.tools;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenUtil {
    /**
     * A null screen counts as deleted; a missing deleteLog means not deleted.
     */
    public static boolean isDelete(JSONObject jScreen) {
        if(jScreen == null){
            return true;
        }
        JSONObject jDeleteLog = jScreen.optJSONObject("deleteLog");
        if(jDeleteLog == null){
            return false;
        }
        return jDeleteLog.optBoolean("isDeleted");
    }
    /**
     * Scans the layout's seatList in order and returns the first entry whose id equals seatId. A
     * missing layout, an empty list or no match returns null, and entries that are not objects or
     * have no id are skipped.
     */
    public static JSONObject  getSeat(String screenId,String seatId)throws Exception{
        JSONObject jSeatLayout = IsoneModulesEngine.movieScreenService.getScreenSeatLayout(screenId);
        if(jSeatLayout == null){
            return null;
        }
        JSONArray seatList = jSeatLayout.optJSONArray("seatList");
        if(seatList== null    ||    seatList.length() == 0){
            return null;
        }
        for(int i = 0 ;    i < seatList.length();   i++){
            JSONObject jSeat = seatList.optJSONObject(i);
            if (jSeat == null) {
                continue;
            }
            String id = jSeat.optString("id");
            if(StringUtils.isBlank(id)){
                continue;
            }
            if(seatId.equals(id)){
                return jSeat;
            }
        }
        return null;
    }
}
