package net.taltevan.isone.modules.message;

import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.message.bean.MessageType;
import net.taltevan.isone.modules.message.lucene.MessageSearchArgs;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageSearchUtil {

    /**
     * One page of product enquiries, newest first: those about the product when productId is
     * given, of the enquiry type (a MessageSubType name) when it is not blank, and matching
     * fromObjId and certifyState of the search args when they are set. page and limit default to
     * 1 and 10. The result holds recordList (the messages), pageCount, curPage and totalCount.
     */
    public static JSONObject getProductEnquiry(String productId, String enquiryType, JSONObject jSearchArgs) throws Exception {
        int page = jSearchArgs.optInt("page");
        int limit = jSearchArgs.optInt("limit");
        if (page <= 0) {
            page = 1;
        }
        if (limit <= 0) {
            limit = 10;
        }

        MessageSearchArgs searchArgs = new MessageSearchArgs();
        searchArgs.setMessageType(MessageType.productEnquiry.name());
        if (StringUtils.isNotBlank(enquiryType)) {
            searchArgs.setMessageSubType(enquiryType);
        }
        if (StringUtils.isNotBlank(productId)) {
            searchArgs.setTargetObjId(productId);
        }
        String fromObjId = jSearchArgs.optString("fromObjId");
        if (StringUtils.isNotBlank(fromObjId)) {
            searchArgs.setFromObjId(fromObjId);
        }
        String certifyState = jSearchArgs.optString("certifyState");
        if (StringUtils.isNotBlank(certifyState)) {
            searchArgs.setCertifyState(certifyState);
        }
        searchArgs.setSortFields(new SortField[]{new SortField("createTime", SortField.Type.STRING, true)});
        searchArgs.setFromPath((page - 1) * limit);
        searchArgs.setFetchCount(limit);

        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ids = results.getLists();
        int totalCount = results.getTotal();

        JSONArray recordList = new JSONArray();
        for (JSONObject jMessage : IsoneModulesEngine.exMessageService.getListDataByIds(ids, false)) {
            if (jMessage != null) {
                recordList.put(jMessage);
            }
        }

        JSONObject jResult = new JSONObject();
        jResult.put("recordList", recordList);
        jResult.put("pageCount", (totalCount + limit - 1) / limit);
        jResult.put("curPage", page);
        jResult.put("totalCount", totalCount);
        return jResult;
    }
}
