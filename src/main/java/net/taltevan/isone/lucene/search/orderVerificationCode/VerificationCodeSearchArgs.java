/*
 * Carries the filter values for one verification-code search as a mutable bean. Its two overrides
 * of SearchArgs bind it to SearchTypes.VERIFICATIONCODE and to the object returned by
 * VerificationCodeQueryBuilder.getInstance(). A caller sets only the criteria it needs and passes
 * the object on. Nothing in this class reads the fields back, so which values become query clauses
 * is decided by that builder.
 */
package net.taltevan.isone.lucene.search.orderVerificationCode;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE, add none.
 */
public class VerificationCodeSearchArgs extends SearchArgs {
    private String aliasCode;
    private String columnId;
    /**
     * Both create-time bounds start at Long.MAX_VALUE, the sentinel the class comment treats as
     * unset. Setting only setCreateBeginTime(1000) leaves createEndTime at Long.MAX_VALUE.
     */
    private long createBeginTime = Long.MAX_VALUE;
    private long createEndTime = Long.MAX_VALUE;
    private String id;
    private String itemId;
    private String keyword;
    /**
     * The last-modify bounds are a second, independent pair with the same Long.MAX_VALUE default,
     * and setting either one never changes the create-time pair.
     */
    private long lastModifyBeginTime = Long.MAX_VALUE;
    private long lastModifyEndTime = Long.MAX_VALUE;
    private String loginId;
    private String merchantId;
    private String phone;
    private String productId;
    private String productName;
    private String title;
    private String type;
    private String userName;
    private String validateCodeValue;
    private String whetherHaveUsed;

    /**
     * Returns the same constant on every call, whatever fields are set, so every instance of this
     * class names one search type.
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.VERIFICATIONCODE;
    }

    /**
     * Asks VerificationCodeQueryBuilder.getInstance() on each call instead of keeping a field, so
     * this object holds no builder reference and stays plain data.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return VerificationCodeQueryBuilder.getInstance();
    }

    public String getAliasCode() {
        return aliasCode;
    }

    public void setAliasCode(String aliasCode) {
        this.aliasCode = aliasCode;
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
     * Stores the value unchecked: a begin time later than createEndTime, or a negative one, is
     * kept exactly as given.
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Kept as passed, with no trimming or case change, so leading or trailing spaces reach the
     * builder unchanged.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public long getLastModifyBeginTime() {
        return lastModifyBeginTime;
    }

    public void setLastModifyBeginTime(long lastModifyBeginTime) {
        this.lastModifyBeginTime = lastModifyBeginTime;
    }

    public long getLastModifyEndTime() {
        return lastModifyEndTime;
    }

    public void setLastModifyEndTime(long lastModifyEndTime) {
        this.lastModifyEndTime = lastModifyEndTime;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getValidateCodeValue() {
        return validateCodeValue;
    }

    public void setValidateCodeValue(String validateCodeValue) {
        this.validateCodeValue = validateCodeValue;
    }

    public String getWhetherHaveUsed() {
        return whetherHaveUsed;
    }

    /**
     * The flag is held as a String rather than a boolean, so any text can be set and none is
     * checked here.
     */
    public void setWhetherHaveUsed(String whetherHaveUsed) {
        this.whetherHaveUsed = whetherHaveUsed;
    }
}
