/*
 * Holds the criteria of one favorite search: the record id, a favorite-list id, a column id, an
 * object type and a tag. All are strings that start null. The search type and query builder are
 * fixed by the overrides.
 */
package net.taltevan.isone.lucene.search.favorite;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings add
 * none.
 */
public class FavoriteSearchArgs extends SearchArgs {
    private String columnId;
    /**
     * favoriteListId and id are separate fields; setting one leaves the other as it was.
     */
    private String favoriteListId;
    private String id;
    /**
     * A String, so any type name is stored as given, with no check against a fixed set.
     */
    private String objType;
    private String tag;

    @Override
    public SearchType getSearchType() {
        // The same constant for every instance.
        return SearchTypes.FAVORITE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Obtained from FavoriteQueryBuilder.getInstance on each call.
        return FavoriteQueryBuilder.getInstance();
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getFavoriteListId() {
        return favoriteListId;
    }

    public void setFavoriteListId(String favoriteListId) {
        this.favoriteListId = favoriteListId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
