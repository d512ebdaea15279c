/*
 * Holds the criteria for one search: an id and a month string that callers set before the search
 * runs. The two overrides name the search type and the query builder to use. Both fields start
 * null.
 */
package net.taltevan.isone.lucene.search.accountlogreport;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings add
 * none.
 */
public class LogReportSearchArgs extends SearchArgs {
    private String id;
    private String theMonth;

    /**
     * The same constant for every instance, whatever the fields hold.
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.ACCOUNTLOGREPORT;
    }

    /**
     * Calls LogReportQueryBuilder.getInstance each time; this object stores no builder of its own.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return LogReportQueryBuilder.getInstance();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTheMonth() {
        return theMonth;
    }

    public void setTheMonth(String theMonth) {
        this.theMonth = theMonth;
    }
}
