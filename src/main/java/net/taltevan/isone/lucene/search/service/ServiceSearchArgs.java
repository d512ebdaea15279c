package net.taltevan.isone.lucene.search.service;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings add
 * none.
 */
public class ServiceSearchArgs extends SearchArgs {
    private String id;
    private String name;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.SERVICE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return ServiceQueryBuilder.getInstance();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
