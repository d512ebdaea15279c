/*
 * Helpers for merchant-movie records: a deletion check, and a lookup that turns merchant-movie ids
 * into their underlying movie ids.
 */
package net.taltevan.isone.modules.movie.tools;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneMovieEngine;

import org.json.JSONObject;

public class MerchantMovieUtil {

	/**
	 * A null record counts as deleted; otherwise the deleteLog.isDeleted flag decides, and a
	 * missing deleteLog means not deleted.
	 */
	public static boolean isDelete(JSONObject jMovie) throws Exception {
		if (jMovie == null) {
			return true;
		} else {
			JSONObject jDeleteLog = jMovie.optJSONObject("deleteLog");
			if (jDeleteLog == null) {
				return false;
			}
			return jDeleteLog.optBoolean("isDeleted");
		}
	}

	/**
	 * 返回商家电影的电影id
	 * 
	 * @param merchantMovieIds
	 * @return
	 * @throws Exception
	 */
	public static List<String> getMovieIds(List<String> merchantMovieIds)
			throws Exception {
		List<String> result = new ArrayList<String>();
		// Ids with no record or an empty movieId are skipped; the rest keep their input order, and
		// duplicates are kept.
		for (String mMovieId : merchantMovieIds) {
			JSONObject jMMovie = IsoneMovieEngine.merchantMovieService
					.getMMovie(mMovieId);
			if (jMMovie == null) {
				continue;
			}
			String movieId = MerchantMovieValueUtil.getMovieId(jMMovie);
			if (movieId.equals("")) {
				continue;
			}
			result.add(movieId);
		}

		return result;
	}

}
