/*
 * Field names shared by the document builder and the query builder. Numeric and Indexed declare no
 * fields.
 */
package net.taltevan.isone.modules.freegroup.lucene.freegroup;

public class FreeGroupSearchFields {


    public static final class Keyword {

        /**
         * The raw free group id, matched exactly by the id filter.
         */
        public static final String ID = "id";

        public static final String NAME = "name_text";

        public static final String KEYWORD = "keyword_text";


    }

    public static final class Numeric {

    }

    public static final class Indexed {

    }

}
