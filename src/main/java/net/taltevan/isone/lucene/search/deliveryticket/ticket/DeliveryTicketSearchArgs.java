/*
 * Holds the optional criteria for a delivery ticket search and tells the search client which
 * search type and query builder handle it. Callers set only the fields they need: String criteria
 * stay null and time bounds stay at Long.MAX_VALUE until a setter changes them. getSearchType
 * names the DELIVERYTICKET type and getQueryBuilder hands back
 * DeliveryTicketQueryBuilder.getInstance(). The object carries state only and runs no search
 * itself.
 */
package net.taltevan.isone.lucene.search.deliveryticket.ticket;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Description: 提货券搜索条件；时间区间取 Long.MAX_VALUE 表示不限
 */
public class DeliveryTicketSearchArgs extends SearchArgs {
    private String id;
    private String ticketBatchId;
    private String merchantId;
    private String ticketNumber;
    private String ticketTypeId;
    /**
     * The status criteria from frozen through exchange are plain strings, stored exactly as the
     * caller sets them; nothing here parses, checks or normalises their values.
     */
    private String frozen; //冻结
    private String isInvalid; //过期
    private String activated; //激活
    private String returnStatus; //退款
    /**
     * This field is reached through getBind and setBind, not through its own name, so
     * JavaBeans-style property access sees a property named bind; isInvalid is exposed the same
     * way, as invalid.
     */
    private String isBind; //绑定
    private String delivery; //核销
    private String exchange; //置换

    private String sellSiteId; //销售机构ID
    private String takeSiteId; //兑换机构ID
    private String customerId;
    private String distribution;


    //创建时间
    private long createBeginTime = Long.MAX_VALUE;
    /**
     * Each time criterion is a begin and end pair of longs that both start at Long.MAX_VALUE. A
     * caller who sets only one end leaves the other at that value, and no setter compares the two
     * ends.
     */
    private long createEndTime = Long.MAX_VALUE;
    //生效开始时间
    private long effectiveBeginTime_b = Long.MAX_VALUE;
    /**
     * Both effectiveBeginTime fields fall under the effective start time and both effectiveEndTime
     * fields under the effective end time. Their accessors keep the underscore suffixes, so the
     * property names carry them too.
     */
    private long effectiveBeginTime_e = Long.MAX_VALUE;
    //生效结束时间
    private long effectiveEndTime_b = Long.MAX_VALUE;
    private long effectiveEndTime_e = Long.MAX_VALUE;
    //激活时间
    private long activatedBeginTime = Long.MAX_VALUE;
    private long activatedEndTime = Long.MAX_VALUE;
    //退款时间
    private long returnStatusBeginTime = Long.MAX_VALUE;
    private long returnStatusEndTime = Long.MAX_VALUE;

    //置换时间
    private long exchangeBeginTime = Long.MAX_VALUE;
    private long exchangeEndTime = Long.MAX_VALUE;

    public long getExchangeBeginTime() {
        return exchangeBeginTime;
    }

    /**
     * Accepts any long; passing Long.MAX_VALUE puts this bound back to its default.
     */
    public void setExchangeBeginTime(long exchangeBeginTime) {
        this.exchangeBeginTime = exchangeBeginTime;
    }

    public long getExchangeEndTime() {
        return exchangeEndTime;
    }

    public void setExchangeEndTime(long exchangeEndTime) {
        this.exchangeEndTime = exchangeEndTime;
    }

    /**
     * Ties these args to SearchTypes.DELIVERYTICKET; the ticket type args return
     * DELIVERYTICKETTYPE instead.
     */
    public SearchType getSearchType() {
        return SearchTypes.DELIVERYTICKET;
    }


    /**
     * Delegates to DeliveryTicketQueryBuilder.getInstance() on each call; the args object keeps no
     * reference to a builder.
     */
    public QueryBuilder getQueryBuilder() {
        return DeliveryTicketQueryBuilder.getInstance();
    }

    public String getId() {
        return id;
    }


    public void setId(String id) {
        this.id = id;
    }

