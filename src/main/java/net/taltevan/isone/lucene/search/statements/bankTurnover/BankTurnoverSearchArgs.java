/*
 * Gathers the filters for one bank-turnover search and ties them to a fixed SearchType and to the
 * builder from BankTurnoverQueryBuilder.getInstance(). Callers build an instance, set the filters
 * they want through the setters, and hand it to the search client. The string filters begin as
 * null. The clearing-time range uses Long.MAX_VALUE at both ends as its starting value. Setters
 * store what they receive without any check, so status and type strings must already be in the
 * form the index holds.
 */
package net.taltevan.isone.lucene.search.statements.bankTurnover;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE, add none.
 */
public class BankTurnoverSearchArgs extends SearchArgs {
    private String bankCode;
    private String bankGateway;
    /**
     * Start of the clearing-time range. It defaults to Long.MAX_VALUE, so writing that value back
     * is the same as leaving the start untouched.
     */
    private long clearingTimeStart = Long.MAX_VALUE;
    /**
     * End of the range, independent of the start. For example, setting only the start to 1000
     * leaves this at Long.MAX_VALUE, and the order of start and end is never checked.
     */
    private long clearingTimeEnd = Long.MAX_VALUE;
    private String id;
    private String merchantId;
    private String reconciliationStatus;
    private String transactionStatus;
    private String transactionType;

    @Override
    public SearchType getSearchType() {
        // Returns a constant, so every instance searches the same type whatever filters are set.
        return SearchTypes.BANKTURNOVER;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Each call goes back to BankTurnoverQueryBuilder.getInstance(); the instance keeps no
        // reference of its own.
        return BankTurnoverQueryBuilder.getInstance();
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBankGateway() {
        return bankGateway;
    }

    public void setBankGateway(String bankGateway) {
        this.bankGateway = bankGateway;
    }

    public long getClearingTimeStart() {
        return clearingTimeStart;
    }

    public void setClearingTimeStart(long clearingTimeStart) {
        this.clearingTimeStart = clearingTimeStart;
    }

    public long getClearingTimeEnd() {
        return clearingTimeEnd;
    }

    public void setClearingTimeEnd(long clearingTimeEnd) {
        this.clearingTimeEnd = clearingTimeEnd;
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

    public String getReconciliationStatus() {
        return reconciliationStatus;
    }

    public void setReconciliationStatus(String reconciliationStatus) {
        this.reconciliationStatus = reconciliationStatus;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
