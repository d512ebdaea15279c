/*
 * Runs a full-text search for info records and returns one page of loaded records. searchInfo
 * copies the non-blank criteria from a JSON request into InfoSearchArgs and sets paging and a
 * three-level sort. It then queries the search engine for matching ids and loads the records for
 * those ids through the info service. setMerchantId is a separate helper for choosing the merchant
 * filter.
 */
package net.taltevan.isone.modules.info;

import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.info.InfoSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class InfoSearchUtil {


    /**
     * merchantId must not be null, since equals is called on it. For "head_merchant" the filter is
     * set only when targetMerchantId is not blank, otherwise it is left unset. Every other id,
     * with or without the "og_" prefix, sets its own merchantId.
     */
    public static void setMerchantId(InfoSearchArgs searchArgs, String merchantId, String targetMerchantId) throws Exception {
        if(merchantId.equals("head_merchant")) {

            if( StringUtils.isNotBlank(targetMerchantId)) {

                searchArgs.setMerchantId(targetMerchantId);
            }
        } else if(merchantId.startsWith("og_")) {
            searchArgs.setMerchantId(merchantId);
        } else {
            searchArgs.setMerchantId(merchantId);
        }

    }

    /**
     * Returns null for a null request, otherwise a JSONObject with "total" and "recordList".
     */
    public static JSONObject searchInfo(JSONObject jSearchArgs, String start, String limit) throws Exception {

        if (jSearchArgs == null) {
            return null;
        }

        // optString yields "" for absent keys, so each missing criterion is blank and skipped by
        // the checks below.
        String merchantId = jSearchArgs.optString("merchantId");
        String columnId = jSearchArgs.optString("columnId");
        String path = jSearchArgs.optString("path");
        String title = jSearchArgs.optString("title");
        String beginCreateTime = jSearchArgs.optString("beginCreateTime");
        String endCreateTime = jSearchArgs.optString("endCreateTime");
        String beginLastModifyTime = jSearchArgs.optString("beginLastModifyTime");
        String endLastModifyTime = jSearchArgs.optString("endLastModifyTime");
        String certifyState = jSearchArgs.optString("certifyState");
        String publishState = jSearchArgs.optString("publishState");

        InfoSearchArgs searchArgs = new InfoSearchArgs();
        if (StringUtils.isNotBlank(merchantId)) {
            searchArgs.setMerchantId(merchantId);
        }
        if (StringUtils.isNotBlank(columnId)) {
            searchArgs.setColumnId(columnId);
        }
        if(StringUtils.isNotBlank(path)) {
            searchArgs.setPath(path);
        }
        if (StringUtils.isNotBlank(title)) {
            searchArgs.setTitle(title);
        }
        if (StringUtils.isNotBlank(certifyState)){
            searchArgs.setCertifyState(certifyState);
        }
        // The value "all" means no publish-state filter is set.
        if (StringUtils.isNotBlank(publishState) && !StringUtils.equals(publishState, "all")) {
            searchArgs.setPublishState(publishState);
        }
        // Time bounds are converted to long values by DateUtil.getLongTime before they are set.
        if (StringUtils.isNotBlank(beginCreateTime)) {
            searchArgs.setCreateBeginTime(DateUtil.getLongTime(beginCreateTime));
        }
        if (StringUtils.isNotBlank(endCreateTime)) {
            searchArgs.setCreateEndTime(DateUtil.getLongTime(endCreateTime));
        }
        if (StringUtils.isNotBlank(beginLastModifyTime)) {
            searchArgs.setModifyBeginTime(DateUtil.getLongTime(beginLastModifyTime));
        }
        if (StringUtils.isNotBlank(endLastModifyTime)) {
            searchArgs.setModifyEndTime(DateUtil.getLongTime(endLastModifyTime));
        }

        // Paging falls back to start 0 and limit 10 when a value fails Util.isNumb. For example,
        // start "20" with limit "abc" fetches 10 hits from offset 20.
        int iStart = 0;
        int iLimit = 10;
        if(Util.isNumb(start)){
            iStart = Integer.valueOf(start);
        }
        if(Util.isNumb(limit)) {
            iLimit = Integer.valueOf(limit);
        }

        searchArgs.setFetchCount(iLimit);
        searchArgs.setFromPath(iStart);

        // Hits are ordered by publish state, then by a position key derived from merchant and
        // column, then by lastModifyTime compared as a string, each with its flag set true.
        SortField[] sortFields = new SortField[3];
        String orderKey = InfoUtil.getSortPosKey(merchantId,columnId);
        sortFields[0] = new SortField("publishState", SortField.Type.LONG, true);
        sortFields[1] = new SortField(orderKey, SortField.Type.LONG, true);
        sortFields[2] = new SortField("lastModifyTime", SortField.Type.STRING_VAL, true);

        searchArgs.setSortFields(sortFields);

        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

        List<String> ids   = searchResults.getLists();
        // total is the full match count reported by the search, which can exceed the number of ids
        // in this page.
        int rowCount = searchResults.getTotal();

        // Records are loaded with checkout false.
        List<JSONObject> infoList = IsoneModulesEngine.infoService.getListDataByIds(ids,false);

        JSONObject  jResult = new JSONObject();
        jResult.put("total",rowCount);
        jResult.put("recordList", infoList);

        return jResult;
    }

}
