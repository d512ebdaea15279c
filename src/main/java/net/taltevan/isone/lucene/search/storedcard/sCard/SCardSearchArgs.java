/*
 * Holds the criteria for one stored-card search and ties them to SCardQueryBuilder, which reads
 * them through the getters. String criteria start null and time bounds start at -1, and the
 * builder skips both, so only the fields a caller sets narrow the search. getQueryBuilder hands
 * back the shared builder, which casts the args back to this type before reading them.
 */
package net.taltevan.isone.lucene.search.storedcard.sCard;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class SCardSearchArgs extends SearchArgs {
	
	/**
	 * Read only by buildQuery; every other field here feeds buildFilter.
	 */
	private String id;
	/**
	 * Each string criterion becomes an exact term match on its field when not blank; a null, empty
	 * or whitespace-only value leaves it unused.
	 */
	private String cardNumber;
	private String batchId;
	private String merchantId;
	private String scTypeId;
	private String objType;
	private String frozen;
	private String invalid;
	private String activated;
	private String distribution;
	private String salesUnit;
	private String salesStore;
	private String salesPerson;
	/**
	 * -1 means no bound, and a caller can clear a bound by setting it back to -1; any other value
	 * is taken as epoch milliseconds.
	 */
	private long activatedTimeBegin = -1;
	private long activatedTimeEnd = -1;
	private long createBeginTime = -1;
	private long createEndTime = -1;
	/**
	 * Lower and upper inclusive bounds on the effectiveTimeBegin field; the _b/_e pair below
	 * bounds effectiveTimeEnd in the same way.
	 */
	private long effectiveBeginTime_b = -1;
	private long effectiveBeginTime_e = -1;
	private long effectiveEndTime_b = -1;
	private long effectiveEndTime_e = -1;

	@Override
	public SearchType getSearchType() {
		return SearchTypes.STOREDCARD;
	}

	@Override
	public QueryBuilder getQueryBuilder() {
		// Returns the same shared instance on every call, so no new builder is created per search.
		return SCardQueryBuilder.getInstance();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getFrozen() {
		return frozen;
	}

	public void setFrozen(String frozen) {
		this.frozen = frozen;
	}

	public String getInvalid() {
		return invalid;
	}

	public void setInvalid(String invalid) {
		this.invalid = invalid;
	}

	public String getActivated() {
		return activated;
	}

	public void setActivated(String activated) {
		this.activated = activated;
	}

	public String getDistribution() {
		return distribution;
	}

	public void setDistribution(String distribution) {
		this.distribution = distribution;
	}

	public String getSalesUnit() {
		return salesUnit;
	}

	public void setSalesUnit(String salesUnit) {
		this.salesUnit = salesUnit;
	}

	public String getSalesStore() {
		return salesStore;
	}

	public void setSalesStore(String salesStore) {
		this.salesStore = salesStore;
	}

	public String getSalesPerson() {
		return salesPerson;
	}

	public void setSalesPerson(String salesPerson) {
		this.salesPerson = salesPerson;
	}

	public long getCreateBeginTime() {
		return createBeginTime;
	}

	/**
	 * Epoch milliseconds; when set, the value goes through new Timestamp(long) and
	 * DateUtil.getLongDate to become the lower bound of the createTime range.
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

	public long getEffectiveBeginTime_b() {
		return effectiveBeginTime_b;
	}

	public void setEffectiveBeginTime_b(long effectiveBeginTime_b) {
		this.effectiveBeginTime_b = effectiveBeginTime_b;
	}

	public long getEffectiveBeginTime_e() {
		return effectiveBeginTime_e;
	}

	public void setEffectiveBeginTime_e(long effectiveBeginTime_e) {
		this.effectiveBeginTime_e = effectiveBeginTime_e;
	}

	public long getEffectiveEndTime_b() {
		return effectiveEndTime_b;
	}

	public void setEffectiveEndTime_b(long effectiveEndTime_b) {
		this.effectiveEndTime_b = effectiveEndTime_b;
	}

	public long getEffectiveEndTime_e() {
		return effectiveEndTime_e;
	}

	public void setEffectiveEndTime_e(long effectiveEndTime_e) {
		this.effectiveEndTime_e = effectiveEndTime_e;
	}

	public String getScTypeId() {
		return scTypeId;
	}

	public void setScTypeId(String scTypeId) {
		this.scTypeId = scTypeId;
	}

	public long getActivatedTimeBegin() {
		return activatedTimeBegin;
	}

	public void setActivatedTimeBegin(long activatedTimeBegin) {
		this.activatedTimeBegin = activatedTimeBegin;
	}

	public long getActivatedTimeEnd() {
		return activatedTimeEnd;
	}

	public void setActivatedTimeEnd(long activatedTimeEnd) {
		this.activatedTimeEnd = activatedTimeEnd;
	}
	
}
