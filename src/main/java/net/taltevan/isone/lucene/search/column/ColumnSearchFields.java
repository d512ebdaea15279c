/*
 * Lists the index field names for column documents; each Keyword value must equal the JSON key
 * ColumnDocumentBuilder writes, such as merId for the merchant id and colType for the column type,
 * or filters built from it miss.
 */
package net.taltevan.isone.lucene.search.column;

public class ColumnSearchFields {
    public static final class Keyword {
        public static final String ID = "id";
        public static final String PARENT_ID = "parentId";
        public static final String NAME = "name_text";
        public static final String TITLE = "title_text";
        public static final String COLUMN_TYPE = "colType";
        public static final String MERCHANT_ID = "merId";
        public static final String IS_PRE_MERCHANT = "isPerMerchant";
        public static final String SPELLCHECK = "spellcheck";
        public static final String TAOBAO_PATH = "taobaoPath";
        public static final String REGION_FULL_PATH = "regionFullPath";
    }

}
