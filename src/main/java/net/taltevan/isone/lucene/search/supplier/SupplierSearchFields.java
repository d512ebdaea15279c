/*
 * Field-name constants shared by SupplierDocumentBuilder when writing documents and by
 * SupplierQueryBuilder when querying. Changing a value makes queries miss documents that were
 * written under the old name.
 */
package net.taltevan.isone.lucene.search.supplier;

public class SupplierSearchFields {
    /**
     * Tokenized text fields, searched with LuceneTextQuery.
     */
    public static final class Indexed{
        public final static String NAME_CN = "name_cn_text";
        public final static String NAME_EN = "name_en_text";
        public final static String KEYWORD = "keyword_text";
    }

    /**
     * Untokenized fields, matched as whole values by TermQuery.
     */
    public static final class Keyword{
        public final static String ID = "id";
        public static final String DESCRIPTION = "description";
        /**
         * Holds the region id path and each of its prefixes.
         */
        public static final String REGION = "region_multiValued";
        public final static String EXISTNAME_CN = "exist_name_cn";
        public final static String EXISTNAME_EN = "exist_name_en";
    }

    /**
     * Stores the DateUtil.getLongDate string, which TermRangeQuery compares.
     */
    public static final class Numeric {
        public static final String CREATE_TIME = "createTime";
    }
}
