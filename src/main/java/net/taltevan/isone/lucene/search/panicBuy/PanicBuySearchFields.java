/*
 * Names the index fields that panic-buy searches filter on, grouped roughly by how
 * PanicBuyQueryBuilder queries them. Keyword fields mostly get exact TermQuery matches, the
 * Indexed field gets an analyzed text query, and Numeric fields get inclusive TermRangeQuery
 * ranges with string bounds.
 */
package net.taltevan.isone.lucene.search.panicBuy;

public class PanicBuySearchFields {

    public static final class Keyword {
        public static final String ID = "id";
        public static final String MERCHANTID = "merchantId";

        public static final String COLUMN_ID = "columnId";
        public static final String PUBLISH_STATE = "publishState";
        public static final String PATH = "path_multiValued";  //专区路径
        public static final String SKU_ID = "skuId";
        /**
         * Although TITLE and MERCHANT_NAME sit in Keyword, the builder queries them with
         * LuceneTextQuery, like the Indexed keyword field.
         */
        public static final String TITLE = "title_text";
        public static final String MERCHANT_NAME = "merchantName_text";
        public static final String PRODUCT_ID = "productId";
        public static final String PANICBUY_STATE = "panicbuyState";

        /**
         * The builder matches this field against the complete id path returned by columnService,
         * as a single term.
         */
        public static final String ORGANIZATION_PATH = "organizationPath_multiValued";
        public static final String ISSHOWPHONE = "isShowPhone_multiValued";
        public static final String RECOMMEND = "recommend";

       public static final String CURRENT_POS = "current_sequence";
       public static final String FUTURE_POS = "future_sequence";
       public static final String EXPIRED_POS = "expired_sequence";
       public static final String ALL_POS = "all_sequence";
    }

    /**
     * Analyzed text field, searched with LuceneTextQuery, not with an exact term.
     */
    public static final class Indexed {


        public static final String KEYWORD = "keyword_text";
   }

    /**
     * Bounds for these fields are strings: times are formatted by DateUtil.getLongDate and prices
     * by FullIndexUtils.padInteger before range matching.
     */
    public static final class Numeric {
        public static final String PRICE = "price";
        public static final String CREATE_TIME = "createTime";
        public static final String LAST_MODIFY_TIME = "lastModifyTime";
        public static final String LAST_MODIFY_PUBLISH_STATE_TIME = "lastModifyPublishStateTime";
        public static final String BUYTIME_BEGIN = "buyTimeBegin";
        public static final String BUYTIME_END = "buyTimeEnd";
    }

}
