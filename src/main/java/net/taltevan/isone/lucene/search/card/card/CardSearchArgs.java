/*
 * Carries the filter values for a card search and gives the search framework the card search type
 * and the card query builder that turns these values into a query. Callers fill it through
 * setters, and the builder, not this class, decides how each value is matched. Text filters,
 * including yes/no flags such as activated or frozen, are held as strings, and the six time bounds
 * are held as boxed Long values.
 */
package net.taltevan.isone.lucene.search.card.card;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Extends SearchArgs, so the framework reads getSearchType and getQueryBuilder to route a search.
 * Everything else here is plain state, and no setter checks the value it is given.
 */
public class CardSearchArgs extends SearchArgs {
	private String id;
	private String cardBatchId;
	private String organizationId;
	private String merchantId;
	private String cardTypeId;
	/**
	 * Stored under the name isVirtual but exposed through getVirtual and setVirtual, so bean-style
	 * tools see the property as "virtual".
	 */
	private String isVirtual;
	private String amount;
	private String activated;
	private String frozen;
	private String canceled;
	private String cardNumber;
	private String bound;
    private String userId;
	/**
	 * Named like isVirtual and reached through getMultipleUse and setMultipleUse.
	 */
	private String isMultipleUse;
	private String orderAliasCode;
	private String  saleStatus;
	private String innerTypeId;
	private String useStatus;

	/**
	 * All six time bounds start at Long.MAX_VALUE, the lower bounds included, whereas
	 * ConsumeLogSearchArgs starts its lower bounds at Long.MIN_VALUE, so the two classes do not
	 * share one default convention. Because the fields are boxed, callers can also set them to
	 * null.
	 */
	private Long createTime_begin = Long.MAX_VALUE;
	private Long createTime_end = Long.MAX_VALUE;
	private Long effectedBegin_start =Long.MAX_VALUE;
	private Long effectedBegin_stop =Long.MAX_VALUE;
	private Long effectedEnd_start = Long.MAX_VALUE;
	private Long effectedEnd_stop =Long.MAX_VALUE;
	
	@Override
	public SearchType getSearchType() {
		// Ties these arguments to the SYSTEMCARD search type.
		return SearchTypes.SYSTEMCARD;
	}

	@Override
	public QueryBuilder getQueryBuilder() {
		// Query construction is handed to CardQueryBuilder, so changes to how a field is filtered
		// belong there rather than here.
		return CardQueryBuilder.getInstance();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCardBatchId() {
		return cardBatchId;
	}

	public void setCardBatchId(String cardBatchId) {
		this.cardBatchId = cardBatchId;

	}
	
	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getCardTypeId() {
		return cardTypeId;
	}

	public void setCardTypeId(String cardTypeId) {
		this.cardTypeId = cardTypeId;
	}
	
	public String getVirtual() {
		return isVirtual;
	}

	public void setVirtual(String virtual) {
		isVirtual = virtual;
	}
	
	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}
	
	public String getActivated() {
		return activated;
	}

	public void setActivated(String activated) {
		this.activated = activated;
	}
	
	public String getFrozen() {
		return frozen;
	}

	public void setFrozen(String frozen) {
		this.frozen = frozen;
	}
	
	public String getCanceled() {
		return canceled;
	}

	public void setCanceled(String canceled) {
		this.canceled = canceled;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	
	public String getBound() {
		return bound;
	}

	public void setBound(String bound) {
		this.bound = bound;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMultipleUse() {
		return isMultipleUse;
	}

	public void setMultipleUse(String multipleUse) {
		isMultipleUse = multipleUse;
	}

	public String getOrderAliasCode() {
		return orderAliasCode;
	}

	public void setOrderAliasCode(String orderAliasCode) {
		this.orderAliasCode = orderAliasCode;
	}

	public String getSaleStatus() {
		return saleStatus;
	}

	public void setSaleStatus(String saleStatus) {
		this.saleStatus = saleStatus;
	}

	public Long getCreateTime_begin() {
		return createTime_begin;
	}

	/**
	 * The setter parameters drop the underscore that the field and getter names use.
	 */
	public void setCreateTime_begin(Long createTimeBegin) {
		this.createTime_begin = createTimeBegin;
	}

	public Long getCreateTime_end() {
		return createTime_end;
	}

	public void setCreateTime_end(Long createTimeEnd) {
		this.createTime_end = createTimeEnd;
	}

	public Long getEffectedBegin_start() {
		return effectedBegin_start;
	}

	public void setEffectedBegin_start(Long effectedBeginStart) {
		this.effectedBegin_start = effectedBeginStart;
	}

	public Long getEffectedBegin_stop() {
		return effectedBegin_stop;
	}

	public void setEffectedBegin_stop(Long effectedBeginStop) {
		this.effectedBegin_stop = effectedBeginStop;
	}

	public Long getEffectedEnd_start() {
		return effectedEnd_start;
	}

	public void setEffectedEnd_start(Long effectedEndStart) {
		this.effectedEnd_start = effectedEndStart;
	}

	public Long getEffectedEnd_stop() {
		return effectedEnd_stop;
	}

	public void setEffectedEnd_stop(Long effectedEndStop) {
		this.effectedEnd_stop = effectedEndStop;
	}

	public String getInnerTypeId() {
		return innerTypeId;
	}

	public void setInnerTypeId(String innerTypeId) {
		this.innerTypeId = innerTypeId;
	}

	public String getUseStatus() {
		return useStatus;
	}

	public void setUseStatus(String useStatus) {
		this.useStatus = useStatus;
	}
}
