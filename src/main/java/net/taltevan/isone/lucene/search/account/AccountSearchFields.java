/*
 * Field names that AccountQueryBuilder queries. Each one equals a key AccountDocumentBuilder
 * writes, so renaming a field here needs the same change there.
 */
package net.taltevan.isone.lucene.search.account;

public class AccountSearchFields {
    public static final class Keyword {

        public static final String ACCOUNTID = "id"; //帐户Id
        public static final String OBJID = "objId"; //账户对象Id
        public static final String LOGINID = "loginId";//登录Id
        public static final String ACCOUNTTYPE = "accountTypeId";
        public static final String MERCHANTID = "merchantId"; //商户ID；
        public static final String OBJTYPEID = "objTypeId";
        public static final String TRANSATIONTYPE = "transactionType";//交易类型
    }

    public static final class Numeric {
        /**
         * Holds the padded amount string and is matched by an inclusive range, not by an exact
         * term.
         */
        public static final String AMOUNT = "amount";//账户金额
    }
}
