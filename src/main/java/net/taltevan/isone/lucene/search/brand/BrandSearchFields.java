/*
 * Names of the brand index fields as string constants, shared by BrandDocumentBuilder and
 * BrandQueryBuilder; the Indexed and Numeric groups are empty.
 */
package net.taltevan.isone.lucene.search.brand;

public class BrandSearchFields {

    public final static class Keyword {
        public static final String ID = "id";
        public static final String NAME = "name_text";
        /**
         * Holds the JSON array of column ids written by BrandDocumentBuilder.
         */
        public static final String COLUMNSORTID = "columnSortId_multiValued";
        public static final String EXACTNAME = "exactName";//for exact matching
        public static final String CODE = "code";
    }


    public final static class Indexed {
    }

    public final static class Numeric {
    }

}
