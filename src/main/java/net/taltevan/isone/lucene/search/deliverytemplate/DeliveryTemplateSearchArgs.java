/*
 * Holds the criteria of one delivery-template search: id, name, description, keyword and app
 * strings, all starting null. The search type and query builder are fixed by the overrides.
 */
package net.taltevan.isone.lucene.search.deliverytemplate;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings add
 * none.
 */
public class DeliveryTemplateSearchArgs extends SearchArgs {
    private String app;
    private String description;
    private String id;
    /**
     * keyword is its own field, separate from name and description; setting it does not fill them.
     */
    private String keyword;
    private String name;

    @Override
    public SearchType getSearchType() {
        // The same constant for every instance.
        return SearchTypes.DELIVERYTEMPLATE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Obtained from DeliveryTemplateQueryBuilder.getInstance on each call; nothing is cached
        // here.
        return DeliveryTemplateQueryBuilder.getInstance();
    }

    public String getApp() {
        return app;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
