/*
 * Lists the index field names for bank turnover documents, used by BankTurnoverQueryBuilder.
 */
package net.taltevan.isone.lucene.search.statements.bankTurnover;

public class BankTurnoverSearchFields {

    /**
     * Each value matches a key that BankTurnoverDocumentBuilder writes into its JSON document;
     * renaming one side without the other makes that filter match nothing.
     */
    public static final class Keyword {
        public static final String ID = "id";
        public static final String TRANSACTIONTYPE = "transactionType";
        public static final String TRANSACTIONSTATUS = "transactionStatus";
        public static final String BANKCODE = "bankCode";
        public static final String BANKGATEWAY = "bankGateway";
        public static final String RECONCILIATIONSTATUS = "reconciliationStatus";
        public static final String MERCHANTID = "merchantId";
    }

    /**
     * Despite this grouping, clearingTime is queried with a string TermRangeQuery built from
     * DateUtil.getLongDate values.
     */
    public static final class Numeric {
        public static final String CLEARINGTIME = "clearingTime";
    }
}