    public String getTicketBatchId() {
        return ticketBatchId;
    }


    public void setTicketBatchId(String ticketBatchId) {
        this.ticketBatchId = ticketBatchId;
    }


    public String getMerchantId() {
        return merchantId;
    }


    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }


    public String getTicketNumber() {
        return ticketNumber;
    }


    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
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

    public String getActivated() {
        return activated;
    }


    public void setActivated(String activated) {
        this.activated = activated;
    }


    public String getReturnStatus() {
        return returnStatus;
    }


    public void setReturnStatus(String returnStatus) {
        this.returnStatus = returnStatus;
    }


    public String getBind() {
        return isBind;
    }


    public void setBind(String bind) {
        isBind = bind;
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


    public long getEffectiveBeginTime_b() {
        return effectiveBeginTime_b;
    }


    public void setEffectiveBeginTime_b(long effectiveBeginTime_b) {
        this.effectiveBeginTime_b = effectiveBeginTime_b;
    }


    public long getEffectiveBeginTime_e() {
        return effectiveBeginTime_e;
    }


    public void setEffectiveBeginTime_e(long effectiveBeginTime_e) {
        this.effectiveBeginTime_e = effectiveBeginTime_e;
    }


    public long getEffectiveEndTime_b() {
        return effectiveEndTime_b;
    }


    public void setEffectiveEndTime_b(long effectiveEndTime_b) {
        this.effectiveEndTime_b = effectiveEndTime_b;
    }


    public long getEffectiveEndTime_e() {
        return effectiveEndTime_e;
    }


    public void setEffectiveEndTime_e(long effectiveEndTime_e) {
        this.effectiveEndTime_e = effectiveEndTime_e;
    }

    public long getActivatedBeginTime() {
        return activatedBeginTime;
    }


    public void setActivatedBeginTime(long activatedBeginTime) {
        this.activatedBeginTime = activatedBeginTime;
    }


    public long getActivatedEndTime() {
        return activatedEndTime;
    }


    public void setActivatedEndTime(long activatedEndTime) {
        this.activatedEndTime = activatedEndTime;
    }


    public long getReturnStatusBeginTime() {
        return returnStatusBeginTime;
    }


    public void setReturnStatusBeginTime(long returnStatusBeginTime) {
        this.returnStatusBeginTime = returnStatusBeginTime;
    }


    public long getReturnStatusEndTime() {
        return returnStatusEndTime;
    }


    public void setReturnStatusEndTime(long returnStatusEndTime) {
        this.returnStatusEndTime = returnStatusEndTime;
    }


    /**
     * Reads the isInvalid field; like getBind, the accessor drops the is prefix.
     */
    public String getInvalid() {
        return isInvalid;
    }


    public void setInvalid(String invalid) {
        isInvalid = invalid;
    }


    /**
     * The matching name in DeliveryTicketSearchFields is ISDELIVERY, isDelivery, while this
     * property is plain delivery; exchange and isExchange differ in the same way.
     */
    public String getDelivery() {
        return delivery;
    }


    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }


    public String getExchange() {
        return exchange;
    }


    public void setExchange(String exchange) {
        this.exchange = exchange;
    }


    /**
     * In DeliveryTicketSearchFields this criterion's name is SELLSITEID, sellSiteId_path, and the
     * take site's is takeSiteId_path, so property and index names differ.
     */
    public String getSellSiteId() {
        return sellSiteId;
    }


    public void setSellSiteId(String sellSiteId) {
        this.sellSiteId = sellSiteId;
    }


    public String getTakeSiteId() {
        return takeSiteId;
    }


    public void setTakeSiteId(String takeSiteId) {
        this.takeSiteId = takeSiteId;
    }


    public String getCustomerId() {
        return customerId;
    }


    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }


    /**
     * Kept as a string like the status flags; DeliveryTicketSearchFields lists the same name,
     * distribution, as a keyword field.
     */
    public String getDistribution() {
        return distribution;
    }


    public void setDistribution(String distribution) {
        this.distribution = distribution;
    }
}
