/*
 * Builds one search document per account id. getDoc loads each account, checks that its owning
 * user or merchant exists, and copies the account's non-blank fields into a flat JSON document.
 * Ids that yield no document are dropped. getKeys returns the same collection that was given to
 * the constructor.
 */
package net.taltevan.isone.lucene.search.account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AccountDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * The reference is kept as passed, so getDoc and getKeys both see any later change to the
     * caller's collection.
     */
    private Collection<String> ids;

    public AccountDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.ACCOUNT;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        // The result can be shorter than ids, because blank, missing or failing ids are left out.
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject jDoc = getDocument(id);
            if (jDoc != null) {
                docs.add(jDoc);
            }
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /**
     * Returns null for a blank id, a missing account, an objTypeId other than user or merchant, or
     * a missing owner. On an exception the trace is printed and null is returned.
     */
    private JSONObject getDocument(String id) {
        JSONObject jDoc = null;
        try {
            if (StringUtils.isBlank(id))
                return null;
            JSONObject jAccount = IsoneModulesEngine.accountService.getAccount(id);
            if (jAccount == null)
                return null;
            String objTypeId = jAccount.optString("objTypeId");
            String objId = jAccount.optString("objId");
            JSONObject jObj = null;
            // objTypeId chooses the service that loads the owner. Any other type leaves jObj null,
            // and the account is skipped.
            if (objTypeId.equals("objType_user")) {
                jObj = IsoneModulesEngine.memberService.getUser(objId);
            } else if (objTypeId.equals("objType_merchant")) {
                jObj = IsoneModulesEngine.merchantService.getMerchant(objId);
            }
            if (jObj == null)
                return null;
            // The owner is used only as an existence check; none of its fields are copied into the
            // document.
            jDoc = new JSONObject();
            jDoc.put("id", id);
            if (StringUtils.isNotBlank(objId))
                jDoc.put("objId", objId);
            String loginId = jAccount.optString("loginId");
            if (StringUtils.isNotBlank(loginId))
                jDoc.put("loginId", loginId);
            String accountTypeId = jAccount.optString("accountTypeId");
            if (StringUtils.isNotBlank(accountTypeId))
                jDoc.put("accountTypeId", accountTypeId);
            String merchantId = jAccount.optString("merchantId");
            if (StringUtils.isNotBlank(merchantId))
                jDoc.put("merchantId", merchantId);
            if (StringUtils.isNotBlank(objTypeId))
                jDoc.put("objTypeId", objTypeId);
            String transactionType = jAccount.optString("transactionType");
            if (StringUtils.isNotBlank(transactionType))
                jDoc.put("transactionType", transactionType);
            // A zero amount is left out of the document. A nonzero amount is padded by the same
            // FullIndexUtils.padInteger that AccountQueryBuilder uses for its range bounds, so
            // stored terms and bounds share one format.
            long amount = AccountFunction.getObjAmount(id);
            if (amount != 0)
                jDoc.put("amount", FullIndexUtils.padInteger(amount));

        } catch (Exception e) {
            // Swallowing the exception turns one failing account into a skipped id instead of
            // aborting the whole getDoc batch.
            e.printStackTrace();
            jDoc = null;
        }
        return jDoc;
    }

  
}
