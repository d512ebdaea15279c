/*
 * Carries panic-buy search criteria to PanicBuyQueryBuilder, which reads them through the getters
 * when it builds its filter. Every criterion starts unset: strings and the state list are null,
 * time bounds are Long.MAX_VALUE and prices are -1, and the builder skips any criterion still
 * holding these markers or a blank string. An instance is filled through its setters or from JSON
 * by getFromJsonString. getSearchType and getQueryBuilder tie it to the panic-buy search type and
 * to the shared builder.
 */
package net.taltevan.isone.lucene.search.panicBuy;

import java.util.List;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.search.SearchTypes;

public class PanicBuySearchArgs extends SearchArgs {

    private String id;
    private String title;
    private String merchantId;
    private String columnId;
    /**
     * A column id that the builder expands into an id path rooted at col_m_Promotional_001 before
     * matching.
     */
    private String path;
    private String skuId;
    private String productId;
    private String merchantName;
    private String panicbuyState;
    /**
     * An organization column id that the builder expands into an id path rooted at "rootcolumn"
     * before matching.
     */
    private String organization;
    private String publishState;
    private String isShowPhone;
    private String recommend;
    /**
     * Time bounds are epoch milliseconds, which the builder wraps in java.sql.Timestamp;
     * Long.MAX_VALUE means no bound, so that exact instant can never be asked for as a bound.
     */
    private long createBeginTime = Long.MAX_VALUE;
    private long createEndTime = Long.MAX_VALUE;
    private long lastModifyBeginTime = Long.MAX_VALUE;
    private long lastModifyEndTime = Long.MAX_VALUE;
    private long lastModifyPublishStateBeginTime = Long.MAX_VALUE;
    private long lastModifyPublishStateEndTime = Long.MAX_VALUE;

    /**
     * Lower bound for buyTimeBegin and upper bound for buyTimeEnd; each one is applied on its own
     * when set.
     */
    private long TimeBegin = Long.MAX_VALUE;
    private long TimeEnd = Long.MAX_VALUE;

    /**
     * Price bounds use -1 as unset, so 0 is a valid bound, and any other negative value is passed
     * on as a real bound.
     */
    private long lowTotalPrice = -1;
    private long highTotalPrice = -1;
    /**
     * Matched as an OR of exact states, separate from the single panicbuyState; null or empty
     * means no list filter.
     */
    private List<String> panicbuyStates;

    /**
     * Searched as analyzed text in the keyword_text field, not as an exact term.
     */
    private String keyword;

    /**
     * Deserializes the JSON into this type by passing its fully qualified class name to
     * Util.getObjectFromJson and casting the returned object.
     */
    public static PanicBuySearchArgs getFromJsonString(String jsonString) throws Exception {
        return (PanicBuySearchArgs) Util.getObjectFromJson(PanicBuySearchArgs.class.getName(), jsonString);
    }

    public List<String> getPanicbuyStates() {
        return panicbuyStates;
    }

    public void setPanicbuyStates(List<String> panicbuyStates) {
        this.panicbuyStates = panicbuyStates;
    }



    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }




    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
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

    public long getLastModifyPublishStateBeginTime() {
        return lastModifyPublishStateBeginTime;
    }

    public void setLastModifyPublishStateBeginTime(long lastModifyPublishStateBeginTime) {
        this.lastModifyPublishStateBeginTime = lastModifyPublishStateBeginTime;
    }

    public long getLastModifyPublishStateEndTime() {
        return lastModifyPublishStateEndTime;
    }

    public void setLastModifyPublishStateEndTime(long lastModifyPublishStateEndTime) {
        this.lastModifyPublishStateEndTime = lastModifyPublishStateEndTime;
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


    public String getPublishState() {
        return publishState;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
    }


    public String getIsShowPhone() {
        return isShowPhone;
    }

    public void setIsShowPhone(String isShowPhone) {
        this.isShowPhone = isShowPhone;
    }

    public String getRecommend() {
        return recommend;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }



    public long getLowTotalPrice() {
        return lowTotalPrice;
    }

    public void setLowTotalPrice(long lowTotalPrice) {
        this.lowTotalPrice = lowTotalPrice;
    }

    public long getHighTotalPrice() {
        return highTotalPrice;
    }

    public void setHighTotalPrice(long highTotalPrice) {
        this.highTotalPrice = highTotalPrice;
    }

    /**
     * Reports SearchTypes.PANICBUY as the search type for every instance.
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.PANICBUY;
    }

    /**
     * Returns the shared singleton, so every instance builds its queries through the same builder
     * object.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return PanicBuyQueryBuilder.getInstance();
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getPanicbuyState() {
        return panicbuyState;
    }

    public void setPanicbuyState(String panicbuyState) {
        this.panicbuyState = panicbuyState;
    }

    public long getTimeEnd() {
        return TimeEnd;
    }

    public void setTimeEnd(long timeEnd) {
        TimeEnd = timeEnd;
    }

    public long getTimeBegin() {
        return TimeBegin;
    }

    public void setTimeBegin(long timeBegin) {
        TimeBegin = timeBegin;
    }


}
