/*
 * Wraps MerchantSearch.getMerchants with paging defaults (page 1, limit 10) and returns a result
 * holding recordList, pageCount, curPage and totalCount.
 */
package net.taltevan.isone.modules.merchant;

import net.taltevan.isone.open.merchant.MerchantSearch;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商户搜索utils
 */
public class MerchantSearchUtil {


    public static JSONObject getMerchants(JSONObject jSearchArgs) throws Exception {
        JSONObject jResult = new JSONObject();
        int page = jSearchArgs.optInt("page");
        int limit = jSearchArgs.optInt("limit");
        if (page == 0) {
            page = 1;
        }
        if (limit == 0) {
            limit = 10;
        }
        // page_size is filled in only when blank, so a caller-given page_size is kept even if it
        // differs from the limit used for pageCount.
        if(StringUtils.isBlank(jSearchArgs.optString("page_size"))){
            jSearchArgs.put("page_size",limit);
        }
        int totalCount = 0;
        JSONArray recordList = new JSONArray();

        //使用搜索引擎
        JSONObject jSearchResult = MerchantSearch.getMerchants(jSearchArgs);
        // Any code other than "0" leaves an empty list and a total of 0.
        if(jSearchResult.optString("code").equals("0")){
            recordList = jSearchResult.optJSONArray("merchants");
            totalCount = jSearchResult.optInt("total");
        }
        // Ceiling division: a total of 25 with a limit of 10 gives (25+9)/10 = 3, and a total of 0
        // gives 0.
        int pageCount = (totalCount + limit-1)/limit;

        jResult.put("recordList", recordList);
        jResult.put("pageCount", pageCount);
        jResult.put("curPage", page);
        jResult.put("totalCount", jSearchResult.optLong("total"));
        return jResult;
    }



}
