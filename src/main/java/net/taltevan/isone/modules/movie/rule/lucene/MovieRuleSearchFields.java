/*
 * Field names shared by MovieRuleDocumentBuilder when indexing and by MovieRuleQueryBuilder when
 * querying, so both sides always use the same names.
 */
package net.taltevan.isone.modules.movie.rule.lucene;

public class MovieRuleSearchFields {
    public static final class Keyword{
        public static final String MOVIE_RULE_ID = "id";
        public static final String MERCHANT_ID= "merchantId";
        /**
         * Holds an array of ids per document, one entry per cinema.
         */
        public static final String CINEMA_ID = "cinemaId_multiValued";
        public static final String MOVIE_ID = "movieId_multiValued";
        public static final String ENABLE_STATE = "isEnable";
    }

    public static final class Indexed{
        public static final String KEYWORD = "keyword_text";
    }
    public static final class Numeric{
        public static final String CREATE_TIME="createTime";
    }
}
