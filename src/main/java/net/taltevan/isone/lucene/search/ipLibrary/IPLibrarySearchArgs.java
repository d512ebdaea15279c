/*
 * Holds the criteria for one IP-library search as string fields. getSearchType and getQueryBuilder
 * bind each instance to SearchTypes.IPLIBRARY and IPLibraryQueryBuilder. Every field starts as
 * null, and there is no numeric field that would need an unset marker.
 */
package net.taltevan.isone.lucene.search.ipLibrary;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings add
 * none.
 */
public class IPLibrarySearchArgs extends SearchArgs {
    private String address;
    /**
     * The range ends are kept as strings. This class does not parse them and does not check that
     * beginIp comes before endIp.
     */
    private String beginIp;
    private String endIp;
    private String id;
    private String ip;
    private String regionId;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.IPLIBRARY;
    }

    /**
     * The builder comes from IPLibraryQueryBuilder.getInstance on each call.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return IPLibraryQueryBuilder.getInstance();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBeginIp() {
        return beginIp;
    }

    public String getEndIp() {
        return endIp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }
}
