/*
 * Turns a collection of stored-card type ids into JSON documents for the STOREDCARDTYPE search
 * type. getDoc calls getDocument for each id in order and keeps the non-null results. getKeys
 * returns the constructor's collection unchanged, including skipped ids. Unlike the batch builder,
 * a failure while loading or filling one document propagates, so getDoc throws and returns no
 * documents at all.
 */
package net.taltevan.isone.lucene.search.storedcard.scType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.storedcard.bean.StoredCardType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SCTypeDocumentBuilder extends AbstractDocumentBuilder {

    /**
     * Held by reference, not copied; getDoc and getKeys both read this same collection.
     */
    private Collection<String> ids;

    public SCTypeDocumentBuilder(Collection<String> ids) {

        this.ids = ids;
    }

    public SearchType getSearchType() {
        return SearchTypes.STOREDCARDTYPE;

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

    /**
     * Returns null, so the id is skipped, when it is blank, lacks the "sct_" prefix, or the type
     * or its merchant cannot be found. Exceptions are printed and rethrown unchecked.
     */
    private JSONObject getDocument(String id) {

        JSONObject doc = null;
        try {
            // Only ids with the sct_ prefix are looked up; blank, null or other ids are skipped
            // before any service call.
            if (StringUtils.isBlank(id) || !id.startsWith("sct_")) {
                return null;
            }
            StoredCardType cardType = IsoneModulesEngine.storedCardTypeService.getStoredCardType(id);
            if (cardType == null) {
                return null;
            }
            String merchantId = cardType.getMerchantId();
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if (jMerchant == null) {
                return null;
            }

            doc = new JSONObject();
            doc.put(SCTypeSearchFields.Keyword.TYPEID, id);
            doc.put(SCTypeSearchFields.Keyword.MERCHANTID, merchantId);
            doc.put(SCTypeSearchFields.Keyword.TYPENAME, cardType.getTypeName());
            doc.put(SCTypeSearchFields.Keyword.OBJTYPE, cardType.getObjType());
            doc.put(SCTypeSearchFields.Keyword.CODE, cardType.getCode());
            // Encoded with DateUtil.getLongDate, as SCTypeQueryBuilder encodes its range bounds; a
            // null create time throws here and aborts getDoc.
            doc.put(SCTypeSearchFields.Numeric.CREATE_TIME, DateUtil.getLongDate(cardType.getCreateTime().longValue()));

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return doc;
    }
}
