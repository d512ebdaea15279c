/*
 * Carries the filter values for one payment-log search and binds them to SearchTypes.PAYMENTLOG
 * and the object from PaymentLogQueryBuilder.getInstance(). Callers fill in only the criteria they
 * need through the setters, and each value is stored without checks. The create-time range starts
 * fully open, so an instance with no setter calls carries only its defaults.
 */
package net.taltevan.isone.lucene.search.paymentlog;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE / Long.MIN_VALUE, add none.
 */
public class PaymentLogSearchArgs extends SearchArgs {
    /**
     * The create-time pair defaults to the widest span, Long.MIN_VALUE to Long.MAX_VALUE. Calling
     * only setCreateEndTime(5000) gives the range Long.MIN_VALUE to 5000.
     */
    private long createBeginTime = Long.MIN_VALUE;
    private long createEndTime = Long.MAX_VALUE;
    private String docId;
    private String id;
    private String merchantId;
    private String orderAliasCode;
    private String payInterfaceId;
    private String realPayRecId;
    private String type;
    private String userId;

    /**
     * Returns one fixed constant whatever the field values are, so the search type never depends
     * on the criteria.
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.PAYMENTLOG;
    }

    /**
     * Looks the builder up on every call instead of storing it in a field.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return PaymentLogQueryBuilder.getInstance();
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
     * Stored unchecked: an end time earlier than createBeginTime is kept as given.
     */
    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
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

    public String getOrderAliasCode() {
        return orderAliasCode;
    }

    public void setOrderAliasCode(String orderAliasCode) {
        this.orderAliasCode = orderAliasCode;
    }

    public String getPayInterfaceId() {
        return payInterfaceId;
    }

    public void setPayInterfaceId(String payInterfaceId) {
        this.payInterfaceId = payInterfaceId;
    }

    public String getRealPayRecId() {
        return realPayRecId;
    }

    public void setRealPayRecId(String realPayRecId) {
        this.realPayRecId = realPayRecId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
