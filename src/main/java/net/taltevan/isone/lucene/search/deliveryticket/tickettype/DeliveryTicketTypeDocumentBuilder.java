/*
 * Turns delivery ticket type ids into JSON documents for the DELIVERYTICKETTYPE search type.
 * getDoc walks the ids in order, calls getDocument for each and keeps only the non-null results.
 * getKeys returns the ids exactly as passed in, including any that produced no document.
 * getDocument loads the type and then its merchant through IsoneModulesEngine, and writes the keys
 * named in DeliveryTicketTypeSearchFields.
 */
package net.taltevan.isone.lucene.search.deliveryticket.tickettype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DeliveryTicketTypeDocumentBuilder extends AbstractDocumentBuilder {
    private Collection<String> ids;

    /**
     * The collection is stored without copying and must not be null, since getDoc iterates it
     * directly.
     */
    public DeliveryTicketTypeDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    public SearchType getSearchType() {
        return SearchTypes.DELIVERYTICKETTYPE;
    }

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

    /**
     * 构建提货券类型的索引文档，id 无效、类型或商户不存在时返回 null
     */
    private JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {
            if (StringUtils.isBlank(id)) {
                return null;
            }

            // Only ids starting with dtt_ get a document; any other id yields null, and getDoc
            // drops it without raising an error.
            if (!id.startsWith("dtt_")) {
                return null;
            }

            DeliveryTicketType deliveryTicketType = IsoneModulesEngine.deliveryTicketTypeService.getDeliveryTicketType(id);
            if (deliveryTicketType == null) {
                return null;
            }
            String merchantId = deliveryTicketType.getMerchantId();
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            // A type whose merchant lookup returns null is left out, so every document built here
            // has a merchant that merchantService returned.
            if (jMerchant == null) {
                return null;
            }

            doc = new JSONObject();
            doc.put("id", id);
            doc.put("merchantId", merchantId);
            doc.put("name_text", deliveryTicketType.getName());
            doc.put("objType", deliveryTicketType.getObjType());
            doc.put("coding", deliveryTicketType.getCoding());
            // The price goes through FullIndexUtils.padInteger, the same call filterByPrice
            // applies to its bounds, so stored and queried values share one string form for the
            // range comparison.
            doc.put("totalPrice", FullIndexUtils.padInteger(deliveryTicketType.getTotalPrice()));
            doc.put("createTime", DateUtil.getLongDate(deliveryTicketType.getCreateTime()));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return doc;
    }

}
