/*
 * Names the index fields that GroupOnQueryBuilder searches, grouped by how it uses them. KEYWORD
 * goes to a text query. The Numeric names get inclusive range queries whose bounds are strings.
 * The Keyword names get exact term matches, except TITLE, which is searched with a text query.
 * Changing a value here changes which index field those queries hit.
 */
package net.taltevan.isone.lucene.search.groupOn;

public class GroupOnSearchFields {

    /**
     * 提供关键字搜索的字段
     */
    public static final class Indexed {
        public static final String KEYWORD = "keyword_text";
    }

    public static final class Numeric {
        /**
         * 价格
         */
        public static final String PRICE = "price";
        
        /**
         * 创建时间
         */
        public static final String CREATE_TIME = "createTime";
        
        /**
         * 最后修改时间
         */
        public static final String LAST_MODIFY_TIME = "lastModifyTime";

        /**
         * 发布时间
         */
        public static final String LAST_MODIFY_PUBLISH_STATE_TIME = "lastModifyPublishStateTime";
        
        /**
         * 购买开始时间
         */
        public static final String BUYTIME_BEGIN = "buyTimeBegin";
        /**
         * 购买截至时间
         */
        public static final String BUYTIME_END = "buyTimeEnd";
    }

    /**
     * 提供指定表达式搜索的字段
     */
    public static final class Keyword {

    	public static final String ID = "id";
        public static final String MERCHANTID = "merchantId";
        public static final String COLUMN_ID = "columnId";
        public static final String PUBLISH_STATE = "publishState";
        public static final String PATH = "path_multiValued";
        public static final String SKU_ID = "skuId_multiValued";
        /**
         * Kept in Keyword, though the builder searches it only through LuceneTextQuery.
         */
        public static final String TITLE = "title_text";
        public static final String PRODUCT_ID = "productId";
        public static final String GROUPON_STATE = "grouponState";
        public static final String ORGANIZATION_PATH = "organizationPath_multiValued";
    }

}
