/*
 * Bundles the filters for one stored-card type search with a fixed SearchType and the builder that
 * SCTypeSearchArgs takes from SCTypeQueryBuilder.getInstance(). Callers create an instance, set
 * only the filters they need, and hand it on. Strings start as null and the creation-time bounds
 * start at Long.MAX_VALUE. Setters store values as given.
 */
package net.taltevan.isone.lucene.search.storedcard.scType;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE, add none.
 */
public class SCTypeSearchArgs extends SearchArgs {
    private String code;
    /**
     * Lower creation-time bound. Long.MAX_VALUE is its default, so setting that value is the same
     * as never calling the setter.
     */
    private long createBeginTime = Long.MAX_VALUE;
    /**
     * Upper creation-time bound, set independently. No check keeps it at or above createBeginTime.
     */
    private long createEndTime = Long.MAX_VALUE;
    private String id;
    private String merchantId;
    private String objType;
    private String typeName;

    @Override
    public SearchType getSearchType() {
        // Returns a constant, so every instance targets the same type.
        return SearchTypes.STOREDCARDTYPE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return SCTypeQueryBuilder.getInstance();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
