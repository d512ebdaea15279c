/*
 * Carries the filter values for one payment-reconciliation search and ties them to
 * SearchTypes.PAYMENTRECONCILIATION and the object from
 * PaymentReconciliationQueryBuilder.getInstance(). It mixes two kinds of time criteria: several
 * date fields held as Strings and a create-time range held as longs. Callers set only what they
 * need, and every setter stores its value as passed.
 */
package net.taltevan.isone.lucene.search.paymentreconciliaton;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE / Long.MIN_VALUE, add none.
 */
public class PaymentReconciliationSearchArgs extends SearchArgs {
    /**
     * These date criteria are plain Strings, unlike the long create-time bounds. Nothing here
     * parses, validates or compares them, so their format is whatever the caller supplies.
     */
    private String accountBeginDate;
    private String accountEndDate;
    private String beginDate;
    /**
     * Defaults to Long.MIN_VALUE while createEndTime defaults to Long.MAX_VALUE, so an untouched
     * instance spans every possible create time.
     */
    private long createBeginTime = Long.MIN_VALUE;
    private long createEndTime = Long.MAX_VALUE;
    private String date;
    private String endDate;
    private String fileId;
    private String fileName;
    private String id;
    private String merchantId;
    private String payInterfaceId;
    private String state;
    private String type;

    /**
     * Returns the same constant on every call, independent of which criteria are filled in.
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.PAYMENTRECONCILIATION;
    }

    /**
     * Fetches the builder through getInstance() each time, so no builder reference is stored in
     * the criteria object.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return PaymentReconciliationQueryBuilder.getInstance();
    }

    public String getAccountBeginDate() {
        return accountBeginDate;
    }

    /**
     * No check ties this to accountEndDate: a begin date after the end date is stored as given.
     */
    public void setAccountBeginDate(String accountBeginDate) {
        this.accountBeginDate = accountBeginDate;
    }

    public String getAccountEndDate() {
        return accountEndDate;
    }

    public void setAccountEndDate(String accountEndDate) {
        this.accountEndDate = accountEndDate;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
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

    /**
     * Stored unchecked: an end earlier than createBeginTime is kept exactly as passed.
     */
    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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

    public String getPayInterfaceId() {
        return payInterfaceId;
    }

    public void setPayInterfaceId(String payInterfaceId) {
        this.payInterfaceId = payInterfaceId;
    }

    public String getState() {
        return state;
    }

    /**
     * The state is free text here, with no set of allowed values enforced by this class.
     */
    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
