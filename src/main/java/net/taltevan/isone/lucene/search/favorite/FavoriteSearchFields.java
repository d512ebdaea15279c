/*
 * Names the fields that FavoriteDocumentBuilder writes and FavoriteQueryBuilder filters on.
 * Keyword fields are matched as exact terms, and Indexed.TAG is searched as text over a
 * multi-valued array.
 */
package net.taltevan.isone.lucene.search.favorite;

public class FavoriteSearchFields {

    // 非自由输入的搜索字段
    public static final class Keyword {

        public static final String ID = "id";

        public static final String OBJ_TYPE = "objType";

        public static final String COLUMN_ID = "column_id";

        public static final String FAVORITE_LIST_ID = "favorite_list_id";
    }

    // 可以自由输入的搜索字段
    public static final class Indexed {
        public static final String TAG = "tag_multiValued";
    }

    /**
     * No numeric fields are defined for favorites.
     */
    public static final class Numeric {

    }
}
