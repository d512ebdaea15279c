/*
 * Holds the criteria for one cinema search as five string fields, bound by getSearchType and
 * getQueryBuilder to SearchTypes.CINEMA and CinemaQueryBuilder. Every field starts as null, and
 * setters store input without checks.
 */
package net.taltevan.isone.lucene.search.movie.cinema;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings add
 * none.
 */
public class CinemaSearchArgs extends SearchArgs {
    private String id;
    /**
     * Free-text keyword kept beside the exact name field; both can be set at once, and each is
     * independent of the other.
     */
    private String keyword;
    private String merchantId;
    private String name;
    private String publishState;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.CINEMA;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // The builder comes from CinemaQueryBuilder.getInstance on each call; no builder is stored
        // in the instance.
        return CinemaQueryBuilder.getInstance();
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

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublishState() {
        return publishState;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
    }
}
