/*
 * Carries the criteria of one group-buy search, built from JSON by getFromJsonString or filled
 * through setters, and hands them to GroupOnQueryBuilder through getQueryBuilder. Every criterion
 * starts out unset: reference fields as null, time bounds as Long.MAX_VALUE and price bounds as
 * -1. The builder skips any criterion still holding that value. getSearchType labels the search as
 * SearchTypes.GROUPON.
 */
package net.taltevan.isone.lucene.search.groupOn;

import java.util.List;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Time fields hold epoch milliseconds, since the builder wraps them in java.sql.Timestamp.
 * Long.MAX_VALUE therefore cannot be used as a real time bound, and -1 cannot be used as a price
 * bound.
 */
public class GroupOnSearchArgs extends SearchArgs {

    /** 团购Id */
    private String id;
    /** 主题关键字 */
    private String title;
    /** 描述关键字 */
    private String keyword;
    /** 销售点id */
    private String merchantId;
    /** 栏目Id */
    private String columnId;
    /** 栏目包含 */
    private String path;
    /** skuId */
    private String skuId;
    /** 产品Id */
    private String productId;
    /** 组织范围 */
    private String organization;
    /** 发布状态 */
    private String publishState;
    /** 团购状态 */
    private String grouponState;
    
    /** 创建时间开始*/
    private long  createBeginTime = Long.MAX_VALUE;
    /** 创建时间结束*/
    private long  createEndTime = Long.MAX_VALUE;
    /** 修改时间开始*/
    private  long lastModifyBeginTime = Long.MAX_VALUE;
    /** 修改时间结束*/
    private long lastModifyEndTime = Long.MAX_VALUE;

    /** 发布时间开始*/
    private  long lastModifyPublishStateBeginTime = Long.MAX_VALUE;
    /** 发布时间结束*/
    private long lastModifyPublishStateEndTime = Long.MAX_VALUE;

    /** 购买开始时间*/
    private long TimeBegin = Long.MAX_VALUE;
    /** 购买结束时间*/
    private long TimeEnd = Long.MAX_VALUE;
    /** 最低价格*/
    private long lowTotalPrice = -1;
    /** 最高价格*/
    private long highTotalPrice = -1;
    /** 团购状态*/
    private List<String> grouponStates;

    /**
     * 根据json字符串，获得GroupOnSearchArgs对象
     *
     * @param jsonString json字符串
     * @return GroupOnSearchArgs对象
     * @throws Exception
     */
    public static GroupOnSearchArgs getFromJsonString(String jsonString) throws Exception {
        // The class name tells the utility which type to build, and the result is cast to this
        // class; the cast throws ClassCastException if another type comes back.
        return (GroupOnSearchArgs) Util.getObjectFromJson(GroupOnSearchArgs.class.getName(), jsonString);
    }

    public String getOrganization() {
        return organization;
    }

    /**
     * Takes an organization id, which the builder resolves into a column path before matching.
     */
    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public List<String> getGrouponStates() {
        return grouponStates;
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show up in the next
     * filter built from this object.
     */
    public void setGrouponStates(List<String> grouponStates) {
        this.grouponStates = grouponStates;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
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
        // These bounds are read by filterByLastPublishTime and applied to
        // LAST_MODIFY_PUBLISH_STATE_TIME.
        this.lastModifyPublishStateBeginTime = lastModifyPublishStateBeginTime;
    }

    public long getLastModifyPublishStateEndTime() {
        return lastModifyPublishStateEndTime;
    }

    public void setLastModifyPublishStateEndTime(long lastModifyPublishStateEndTime) {
        this.lastModifyPublishStateEndTime = lastModifyPublishStateEndTime;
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

    /**
     * The begin and end buy times bound two different index fields (see filterByTimeBegin and
     * filterByTimeEnd); they are not one range on a single field.
     */
    public void setTimeBegin(long timeBegin) {
        TimeBegin = timeBegin;
    }

    public long getCreateBeginTime() {
        return createBeginTime;
    }

    /**
     * Setting a time back to Long.MAX_VALUE removes that bound from the filter again.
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

    public String getPublishState() {
        return publishState;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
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

    /**
     * Setting -1 removes the price bound again; any other value, including 0 or a negative number,
     * becomes a bound.
     */
    public void setLowTotalPrice(long lowTotalPrice) {
        this.lowTotalPrice = lowTotalPrice;
    }

    public long getHighTotalPrice() {
        return highTotalPrice;
    }

    public void setHighTotalPrice(long highTotalPrice) {
        this.highTotalPrice = highTotalPrice;
    }

    @Override
    public SearchType getSearchType() {
        // Fixed for every instance, whatever criteria are set.
        return SearchTypes.GROUPON;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Returns the shared builder, so every GroupOnSearchArgs is turned into a query by the
        // same instance.
        return GroupOnQueryBuilder.getInstance();
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantId(){
        return this.merchantId;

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

	public String getGrouponState() {
		return grouponState;
	}

	public void setGrouponState(String grouponState) {
		this.grouponState = grouponState;
	}

}
