/*
 * Holds the criteria for a pay transaction log search and ties it to the STOREDCARDTRANSLOG type
 * and to PayTransLogQueryBuilder. The query builder skips string criteria left blank or null.
 * Numeric bounds start at Long.MAX_VALUE, which the builder reads as unset, so only bounds a
 * caller sets become range limits.
 */
package net.taltevan.isone.lucene.search.storedcard.payTransLog;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class PayTransLogSearchArgs extends SearchArgs {

	/**
	 * Matched in buildQuery rather than buildFilter, unlike every other criterion here.
	 */
	private String id;

    private String sCardNo;
    private String merchantId;
    private String orderAliases;
    private String tranSerialNo;
    /**
     * Epoch milliseconds; Long.MAX_VALUE means no bound, so that exact value cannot serve as a
     * real limit.
     */
    private long transBeginTime = Long.MAX_VALUE;
	private long transEndTime = Long.MAX_VALUE;
	
	/**
	 * Boxed, unlike the time bounds; setting null makes the builder's Long.MAX_VALUE comparison
	 * throw on unboxing.
	 */
	private Long lowTransAmount = Long.MAX_VALUE;
	private Long highTransAmount = Long.MAX_VALUE;

	public SearchType getSearchType() {
		return SearchTypes.STOREDCARDTRANSLOG;
	}

	public QueryBuilder getQueryBuilder() {
		// Returns the shared builder instance, not a new one per search.
		return PayTransLogQueryBuilder.getInstance();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getsCardNo() {
		return sCardNo;
	}

	public void setsCardNo(String sCardNo) {
		this.sCardNo = sCardNo;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getOrderAliases() {
		return orderAliases;
	}

	public void setOrderAliases(String orderAliases) {
		this.orderAliases = orderAliases;
	}

	public String getTranSerialNo() {
		return tranSerialNo;
	}

	public void setTranSerialNo(String tranSerialNo) {
		this.tranSerialNo = tranSerialNo;
	}

	public Long getLowTransAmount() {
		return lowTransAmount;
	}

	public void setLowTransAmount(Long lowTransAmount) {
		this.lowTransAmount = lowTransAmount;
	}

	public Long getHighTransAmount() {
		return highTransAmount;
	}

	public void setHighTransAmount(Long highTransAmount) {
		this.highTransAmount = highTransAmount;
	}

	public long getTransBeginTime() {
		return transBeginTime;
	}

	public void setTransBeginTime(long transBeginTime) {
		this.transBeginTime = transBeginTime;
	}

	public long getTransEndTime() {
		return transEndTime;
	}

	public void setTransEndTime(long transEndTime) {
		this.transEndTime = transEndTime;
	}

}
