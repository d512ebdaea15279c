/*
 * Holds the criteria for one search over sales-report income/expense main records (收入费用主单) and
 * tells the search client how to run it. getSearchType always returns SALESREPORTPAYRECS, and
 * getQueryBuilder hands back the SalesReportPayRecsQueryBuilder instance that turns these
 * arguments into a query. The rest of the class is plain fields with getters and setters that
 * callers fill before the search runs. Every time and card-amount bound starts at the extreme of
 * the long range, so a bound nobody sets leaves that side open.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.search;

import java.util.List;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.search.order.OrderStateType2OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;

/**
 * 收入费用主单SearchArgs
 */

public class SalesReportPayRecsSearchArgs extends SearchArgs {

    /**
     * Returns the fixed SALESREPORTPAYRECS constant, so every instance of this class identifies
     * itself as a pay-record search no matter what was passed to setSearchType.
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.SALESREPORTPAYRECS;
    }

    /**
     * Returns whatever SalesReportPayRecsQueryBuilder.getInstance() yields rather than building a
     * new query builder on each call.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return SalesReportPayRecsQueryBuilder.getInstance();
    }


    // 用作搜索

    private String srpId;
    /**
     * Identifier and text criteria; all of these start as null, and a null value means the caller
     * did not supply that criterion.
     */
    private String id;                   //Id
    private String orderId;              //订单ID
    private String orderAliasCode;       //订单别名
    private String aliasCodeAnalyzed;
    private String orderChannel;          //渠道
    private String sellerId;             //卖家ID
    private String sellerName;           //卖家名称
    /**
     * setSellerIds stores the caller's list reference directly, so later changes the caller makes
     * to that list show through getSellerIds.
     */
    private List<String> sellerIds;      //卖家id集合
    private String payInterfaceId;       //支付渠道ID


    // 用于显示与过滤

    private OrderType orderType;           //订单类型

    /**
     * Order-type filters in both directions: orderTypes lists types to include, withoutOrderTypes
     * lists types to exclude; both are null until set.
     */
    private List<OrderType> withoutOrderTypes;
    private List<OrderType> orderTypes;

    /**
     * Each begin/end pair defaults to Long.MIN_VALUE and Long.MAX_VALUE, so a range left alone
     * spans every long value; for example, setting only orderCreateBeginDate to 1000 leaves the
     * range 1000 to Long.MAX_VALUE. The fields are boxed Long, so a setter can also replace a
     * default with null.
     */
    private Long orderCreateBeginDate = Long.MIN_VALUE;  //下单时间起
    private Long orderCreateEndDate = Long.MAX_VALUE;    //下单时间止

    private Long orderPayBeginDate = Long.MIN_VALUE;     //付款时间起
    private Long orderPayEndDate = Long.MAX_VALUE;       //付款时间止

    /**
     * Shipping and finish time bounds follow the same open-by-default rule as the create and pay
     * bounds above.
     */
    private Long orderShippingBeginDate = Long.MIN_VALUE;     //发货时间起
    private Long orderShippingEndDate = Long.MAX_VALUE;       //发货时间止

    private Long orderFinishBeginDate = Long.MIN_VALUE;     //订单完成时间起
    private Long orderFinishEndDate = Long.MAX_VALUE;       //订单完成时间止

    /**
     * State criteria in single and list form: a required state, an excluded state, and lists of
     * required, excluded and alternative (orHas) states; all start as null.
     */
    private OrderStateType2OrderState orderStateType2state;  //收入费用主单的状态
    private OrderStateType2OrderState notHasOrderStateType2state;
    private List<OrderStateType2OrderState> orderStateType2states;
    private List<OrderStateType2OrderState> notHasOrderStateType2states;
    private List<OrderStateType2OrderState> orHasOrderStateType2states;
    private List<String> payInterfaceIdList;


    /**
     * Card amount bounds are primitive long, so unlike the date bounds they can never be null;
     * left unset they span the whole long range.
     */
    private long cardMaxAmount = Long.MAX_VALUE;
    private long cardMinAmount = Long.MIN_VALUE;

    private String delMerchantName;


    /**
     * Written by setSearchType; getSearchType does not read it.
     */
    private SearchType searchType;
    private String buyerId;
    private String buyerReferences;

    public List<String> getPayInterfaceIdList() {
        return payInterfaceIdList;
    }

    public void setPayInterfaceIdList(List<String> payInterfaceIdList) {
        this.payInterfaceIdList = payInterfaceIdList;
    }

    public String getPayInterfaceId() {
        return payInterfaceId;
    }

