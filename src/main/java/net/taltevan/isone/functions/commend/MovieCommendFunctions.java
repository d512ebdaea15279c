/*
 * Builds display records for the movies recommended in one merchant column. A ranked id list for
 * the column is fetched, its first entries are loaded as movie JSON, and each movie is flattened
 * into a new object holding its text fields, its position in the column, its publish and certify
 * states, a comma-joined list of its column names and, when it has a logo file, a sized logo URL.
 * Any exception is printed, and the records built before it are returned.
 */
package net.taltevan.isone.functions.commend;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.movie.tools.MovieUtil;
import net.taltevan.isone.modules.movie.tools.MovieValueUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MovieCommendFunctions {
	public static List<JSONObject> getMovieCommendList(String merchantId, String columnId,
													   String logoSize,
													   int number
	) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			ISortList iSortList = IsoneMovieEngine.merchantMovieService.getCommendList(merchantId, columnId);
			List<SortListObject> sList = iSortList.getRange(0, number);
			List<String> ids = Util.getIds(sList);
			if (null != ids && ids.size() > 0) {
				List<JSONObject> movieList = IsoneMovieEngine.merchantMovieService.getListDataByIds(ids, false);
				// Fallback image path handed to the file service for when the logo cannot be
				// resolved at the requested size.
				String defaultPath = "../upload/nopic_60.gif";
				for (JSONObject jCommend : movieList) {
					// Null entries in the loaded list are skipped, so fewer records than ids can
					// come back.
					if (jCommend == null) {
						continue;
					}
					String movieId = MovieValueUtil.getId(jCommend);
					String logoFileId = MovieValueUtil.getLogoFileId(jCommend);
					// optInt yields 0 when "hot" is absent, so such a movie gets "0" as its hot
					// value.
					int hot = jCommend.optInt("hot");
					JSONObject jObj = new JSONObject();
					jObj.put("id", movieId);
					jObj.put("language", jCommend.optString("language"));
					jObj.put("name_cn", jCommend.optString("name_cn"));
					jObj.put("director", jCommend.optString("director"));
					jObj.put("movieType", jCommend.optString("movieType"));
					jObj.put("region", jCommend.optString("region"));
					jObj.put("stars", jCommend.optString("stars"));
					jObj.put("content", jCommend.optString("content"));
					jObj.put("hot", String.valueOf(hot));
					jObj.put("pos", String.valueOf(
							IsoneMovieEngine.merchantMovieService.getPos(movieId, columnId, merchantId)
					));
					String publishState = MovieUtil.getPublishState(jCommend);
					jObj.put("publishState", publishState);
					String certifyState = MovieUtil.getCertifyState(jCommend);
					jObj.put("certifyState", certifyState);
					// The movie's other columns come from a second sorted list, and each id is
					// resolved to its column name.
					ISortList multiTypes = IsoneModulesEngine.movieService.getMultiColumnList(movieId);
					List<SortListObject> typeList = multiTypes.getRange(0, -1);
					// Names are joined with a trailing comma, e.g. "Action,Comedy,", and the value
					// stays empty when no column resolves.
					String types = "";
					for (SortListObject sObj : typeList) {
						JSONObject typeColumn = IsoneBaseEngine.columnService.getColumn(sObj.getObjid());
						if (typeColumn == null) {
							continue;
						} else {
							String name = typeColumn.optString("name");
							types += name + ",";
						}
					}
					// The default size is written back into the parameter, so it also holds for
					// every later movie in the loop.
					if (StringUtils.isBlank(logoSize)) {
						logoSize = "100X100";
					}
					// Without a logo file id, no "logo" key is put at all, rather than the default
					// path.
					if (StringUtils.isNotBlank(logoFileId)) {
						String logoUrl = IsoneBaseEngine.fileService.getRelatedUrl(logoFileId, logoSize, defaultPath);
						jObj.put("logo", logoUrl);
					}
					jObj.put("types", types);
					result.add(jObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
