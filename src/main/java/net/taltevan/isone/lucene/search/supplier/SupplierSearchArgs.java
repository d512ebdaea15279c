/*
 * Carries the filters for one supplier search together with a fixed SearchType and the builder
 * returned by SupplierQueryBuilder.getInstance(). Callers create an instance, set the filters they
 * need, and pass it to the search client. Besides its named string fields, it holds a map of extra
 * key-value pairs. Strings and the map start as null, and the creation-time bounds start at
 * Long.MAX_VALUE. Nothing is validated or copied on the way in.
 */
package net.taltevan.isone.lucene.search.supplier;

import java.util.Map;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE, add none.
 */
public class SupplierSearchArgs extends SearchArgs {
    /**
     * Lower creation-time bound. It defaults to Long.MAX_VALUE, so passing that value back to the
     * setter restores the default.
     */
    private long createBeginTime = Long.MAX_VALUE;
    /**
     * Upper bound, set separately. No step checks that it is not below createBeginTime.
     */
    private long createEndTime = Long.MAX_VALUE;
    private String existName_cn;
    private String existName_en;
    private String id;
    private String keyword;
    private String name_cn;
    private String name_en;
    /**
     * Null until set. Holds pairs that have no field of their own.
     */
    private Map<String, String> otherParams;
    private String region;

    @Override
    public SearchType getSearchType() {
        // Returns a constant, so every instance targets the supplier type.
        return SearchTypes.SUPPLIER;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return SupplierQueryBuilder.getInstance();
    }

    public long getCreateBeginTime() {
        return createBeginTime;
    }

    public void setCreateBeginTime(long createBeginTime) {
        this.createBeginTime = createBeginTime;
    }

    public long getCreateEndTime() {
        return createEndTime;
    }

    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }

    public String getExistName_cn() {
        return existName_cn;
    }

    public void setExistName_cn(String existName_cn) {
        this.existName_cn = existName_cn;
    }

    public String getExistName_en() {
        return existName_en;
    }

    public void setExistName_en(String existName_en) {
        this.existName_en = existName_en;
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

    public String getName_cn() {
        return name_cn;
    }

    public void setName_cn(String name_cn) {
        this.name_cn = name_cn;
    }

    public String getName_en() {
        return name_en;
    }

    public void setName_en(String name_en) {
        this.name_en = name_en;
    }

    public Map<String, String> getOtherParams() {
        return otherParams;
    }

    /**
     * Keeps the caller's map object itself, not a copy. Later changes the caller makes to that map
     * show up through getOtherParams, and passing null puts the field back to its default.
     */
    public void setOtherParams(Map<String, String> otherParams) {
        this.otherParams = otherParams;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
