/*
 * Carries the criteria for an after-sale search. Each String field, when non-blank, becomes one
 * condition in AfterServiceQueryBuilder, and a null or blank field adds no condition. The four
 * time fields default to Long.MIN_VALUE and Long.MAX_VALUE, which the builder reads as open
 * bounds. getSearchType and getQueryBuilder tie these arguments to the AFTERSERVICE index and the
 * shared query builder.
 */
package net.taltevan.isone.lucene.search.retrunproduct;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class AfterServiceSearchArgs extends SearchArgs {

    private String id;
    private String aliasCode;
    private String orderAliasCode;
    /**
     * Matched against keyword_text, which holds ids, names and the return delivery number of each
     * order.
     */
    private String keyword;
    private String orderType;
    private String organizationId;    // 组织ID
    private String merchantId;       // 商家ID
    private String buyerUserId;      // 买家ID

    private String approveState;
    private String erpApproveState;
    private String warehousingState;
    private String isGenerated;
    private String cusConfirmState;
    /**
     * Matched against the per-item SKU ids, so any single item of an order can make it match.
     */
    private String realSkuId;


    /**
     * Values are epoch milliseconds turned into Timestamps by the query builder. Leaving one end
     * at its sentinel gives an open-ended range. Passing null to these setters makes buildFilter
     * fail with a NullPointerException when it unboxes them.
     */
    private Long beginCreateTime = Long.MIN_VALUE;
    private Long endCreateTime = Long.MAX_VALUE;

    private Long beginWarehousingTime = Long.MIN_VALUE;
    private Long endWarehousingTime = Long.MAX_VALUE;

    public String getRealSkuId() {
        return realSkuId;
    }

    public void setRealSkuId(String realSkuId) {
        this.realSkuId = realSkuId;
    }

    public String getCusConfirmState() {
        return cusConfirmState;
    }

    public void setCusConfirmState(String cusConfirmState) {
        this.cusConfirmState = cusConfirmState;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getBuyerUserId() {
        return buyerUserId;
    }

    public void setBuyerUserId(String buyerUserId) {
        this.buyerUserId = buyerUserId;
    }

    public Long getBeginCreateTime() {
        return beginCreateTime;
    }

    public void setBeginCreateTime(Long beginCreateTime) {
        this.beginCreateTime = beginCreateTime;
    }

    public Long getEndCreateTime() {
        return endCreateTime;
    }

    public void setEndCreateTime(Long endCreateTime) {
        this.endCreateTime = endCreateTime;
    }

    public Long getBeginWarehousingTime() {
        return beginWarehousingTime;
    }

    public void setBeginWarehousingTime(Long beginWarehousingTime) {
        this.beginWarehousingTime = beginWarehousingTime;
    }

    public Long getEndWarehousingTime() {
        return endWarehousingTime;
    }

    public void setEndWarehousingTime(Long endWarehousingTime) {
        this.endWarehousingTime = endWarehousingTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAliasCode() {
        return aliasCode;
    }

    public void setAliasCode(String aliasCode) {
        this.aliasCode = aliasCode;
    }

    public String getOrderAliasCode() {
        return orderAliasCode;
    }

    public void setOrderAliasCode(String orderAliasCode) {
        this.orderAliasCode = orderAliasCode;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getApproveState() {
        return approveState;
    }

    public void setApproveState(String approveState) {
        this.approveState = approveState;
    }

    public String getErpApproveState() {
        return erpApproveState;
    }

    public void setErpApproveState(String erpApproveState) {
        this.erpApproveState = erpApproveState;
    }

    public String getWarehousingState() {
        return warehousingState;
    }

    public void setWarehousingState(String warehousingState) {
        this.warehousingState = warehousingState;
    }

    /**
     * Named getGenerated and setGenerated, but they read and write isGenerated, which is matched
     * against the isGenerated index field.
     */
    public String getGenerated() {
        return isGenerated;
    }

    public void setGenerated(String generated) {
        isGenerated = generated;
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.AFTERSERVICE;
    }

    /**
     * Returns the shared singleton, so every args object is built by the same query builder.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return AfterServiceQueryBuilder.getInstance();
    }
}
