/*
 * Holds the filter criteria for a refund-order search and passes them to the search client as a
 * SearchArgs. getSearchType points the client at SearchTypes.REFUND, and getQueryBuilder hands it
 * RefundQueryBuilder to turn these values into a query. Every other member is a plain getter or
 * setter with no validation or defaulting logic of its own. The time-range bounds start at the
 * extremes of the long range, while every other criterion starts as null until a caller sets it.
 */
package net.taltevan.isone.lucene.search.orderrefund;

import java.util.List;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class RefundSearchArgs extends SearchArgs {
	private String id;
	private String orderId;
	private String orderAliasCode;
	private String returnOrderAliasCode;
	private String organizationId;
	private String merchantId;
	private String refundState;//退货单状态
	private String approveState;//退货审批状态
	private String erpApproveState; //ERP审批状态
	private String refundType;//退货单类型
	/**
	 * Kept alongside the single refundType, so a caller can set one value, a list, or both; the
	 * setter stores the list reference it is given.
	 */
	private List<String> refundTypeList;
	private String keyword;
	private String realSkuId;

	/**
	 * An unset lower bound stays at Long.MIN_VALUE and an unset upper bound at Long.MAX_VALUE, so
	 * any stored time falls inside an untouched range.
	 */
	private Long beginCreateTime = Long.MIN_VALUE;
	private Long endCreateTime = Long.MAX_VALUE;
	private Long beginWarehousingTime = Long.MIN_VALUE;
	private Long endWarehousingTime = Long.MAX_VALUE;
	private Long beginClosedTime = Long.MIN_VALUE;
	private Long endClosedTime = Long.MAX_VALUE;

	private String refundInterfaceId;//退款方式
	private String closeState; //退货单关闭状态
	private String orderPayState;//订单支付状态
	private String orderProcessState;//订单处理状态, 不要与关闭状态混淆

	public String getId(){
		return id;
	}

	public void setId(String id){
		this.id = id;
	}

	public String getRealSkuId() {
		return realSkuId;
	}

	public void setRealSkuId(String realSkuId) {
		this.realSkuId = realSkuId;
	}

	public List<String> getRefundTypeList() {
		return refundTypeList;
	}

	public void setRefundTypeList(List<String> refundTypeList) {
		this.refundTypeList = refundTypeList;
	}

	/**
	 * Tells the search client which search type these arguments belong to.
	 */
	@Override
    public SearchType getSearchType()
    {
        return SearchTypes.REFUND;
    }

    /**
     * Fetched through RefundQueryBuilder.getInstance() on each call rather than held in a field.
     */
    @Override
    public QueryBuilder getQueryBuilder()
    {
        return RefundQueryBuilder.getInstance();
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

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

	public String getRefundState() {
		return refundState;
	}

	public void setRefundState(String refundState) {
		this.refundState = refundState;
	}

	public String getApproveState() {
		return approveState;
	}

	public void setApproveState(String approveState) {
		this.approveState = approveState;
	}

	public String getErpApproveState() {
        return erpApproveState;
    }

    public void setErpApproveState(String erpApproveState) {
        this.erpApproveState = erpApproveState;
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
     * Passing null replaces the Long.MIN_VALUE default, and getBeginCreateTime then returns null.
     * The other five time setters behave the same way.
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

	public Long getBeginWarehousingTime() {
		return beginWarehousingTime;
	}

	public void setBeginWarehousingTime(Long beginWarehousingTime) {
		this.beginWarehousingTime = beginWarehousingTime;
	}

	public Long getEndWarehousingTime() {
		return endWarehousingTime;
	}

	public void setEndWarehousingTime(Long endWarehousingTime) {
		this.endWarehousingTime = endWarehousingTime;
	}

	public Long getBeginClosedTime() {
		return beginClosedTime;
	}

	public void setBeginClosedTime(Long beginClosedTime) {
		this.beginClosedTime = beginClosedTime;
	}

	public Long getEndClosedTime() {
		return endClosedTime;
	}

	public void setEndClosedTime(Long endClosedTime) {
		this.endClosedTime = endClosedTime;
	}

	public String getRefundInterfaceId() {
		return refundInterfaceId;
	}

	public void setRefundInterfaceId(String refundInterfaceId) {
		this.refundInterfaceId = refundInterfaceId;
	}

	public String getCloseState() {
		return closeState;
	}

	public void setCloseState(String closeState) {
		this.closeState = closeState;
	}

	public String getOrderPayState() {
		return orderPayState;
	}

	public void setOrderPayState(String orderPayState) {
		this.orderPayState = orderPayState;
	}

	public String getOrderProcessState() {
		return orderProcessState;
	}

	public void setOrderProcessState(String orderProcessState) {
		this.orderProcessState = orderProcessState;
	}
}
