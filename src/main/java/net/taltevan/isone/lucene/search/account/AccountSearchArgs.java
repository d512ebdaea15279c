/*
 * Holds the criteria for an account search. getQueryBuilder links these args to the shared
 * AccountQueryBuilder, which reads each getter. A blank string or an amount left at Long.MAX_VALUE
 * adds no clause.
 */
package net.taltevan.isone.lucene.search.account;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class AccountSearchArgs extends SearchArgs {
    private String id;
    private String loginId;
    /**
     * Matched against the objId field, which holds the id of the account's owning user or
     * merchant.
     */
    private String objId;
    private String accountTypeId;
    private String merchantId;//商户Id
    private String objTypeId;
    private String transactionType; //交易类型
    /**
     * Long.MAX_VALUE is the "no bound" default, so setting exactly that value is the same as
     * leaving it unset. Setting null makes AccountQueryBuilder throw when it unboxes the value.
     */
    private Long lowAmount = Long.MAX_VALUE;
    private Long highAmount = Long.MAX_VALUE;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.ACCOUNT;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return AccountQueryBuilder.getInstance();
    }


    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getAccountTypeId() {
        return accountTypeId;
    }

    public void setAccountTypeId(String accountTypeId) {
        this.accountTypeId = accountTypeId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getLowAmount() {
        return lowAmount;
    }

    public void setLowAmount(Long lowAmount) {
        this.lowAmount = lowAmount;
    }

    public Long getHighAmount() {
        return highAmount;
    }

    public void setHighAmount(Long highAmount) {
        this.highAmount = highAmount;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getObjTypeId() {
        return objTypeId;
    }

    public void setObjTypeId(String objTypeId) {
        this.objTypeId = objTypeId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
