/*
 * Looks up movie ticket rules in the full-text index and turns them into a paged JSON result.
 * searchMovieRule builds MovieRuleSearchArgs from the request fields and gets an ordered page of
 * rule ids from IsoneFulltextSearchEngine. It then loads the full rules through
 * IsoneModulesEngine.movieRuleService and copies selected fields into recordList, alongside the
 * paging totals. getMovieRuleList keeps only recordList, which is what MovieRuleExecutorUtil uses.
 */
package net.taltevan.isone.modules.movie.rule;

import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.movie.rule.lucene.MovieRuleSearchArgs;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MovieRuleSearchUtil {

    public static JSONObject searchMovieRule(String merchantId, JSONObject jSearchArgs) throws Exception {
        JSONObject jResult = new JSONObject();

        String cinemaId = jSearchArgs.optString("cinemaId");
        String movieId = jSearchArgs.optString("movieId");
        String isEnable = jSearchArgs.optString("isEnable");

        String keyword = jSearchArgs.optString("keyword");

        // optInt yields 0 when page or limit is missing or not a number, so those fall back to
        // page 1 and 10 rows.
        int page = jSearchArgs.optInt("page");
        int limit = jSearchArgs.optInt("limit");
        if (page == 0) {
            page = 1;
        }
        if (limit == 0) {
            limit = 10;
        }
        // Zero-based row offset of the page; for example, page 3 with limit 10 starts at row 20.
        int start = (page - 1) * limit;

        //查询电影票务规则的参数
        MovieRuleSearchArgs searchArgs = new MovieRuleSearchArgs();
        // merchantId must not be null, since equals is called on it; for head_merchant no merchant
        // filter is set, so the search spans all merchants.
        if (!merchantId.equals("head_merchant")) {
            //集团账号merchantId不作为查询参数传入SearchServices
            searchArgs.setMerchantId(merchantId);
        }
        // Blank filters are left unset so they do not narrow the search.
        if (StringUtils.isNotBlank(cinemaId)) {
            searchArgs.setCinemaId(cinemaId);
        }
        if (StringUtils.isNotBlank(movieId)) {
            searchArgs.setMovieId(movieId);
        }
        if (StringUtils.isNotBlank(isEnable)) {
            searchArgs.setEnableState(isEnable);
        }
        if (StringUtils.isNotBlank(keyword)) {
            searchArgs.setKeyword(keyword);
        }
        //默认按照创建时间降序排列
        SortField[] sortFields = {new SortField("createTime", SortField.Type.STRING, true)};
        searchArgs.setSortFields(sortFields);

        searchArgs.setFromPath(start);
        searchArgs.setFetchCount(limit);
        //查询电影票务规则记录列表
        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

        List<String> ids = results.getLists();
        int totalCount = results.getTotal();
        // Ceiling division: 25 hits at limit 10 give 3 pages, and 0 hits give 0 pages.
        int pageCount = (totalCount + limit - 1) / limit;

        JSONArray recordList = new JSONArray();

        // The isDeleted check below drops deleted rules again, so recordList can hold fewer
        // entries than ids. totalCount and pageCount still come from the search total, not from
        // recordList's size.
        List<JSONObject> listData = IsoneModulesEngine.movieRuleService.getListDataByIds(ids, false);

        for (int i = 0, length = listData.size(); i < length; i++) {
            JSONObject jMovieRule = listData.get(i);

            if( !jMovieRule.optBoolean("isDeleted")) {
                JSONObject record = new JSONObject();
                record.put("id", jMovieRule.optString("id"));
                record.put("merchantId", jMovieRule.optString("merchantId"));
                record.put("ruleName", jMovieRule.optString("ruleName"));
                record.put("isEnable", jMovieRule.optString("isEnable"));
                record.put("cinemaIds", jMovieRule.optString("cinemaIds"));
                record.put("movieIds", jMovieRule.optString("movieIds"));
                record.put("specialPrice", jMovieRule.optString("specialPrice"));
                // Every field is copied with optString, so the time bounds become strings and
                // missing fields become empty strings; MovieRuleExecutorUtil reads the bounds back
                // with optLong.
                record.put("beginDateTime", jMovieRule.optString("beginDateTime"));
                record.put("endDateTime", jMovieRule.optString("endDateTime"));

                recordList.put(record);
            }

        }
        jResult.put("recordList", recordList);
        jResult.put("pageCount", pageCount);
        jResult.put("curPage", page);
        jResult.put("totalCount", totalCount);

        return jResult;
    }

    /**
     * 获取电影票务
     * @param merchantId
     * @param jSearchArgs
     * @return
     * @throws Exception
     */
    public static JSONArray getMovieRuleList(String merchantId, JSONObject jSearchArgs) throws Exception {
        JSONObject jSearchResult = searchMovieRule(merchantId, jSearchArgs);

        // The paging fields are discarded, so a caller sees at most one page of rules.
        return jSearchResult.optJSONArray("recordList");
    }
}
