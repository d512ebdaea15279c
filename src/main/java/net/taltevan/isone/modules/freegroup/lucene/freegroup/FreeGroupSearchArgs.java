/*
 * Search arguments that name the FREEGROUP search type and hand out the shared
 * FreeGroupQueryBuilder, carrying an id and a keyword as plain properties.
 */
package net.taltevan.isone.modules.freegroup.lucene.freegroup;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Search arguments for free groups: a blank id or keyword does not filter.
 */
public class FreeGroupSearchArgs extends SearchArgs {
    /**
     * Both stay null until their setters are called; nothing here trims or checks them.
     */
    private String id;
    private String keyword;

    @Override
    public SearchType getSearchType() {
        // Returns the same constant for every instance, whatever its id or keyword.
        return SearchTypes.FREEGROUP;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Returns the instance from getInstance rather than building a new builder on each call.
        return FreeGroupQueryBuilder.getInstance();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
