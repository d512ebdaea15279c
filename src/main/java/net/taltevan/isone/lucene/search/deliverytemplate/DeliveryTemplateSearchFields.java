/*
 * Holds the index field names that DeliveryTemplateDocumentBuilder writes and
 * DeliveryTemplateQueryBuilder matches on. Renaming a constant changes both sides, so documents
 * already written under the old name would stop matching.
 */
package net.taltevan.isone.lucene.search.deliverytemplate;

public class DeliveryTemplateSearchFields {

    public static final class Keyword {
        public static final String ID = "id";
        public static final String NAME = "name_text";
        public static final String DELIVERY_DESCRIPTION ="description";
        public static final String ISAPP = "isApp";
    }

    public static final class Indexed {
        /**
         * This holds the pipe-joined id, name, usability phrase and description text, which is
         * searched through LuceneTextQuery.
         */
        public static final String KEYWORD = "keyword_text";
    }

}
