/*
 * Turns a collection of card batch ids into JSON documents for the CARDBATCH search type. getDoc
 * walks the ids given to the constructor and calls getDocument for each one. getDocument loads the
 * batch from IsoneModulesEngine.cardBatchService and copies its non-blank fields into a flat
 * JSONObject; ids that yield null are dropped. The keys written here are the field names
 * CardBatchQueryBuilder later searches, so a renamed key must also change in
 * CardBatchSearchFields. getKeys hands back the same id collection unchanged.
 */
package net.taltevan.isone.lucene.search.card.cardbatch;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CardBatchDocumentBuilder implements DocumentBuilder {
    /**
     * Stored by reference from the constructor. getDoc and getKeys read this same collection, so
     * keys and documents line up only if it is not changed between the two calls.
     */
    private Collection<String> ids;

    public CardBatchDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    public SearchType getSearchType() {
        return SearchTypes.CARDBATCH;
    }

    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    /**
     * The result can be shorter than getKeys. Ids that are blank, lack the cb_ prefix or find no
     * batch produce no document, so three ids of which one is unknown give two documents.
     */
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

    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /**
     * Returns null for an id it will not index. Otherwise the document holds id plus only the
     * fields that are non-blank or positive in the stored batch.
     */
    private JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {
            // Only ids with the cb_ prefix are treated as card batches. Anything else, including
            // null, is skipped before any lookup.
            if (StringUtils.isBlank(id) || !id.startsWith("cb_")) {
                return null;
            }

            JSONObject jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(id);
            if (jCardBatch == null) {
                return null;
            }
            doc = new JSONObject();
            doc.put("id", id);

            // optString yields an empty string for a missing key, so isNotBlank keeps absent
            // fields out of the document instead of indexing empty values.
            String cardNumCode = jCardBatch.optString("cardNumCode");
            if (StringUtils.isNotBlank(cardNumCode)) {
                doc.put("cardNumCode", cardNumCode);
            }
            String outerName = jCardBatch.optString("outerName");
            if (StringUtils.isNotBlank(outerName)) {
                // Stored under outerName_text, the key CardBatchQueryBuilder searches through
                // LuceneTextQuery, unlike the exact-match keys around it.
                doc.put("outerName_text", outerName);
            }
            String merchantId = jCardBatch.optString("merchantId");
            if (StringUtils.isNotBlank(merchantId)) {
                doc.put("merchantId", merchantId);
            }
            String cardTypeId = jCardBatch.optString("cardTypeId");
            if (StringUtils.isNotBlank(cardTypeId)) {
                doc.put("cardTypeId", cardTypeId);
            }
            String cardBatchType = jCardBatch.optString("cardBatchType");
            if (StringUtils.isNotBlank(cardBatchType)) {
                doc.put("cardBatchType", cardBatchType);
            }
            String isVirtual = jCardBatch.optString("isVirtual");
            if (StringUtils.isNotBlank(isVirtual)) {
                doc.put("isVirtual", isVirtual);
            }
            String quantity = jCardBatch.optString("quantity");
            if (StringUtils.isNotBlank(quantity)) {
                doc.put("quantity", quantity);
            }
            String amount = jCardBatch.optString("amount");
            if (StringUtils.isNotBlank(amount)) {
                doc.put("amount", amount);
            }
            String activated = jCardBatch.optString("activated");
            if (StringUtils.isNotBlank(activated)) {
                doc.put("activated", activated);
            }
            String frozen = jCardBatch.optString("frozen");
            if (StringUtils.isNotBlank(frozen)) {
                doc.put("frozen", frozen);
            }
            String canceled = jCardBatch.optString("canceled");
            if (StringUtils.isNotBlank(canceled)) {
                doc.put("canceled", canceled);
            }
            // optLong gives 0 for a missing or unparsable value, so the > 0 test leaves unset
            // times out. Set times are stored as DateUtil.getLongDate strings, the same form the
            // range filters in CardBatchQueryBuilder use for their bounds.
            long effectedBegin = jCardBatch.optLong("effectedBegin");
            if (effectedBegin > 0) {
                doc.put("effectedBegin", DateUtil.getLongDate(new Timestamp(effectedBegin)));
            }
            long effectedEnd = jCardBatch.optLong("effectedEnd");
            if (effectedEnd > 0) {
                doc.put("effectedEnd", DateUtil.getLongDate(new Timestamp(effectedEnd)));
            }
            long createTime = jCardBatch.optLong("createTime");
            if (createTime > 0) {
                doc.put("createTime", DateUtil.getLongDate(new Timestamp(createTime)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

}
