/*
 * Names the index fields for account logs, used by AccountLogsDocumentBuilder when writing and
 * AccountLogsQueryBuilder when matching; a key changed here changes both sides.
 */
package net.taltevan.isone.lucene.search.accountlogs;

public class AccountLogsSearchFields {
    public static final class Keyword {
        public static final String ACCOUNTLOGSID = "id";
        public static final String OBJID = "objId";
        public static final String ACCOUNTTYPE = "accountTypeId";
        public static final String MERCHANTID = "merchantId";
        public static final String OBJTYPEID = "objTypeId";
        public static final String DIRECTION = "direction";
        public static final String TRANSACTIONTYPE = "transactionType";
        public static final String ORDERID = "orderId";
        public static final String ISSWAP = "isSwap";

        public final static String AMOUNT = "amount";
    }

    public static final class Numeric {
        /**
         * Holds the DateUtil.getLongDate form of the time. The two amount fields below hold values
         * after PriceUtil.divide100, and for a nonzero amount one of them is 0.
         */
        public static final String TRANSACTIONTIME = "transactionTime";
        public static final String INCREASETRANSAMOUNT = "increaseTransAmount";
        public static final String REDUCETRANSAMOUNT = "reduceTransAmount";
    }
}
