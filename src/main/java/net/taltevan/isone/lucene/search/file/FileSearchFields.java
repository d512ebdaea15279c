/*
 * Names of the index fields shared by FileDocumentBuilder, which writes them, and
 * FileQueryBuilder, which queries them.
 */
package net.taltevan.isone.lucene.search.file;

public class FileSearchFields {
    public static final class Keyword {
        public static final String FILEID = "fileId";
        public static final String ID = "id";
        public static final String MERCHANTID = "merchantId";
        public static final String FILENAME = "fileName_text";
        public static final String COLUMNID = "columnId";
        /**
         * Holds a JSON array of the full column path and each of its ancestor prefixes.
         */
        public static final String PATH = "path_multiValued";
        public static final String TAG="tag_multiValued";


    }

    public static final class Indexed {

        public static final String KEYWORD = "keyword_text";

    }
    public static final class Numeric {
        public static final String CREATE_TIME = "createTime";
    }
}
