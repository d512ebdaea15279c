/*
 * Reads arrange fields by fixed key, much like ArrangeInfoUtil. The play date, however, comes from
 * key date as epoch milliseconds with 0 for a null object, and the time comes from key time. Text
 * getters return "" for a null object or a missing key.
 */
package net.taltevan.isone.modules.movie.tools;

import net.taltevan.isone.commons.DateUtil;

import org.json.JSONObject;

public class ArrangeValueUtil {

	public static String getMerchantId(JSONObject jArrange) throws Exception {
		if (jArrange == null) {
			return "";
		}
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
	
	public static long getPlayDate(JSONObject jArrange) throws Exception {
		if (jArrange == null) {
			return 0;
		}
		return jArrange.optLong("date");
	}

    public static String geFormatPlayDate(JSONObject jArrange) throws Exception {
        long date = getPlayDate(jArrange);
        // A date of 0, whether missing or null, and any negative value give "" rather than a
        // formatted epoch start. Positive values go to DateUtil.getShortDate.
        if (date>0) {
            return DateUtil.getShortDate(date);
        } else return "";
    }

	
	
	public static String gePlayTime(JSONObject jArrange) throws Exception {
		if (jArrange == null) {
			return "";
		}
		// Returned as stored, which may be "HH:mm" or an epoch-millisecond string, without the
		// conversion ArrangeUtil applies to values lacking a colon.
		return jArrange.optString("time");
	}
	
	
	
	
}
