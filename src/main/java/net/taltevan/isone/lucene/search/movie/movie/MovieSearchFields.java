/*
 * Field names shared by MovieDocumentBuilder, which writes them, and MovieQueryBuilder, which
 * matches on them; each constant must equal the key the builder puts into the document.
 */
package net.taltevan.isone.lucene.search.movie.movie;

public class MovieSearchFields {

    public static final class Keyword {
        public static final String ID = "id";
        /**
         * Unlike the cinema index, merchant ids are held in this array-valued field rather than in
         * merchantId.
         */
        public static final String MERCHANT_ID = "merchantId_multiValued";
        public static final String NAME_CN = "name_cn";
		public static final String NAME_EN = "name_en";
        public static final String DIRECTOR = "director";
        public static final String LANGUAGE = "language";
        public static final String STARS = "stars";
        public static final String REGION = "region";
        public static final String MOVIETYPE = "movieType";
        public static final String PUBLISHSTATE = "publishState";
    }

    public static final class Indexed {
        public static final String KEYWORD = "keyword_text";
    }

    public static final class Numeric {
        public static final String CREATE_TIME = "createTime";
    }
}
