/*
 * Holds the criteria for one merchant-info search as a mutable bean and pairs them with a fixed
 * SearchType and the QueryBuilder that SaasMerchantInfoQueryBuilder.getInstance() supplies.
 * Callers create an instance, set only the criteria they need, and pass it on. String criteria
 * start as null and both creation-time bounds start at Long.MAX_VALUE. No setter checks its input.
 */
package net.taltevan.isone.lucene.search.saasMerchantInfo;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE, add none.
 */
public class SaasMerchantInfoSearchArgs extends SearchArgs {
    private String certifyState;
    private String companyAddr;
    private String companyName;
    /**
     * Lower creation-time bound. Because Long.MAX_VALUE is the field's default, calling the setter
     * with that value is the same as never calling it.
     */
    private long createBeginTime = Long.MAX_VALUE;
    /**
     * Upper bound, set separately from the lower one. For example, setCreateBeginTime(100) alone
     * leaves this at Long.MAX_VALUE, and nothing here checks that begin is not after end.
     */
    private long createEndTime = Long.MAX_VALUE;
    private String createUser;
    private String createUserId;
    private String createUserName;
    private String id;

    @Override
    public SearchType getSearchType() {
        // Returns a constant, so every instance targets the same search type whatever criteria are
        // set.
        return SearchTypes.SAASMERCHANTINFO;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Asks SaasMerchantInfoQueryBuilder.getInstance() on every call; no builder is kept on the
        // instance.
        return SaasMerchantInfoQueryBuilder.getInstance();
    }

    public String getCertifyState() {
        return certifyState;
    }

    public void setCertifyState(String certifyState) {
        this.certifyState = certifyState;
    }

    public String getCompanyAddr() {
        return companyAddr;
    }

    public void setCompanyAddr(String companyAddr) {
        this.companyAddr = companyAddr;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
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

    public String getCreateUser() {
        return createUser;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
