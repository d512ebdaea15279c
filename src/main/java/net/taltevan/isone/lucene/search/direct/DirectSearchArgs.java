/*
 * Subclasses SearchArgs with getSearchType and getQueryBuilder both returning null, so these
 * arguments carry neither a search type nor a query builder.
 */
package net.taltevan.isone.lucene.search.direct;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;

public class DirectSearchArgs  extends SearchArgs {

    @Override
    public SearchType getSearchType() {
        return null;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return null;
    }

}
