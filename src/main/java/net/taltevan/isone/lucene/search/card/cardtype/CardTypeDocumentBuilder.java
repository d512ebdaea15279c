/*
 * Turns a collection of card type ids into JSON documents for the card type search index. getDoc
 * walks the ids, fetches each card type through the modules engine service and copies its
 * non-blank names and merchant id into a document. The document keys match
 * CardTypeSearchFields.Keyword, so CardTypeQueryBuilder can query them. getKeys hands back the
 * same id collection unchanged, including ids that produced no document.
 */
package net.taltevan.isone.lucene.search.card.cardtype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CardTypeDocumentBuilder implements DocumentBuilder {
    /**
     * Kept as the caller's collection, so getDoc and getKeys both see any later changes the caller
     * makes to it.
     */
    private Collection<String> ids;//Each id is a card type id

    public CardTypeDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    /**
     * 获取索引的名字 在一个索引服务器中可能存在多个搜索表 这儿是获取这个类是建立那个索引的 例如：商品，评论，颜色等等所有表的名字
     *
     * @return 搜索表的名字
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.CARDTYPE;
    }

    @Override
    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        // Ids are handled in the collection's iteration order; a null result means the id was
        // skipped and it is left out, so the list can be shorter than ids.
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

    /**
     * Returns null for skipped ids. On any exception the trace is printed and the exception is
     * rethrown wrapped in a RuntimeException.
     */
    private JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {
            // Only ids starting with ct_ are indexed; for example "c_12" or "  " returns null
            // without calling the service.
            if (StringUtils.isBlank(id) || !id.startsWith("ct_")) {
                return null;
            }
            JSONObject jCardType = IsoneModulesEngine.cardTypeService.getCardType(id);
            if (jCardType == null) {
                return null;
            }
            doc = new JSONObject();
            doc.put("id", id);
            // optString yields an empty string for a missing key, so absent or blank values leave
            // the field out of the document instead of indexing it empty.
            String innerName = jCardType.optString("innerName");
            if (StringUtils.isNotBlank(innerName)) {
                doc.put("innerName", innerName);
            }
            String outerName = jCardType.optString("outerName");
            if (StringUtils.isNotBlank(outerName)) {
                doc.put("outerName_text", outerName);
            }
            String merchantId = jCardType.optString("merchantId");
            if (StringUtils.isNotBlank(merchantId)) {
                doc.put("merchantId", merchantId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return doc;
    }

}
