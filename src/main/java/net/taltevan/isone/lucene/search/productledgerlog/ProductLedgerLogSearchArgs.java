/*
 * Carries the filter values for one product-ledger-log search and links them to
 * SearchTypes.PRODUCTlEDGERLOG and the object from ProductLedgerLogQueryBuilder.getInstance(). A
 * caller sets the identifiers, text and create-time bounds it wants and passes the object on.
 * Every setter stores its value unchecked, and nothing in this class reads the fields back.
 */
package net.taltevan.isone.lucene.search.productledgerlog;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE, add none.
 */
public class ProductLedgerLogSearchArgs extends SearchArgs {
    private String barcode;
    private String columnId;
    /**
     * Both create-time bounds start at Long.MAX_VALUE, the value the class comment treats as
     * unset. Setting only setCreateEndTime(9000) leaves createBeginTime at Long.MAX_VALUE.
     */
    private long createBeginTime = Long.MAX_VALUE;
    private long createEndTime = Long.MAX_VALUE;
    private String erpCode;
    private String id;
    private String isNew;
    private String isOver;
    private String keyword;
    private String merchantId;
    private String name;
    private String orderAliasCode;
    private String productId;
    private String skuId;
    private String type;

    /**
     * Returns one fixed constant on every call, so the search type never varies with the criteria.
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.PRODUCTlEDGERLOG;
    }

    /**
     * Obtains the builder through getInstance() each time instead of holding it in a field.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return ProductLedgerLogQueryBuilder.getInstance();
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public long getCreateBeginTime() {
        return createBeginTime;
    }

    /**
     * Stores the value unchecked: a begin time after createEndTime is kept as given.
     */
    public void setCreateBeginTime(long createBeginTime) {
        this.createBeginTime = createBeginTime;
    }

    public long getCreateEndTime() {
        return createEndTime;
    }

    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }

    public String getErpCode() {
        return erpCode;
    }

    public void setErpCode(String erpCode) {
        this.erpCode = erpCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsNew() {
        return isNew;
    }

    public String getIsOver() {
        return isOver;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Kept as passed, without trimming, so surrounding spaces reach the builder unchanged.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrderAliasCode() {
        return orderAliasCode;
    }

    public void setOrderAliasCode(String orderAliasCode) {
        this.orderAliasCode = orderAliasCode;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSkuId() {
        return skuId;
    }

    /**
     * Stored as given, with no check that it belongs to the productId also set on this object.
     */
    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
