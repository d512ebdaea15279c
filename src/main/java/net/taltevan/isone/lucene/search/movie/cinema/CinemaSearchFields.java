/*
 * Names of the index fields that CinemaDocumentBuilder writes and CinemaQueryBuilder queries,
 * grouped by how they are matched: exact terms, text and numbers.
 */
package net.taltevan.isone.lucene.search.movie.cinema;

public class CinemaSearchFields {

    public static final class Keyword {
        public static final String ID = "id";
		public static final String MERCHANT_ID = "merchantId";
		public static final String NAME = "name";
		public static final String PUBLISH_STATE = "publishState";
    }

    public static final class Indexed {
        public static final String KEYWORD = "keyword_text";
    }
    public static final class Numeric {
        public static final String CREATE_TIME = "createTime";
    }
}