    public void setPayInterfaceId(String payInterfaceId) {
        this.payInterfaceId = payInterfaceId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public List<String> getSellerIds() {
        return sellerIds;
    }

    public void setSellerIds(List<String> sellerIds) {
        this.sellerIds = sellerIds;
    }

    public OrderStateType2OrderState getOrderStateType2state() {
        return orderStateType2state;
    }

    public void setOrderStateType2state(OrderStateType2OrderState orderStateType2state) {
        this.orderStateType2state = orderStateType2state;
    }

    public OrderStateType2OrderState getNotHasOrderStateType2state() {
        return notHasOrderStateType2state;
    }

    public void setNotHasOrderStateType2state(OrderStateType2OrderState notHasOrderStateType2state) {
        this.notHasOrderStateType2state = notHasOrderStateType2state;
    }

    public List<OrderStateType2OrderState> getOrderStateType2states() {
        return orderStateType2states;
    }

    public void setOrderStateType2states(List<OrderStateType2OrderState> orderStateType2states) {
        this.orderStateType2states = orderStateType2states;
    }

    public List<OrderStateType2OrderState> getNotHasOrderStateType2states() {
        return notHasOrderStateType2states;
    }

    public void setNotHasOrderStateType2states(List<OrderStateType2OrderState> notHasOrderStateType2states) {
        this.notHasOrderStateType2states = notHasOrderStateType2states;
    }

    public List<OrderStateType2OrderState> getOrHasOrderStateType2states() {
        return orHasOrderStateType2states;
    }

    public void setOrHasOrderStateType2states(List<OrderStateType2OrderState> orHasOrderStateType2states) {
        this.orHasOrderStateType2states = orHasOrderStateType2states;
    }

    public List<OrderType> getOrderTypes() {
        return orderTypes;
    }

    public void setOrderTypes(List<OrderType> orderTypes) {
        this.orderTypes = orderTypes;
    }

    public List<OrderType> getWithoutOrderTypes() {
        return withoutOrderTypes;
    }

    public void setWithoutOrderTypes(List<OrderType> withoutOrderTypes) {
        this.withoutOrderTypes = withoutOrderTypes;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public String getAliasCodeAnalyzed() {
        return aliasCodeAnalyzed;
    }

    public void setAliasCodeAnalyzed(String aliasCodeAnalyzed) {
        this.aliasCodeAnalyzed = aliasCodeAnalyzed;
    }

    public String getSrpId() {
        return srpId;
    }

    /**
     * Writes the same srpId field as setSrpId, so either setter gives the same state.
     */
    public void seSrptId(String srpId) {
        this.srpId = srpId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Long getOrderCreateBeginDate() {
        return orderCreateBeginDate;
    }

    public void setOrderCreateBeginDate(Long orderCreateBeginDate) {
        this.orderCreateBeginDate = orderCreateBeginDate;
    }

    public Long getOrderCreateEndDate() {
        return orderCreateEndDate;
    }

    public void setOrderCreateEndDate(Long orderCreateEndDate) {
        this.orderCreateEndDate = orderCreateEndDate;
    }

    public Long getOrderShippingBeginDate() {
        return orderShippingBeginDate;
    }

    public void setOrderShippingBeginDate(Long orderShippingBeginDate) {
        this.orderShippingBeginDate = orderShippingBeginDate;
    }

    public Long getOrderShippingEndDate() {
        return orderShippingEndDate;
    }

    public void setOrderShippingEndDate(Long orderShippingEndDate) {
        this.orderShippingEndDate = orderShippingEndDate;
    }

    public Long getOrderPayBeginDate() {
        return orderPayBeginDate;
    }

    public void setOrderPayBeginDate(Long orderPayBeginDate) {
        this.orderPayBeginDate = orderPayBeginDate;
    }

    public Long getOrderPayEndDate() {
        return orderPayEndDate;
    }

    public void setOrderPayEndDate(Long orderPayEndDate) {
        this.orderPayEndDate = orderPayEndDate;
    }

    public String getOrderAliasCode() {
        return orderAliasCode;
    }

    public void setOrderAliasCode(String orderAliasCode) {
        this.orderAliasCode = orderAliasCode;
    }

    public String getOrderChannel() {
        return orderChannel;
    }

    public void setOrderChannel(String orderChannel) {
        this.orderChannel = orderChannel;
    }

    /**
     * Takes a SearchTypes value and stores it in a SearchType field, which compiles because
     * SearchTypes is assignable to SearchType.
     */
    public void setSearchType(SearchTypes searchType) {
        this.searchType = searchType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCardMaxAmount() {
        return cardMaxAmount;
    }

    public void setCardMaxAmount(long cardMaxAmount) {
        this.cardMaxAmount = cardMaxAmount;
    }

    public long getCardMinAmount() {
        return cardMinAmount;
    }

    public void setCardMinAmount(long cardMinAmount) {
        this.cardMinAmount = cardMinAmount;
    }

    /**
     * Same effect as seSrptId: both assign srpId.
     */
    public void setSrpId(String srpId) {
        this.srpId = srpId;
    }


    public Long getOrderFinishBeginDate() {
        return orderFinishBeginDate;
    }

    public void setOrderFinishBeginDate(Long orderFinishBeginDate) {
        this.orderFinishBeginDate = orderFinishBeginDate;
    }

    public Long getOrderFinishEndDate() {
        return orderFinishEndDate;
    }

    public void setOrderFinishEndDate(Long orderFinishEndDate) {
        this.orderFinishEndDate = orderFinishEndDate;
    }

    public String getDelMerchantName() {
        return delMerchantName;
    }

    public void setDelMerchantName(String delMerchantName) {
        this.delMerchantName = delMerchantName;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    /**
     * buyerReferences is a plain string with no default; its getter follows the setter here rather
     * than preceding it.
     */
    public void setBuyerReferences(String buyerReferences) {
        this.buyerReferences = buyerReferences;
    }

    public String getBuyerReferences() {
        return buyerReferences;
    }
}
