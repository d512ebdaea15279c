/*
 * Holds the filters for one stored-card batch search and links them to a fixed SearchType and to
 * the builder that SCBatchQueryBuilder.getInstance() returns. Callers create an instance, fill in
 * the filters they need, and pass it on. Two different defaults are in use: the creation-time
 * bounds start at Long.MAX_VALUE, while the money bounds start at -1. String filters start as
 * null. Any check for an untouched field must therefore use the right value for that field.
 */
package net.taltevan.isone.lucene.search.storedcard.scBatch;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at -1 / Long.MAX_VALUE, add none.
 */
public class SCBatchSearchArgs extends SearchArgs {
    private String code;
    /**
     * Lower creation-time bound. It defaults to Long.MAX_VALUE, so writing that value back
     * restores the default state.
     */
    private long createBeginTime = Long.MAX_VALUE;
    /**
     * Upper creation-time bound, set independently. No step compares it with createBeginTime.
     */
    private long createEndTime = Long.MAX_VALUE;
    /**
     * Defaults to -1 rather than Long.MAX_VALUE. A real value of -1 therefore looks the same as an
     * untouched bound.
     */
    private long highMoney = -1;
    private String id;
    private long lowMoney = -1;
    private String merchantId;
    private String name;
    private String objType;
    /**
     * Held as text, unlike the money bounds, so no number parsing or range check happens here.
     */
    private String quantity;
    private String scTypeId;
    private String state;

    @Override
    public SearchType getSearchType() {
        // Returns a constant, so every instance targets the same stored-card batch type.
        return SearchTypes.STOREDCARDBATCH;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return SCBatchQueryBuilder.getInstance();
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

    public long getHighMoney() {
        return highMoney;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getLowMoney() {
        return lowMoney;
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

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getScTypeId() {
        return scTypeId;
    }

    public void setScTypeId(String scTypeId) {
        this.scTypeId = scTypeId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
