/*
 * Null-safe string accessors for merchant-movie JSON records. Each returns an empty string for a
 * null record, and optString gives an empty string for an absent key, so callers never receive
 * null.
 */
package net.taltevan.isone.modules.movie.tools;

import org.json.JSONObject;

public class MerchantMovieValueUtil {
	public static String getColumnId(JSONObject jMMovie) throws Exception {
		if (jMMovie == null) {
			return "";
		}
		return jMMovie.optString("columnId");
	}

	public static String getMerchantId(JSONObject jMMovie) throws Exception {
		if (jMMovie == null) {
			return "";
		}
		return jMMovie.optString("merchantId");
	}

	public static String getMovieCode(JSONObject jMMovie) throws Exception {
		if (jMMovie == null) {
			return "";
		}
		return jMMovie.optString("movieCode");
	}

	public static String getPublishState(JSONObject jMMovie) throws Exception {
		if (jMMovie == null) {
			return "";
		}
		return jMMovie.optString("publishState");
	}

	public static String getId(JSONObject jMMovie) throws Exception {
		if (jMMovie == null) {
			return "";
		}
		return jMMovie.optString("id");
	}

	/**
	 * MerchantMovieUtil.getMovieIds relies on the empty-string result here to skip records that
	 * have no movie.
	 */
	public static String getMovieId(JSONObject jMMovie) throws Exception {
		if (jMMovie == null) {
			return "";
		}
		return jMMovie.optString("movieId");
	}

}
