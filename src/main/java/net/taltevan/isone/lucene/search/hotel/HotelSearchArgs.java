/*
 * Holds the criteria for one hotel search as mutable fields that callers fill through setters
 * before the search runs. getSearchType and getQueryBuilder tie each instance to SearchTypes.HOTEL
 * and to HotelQueryBuilder, which is where the values are read and turned into clauses. The class
 * does no validation of its own: strings start as null, the two price bounds start at -1, and
 * setters store whatever they are given.
 */
package net.taltevan.isone.lucene.search.hotel;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at -1, add none.
 */
public class HotelSearchArgs extends SearchArgs {
    private String canPublish;
    private String certifyState;
    private String enable;
    private String enableState;
    /**
     * Upper price bound, with -1 as the unset marker. This means 0 is a real bound and differs
     * from leaving the field alone. Example: lowTotalPrice 100 with highTotalPrice still at -1
     * asks for a lower bound only.
     */
    private long highTotalPrice = -1;
    private String hotelType;
    private String id;
    private String keyword;
    private String level;
    /**
     * Lower price bound with the same -1 marker; it is set independently of highTotalPrice.
     */
    private long lowTotalPrice = -1;
    private String name;
    private String publishState;
    private String regionId;

    /**
     * Returns the same SearchTypes.HOTEL constant for every instance, whatever criteria are set.
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.HOTEL;
    }

    /**
     * Fetches the builder through HotelQueryBuilder.getInstance on each call; this object keeps no
     * builder reference of its own.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return HotelQueryBuilder.getInstance();
    }

    public String getCanPublish() {
        return canPublish;
    }

    public void setCanPublish(String canPublish) {
        this.canPublish = canPublish;
    }

    public String getCertifyState() {
        return certifyState;
    }

    public void setCertifyState(String certifyState) {
        this.certifyState = certifyState;
    }

    public String getEnable() {
        return enable;
    }

    public String getEnableState() {
        return enableState;
    }

    public void setEnableState(String enableState) {
        this.enableState = enableState;
    }

    public long getHighTotalPrice() {
        return highTotalPrice;
    }

    /**
     * No check here keeps high at or above low, and passing -1 puts the bound back to unset.
     */
    public void setHighTotalPrice(long highTotalPrice) {
        this.highTotalPrice = highTotalPrice;
    }

    public String getHotelType() {
        return hotelType;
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

    public String getLevel() {
        return level;
    }

    public long getLowTotalPrice() {
        return lowTotalPrice;
    }

    public void setLowTotalPrice(long lowTotalPrice) {
        this.lowTotalPrice = lowTotalPrice;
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

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }
}
