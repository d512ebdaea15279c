/*
 * Returns one page of published cinemas. It reads the page number, page size and keyword from the
 * request, then asks the full-text search service for one page of ids plus a total count. It loads
 * the cinema records for those ids, drops deleted ones, and copies a fixed set of fields into each
 * output record. The result carries recordList, pageCount, curPage and totalCount.
 */
package net.taltevan.isone.modules.movie.tools;

import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.movie.cinema.CinemaSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CinemaSearchHelper {
    public static JSONObject getCinemaList(String merchantId, JSONObject jSearchArgs) throws Exception {
        JSONObject jResult = new JSONObject();
        //分页搜索
        int page = jSearchArgs.optInt("page");
        int limit = jSearchArgs.optInt("limit");
        if (page == 0) {
            page = 1;
        }
        if (limit == 0) {
            limit = 10;
        }
        // The offset is zero-based. For example, page 3 with limit 10 gives start 20, so results
        // 21 to 30 are fetched.
        int start = (page - 1) * limit;
        CinemaSearchArgs searchArgs = new CinemaSearchArgs();
        // The merchant "head_merchant" sets no merchant filter, so it searches across all
        // merchants; any other id limits the search to its own cinemas.
        if (!merchantId.equals("head_merchant")) {
            searchArgs.setMerchantId(merchantId);
        }
        // Only cinemas whose publish state is "1" are searched.
        searchArgs.setPublishState("1");
        String keyword = jSearchArgs.optString("keyword");
        if (StringUtils.isNotBlank(keyword)) {
            searchArgs.setKeyword(keyword);
        }

        // The primary sort key is built per merchant. For example, merchant "m1" sorts on the long
        // field "m1_PosOrder" first and on "createTime" as a string second, with the two boolean
        // flags set opposite ways.
        String posKey = merchantId + "_PosOrder";
        SortField[] sortFields = new SortField[2];
        sortFields[0] = new SortField(posKey, SortField.Type.LONG, false);
        sortFields[1] = new SortField("createTime", SortField.Type.STRING, true);
        searchArgs.setSortFields(sortFields);

        searchArgs.setFromPath(start);
        searchArgs.setFetchCount(limit);
        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ids = results.getLists();
        int totalCount = results.getTotal();
        // This is ceiling division. For example, total 25 with limit 10 gives (25+9)/10 = 3 pages,
        // and total 0 gives 0 pages.
        int pageCount = (totalCount + limit - 1) / limit;
        JSONArray recordList = new JSONArray();
        List<JSONObject> listData = IsoneModulesEngine.cinemaService.getListDataByIds(ids, false);
        int length = listData.size();
        for (int i = 0; i < length; i++) {
            JSONObject jCinema = listData.get(i);
            // Deleted records are filtered out after the search has counted them, so recordList
            // can hold fewer than limit entries while totalCount and pageCount still include them.
            if (!CinemaUtil.isDelete(jCinema)) {
                JSONObject record = new JSONObject();
                record.put("id", CinemaValueUtil.getId(jCinema));
                record.put("merchantId", CinemaValueUtil.getMerchantId(jCinema));
                record.put("cinemaCode", CinemaValueUtil.getCinemaCode(jCinema));
                record.put("name", CinemaValueUtil.getName(jCinema));
                record.put("name_en", CinemaValueUtil.getName_en(jCinema));
                record.put("regionId", CinemaValueUtil.getRegionId(jCinema));
                record.put("areaId", CinemaValueUtil.getAreaId(jCinema));
                record.put("contactPhone", CinemaValueUtil.getContactPhone(jCinema));
                record.put("address", CinemaValueUtil.getAddress(jCinema));
                record.put("openTime", CinemaValueUtil.getOpenTime(jCinema));
                record.put("pointX", CinemaValueUtil.getPointX(jCinema));
                record.put("pointY", CinemaValueUtil.getPointY(jCinema));
                record.put("bpointX", CinemaValueUtil.getBPointX(jCinema));
                record.put("bpointY", CinemaValueUtil.getBPointY(jCinema));
                record.put("generalMark", CinemaValueUtil.getGeneralMark(jCinema));
                record.put("feature", CinemaValueUtil.getFeature(jCinema));
                record.put("transport", CinemaValueUtil.getTransport(jCinema));
                record.put("lineName", CinemaValueUtil.getLineName(jCinema));
                record.put("stationName", CinemaValueUtil.getStationName(jCinema));
                record.put("exitNumber", CinemaValueUtil.getExitNumber(jCinema));
                record.put("content", CinemaValueUtil.getContent(jCinema));
                record.put("logoFileId", CinemaValueUtil.getLogoFileId(jCinema));
                recordList.put(record);
            }
        }

        jResult.put("recordList", recordList);
        jResult.put("pageCount", pageCount);
        // curPage reports the page after defaulting, so a request with no page gets 1.
        jResult.put("curPage", page);
        jResult.put("totalCount", totalCount);
        return jResult;
    }
}
