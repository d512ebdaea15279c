/*
 * Builds search documents for a batch of settlement ids by loading each one through the settlement
 * service. Each record is flattened into JSON: dates are formatted by DateUtil, the pay price is
 * padded, and the seller id is lifted out of the nested seller object. getDoc walks the ids given
 * at construction, skips any that yield no document, and returns the rest for the
 * FINANCIALSETTLEMENT search type.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement.search;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneOrderEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class FinancialSettlementDocumentBuilder extends AbstractDocumentBuilder {
    private Collection<String> ids;
    /**
     * Static, so every instance shares it; getDoc clears it after each batch.
     */
    private static Map<String, String> map = new ConcurrentHashMapExt<String, String>();


    public FinancialSettlementDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    public SearchType getSearchType() {
        return SearchTypes.FINANCIALSETTLEMENT;
    }

    public Collection<String> getKeys() throws Exception {
        return ids;
    }


    public JSONObject getDocument(String id) throws Exception {
        System.out.println("indexing  : " + id);
        JSONObject doc = null;
        try {

            // Only "fs_" ids, as made by NormalFinancialSettlementService.getNewId, are
            // settlements; any other id yields null, and getDoc skips it.
            if (StringUtils.isBlank(id) || !id.startsWith("fs_")) {
                return null;
            }
            JSONObject jFinancialStatement = IsoneOrderEngine.financialSettlementService.getFinancialSettlementById(id);
            // A deleted settlement has blank content, reads back as null, and so produces no
            // document.
            if (null == jFinancialStatement) {
                return null;
            }


            doc = new JSONObject();
            doc.put("id", jFinancialStatement.optString("id"));
            long createTime = jFinancialStatement.optLong("createTime");
            // A missing createTime becomes 0, so every document still gets a createTime, formatted
            // from the epoch.
            doc.put("createTime", DateUtil.getLongDate(new Timestamp(createTime)));

            long beginPaymentTime = jFinancialStatement.optLong("beginPayDate");
            // Pay dates are added only when positive, so records without them have no such field
            // and pay time ranges never match them.
            if (beginPaymentTime > 0) {
                doc.put(FinancialSettlementSearchFields.Indexed.BEGIN_PAY_TIME, DateUtil.getLongDate(new Timestamp(beginPaymentTime)));
            }
            long endPaymentTime = jFinancialStatement.optLong("endPayDate");
            if (endPaymentTime > 0) {
                doc.put(FinancialSettlementSearchFields.Indexed.END_PAY_TIME, DateUtil.getLongDate(new Timestamp(endPaymentTime)));
            }

            String financialStatementPeriod = jFinancialStatement.optString("financialSettlementPeriod");
            // A missing value is indexed as "", the same as the other optString fields below.
            doc.put(FinancialSettlementSearchFields.Indexed.FINANCIAL_SETTLEMENT_PERIOD, financialStatementPeriod);

            String totalPayPrice = jFinancialStatement.optString("totalPayPrice");
            // Padding keeps string order equal to numeric order for the range filter, which pads
            // its bounds the same way; unpadded, "9" would sort after "10".
            doc.put("totalPayPrice", FullIndexUtils.padInteger(totalPayPrice));

            String financialStatementStatus = jFinancialStatement.optString("financialSettlementStatus");
            doc.put(FinancialSettlementSearchFields.Indexed.FINANCIAL_SETTLEMENT_STATUS, financialStatementStatus);

            String notification = jFinancialStatement.optString("notification");
            doc.put(FinancialSettlementSearchFields.Indexed.FINANCIAL_SETTLEMENT_NOTIFICATION, notification);

            // Without a "seller" object sellerId is indexed empty, the same as a seller with no id.
            JSONObject seller = jFinancialStatement.optJSONObject("seller");

            String sellerId = seller == null ? "" : seller.optString("sellerId");
            doc.put("sellerId", sellerId);

            return doc;
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown, so one failing record aborts the whole getDoc batch.
            throw e;
        }
    }

    public Collection<JSONObject> getDoc() throws Exception {
        List docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        map.clear();
        return docs;
    }
}
