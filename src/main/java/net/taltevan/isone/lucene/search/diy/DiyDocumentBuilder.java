/*
 * Turns a collection of ids into JSON index documents for the DIY search type. getDoc walks the
 * ids in order and calls getDocument for each. getDocument fetches the record through
 * IsoneModulesEngine.diyService and copies selected fields into a new JSONObject under the
 * DiySearchFields names. Ids with no record are left out of the list. getKeys returns the same id
 * collection, so the keys can include ids that produced no document.
 */
package net.taltevan.isone.lucene.search.diy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONObject;

public class DiyDocumentBuilder implements DocumentBuilder {
    @Override
    public SearchType getSearchType() {
        return SearchTypes.DIY;
    }

    @Override
    public String getSearchTypeString() {
        // Derived from getSearchType, so the string always follows whatever SearchTypes.DIY
        // prints.
        return getSearchType().toString();
    }

    /**
     * Ids given at construction, held by reference; getDoc iterates them and getKeys returns them
     * unchanged.
     */
    private Collection<String> ids;

    public DiyDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    private JSONObject getDocument(String id) {

        // 如果取不到文档,则返回null,表示调用方需要删除索引
        System.out.println("indexing diy : " + id);

        JSONObject doc = null;

        try {

            JSONObject diy = IsoneModulesEngine.diyService.getDiyTravel(id);

            if (diy == null) {
                return null;
            }

            doc = new JSONObject();

            // optString yields an empty string for an absent key, so each of these string fields
            // is still written when the record lacks it.
            doc.put(DiySearchFields.Keyword.COLUMNID, diy.optString("ColumnId"));
            // ~关键字
            doc.put(DiySearchFields.Keyword.ID, id);
            // ~主题
            doc.put(DiySearchFields.Keyword.TITLE, diy.optString("Title"));
            // ~发布者
            doc.put(DiySearchFields.Keyword.USER, diy.optString("UserId"));
            // ~总花费
            long totalPrice = diy.optLong("Spend");
            // optLong gives 0 when Spend is absent or not numeric. The value is padded with
            // FullIndexUtils.padInteger because DiyQueryBuilder.filterBySpend compares it as a
            // string range against bounds padded the same way.
            doc.put(DiySearchFields.Numeric.TOTALPRICE, FullIndexUtils.padInteger(totalPrice));
            // ~行程天数
            doc.put(DiySearchFields.Keyword.PLAYNUMDAY, diy.optString("PlayNumDay"));
            // ~发布时间
            doc.put(DiySearchFields.Keyword.PUBLISHTIME, diy.optString("PublishTime"));
            // ~标签
            doc.put(DiySearchFields.Keyword.TAG, diy.optString("Tag"));
            // 出发地
            doc.put(DiySearchFields.Keyword.DEPARTUREID, diy.optString("DepartureId"));
            // 目的地
            doc.put(DiySearchFields.Keyword.DESTINATIONID, diy.optString("DestinationId"));
            // 状态
            doc.put(DiySearchFields.Keyword.CERTIFYSTATE, diy.optString("Certify"));

        } catch (Exception e) {
            // The exception is printed and swallowed. doc keeps whatever fields were put before
            // the failure, or stays null if getDiyTravel itself threw.
            e.printStackTrace();
        }
        return doc;
    }
}
