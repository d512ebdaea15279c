/*
 * Turns account log ids into JSON documents for the ACCOUNTLOGS search type. getDoc walks the ids
 * and keeps the non-null results of getDocument. getDocument loads each log through
 * IsoneModulesEngine.accountLogsService and copies each non-blank field under its
 * AccountLogsSearchFields key. getKeys returns the id collection unchanged. Optional fields are
 * left out rather than stored empty, so a filter on them in AccountLogsQueryBuilder finds no term
 * for that log.
 */
package net.taltevan.isone.lucene.search.accountlogs;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AccountLogsDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * Shared by getDoc and getKeys; ids that getDocument skips still appear in getKeys.
     */
    private Collection<String> ids;

    public AccountLogsDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public SearchType getSearchType() {

        return SearchTypes.ACCOUNTLOGS;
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
            if (StringUtils.isBlank(id)) {
                // Blank ids and logs the service cannot find yield null, which getDoc drops.
                return null;
            }
            JSONObject jAccountLogs = IsoneModulesEngine.accountLogsService.getAccountLog(id);
            if (jAccountLogs == null) {
                return null;
            }
            doc = new JSONObject();
            // This literal key equals AccountLogsSearchFields.Keyword.ACCOUNTLOGSID, which
            // AccountLogsQueryBuilder uses for its id term.
            doc.put("id", id);
            // optString yields a blank value for a missing key, so each isNotBlank check below
            // also skips absent fields.
            String objId = jAccountLogs.optString("objId");
            if (StringUtils.isNotBlank(objId)) {
                doc.put(AccountLogsSearchFields.Keyword.OBJID, objId);
            }
            String accountTypeId = jAccountLogs.optString("accountTypeId");
            if (StringUtils.isNotBlank(accountTypeId)) {
                doc.put(AccountLogsSearchFields.Keyword.ACCOUNTTYPE, accountTypeId);
            }
            String merchantId = jAccountLogs.optString("merchantId");
            if (StringUtils.isNotBlank(merchantId)) {
                doc.put(AccountLogsSearchFields.Keyword.MERCHANTID, merchantId);
            }
            String objTypeId = jAccountLogs.optString("objTypeId");
            if (StringUtils.isNotBlank(objTypeId)) {
                doc.put(AccountLogsSearchFields.Keyword.OBJTYPEID, objTypeId);
            }
            String transactionType = jAccountLogs.optString("transactionType");
            if (StringUtils.isNotBlank(transactionType)) {
                doc.put(AccountLogsSearchFields.Keyword.TRANSACTIONTYPE, transactionType);
            }
            String direction = jAccountLogs.optString("direction");
            if (StringUtils.isNotBlank(direction)) {
                doc.put(AccountLogsSearchFields.Keyword.DIRECTION, direction);
            }
            // optLong gives 0 when the key is missing, so a missing or zero time is not indexed. A
            // positive value is read as epoch milliseconds by the Timestamp constructor.
            long transactionTime = jAccountLogs.optLong("transactionTime");
            if (transactionTime > 0) {
                // Stored in the DateUtil.getLongDate form that AccountLogsQueryBuilder also uses
                // for its range bounds.
                doc.put(AccountLogsSearchFields.Numeric.TRANSACTIONTIME, DateUtil.getLongDate(new Timestamp(transactionTime)));
            }

            // orderId and isSwap live in the nested otherInfo object; when it is absent, neither
            // field is written.
            JSONObject jOtherInfo = jAccountLogs.optJSONObject("otherInfo");
            if (jOtherInfo != null) {
                String orderId = jOtherInfo.optString("orderId");
                if (StringUtils.isNotBlank(orderId)) {
                    doc.put(AccountLogsSearchFields.Keyword.ORDERID, orderId);
                }
                String isSwap = jOtherInfo.optString("isSwap");
                if (StringUtils.isNotBlank(isSwap)) {
                    doc.put(AccountLogsSearchFields.Keyword.ISSWAP, isSwap);
                }

            }
            // The sign of the amount picks the field. A positive amount fills increaseTransAmount
            // and sets reduceTransAmount to 0. A negative one does the reverse, keeping its
            // negative sign after PriceUtil.divide100. An amount of 0, including a missing one,
            // writes neither field.
            long transAmount = jAccountLogs.optLong("transactionAmount");
            BigDecimal transAntBig = PriceUtil.divide100(new BigDecimal(transAmount));
            if (transAmount > 0) {
                doc.put(AccountLogsSearchFields.Numeric.INCREASETRANSAMOUNT, transAntBig.doubleValue());
                doc.put(AccountLogsSearchFields.Numeric.REDUCETRANSAMOUNT, 0);
            } else if (transAmount < 0) {
                doc.put(AccountLogsSearchFields.Numeric.INCREASETRANSAMOUNT, 0);
                doc.put(AccountLogsSearchFields.Numeric.REDUCETRANSAMOUNT, transAntBig.doubleValue());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;

    }

}
