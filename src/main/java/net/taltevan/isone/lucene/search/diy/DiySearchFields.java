/*
 * Names the fields that DiyDocumentBuilder writes and DiyQueryBuilder queries, so the two must
 * stay in step. Keyword names are matched as exact terms, except Title_text and Tag_text, which
 * the query builder searches with LuceneTextQuery. Numeric.TOTALPRICE holds the padded Spend value
 * that the range filter compares.
 */
package net.taltevan.isone.lucene.search.diy;

public class DiySearchFields {

    // 非自由输入的搜索字段
    public static final class Keyword {
        public static final String ID = "id";

        public static final String TITLE = "Title_text";
        // 搜索条件
        public static final String COLUMNID = "ColumnId";

        public static final String USER = "UserId";

        public static final String DEPARTUREID = "DepartureId";

        public static final String DESTINATIONID = "DestinationId";

        public static final String DEPARTDAY = "DepartDay";

        public static final String RETURNDAY = "ReturnDay";

        public static final String PLAYNUMDAY = "PlayNumDay";

        public static final String PUBLISHTIME = "PublishTime";

        public static final String TAG = "Tag_text";

        public static final String CERTIFYSTATE = "Certify";

    }

    // 排序字段
    public static final class Indexed {
        /**
         * Same field name as Keyword.PUBLISHTIME.
         */
        public static final String ORDER_CREATETIME = "PublishTime";

        /**
         * Same field name as Numeric.TOTALPRICE, so sorting and range filtering use one field.
         */
        public static final String ORDER_TOTALPRICE = "Spend";

        public static final String ORDER_PLAYNUMDAY = "PlayNumDay";

    }

    public static final class Numeric {
        /**
         * Written by DiyDocumentBuilder as FullIndexUtils.padInteger of the record's Spend.
         */
        public static final String TOTALPRICE = "Spend";
    }

}
