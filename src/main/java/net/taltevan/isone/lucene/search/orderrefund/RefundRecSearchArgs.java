/*
 * Carries the criteria for a refund-record search and ties it to RefundRecQueryBuilder through
 * getQueryBuilder. Each String field left null or blank adds no filter. The four time fields
 * default to Long.MIN_VALUE and Long.MAX_VALUE, which the builder reads as open bounds.
 */
package net.taltevan.isone.lucene.search.orderrefund;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class RefundRecSearchArgs extends SearchArgs {

	/**
	 * Matched against the document id, which holds the refund record id.
	 */
	private String id;
	private String orderAliasCode;
	private String returnOrderAliasCode;
	private String merchantId;
	/**
	 * The builder treats the value -1 like an unset state.
	 */
	private String state;
	/**
	 * Refund order id; matches every record document built from one order.
	 */
	private String refundDocId;
	private String refundRecId;
	private String realPayRecId;
	private String payRecId;
	private String refundWayId;
	private String paymentId;
	private String refundInterfaceId;
	private String refundType;
	/**
	 * Millisecond times, turned into a Timestamp and formatted by DateUtil.getLongDate before the
	 * range is built; both ends are inclusive.
	 */
	private Long beginCreateTime = Long.MIN_VALUE;
	private Long endCreateTime = Long.MAX_VALUE;
	private Long beginRefundTime = Long.MIN_VALUE;
	private Long endRefundTime = Long.MAX_VALUE;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public SearchType getSearchType() {
		return SearchTypes.REFUNDREC;
	}

	@Override
	public QueryBuilder getQueryBuilder() {
		// Returns the shared builder instance rather than a new one per search.
		return RefundRecQueryBuilder.getInstance();
	}

	public String getOrderAliasCode() {
		return orderAliasCode;
	}

	/**
	 * Matched as text against orderAliasCode_text rather than as an exact term.
	 */
	public void setOrderAliasCode(String orderAliasCode) {
		this.orderAliasCode = orderAliasCode;
	}

	public String getReturnOrderAliasCode() {
		return returnOrderAliasCode;
	}

	public void setReturnOrderAliasCode(String returnOrderAliasCode) {
		this.returnOrderAliasCode = returnOrderAliasCode;
	}

	public String getRefundType() {
		return refundType;
	}

	public void setRefundType(String refundType) {
		this.refundType = refundType;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public Long getBeginCreateTime() {
		return beginCreateTime;
	}

	/**
	 * Must not be null, because the builder unboxes this value when comparing it with
	 * Long.MIN_VALUE; the same holds for the other three time setters.
	 */
	public void setBeginCreateTime(Long beginCreateTime) {
		this.beginCreateTime = beginCreateTime;
	}

	public Long getEndCreateTime() {
		return endCreateTime;
	}

	public void setEndCreateTime(Long endCreateTime) {
		this.endCreateTime = endCreateTime;
	}

	public String getRefundInterfaceId() {
		return refundInterfaceId;
	}

	public void setRefundInterfaceId(String refundInterfaceId) {
		this.refundInterfaceId = refundInterfaceId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getRefundDocId() {
		return refundDocId;
	}

	public void setRefundDocId(String refundDocId) {
		this.refundDocId = refundDocId;
	}

	public String getRefundRecId() {
		return refundRecId;
	}

	public void setRefundRecId(String refundRecId) {
		this.refundRecId = refundRecId;
	}

	public String getRealPayRecId() {
		return realPayRecId;
	}

	public void setRealPayRecId(String realPayRecId) {
		this.realPayRecId = realPayRecId;
	}

	public String getPayRecId() {
		return payRecId;
	}

	public void setPayRecId(String payRecId) {
		this.payRecId = payRecId;
	}

	public String getRefundWayId() {
		return refundWayId;
	}

	public void setRefundWayId(String refundWayId) {
		this.refundWayId = refundWayId;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public Long getBeginRefundTime() {
		return beginRefundTime;
	}

	public void setBeginRefundTime(Long beginRefundTime) {
		this.beginRefundTime = beginRefundTime;
	}

	public Long getEndRefundTime() {
		return endRefundTime;
	}

	public void setEndRefundTime(Long endRefundTime) {
		this.endRefundTime = endRefundTime;
	}

}
