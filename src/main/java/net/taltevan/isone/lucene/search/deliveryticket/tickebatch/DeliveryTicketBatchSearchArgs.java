/*
 * Carries the filter values for a delivery ticket batch search and names
 * DeliveryTicketBatchQueryBuilder's shared instance as the builder that reads them. String
 * criteria default to null, which the builder treats as absent. Both creation-time bounds default
 * to Long.MAX_VALUE, which the builder reads as no bound.
 */
package net.taltevan.isone.lucene.search.deliveryticket.tickebatch;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class DeliveryTicketBatchSearchArgs extends SearchArgs {

    private String id;
    private String name;
    private String merchantId;
    private String batchCoding; //批次编码
    private String ticketTypeId;
    private String frozen;
    private String quantity;
    private String isInvalid;
    private String virtual;
    /**
     * Millisecond timestamps, since the builder wraps them in java.sql.Timestamp. Setting either
     * back to Long.MAX_VALUE removes that end of the range.
     */
    private long createBeginTime = Long.MAX_VALUE;
    private long createEndTime = Long.MAX_VALUE;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.DELIVERYTICKETBATCH;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Every args object returns the same builder instance, so the builder must keep no
        // per-search state.
        return DeliveryTicketBatchQueryBuilder.getInstance();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getBatchCoding() {
        return batchCoding;
    }

    public void setBatchCoding(String batchCoding) {
        this.batchCoding = batchCoding;
    }

    public String getTicketTypeId() {
        return ticketTypeId;
    }

    public void setTicketTypeId(String ticketTypeId) {
        this.ticketTypeId = ticketTypeId;
    }

    public String getFrozen() {
        return frozen;
    }

    public void setFrozen(String frozen) {
        this.frozen = frozen;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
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

    /**
     * This backs the isInvalid index field, which the builder's filterByInvalid matches on.
     */
    public String getInvalid() {
        return isInvalid;
    }

    public void setInvalid(String invalid) {
        isInvalid = invalid;
    }

    public String getVirtual() {
        return virtual;
    }

    public void setVirtual(String virtual) {
        this.virtual = virtual;
    }
}
