/*
 * Collects the auction index field names as string constants, grouped into string keyword fields,
 * one full-text field and numeric fields for prices and times.
 */
package net.taltevan.isone.lucene.search.auction;

public class AuctionSearchFields {

    public final static class Keyword {
        public static final String ID = "id";

        public static final String MERCHANTID = "merchantId";
        public static final String COLUMN_ID = "columnId";

        public static final String PUBLISH_STATE = "publishState";
        /**
         * The stored name carries the _multiValued suffix, so lookups must use this constant
         * rather than the bare word path.
         */
        public static final String PATH = "path_multiValued";

        public static final String TITLE = "title_text";

        public static final String PRODUCT_ID = "productId";

        public static final String AUCTION_STATE = "auctionState";


        /**
         * Like PATH, the stored name includes the _multiValued suffix.
         */
        public static final String ORGANIZATION_PATH = "organizationPath_multiValued";
        
        public static final String ISDELETE = "isDelete";
    }


    public final static class Indexed {
        public final static String KEYWORD = "keyword_text";
    }

    /**
     * Names of numeric fields: one total price, start and capped prices, and paired time fields.
     */
    public final static class Numeric {
        public final static String PRICE = "price";
        public final static String CREATE_TIME = "createTime";
        public final static String LAST_MODIFY_TIME = "lastModifyTime";
        public final static String LAST_MODIFY_PUBLISH_STATE_TIME = "lastModifyPublishStateTime";
        public final static String BUYTIME_BEGIN = "buyTimeBegin";
        public final static String BUYTIME_END = "buyTimeEnd";

        public final static String STARTPRICE = "startPrice";
        public final static String CAPPEDPRICE = "cappedPrice";
    }
}
