/*
 * Holds the index field names that VerificationCodeQueryBuilder filters on, grouped by how the
 * builder queries them.
 */
package net.taltevan.isone.lucene.search.orderVerificationCode;

public class VerificationCodeSearchFields {

    /**
     * Used for exact TermQuery matches, except TITLE and PRODUCT_NAME, which the builder passes to
     * LuceneTextQuery.
     */
    public static final class Keyword {
        public static final String ID = "id";
        public static final String TITLE = "title";
        public static final String MERCHANT_ID = "merchantId";
        public static final String COLUMN_ID = "columnId";
        public static final String PRODUCT_ID = "productId";
        public static final String WHETHER_HAVE_USED = "whetherHaveUsed";
        public static final String VALIDATE_CODE_VALUE = "validateCodeValue";
        public static final String ALIAS_CODE = "aliasCode";
        public static final String PRODUCT_NAME = "productName";
        public static final String ITEM_ID = "itemId";
        public static final String PHONE = "phone";
        public static final String USER_NAME = "userName";
        public static final String LOGIN_ID = "loginId";

        public static final String TYPE = "type";
    }

    /**
     * Used as TermRangeQuery fields for the create and last-modify time windows, compared as
     * formatted date strings.
     */
    public static final class Numeric {
        public static final String CREATE_TIME = "createTime";

        public static final String LAST_MODIFY_TIME = "lastModifyTime";

    }

    /**
     * Field for the free-text keyword filter.
     */
    public static final class Indexed {
        public static final String KEYWORD = "keyword_text";
    }

}
