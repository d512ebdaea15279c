/*
 * Reads arrange request fields from a JSON object by fixed key. Every getter returns an empty
 * string for a null object, and org.json's optString also gives an empty string for a missing key.
 * Because of this, callers such as ArrangeAddHelper test results with isBlank rather than for
 * null.
 */
package net.taltevan.isone.modules.movie.tools;

import org.json.JSONObject;

/**
 * 排期信息读取工具
 */
public class ArrangeInfoUtil {

    public static String getMerchantId(JSONObject jArrange) throws Exception {
        if (jArrange == null) {
            return "";
        }
        // optString returns a non-string value, such as a number, in its string form.
        return jArrange.optString("merchantId");
    }

    public static String getId(JSONObject jArrange) throws Exception {
        if (jArrange == null) {
            return "";
        }
        return jArrange.optString("id");
    }

	public static String getArrangeCode(JSONObject jArrange) throws Exception {
		if (jArrange == null) {
			return "";
		}
		return jArrange.optString("arrangeCode");
	}
	
	public static String getRoomId(JSONObject jArrange) throws Exception {
		if (jArrange == null) {
			return "";
		}
		return jArrange.optString("roomId");
	}
	
	
	public static String getMovieId(JSONObject jArrange) throws Exception {
		if (jArrange == null) {
			return "";
		}
		return jArrange.optString("movieId");
	}
	
	public static String getCinemaId(JSONObject jArrange) throws Exception {
		if (jArrange == null) {
			return "";
		}
		return jArrange.optString("cinemaId");
	}
	
	/**
	 * Reads key playDate as a string, whereas ArrangeValueUtil reads the play date from key date
	 * as a long.
	 */
	public static String getPlayDate(JSONObject jArrange) throws Exception {
		if (jArrange == null) {
			return "";
		}
		return jArrange.optString("playDate");
	}
	
	public static String getPlayTime(JSONObject jArrange) throws Exception {
		if (jArrange == null) {
			return "";
		}
		return jArrange.optString("playTime");
	}
	
	
	
	
}
