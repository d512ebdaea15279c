/*
 * Holds the criteria for an auction search as plain fields with getters and setters, and ties them
 * to the auction search type and to the shared AuctionQueryBuilder instance. An instance can be
 * built directly or from JSON through getFromJsonString, which hands the class name and text to
 * Util.getObjectFromJson. Every time bound starts at Long.MAX_VALUE and every price bound at -1,
 * so a caller that sets nothing leaves those defaults in place. Ids, paths, states and the keyword
 * are held as strings, with auction states also accepted as a list.
 */
package net.taltevan.isone.lucene.search.auction;

import java.util.List;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.search.SearchTypes;

public class AuctionSearchArgs extends SearchArgs {

    private String id;
    private String title;
    private String merchantId;
    private String columnId;

    private String path;

    private String productId;

    private String organization;

    private String publishState;

    private String auctionState;

    /**
     * Creation-time bounds start at Long.MAX_VALUE, as do the other begin and end time pairs
     * below, until a setter replaces them.
     */
    private long createBeginTime = Long.MAX_VALUE;
    private long createEndTime = Long.MAX_VALUE;

    // last modify time
    private long lastModifyBeginTime = Long.MAX_VALUE;
    private long lastModifyEndTime = Long.MAX_VALUE;

    // publish state change time
    private long lastModifyPublishStateBeginTime = Long.MAX_VALUE;
    private long lastModifyPublishStateEndTime = Long.MAX_VALUE;

    /**
     * The capitalised names differ from the setter parameters timeBegin and timeEnd only in case,
     * which is why setTimeBegin and setTimeEnd can assign them without this.
     */
    private long TimeBegin = Long.MAX_VALUE;
    private long TimeEnd = Long.MAX_VALUE;

    /**
     * Price bounds, including the start and capped price pairs below, start at -1 until a setter
     * replaces them.
     */
    private long lowTotalPrice = -1;
    private long highTotalPrice = -1;

    private long startPriceLow = -1;
    private long startPriceHigh = -1;

    private long cappedPriceLow = -1;
    private long cappedPriceHigh = -1;
    /**
     * Kept separately from the single auctionState; the setter stores the caller's list reference,
     * so later changes to that list are seen through the getter.
     */
    private List<String> auctionStates;

    private String keyword;
    private String isDelete;

    public String getIsDelete() {
		return isDelete;
	}

	// the given value is not stored
	public void setIsDelete(String isDelete) {
	}

	public long getStartPriceLow() {
        return startPriceLow;
    }

    public void setStartPriceLow(long startPriceLow) {
        this.startPriceLow = startPriceLow;
    }

    public long getStartPriceHigh() {
        return startPriceHigh;
    }

    public void setStartPriceHigh(long startPriceHigh) {
        this.startPriceHigh = startPriceHigh;
    }

    public long getCappedPriceLow() {
        return cappedPriceLow;
    }

    public void setCappedPriceLow(long cappedPriceLow) {
        this.cappedPriceLow = cappedPriceLow;
    }

    public long getCappedPriceHigh() {
        return cappedPriceHigh;
    }

    public void setCappedPriceHigh(long cappedPriceHigh) {
        this.cappedPriceHigh = cappedPriceHigh;
    }

    public String getAuctionState() {
        return auctionState;
    }

    public void setAuctionState(String auctionState) {
        this.auctionState = auctionState;
    }

    public List<String> getAuctionStates() {
        return auctionStates;
    }

    public void setAuctionStates(List<String> auctionStates) {
        this.auctionStates = auctionStates;
    }

    /**
     * Any exception from parsing propagates to the caller, and the cast throws ClassCastException
     * if the helper returns an object of another type.
     */
    public static AuctionSearchArgs getFromJsonString(String jsonString) throws Exception {
        return (AuctionSearchArgs) Util.getObjectFromJson(AuctionSearchArgs.class.getName(), jsonString);
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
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

    @Override
    public SearchType getSearchType() {
        // Marks these arguments as belonging to the auction search type.
        return SearchTypes.AUCTION;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Returns the shared builder from AuctionQueryBuilder.getInstance() rather than a new
        // builder per call.
        return AuctionQueryBuilder.getInstance();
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
}
