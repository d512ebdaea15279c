/*
 * Converts delivery ticket batch ids into JSON search documents. For each id, getDocument loads
 * the batch and then the batch's merchant. Only ids starting with "dtb_" whose batch and merchant
 * both exist produce a document. Other ids are silently skipped, while any exception is rethrown
 * and aborts the whole getDoc call. getKeys returns the same collection that getDoc walks.
 */
package net.taltevan.isone.lucene.search.deliveryticket.tickebatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketBatch;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DeliveryTicketBatchDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * Stored without copying and iterated directly by getDoc.
     */
    private Collection<String> ids;

    public DeliveryTicketBatchDocumentBuilder(Collection<String> keys) {
        ids = keys;
    }

    public SearchType getSearchType() {
        return SearchTypes.DELIVERYTICKETBATCH;
    }

    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        JSONObject doc;
        // Null results are dropped here, but a RuntimeException from getDocument propagates and
        // discards any documents already collected.
        for (String id : ids) {
            doc = getDocument(id);
            if (doc != null){
                docs.add(doc);
            }
        }
        return docs;
    }

    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    private JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {
            // A blank id or one without the "dtb_" prefix returns null before any service call is
            // made.
            if(StringUtils.isBlank(id)||!id.startsWith("dtb_"))
                return null;

            DeliveryTicketBatch deliveryTicketBatch = IsoneModulesEngine.deliveryTicketBatchService.getDeliveryTicketBatch(id);
            if (deliveryTicketBatch==null)
                return null;
            String merchantId=deliveryTicketBatch.getMerchantId();
            // The merchant is only checked for existence. A batch whose merchant lookup returns
            // null is left out of the index.
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if(jMerchant==null)
                return null;
            doc = new JSONObject();
            doc.put(DeliveryTicketBatchSearchFields.Keyword.ID, id);
            doc.put(DeliveryTicketBatchSearchFields.Keyword.MERCHANTID,merchantId);
            doc.put(DeliveryTicketBatchSearchFields.Keyword.NAME,deliveryTicketBatch.getName());
            doc.put(DeliveryTicketBatchSearchFields.Keyword.BATCHCODING,deliveryTicketBatch.getBatchCoding());
            doc.put(DeliveryTicketBatchSearchFields.Keyword.TICKETTYPEID,deliveryTicketBatch.getTicketTypeId());
            doc.put(DeliveryTicketBatchSearchFields.Keyword.FROZEN, deliveryTicketBatch.getFrozen());
            doc.put(DeliveryTicketBatchSearchFields.Keyword.ISINVALID,deliveryTicketBatch.getInvalid());
            doc.put(DeliveryTicketBatchSearchFields.Keyword.VIRTUAL,deliveryTicketBatch.getVirtual());
            // Quantity is stored as its decimal string, so the term filter on quantity must use
            // that exact form. For example, 100 is stored as "100".
            doc.put(DeliveryTicketBatchSearchFields.Keyword.QUANTITY,String.valueOf(deliveryTicketBatch.getQuantity()));
            // The stored time comes from DateUtil.getLongDate, the same conversion
            // DeliveryTicketBatchQueryBuilder applies to its range bounds, so both sides must keep
            // using it.
            doc.put(DeliveryTicketBatchSearchFields.Numeric.CREATE_TIME,
                    DateUtil.getLongDate(deliveryTicketBatch.getCreateTime()));
        } catch (Exception e) {
            // Wrapping in RuntimeException lets the checked exception escape this non-throwing
            // method and stop the caller's loop.
            throw new RuntimeException(e);
        }
        return doc;
    }
}
