/*
 * Carries the criteria for one real-pay record search. Each string field, when non-blank, becomes
 * one clause in RealPayRecQueryBuilder. The keyword drives the main query, and the four Long
 * bounds define the create-time and pay-time ranges. getQueryBuilder links these args to the
 * shared builder, and getSearchType reports the same type as the document builder.
 */
package net.taltevan.isone.modules.payment.search;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class RealPayRecSearchArgs extends SearchArgs {
	@Override
	public SearchType getSearchType() {
		return SearchTypes.REALPAYREC;
	}

	@Override
	public QueryBuilder getQueryBuilder() {
		// Every args object returns the same lazily created builder instance.
		return RealPayRecQueryBuilder.getInstance();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getOuterId() {
		return outerId;
	}

	public void setOuterId(String outerId) {
		this.outerId = outerId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderAliasCode() {
		return orderAliasCode;
	}

	public void setOrderAliasCode(String orderAliasCode) {
		this.orderAliasCode = orderAliasCode;
	}

	public String getPayState() {
		return payState;
	}

	public void setPayState(String payState) {
		this.payState = payState;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public String getPayInterfaceId() {
		return payInterfaceId;
	}

	public void setPayInterfaceId(String payInterfaceId) {
		this.payInterfaceId = payInterfaceId;
	}
	
	public String getPayRecordId() {
		return payRecordId;
	}

	public void setPayRecordId(String payRecordId) {
		this.payRecordId = payRecordId;
	}

	public String getBankSN() {
		return bankSN;
	}

	public void setBankSN(String bankSN) {
		this.bankSN = bankSN;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public Long getBeginCreateTime() {
		return beginCreateTime;
	}

	/**
	 * The value is epoch milliseconds, as taken by Timestamp; Long.MIN_VALUE means no lower bound.
	 */
	public void setBeginCreateTime(Long beginCreateTime) {
		this.beginCreateTime = beginCreateTime;
	}

	public Long getEndCreateTime() {
		return endCreateTime;
	}

	/**
	 * Long.MAX_VALUE means no upper bound, and the bound is inclusive when set.
	 */
	public void setEndCreateTime(Long endCreateTime) {
		this.endCreateTime = endCreateTime;
	}

	public Long getBeginPayTime() {
		return beginPayTime;
	}

	/**
	 * Pay-time bounds filter on paidTime, which the document builder writes only for a positive
	 * paid time.
	 */
	public void setBeginPayTime(Long beginPayTime) {
		this.beginPayTime = beginPayTime;
	}

	public Long getEndPayTime() {
		return endPayTime;
	}

	public void setEndPayTime(Long endPayTime) {
		this.endPayTime = endPayTime;
	}

	/**
	 * A string criterion left null or blank imposes no condition.
	 */
	private String id;
	private String outerId;
	private String merchantId;		// 商家ID
	private String orderId;
	private String orderAliasCode;
	private String payState;
	private String paymentId;
	private String payInterfaceId;
	private String payRecordId;
	private String bankSN;
	private String keyword;			// 联合查询所有可能的字段
	
	/**
	 * Long.MIN_VALUE and Long.MAX_VALUE serve as the "unset" sentinels the builder checks with
	 * equals, so these fields must not be set to null.
	 */
	private Long beginCreateTime = Long.MIN_VALUE;	// 实收单创建时间范围起始
	private Long endCreateTime = Long.MAX_VALUE;	// 实收单创建时间范围末尾
	private Long beginPayTime = Long.MIN_VALUE;		// 支付时间起始
	private Long endPayTime = Long.MAX_VALUE;		// 支付时间末尾
}
