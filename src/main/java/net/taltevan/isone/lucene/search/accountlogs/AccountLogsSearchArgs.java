/*
 * Holds the criteria of one account-log search: string filters such as account type, merchant,
 * order and transaction type, plus a begin time and an end time. Each instance names its search
 * type and query builder through the two overrides. Setters store values as given, with no checks.
 * Any field never set keeps null, or its Long.MAX_VALUE start for the two times.
 */
package net.taltevan.isone.lucene.search.accountlogs;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE, add none.
 */
public class AccountLogsSearchArgs extends SearchArgs {
    private String accountTypeId;
    /**
     * A primitive long cannot be null, so Long.MAX_VALUE stands for not set. A real bound equal to
     * Long.MAX_VALUE would look the same as unset.
     */
    private long beginTime = Long.MAX_VALUE;
    private String direction;
    /**
     * Uses the same sentinel as beginTime. Each bound starts unset on its own, so one may be set
     * without the other.
     */
    private long endTime = Long.MAX_VALUE;
    private String id;
    private String merchantId;
    private String objId;
    private String objTypeId;
    private String orderId;
    private String swap;
    private String transactionType;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.ACCOUNTLOGS;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Calls AccountLogsQueryBuilder.getInstance on each request; nothing is cached in this
        // object.
        return AccountLogsQueryBuilder.getInstance();
    }

    public String getAccountTypeId() {
        return accountTypeId;
    }

    public void setAccountTypeId(String accountTypeId) {
        this.accountTypeId = accountTypeId;
    }

    public long getBeginTime() {
        return beginTime;
    }

    /**
     * There is no range check, so a begin later than endTime is stored as it is.
     */
    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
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

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getObjTypeId() {
        return objTypeId;
    }

    public void setObjTypeId(String objTypeId) {
        this.objTypeId = objTypeId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSwap() {
        return swap;
    }

    public void setSwap(String swap) {
        this.swap = swap;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
