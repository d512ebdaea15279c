/*
 * Turns a collection of bank turnover ids into JSON documents for the BANKTURNOVER search type.
 * For each id, getDoc loads the turnover record and its merchant through the IsoneModulesEngine
 * services. It copies the indexed fields and normalizes the clearing date with DateUtil. Ids that
 * fail a check or throw are skipped, so the list of documents can be shorter than the key
 * collection returned by getKeys.
 */
package net.taltevan.isone.lucene.search.statements.bankTurnover;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.statements.bean.BankTurnoverBean;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BankTurnoverDocumentBuilder extends AbstractDocumentBuilder {

    /**
     * Held as given and shared by getDoc and getKeys, so both see the same ids in the same
     * iteration order.
     */
    private Collection<String> ids;

    public BankTurnoverDocumentBuilder(Collection<String> ids) {

        this.ids = ids;
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.BANKTURNOVER;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<>();
        // A null result means the id was rejected or its lookup failed; dropping it keeps null
        // entries out of the returned list.
        for (String id: ids) {
            JSONObject doc = getDocument(id);
            if(doc!=null)
                docs.add(doc);
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        // Returns every id passed in, including those that produced no document.
        return ids;
    }

    private JSONObject getDocument(String id) {
        JSONObject doc = null;
        try {

            // Only non-blank ids with the "bto_" prefix are looked up; anything else yields no
            // document without calling the service.
            if(StringUtils.isBlank(id) || !id.startsWith ("bto_"))
                return null;

            BankTurnoverBean bankTurnover = IsoneModulesEngine.bankTurnoverService.getBankTurnover(id);
            if(bankTurnover==null)
                return null;
            String merchantId = bankTurnover.getMerchantId();
            // The merchant record is fetched only to confirm it exists; none of its content goes
            // into the document.
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if(jMerchant==null)
                return null;

            doc = new JSONObject();
            doc.put("id", id);
            doc.put("merchantId", merchantId);
            doc.put("bankCode", bankTurnover.getBankCode());
            doc.put("bankGateway", bankTurnover.getBankGateway());
            doc.put("transactionStatus", bankTurnover.getTransactionStatus());
            doc.put("transactionType", bankTurnover.getTransactionType());
            doc.put("reconciliationStatus", bankTurnover.getReconciliationStatus());

            // Clearing time is expected as an eight-digit yyyyMMdd string. It is parsed to a Date,
            // and its millisecond value goes through DateUtil.getLongDate, the same helper the
            // query builder uses to format its clearingTime range bounds.
            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
            Date d = sf.parse(bankTurnover.getClearingTime());
            doc.put("clearingTime", DateUtil.getLongDate(d.getTime()));

        } catch (Exception e) {
            // Exceptions are printed rather than rethrown, so getDoc goes on with the remaining
            // ids. The method returns doc as it stood when the exception occurred, which is null
            // if the failure came before the JSON object was created.
            e.printStackTrace();
        }
        return doc;
    }
}
