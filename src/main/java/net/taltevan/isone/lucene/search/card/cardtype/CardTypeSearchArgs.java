/*
 * Holds the criteria of one card-type search: an id, a merchant id and two name strings. The
 * search type and query builder are fixed by the overrides. Fields that are never set stay null.
 */
package net.taltevan.isone.lucene.search.card.cardtype;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings add
 * none.
 */
public class CardTypeSearchArgs extends SearchArgs {
    private String id;
    /**
     * innerName and outerName are separate criteria; setting one does not touch the other.
     */
    private String innerName;
    private String merchantId;
    private String outerName;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.CARDTYPE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Gets the builder from CardTypeQueryBuilder.getInstance each time; this object holds no
        // reference to it.
        return CardTypeQueryBuilder.getInstance();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInnerName() {
        return innerName;
    }

    public void setInnerName(String innerName) {
        this.innerName = innerName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getOuterName() {
        return outerName;
    }

    public void setOuterName(String outerName) {
        this.outerName = outerName;
    }
}
