/*
 * Carries the criteria of one merchant search as plain fields with getters and setters. It ties
 * the search to the merchant search type and to MerchantQueryBuilder, which reads these getters to
 * build its query and filter. String and list criteria count as unset while null or blank. Numeric
 * criteria use sentinel defaults, Long.MAX_VALUE for the creation-time bounds and -1 for the map
 * and popularity bounds, so a caller sets only what it wants filtered.
 */
package net.taltevan.isone.lucene.search.merchant;

import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class MerchantSearchArgs extends SearchArgs {
     /**
      * Matched as an exact term on the "id" field.
      */
     private String id ;
     /**
      * Matched as text against keyword_text, together with the two name fields, in buildQuery.
      */
     private String keyword ;
     private String name_cn ;
     private String name_en ;
     /**
      * Matched exactly against the index field isCanPublish.
      */
     private String canPublish ;
     private String publishState;
     private String enableState ;
     private String certifyState ;
    /**
     * When true, restricts certifyState to "0" or "1", independently of the certifyState field.
     */
    private boolean needCertify;
    private String existName_cn;
    private String existName_en;
    /**
     * Single column id; it combines with columnIds on the same index field.
     */
    private String columnId ;
     /**
      * A column id that the builder turns into its path under "rootcolumn" before matching
      * main_path.
      */
     private String mainColumnId ;
     /**
      * A column id resolved under the "col_region" root before matching region_multiValued.
      */
     private String region ;
     /**
      * A column id resolved under "rootcolumn" and matched against column_path.
      */
     private String path;
     private String productCanBuyState;
     private String isInheritPlatformPay ;
     private String merchantGradeId ;
     private String rootAdminLoginId ;
     private String otherColumn ;
    private Long createTimeBegin = Long.MAX_VALUE ;
    private Long createTimeEnd = Long.MAX_VALUE ;
    /**
     * Matched exactly against the index field free_state.
     */
    private String freeState ;
    /**
     * Any one of these ids may match; null disables the criterion.
     */
    private List<String> columnIds ;
    //赋值为Long.MAX_VALUE表示不对该条件进行搜索
    private long createBeginTime = Long.MAX_VALUE ;
    //赋值为Long.MAX_VALUE表示不对该条件进行搜索
    private long createEndTime = Long.MAX_VALUE ;
    //赋值为-1表示不对该条件进行搜索
    private long mapLngBegin = -1;
    //赋值为-1表示不对该条件进行搜索
    private long mapLngEnd = -1 ;
    private long mapLng ;
    /**
     * Filters only when above 0, so the default of 0 leaves it off.
     */
    private long productCount ;
    //赋值为-1表示不对该条件进行搜索
    private long mapLatBegin = -1;
    //赋值为-1表示不对该条件进行搜索
    private long mapLatEnd = -1 ;
    private long mapLat;
    //赋值为-1表示不对该条件进行搜索
    private long minPopular = -1 ;
    //赋值为-1表示不对该条件进行搜索
    private long maxPopular = -1 ;
    /**
     * Keys are index field names and values are exact terms, each one required.
     */
    private Map<String,String> otherParams ;

    public String getExistName_cn() {
        return existName_cn;
    }

    public void setExistName_cn(String existName_cn) {
        this.existName_cn = existName_cn;
    }

    public String getExistName_en() {
        return existName_en;
    }

    public void setExistName_en(String existName_en) {
        this.existName_en = existName_en;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRootAdminLoginId() {
        return rootAdminLoginId;
    }

    public void setRootAdminLoginId(String rootAdminLoginId) {
        this.rootAdminLoginId = rootAdminLoginId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getName_cn() {
        return name_cn;
    }

    public void setName_cn(String name_cn) {
        this.name_cn = name_cn;
    }

    public String getName_en() {
        return name_en;
    }

    public void setName_en(String name_en) {
        this.name_en = name_en;
    }

    public String getPublishState() {
        return publishState;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
    }

    public String getEnableState() {
        return enableState;
    }

    public void setEnableState(String enableState) {
        this.enableState = enableState;
    }

    public String getCertifyState() {
        return certifyState;
    }

    public void setCertifyState(String certifyState) {
        this.certifyState = certifyState;
    }

    public boolean isNeedCertify() {
        return needCertify;
    }

    public void setNeedCertify(boolean needCertify) {
        this.needCertify = needCertify;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getProductCanBuyState() {
        return productCanBuyState;
    }

    public void setProductCanBuyState(String productCanBuyState) {
        this.productCanBuyState = productCanBuyState;
    }

    public String getMerchantGradeId() {
        return merchantGradeId;
    }

    public void setMerchantGradeId(String merchantGradeId) {
        this.merchantGradeId = merchantGradeId;
    }

    @Override
    public SearchType getSearchType() {
        // Identifies this search as a merchant search to the search client.
        return SearchTypes.MERCHANT;
    }
    @Override
    public QueryBuilder getQueryBuilder() {
        // Returns the shared builder instance rather than a new one, so the builder must not keep
        // state between searches.
        return MerchantQueryBuilder.getInstance();
    }

    public long getMapLngBegin() {
        return mapLngBegin;
    }

    public void setMapLngBegin(long mapLngBegin) {
        this.mapLngBegin = mapLngBegin;
    }

    public long getMapLngEnd() {
        return mapLngEnd;
    }

    public void setMapLngEnd(long mapLngEnd) {
        this.mapLngEnd = mapLngEnd;
    }

    public long getMapLng() {
        return mapLng;
    }

    public void setMapLng(long mapLng) {
        this.mapLng = mapLng;
    }

    public long getMapLatBegin() {
        return mapLatBegin;
    }

    public void setMapLatBegin(long mapLatBegin) {
        this.mapLatBegin = mapLatBegin;
    }

    public long getMapLatEnd() {
        return mapLatEnd;
    }

    public void setMapLatEnd(long mapLatEnd) {
        this.mapLatEnd = mapLatEnd;
    }

    public long getMapLat() {
        return mapLat;
    }

    public void setMapLat(long mapLat) {
        this.mapLat = mapLat;
    }

    public String getCanPublish() {
        return canPublish;
    }

    public void setCanPublish(String canPublish) {
        this.canPublish = canPublish;
    }

    public String getFreeState() {
        return freeState;
    }

    public void setFreeState(String freeState) {
        this.freeState = freeState;
    }

    public List<String> getColumnIds() {
        return columnIds;
    }

    public void setColumnIds(List<String> columnIds) {
        this.columnIds = columnIds;
    }

    public long getProductCount() {
        return productCount;
    }

    public void setProductCount(long productCount) {
        this.productCount = productCount;
    }

    public Map<String, String> getOtherParams() {
        return otherParams;
    }

    public void setOtherParams(Map<String, String> otherParams) {
        this.otherParams = otherParams;
    }

    public Long getCreateTimeBegin() {
        return createTimeBegin;
    }

    public void setCreateTimeBegin(Long createTimeBegin) {
        this.createTimeBegin = createTimeBegin;
    }

    public Long getCreateTimeEnd() {
        return createTimeEnd;
    }

    public void setCreateTimeEnd(Long createTimeEnd) {
        this.createTimeEnd = createTimeEnd;
    }

    public long getMinPopular() {
        return minPopular;
    }

    /**
     * Passing -1 removes the lower popularity bound again.
     */
    public void setMinPopular(long minPopular) {
        this.minPopular = minPopular;
    }

    public long getMaxPopular() {
        return maxPopular;
    }

    public void setMaxPopular(long maxPopular) {
        this.maxPopular = maxPopular;
    }

    public long getCreateBeginTime() {
        return createBeginTime;
    }

    /**
     * Passing Long.MAX_VALUE removes the lower creation-time bound again.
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMainColumnId() {
        return mainColumnId;
    }

    public void setMainColumnId(String mainColumnId) {
        this.mainColumnId = mainColumnId;
    }

    public String getOtherColumn() {
        return otherColumn;
    }

    public void setOtherColumn(String otherColumn) {
        this.otherColumn = otherColumn;
    }

    public String getIsInheritPlatformPay() {
        return isInheritPlatformPay;
    }

    public void setIsInheritPlatformPay(String isInheritPlatformPay) {
        this.isInheritPlatformPay = isInheritPlatformPay;
    }
}
