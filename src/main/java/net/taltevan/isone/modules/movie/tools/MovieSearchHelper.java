/*
 * Runs a search for published movies for one merchant, or for all merchants when the id is blank
 * or head_merchant, and returns one page of results as JSON. The paging values from the arguments
 * become an offset and a count for the full-text search. The matching ids are then loaded as movie
 * records and deleted ones are dropped. Each remaining movie is flattened into a record in
 * recordList.
 */
package net.taltevan.isone.modules.movie.tools;

import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.movie.movie.MovieSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MovieSearchHelper {

	/**
	 * {
	 * 	recordList : [] ,
	 * 	pageCount : xxx ,
	 * 	curPage : xxx ,
	 *  totalCount : xxx
	 * }
	 * @param jSearchArgs
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getMovieList(String merchantId, JSONObject jSearchArgs) throws Exception {
		JSONObject jResult = new JSONObject();
		String keyword = jSearchArgs.optString("keyword"); //搜索关键字
		int page = jSearchArgs.optInt("page");
		int limit = jSearchArgs.optInt("limit");
		// A page or limit of 0, which is also what optInt gives for a missing key, falls back to
		// page 1 and 10 per page.
		if (page == 0) {
			page = 1;
		}
		if (limit == 0) {
			limit = 10;
		}
		// Zero-based offset: page 3 with limit 10 starts at 20.
		int start = (page - 1) * limit;

		MovieSearchArgs searchArgs = new MovieSearchArgs();

		if (StringUtils.isNotBlank(merchantId) && !merchantId.equals("head_merchant")) {
			searchArgs.setMerchantId(merchantId);
		}
		if (StringUtils.isNotBlank(keyword)) {
			searchArgs.setKeyword(keyword);
		}
		searchArgs.setPublishState("1"); // 是否已发布

		// 设置排序
		String posKey = merchantId + "_PosOrder";
		SortField sortFields[] = new SortField[2];
		sortFields[0] = new SortField(posKey, SortField.Type.LONG, false);
		sortFields[1] = new SortField("createTime", SortField.Type.STRING, true);
		searchArgs.setSortFields(sortFields);

		searchArgs.setFromPath(start);
		searchArgs.setFetchCount(limit);

		// 执行搜索服务
		SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		List<String> ids = results.getLists();
		int totalCount = results.getTotal();
		// Ceiling division: 25 hits with limit 10 gives (25 + 9) / 10 = 3 pages.
		int pageCount = (totalCount + limit - 1) / limit;

		JSONArray recordList = new JSONArray();
        List<JSONObject> listData = IsoneModulesEngine.movieService.getListDataByIds(ids, false);
        int length = listData.size();
        for (int i = 0; i < length; i++) {
			JSONObject jMovie = listData.get(i);
			// Deleted movies are filtered out after the search, so a page may hold fewer than
			// limit records while totalCount and pageCount still count them.
			if (MovieUtil.isDelete(jMovie)) {
				continue;
			}
			// 拼接数据
			String types = MovieValueUtil.getMovieTypes(jMovie, "/");
			JSONObject record = new JSONObject();
			record.put("id", MovieValueUtil.getId(jMovie));
			record.put("name_cn", MovieValueUtil.getName_cn(jMovie));
			record.put("name_en", MovieValueUtil.getName_hk(jMovie));
			record.put("name_other", MovieValueUtil.getName_other(jMovie));
			record.put("director", MovieValueUtil.getDirector(jMovie));
			record.put("stars", MovieValueUtil.getStars(jMovie));
			record.put("language", MovieValueUtil.getLanguage(jMovie));
			record.put("highlight", MovieValueUtil.getHighlight(jMovie));
			record.put("movieSize", MovieValueUtil.getMovieSize(jMovie));
			record.put("region", MovieValueUtil.getRegion(jMovie));
			record.put("showDate", MovieValueUtil.getShowDate(jMovie));
			record.put("hot", MovieValueUtil.getHot(jMovie));
			record.put("content", MovieValueUtil.getContent(jMovie));
            record.put("logoFileId", MovieValueUtil.getLogoFileId(jMovie));
			record.put("types", types);
			recordList.put(record);
        }

		jResult.put("recordList", recordList);
		jResult.put("pageCount", pageCount);
		jResult.put("curPage", page);
		jResult.put("totalCount", totalCount);

		return jResult;
	}
}
