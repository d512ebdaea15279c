/*
 * Carries the criteria for a trial application search, and TrialOnQueryBuilder turns the ones that
 * are set into filter clauses. Strings count as unset when blank, time bounds when left at
 * Long.MAX_VALUE, the two prices when left at -1, and trialonStates when null or empty.
 * getQueryBuilder returns the shared TrialOnQueryBuilder, which casts its SearchArgs back to this
 * class.
 */
package net.taltevan.isone.lucene.search.trialon;

import java.util.List;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * 申请搜索参数。
 */
public class TrialOnSearchArgs extends SearchArgs {

	// id
	private String id;
	// 申请名称
	private String title;
	// 商户ID
	private String merchantId;
	// 栏目ID
	private String columnId;
	// 栏目路径
	private String path;
	// 商品 skuId
	private String skuId;
	// 产品 productId
	private String productId;
	// 组织机构
	private String organization;
	// 申请发布状态
	private String publishState;
	// 申请状态
	private String trialonState;

	/**
	 * Long.MAX_VALUE marks a time bound as unset. Begin and end are checked separately, so setting
	 * only one gives a range with just that bound. Values are epoch milliseconds, since the
	 * builder wraps them in a Timestamp.
	 */
	private long createBeginTime = Long.MAX_VALUE;// 申请的创建时间的起始时间。
	private long createEndTime = Long.MAX_VALUE;// 申请的创建时间的结束时间。

	private long lastModifyBeginTime = Long.MAX_VALUE;// 申请的最后修改时间的起始时间。
	private long lastModifyEndTime = Long.MAX_VALUE;// 申请的最后修改时间的结束时间。

	private long lastModifyPublishStateBeginTime = Long.MAX_VALUE;// 申请的最后审核时间的起始时间。
	private long lastModifyPublishStateEndTime = Long.MAX_VALUE;// 申请的最后审核时间的结束时间。

	/**
	 * -1 marks a price bound as unset; any other value, including 0, is used as a bound.
	 */
	private long lowTotalPrice = -1;// 申请价格低限。
	private long highTotalPrice = -1;// 申请价格高限。

	//多个申请状态（任一匹配）
	private List<String> trialonStates;
	//关键字
	private String keyword;

	/**
	 * Matched exactly against REPORT_STATE when not blank.
	 */
	private String reportState;

	public String getReportState() {
		return reportState;
	}

	public void setReportState(String reportState) {
		this.reportState = reportState;
	}

	public String getOrganization() {
		return organization;
	}

	/**
	 * Holds an id that the builder resolves to a path through columnService before matching; the
	 * raw value is never matched directly.
	 */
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

	public void setLastModifyPublishStateBeginTime(
			long lastModifyPublishStateBeginTime) {
		this.lastModifyPublishStateBeginTime = lastModifyPublishStateBeginTime;
	}

	public long getLastModifyPublishStateEndTime() {
		return lastModifyPublishStateEndTime;
	}

	public void setLastModifyPublishStateEndTime(
			long lastModifyPublishStateEndTime) {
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

	public String getPath() {
		return path;
	}

	/**
	 * Like organization, this id is resolved to a path before matching, so it must be an id that
	 * columnService can resolve.
	 */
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
		// Tags these arguments as a TRIALON search through SearchTypes.
		return SearchTypes.TRIALON;
	}

	@Override
	public QueryBuilder getQueryBuilder() {
		// Returns the shared builder rather than a new one; it keeps no per-search state, so one
		// instance serves all TrialOnSearchArgs.
		return TrialOnQueryBuilder.getInstance();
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

	public String getTrialonState() {
		return trialonState;
	}

	public void setTrialonState(String trialonState) {
		this.trialonState = trialonState;
	}

	/**
	 * Each element becomes one SHOULD alternative, so a document with any of the states passes
	 * this criterion.
	 */
	public List<String> getTrialonStates() {
		return trialonStates;
	}

	public void setTrialonStates(List<String> trialonStates) {
		// The list is stored by reference, so changes the caller makes to it before the filter is
		// built show up in the filter.
		this.trialonStates = trialonStates;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
