/*
 * Field-name constants that the document builder writes and the query builder searches. They are
 * grouped into Keyword, Indexed and Numeric nested classes, and a name must stay identical on both
 * sides for a filter to match.
 */
package net.taltevan.isone.lucene.search.productledgerlog;

/**
 * 商品台账日志的查询所用到的field
 */
public class ProductLedgerLogSearchFields {

    public static final class Keyword {

        public static final String ID = "id";

        public static final String PRODUCT_ID = "productId";

        public static final String ORDER_ALIAS_CODE = "orderAliasCode";

        /**
         * NAME and Indexed.KEYWORD are the two fields queried with LuceneTextQuery rather than
         * exact terms.
         */
        public static final String NAME = "name_text";

        public static final String SKU_ID = "skuId";

        public static final String ERP_CODE = "erpCode";

        public static final String BARCODE = "barcode";

        public static final String MERCHANTID = "merchantId";

        public static final String COLUMN_ID = "columnId";

        public static final String TYPE = "type";

        public static final String IS_OVER = "isOver";

        public static final String IS_NEW = "isNew";

    }

    public static final class Indexed {

        public static final String KEYWORD = "keyword_text";

    }

    public static final class Numeric {

        /**
         * The value stored here is the string from DateUtil.getLongDate, and it is searched with a
         * TermRangeQuery using string bounds.
         */
        public static final String CREATE_TIME = "createTime";

        public static final String RELEASE_TIME = "releaseTime";
    }
}
