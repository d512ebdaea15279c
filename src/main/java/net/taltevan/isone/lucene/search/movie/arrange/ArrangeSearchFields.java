/*
 * Holds the field names that ArrangeDocumentBuilder uses as document keys and ArrangeQueryBuilder
 * uses as query fields, grouped by index mode. Changing a value changes both the key written and
 * the field queried, so documents indexed under the old name stop matching.
 */
package net.taltevan.isone.lucene.search.movie.arrange;

public class ArrangeSearchFields {


    /**
     * documentBuilderz中定义的键值
     * 只对这些KEY做索引
     * 索引方式必须是索引模式Keyword
     */
    public static final class Keyword {

        public static final String ID = "id";
        public static final String ROOM_ID = "roomId";
        public static final String MOVIE_ID = "movieId";
        public static final String CINEMA_ID = "cinemaId";
        public static final String MERCHANT_ID = "merchantId";
        public static final String CINEMANAME = "cinemaName";
        public static final String MOVIENAME = "movieName";
        /**
         * Holds the room name; the constant is named SCREENNAME, but its value is "roomName".
         */
        public static final String SCREENNAME = "roomName";
        public static final String PUBLISH_STATE = "publishState";
        public static final String PLAYDATE = "playDate";
    }

    /**
     * documentBuilderz中定义的键值
     * 只对这些KEY做索引
     * 索引方式必须是索引模式Indexed
     */
    public static final class Indexed {
        /**
         * Holds the "|"-joined id and names built in getDoc, searched by filterByKeyword.
         */
        public static final String KEYWORD = "keyword_text";
    }

    /**
     * documentBuilderz中定义的键值
     * 只对这些KEY做索引
     * 索引方式必须是索引模式Numeric
     */
    public static final class Numeric {
        /*成人票价格*/
        public static final String PRICE = "price";
        //排期日期
        public static final String SHOW_DATE = "date";
        //排期开始时间
        public static final String SHOW_TIME = "time";
    }
}
