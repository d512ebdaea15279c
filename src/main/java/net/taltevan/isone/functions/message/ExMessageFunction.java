/*
 * Builds paged enquiry listings for a product or for the user who posted them. Both methods put a
 * filter, certified state "1", paging strings and the enquiry type into a JSON argument object.
 * They pass it to MessageSearchUtil.getProductEnquiry and copy its totalCount, pageCount and
 * recordList into a map under pageCount, rowCount and lists.
 */
package net.taltevan.isone.functions.message;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.message.MessageSearchUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless; the two methods differ only in which filter key they set and whether a product id is
 * passed directly.
 */
public class ExMessageFunction {
    /**
     * 获取该产品的咨询信息
     *
     * @param productId 产品Id
     * @param enquiryType 留言类别
     * @param page        page
     * @param limit       number
     * @return 该产品的留言及回复
     * @throws Exception
     */
    public static ConcurrentHashMapExt getProductEnquiries(String productId, String enquiryType,
                                                           String page, String limit) throws Exception {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();

        JSONObject jSearchArgs = new JSONObject();
        jSearchArgs.put("productId", productId);
        // Only certified enquiries ("1") are requested.
        jSearchArgs.put("certifyState", "1");//1: certified
        jSearchArgs.put("page", page);
        jSearchArgs.put("limit", limit);
        jSearchArgs.put("enquiryType", enquiryType);

        JSONObject jResult = MessageSearchUtil.getProductEnquiry(productId,enquiryType,jSearchArgs);
        // optInt yields 0 when a key is missing, so such a result reports zero rows and pages.
        int totalCount = jResult.optInt("totalCount");
        int pageCount = jResult.optInt("pageCount");
        JSONArray recordList = jResult.optJSONArray("recordList");

        model.put("pageCount", pageCount);
        model.put("rowCount", totalCount);
        model.put("lists", Util.toJSONObjectList(recordList));
        return model;
    }
    /**
     * 获取该用户的产品咨询信息
     *
     * @param fromObjId 发布留言的用户
     * @param enquiryType 留言类别
     * @param page        page
     * @param limit       number
     * @return 该用户的留言及回复
     * @throws Exception
     */
    public static ConcurrentHashMapExt getUserProductEnquiries(String fromObjId, String enquiryType,
                                                           String page, String limit) throws Exception {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();

        JSONObject jSearchArgs = new JSONObject();
        jSearchArgs.put("fromObjId", fromObjId);
        jSearchArgs.put("certifyState", "1");//1: certified
        jSearchArgs.put("page", page);
        jSearchArgs.put("limit", limit);
        jSearchArgs.put("enquiryType", enquiryType);

        // Null is passed instead of a product id, so the user filter travels only in jSearchArgs
        // under fromObjId.
        JSONObject jResult = MessageSearchUtil.getProductEnquiry(null,enquiryType,jSearchArgs);
        int totalCount = jResult.optInt("totalCount");
        int pageCount = jResult.optInt("pageCount");
        JSONArray recordList = jResult.optJSONArray("recordList");

        model.put("pageCount", pageCount);
        model.put("rowCount", totalCount);
        model.put("lists", Util.toJSONObjectList(recordList));
        return model;
    }

}
