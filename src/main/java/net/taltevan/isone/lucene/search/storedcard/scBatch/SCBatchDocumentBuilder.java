/*
 * Turns a collection of stored-card batch ids into JSON documents for the STOREDCARDBATCH search
 * type. getDoc calls getDocument for each id in order and keeps only the non-null results.
 * getDocument loads the batch and its merchant through IsoneModulesEngine and copies the batch
 * fields under the SCBatchSearchFields names. getKeys returns the constructor's collection
 * unchanged, including ids that produced no document.
 */
package net.taltevan.isone.lucene.search.storedcard.scBatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.storedcard.bean.StoredCardBatch;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SCBatchDocumentBuilder extends AbstractDocumentBuilder {

    /**
     * Held by reference, not copied, so getDoc and getKeys see any later change the caller makes
     * to the collection.
     */
    private Collection<String> ids;

    public SCBatchDocumentBuilder(Collection<String> ids) {

        this.ids = ids;
    }

    public SearchType getSearchType() {
        return SearchTypes.STOREDCARDBATCH;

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

        JSONObject doc = null;
        try {
            // Only ids with the scb_ prefix are looked up; blank, null or other ids return null
            // before any service call.
            if (StringUtils.isBlank(id) || !id.startsWith("scb_")) {
                return null;
            }
            StoredCardBatch cardBatch = IsoneModulesEngine.storedCardBatchService.getStoredCardBatch(id);
            if (cardBatch == null) {
                return null;
            }
            String merchantId = cardBatch.getMerchantId();
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if (jMerchant == null) {
                return null;
            }

            doc = new JSONObject();
            doc.put(SCBatchSearchFields.Keyword.BATCHID, id);
            doc.put(SCBatchSearchFields.Keyword.MERCHANTID, merchantId);
            doc.put(SCBatchSearchFields.Keyword.BATCHNAME, cardBatch.getBatchName());
            doc.put(SCBatchSearchFields.Keyword.SCTYPEID, cardBatch.getScTypeId());
            doc.put(SCBatchSearchFields.Keyword.OBJTYPE, cardBatch.getObjType());
            doc.put(SCBatchSearchFields.Keyword.CODE, cardBatch.getCode());
            // Quantity and state are indexed as decimal text, so a term search must give the same
            // text: a quantity of 50 is indexed as "50".
            doc.put(SCBatchSearchFields.Keyword.QUANTITY, String.valueOf(cardBatch.getQuantity()));
            doc.put(SCBatchSearchFields.Keyword.STATE, String.valueOf(cardBatch.getState()));
            doc.put(SCBatchSearchFields.Numeric.CREATE_TIME, DateUtil.getLongDate(cardBatch.getCreateTime().longValue()));
            doc.put(SCBatchSearchFields.Numeric.MONEY, FullIndexUtils.padInteger(cardBatch.getMoney().longValue()));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a null create time or money, prints the trace and skips only
            // this id, so getDoc still returns the other documents.
            doc = null;
        }
        return doc;
    }
}
