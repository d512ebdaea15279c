/*
 * Holds the filter criteria for a financial settlement search and pairs them with the
 * FINANCIALSETTLEMENT search type and the shared FinancialSettlementQueryBuilder instance, which
 * the search client reaches through the two overridden methods. Text filters start null. The
 * create and pay date bounds start at the extremes of long, so an untouched range covers every
 * value. The pay amount bounds start at -1.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement.search;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class FinancialSettlementSearchArgs extends SearchArgs {
    /**
     * Text criteria stay null until a setter is called, and nothing here checks or trims them.
     */
    private String id;

    private String sellerId;

    private String financialSettlementPeriod;

    private String financialSettlementStatus;

    private String notification;

    /**
     * Selects which index type the inherited search machinery queries.
     */
    public SearchType getSearchType() {
        return SearchTypes.FINANCIALSETTLEMENT;
    }

    public QueryBuilder getQueryBuilder() {
        // Returns the one shared builder instance rather than a new builder for each search.
        return FinancialSettlementQueryBuilder.getInstance();
    }

    /**
     * Begin and end bounds default to Long.MIN_VALUE and Long.MAX_VALUE, so a search that sets
     * neither covers every value, and setting only one side leaves the other side open.
     */
    private long createBeginDate = Long.MIN_VALUE;

    private long createEndDate = Long.MAX_VALUE;

    private long payBeginDate = Long.MIN_VALUE;

    private long payEndDate = Long.MAX_VALUE;

    /**
     * Unlike the date bounds, the amount bounds default to -1 rather than to long extremes, so an
     * unset amount bound is told apart by that value, not by an open range.
     */
    private long payMax = -1;

    private long payMin = -1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getFinancialSettlementPeriod() {
        return financialSettlementPeriod;
    }

    public void setFinancialSettlementPeriod(String financialSettlementPeriod) {
        this.financialSettlementPeriod = financialSettlementPeriod;
    }

    public String getFinancialSettlementStatus() {
        return financialSettlementStatus;
    }

    public void setFinancialSettlementStatus(String financialSettlementStatus) {
        this.financialSettlementStatus = financialSettlementStatus;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public long getCreateBeginDate() {
        return this.createBeginDate;
    }

    public void setCreateBeginDate(long createBeginDate) {
        this.createBeginDate = createBeginDate;
    }

    public long getCreateEndDate() {
        return this.createEndDate;
    }

    public void setCreateEndDate(long createEndDate) {
        this.createEndDate = createEndDate;
    }

    public long getPayBeginDate() {
        return this.payBeginDate;
    }

    public void setPayBeginDate(long payBeginDate) {
        this.payBeginDate = payBeginDate;
    }

    public long getPayEndDate() {
        return this.payEndDate;
    }

    public void setPayEndDate(long payEndDate) {
        this.payEndDate = payEndDate;
    }

    public long getPayMax() {
        return this.payMax;
    }

    public void setPayMax(long payMax) {
        this.payMax = payMax;
    }

    public long getPayMin() {
        return this.payMin;
    }

    public void setPayMin(long payMin) {
        this.payMin = payMin;
    }
}
