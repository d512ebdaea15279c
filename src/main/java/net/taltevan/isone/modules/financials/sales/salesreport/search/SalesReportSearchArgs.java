/*
 * Holds the filter criteria for one sales-report search as mutable bean properties, and links them
 * to the SALESREPORT search type and to SalesReportQueryBuilder through the two SearchArgs
 * overrides. Callers fill in only the criteria they need through the setters. The getters return
 * the stored values as they are, with no validation, merging or cross-field checks. Time bounds
 * start at the extreme long values and payment bounds at -1, and they keep those values until a
 * setter replaces them. No setter depends on another, so any call order works, and the last call
 * for a field decides its value.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.search;

import java.util.List;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.search.order.OrderStateType2OrderState;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;

/**
 * As a SearchArgs subclass it supplies its search type and query builder by overriding the two
 * methods below. All other state sits in its own fields, each reached through a getter and setter
 * pair.
 */
public class SalesReportSearchArgs extends SearchArgs {

    /**
     * The single order type, the inclusion list and the exclusion list are stored independently.
     * Setting one never changes the others, and nothing here checks that they agree or overlap.
     */
    private OrderType orderType;
    private List<OrderType> withoutOrderTypes;
    private List<OrderType> orderTypes;
    /**
     * id and notId are separate fields, so both can be set at once, even to the same value,
     * without any check here.
     */
    private String id;
    private String notId;
    private String reportType;
    private String columnId;
    private String orderId;
    private String aliasCode;
    private String orderAliasCode;
    private String aliasCodeAnalyzed;
    private String orderChannel;
    /**
     * Both exclusion lists start as null, not empty, until their setters are called.
     */
    private List<String> excludeDelWayId;
    private List<String> excludePaymentId;
    private String sellerId;
    private String sellerName;
    /**
     * sellerIds and sellerId are independent, so a caller may set neither, either one, or both.
     */
    private List<String> sellerIds;
    private OrderState orderState;
    /**
     * This field is exposed through getDeliveryPoint and setDeliveryPoint, so JavaBeans tooling
     * sees a property named deliveryPoint rather than isDeliveryPoint.
     */
    private String isDeliveryPoint;
    private String deliveryRegionId;
    private OrderSource orderSource;
    private String payment;
    private String payInterfaceId;
    private String regionId;
    private String deliveryWayId;
    /**
     * Returns the fixed SALESREPORT constant without reading any field, so every instance reports
     * the same type whatever criteria it holds.
     */
    @Override
    public SearchType getSearchType() {
        return SearchTypes.SALESREPORT;
    }

    /**
     * Calls the static SalesReportQueryBuilder.getInstance() on each call instead of keeping a
     * builder in a field, so this object carries no builder state of its own.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return SalesReportQueryBuilder.getInstance();
    }

    /**
     * Each begin bound starts at Long.MIN_VALUE and each end bound at Long.MAX_VALUE, so a default
     * pair spans every long value. For example, a timestamp of 0 or of 1700000000 lies between
     * them. These initializers run during construction even though they appear after the methods.
     * Because the fields are boxed Long, a setter can also store null in place of the extreme
     * value.
     */
    private Long createBeginDate = Long.MIN_VALUE;
    private Long createEndDate = Long.MAX_VALUE;
    private Long orderCreateBeginDate = Long.MIN_VALUE;
    private Long orderCreateEndDate = Long.MAX_VALUE;
    private Long orderShippingBeginDate = Long.MIN_VALUE;
    private Long orderShippingEndDate = Long.MAX_VALUE;
    private Long orderFinishBeginDate = Long.MIN_VALUE;
    private Long orderFinishEndDate = Long.MAX_VALUE;

    /**
     * Unlike the boxed bounds around them, these two are primitive long and can never hold null.
     * Their setters take long, so passing a null Long fails with a NullPointerException during
     * unboxing.
     */
    private long beginFinishTime = Long.MIN_VALUE;
    private long endFinishTime = Long.MAX_VALUE;

    /**
     * Boxed like the date bounds, so setBeginPayTime(null) stores null and getBeginPayTime then
     * returns null, not Long.MIN_VALUE.
     */
    private Long beginPayTime = Long.MIN_VALUE;
    private Long endPayTime = Long.MAX_VALUE;

    private Long beginCreateTime = Long.MIN_VALUE;
    private Long endCreateTime = Long.MAX_VALUE;

    /**
     * Payment bounds start at -1 rather than 0, so an untouched bound stays distinguishable from
     * an explicit zero amount.
     */
    private long deliveryPayMax = -1;
    private long deliveryPayMin = -1;
    private long orderPayMax = -1;
    private long orderPayMin = -1;

    /**
     * skuId and realSkuId are stored side by side with no link, so setting one leaves the other
     * unchanged.
     */
    private String skuId;
    private String realSkuId;
    private String productId;
    private String invoiceType;
    private String productName;
    private String needInvoice;
    /**
     * Both counts are primitive int starting at 0, so a fresh instance reports 0 for each rather
     * than null.
     */
    private int notVirtualAmount = 0;
    private int virtualAmount = 0;
    private String includeItems;
    private String organization;
    /**
     * One required state pair, one excluded pair and three lists are kept as five unrelated
     * fields. Each list stays null until its setter is called.
     */
    private OrderStateType2OrderState orderStateType2state;
    private OrderStateType2OrderState notHasOrderStateType2state;
    private List<OrderStateType2OrderState> orderStateType2states;
    private List<OrderStateType2OrderState> notHasOrderStateType2states;
    private List<OrderStateType2OrderState> orHasOrderStateType2states;
    /**
     * Sits alongside the single payInterfaceId field; the two are never reconciled here.
     */
    private List<String> payInterfaceIdList;

    //订单供货价
    private String totalOrderSupplyPrice;
    //订单补差价
    private String totalOrderSupplementaryPrice;
    //订单虚拟实际交易额
    private String totalOrderVirtualPrice;
    //订单实物实际交易额
    private String totalOrderNotVirtualPrice;
    //支付服务费
    private String totalOrderFactorage;
    //订单实物余额
    private String totalOrderBalance;
    //账单实际交易额
    private String totalDeliveryRealPrice;
    //账单服务费
    private String totalDeliveryFactorage;
    //账单余额
    private String totalDeliveryBalance;

    //订单退货实物商品金额
    private String totalOrderReturnProductPrice;
    //订单总金额
    private String productTotalPrice;
    //订单退货实际交易额
    private String totalOrderReturnRealPrice;
    //订单商品数量
    private String itemAmount;
    //订单商品总价
    private String itemTotalPrice;
    //订单商品虚拟交易额
    private String itemTotalVirtualPrice;
    //订单商品实物交易额
    private String itemTotalNotVirtualPrice;
    //订单商品服务费
    private String itemFactorage;
    //订单商品余额
    private String itemBalance;
    //订单商品供货价
    private String itemTotalSupplyPrice;
    //订单商品补差价
    private String totalSupplementaryPrice;
    //订单商品实际总金额
    private String totalBalance;

    //发货门店
    private String shippingStore; //名字

    // 配送点
    private String delMerchantName;

    /**
     * Like the other String criteria, buyerId is null on a new instance.
     */
    private String buyerId;

    private String buyerReferences;

    /**
     * Returns the stored list reference itself, so a caller that adds to or clears it changes this
     * object's criteria directly.
     */
    public List<String> getPayInterfaceIdList() {
        return payInterfaceIdList;
    }

    /**
     * Keeps the caller's list reference without copying, so later changes the caller makes to that
     * list are visible through the getter.
     */
    public void setPayInterfaceIdList(List<String> payInterfaceIdList) {
        this.payInterfaceIdList = payInterfaceIdList;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getPayInterfaceId() {
        return payInterfaceId;
    }

    public void setPayInterfaceId(String payInterfaceId) {
        this.payInterfaceId = payInterfaceId;
    }

    /**
     * The amount fields from here through setTotalOrderSupplyPrice are plain text. Each setter
     * stores its string unchanged, including null or empty, and no numeric parsing or checking
     * happens in this class.
     */
    public String getTotalBalance() {
        return totalBalance;
    }

    public void setTotalBalance(String totalBalance) {
        this.totalBalance = totalBalance;
    }

    public String getTotalSupplementaryPrice() {
        return totalSupplementaryPrice;
    }

    public void setTotalSupplementaryPrice(String totalSupplementaryPrice) {
        this.totalSupplementaryPrice = totalSupplementaryPrice;
    }

    public String getItemTotalSupplyPrice() {
        return itemTotalSupplyPrice;
    }

    public void setItemTotalSupplyPrice(String itemTotalSupplyPrice) {
        this.itemTotalSupplyPrice = itemTotalSupplyPrice;
    }

    public String getItemBalance() {
        return itemBalance;
    }

    public void setItemBalance(String itemBalance) {
        this.itemBalance = itemBalance;
    }

    public String getItemFactorage() {
        return itemFactorage;
    }

    public void setItemFactorage(String itemFactorage) {
        this.itemFactorage = itemFactorage;
    }

    public String getItemTotalVirtualPrice() {
        return itemTotalVirtualPrice;
    }

    public void setItemTotalVirtualPrice(String itemTotalVirtualPrice) {
        this.itemTotalVirtualPrice = itemTotalVirtualPrice;
    }

    public String getItemTotalNotVirtualPrice() {
        return itemTotalNotVirtualPrice;
    }

    public void setItemTotalNotVirtualPrice(String itemTotalNotVirtualPrice) {
        this.itemTotalNotVirtualPrice = itemTotalNotVirtualPrice;
    }

    public String getItemTotalPrice() {
        return itemTotalPrice;
    }

    public void setItemTotalPrice(String itemTotalPrice) {
        this.itemTotalPrice = itemTotalPrice;
    }

    public String getTotalOrderReturnRealPrice() {
        return totalOrderReturnRealPrice;
    }

    public void setTotalOrderReturnRealPrice(String totalOrderReturnRealPrice) {
        this.totalOrderReturnRealPrice = totalOrderReturnRealPrice;
    }

    public String getItemAmount() {
        return itemAmount;
    }

    public void setItemAmount(String itemAmount) {
        this.itemAmount = itemAmount;
    }

    public String getProductTotalPrice() {
        return productTotalPrice;
    }

    public void setProductTotalPrice(String productTotalPrice) {
        this.productTotalPrice = productTotalPrice;
    }

    public String getTotalOrderReturnProductPrice() {
        return totalOrderReturnProductPrice;
    }

    public void setTotalOrderReturnProductPrice(String totalOrderReturnProductPrice) {
        this.totalOrderReturnProductPrice = totalOrderReturnProductPrice;
    }

    public String getTotalDeliveryBalance() {
        return totalDeliveryBalance;
    }

    public void setTotalDeliveryBalance(String totalDeliveryBalance) {
        this.totalDeliveryBalance = totalDeliveryBalance;
    }

    public String getTotalDeliveryFactorage() {
        return totalDeliveryFactorage;
    }

    public void setTotalDeliveryFactorage(String totalDeliveryFactorage) {
        this.totalDeliveryFactorage = totalDeliveryFactorage;
    }

    public String getTotalDeliveryRealPrice() {
        return totalDeliveryRealPrice;
    }

    public void setTotalDeliveryRealPrice(String totalDeliveryRealPrice) {
        this.totalDeliveryRealPrice = totalDeliveryRealPrice;
    }

    public String getTotalOrderBalance() {
        return totalOrderBalance;
    }

    public void setTotalOrderBalance(String totalOrderBalance) {
        this.totalOrderBalance = totalOrderBalance;
    }

    public String getTotalOrderFactorage() {
        return totalOrderFactorage;
    }

    public void setTotalOrderFactorage(String totalOrderFactorage) {
        this.totalOrderFactorage = totalOrderFactorage;
    }

    public String getTotalOrderNotVirtualPrice() {
        return totalOrderNotVirtualPrice;
    }

    public void setTotalOrderNotVirtualPrice(String totalOrderNotVirtualPrice) {
        this.totalOrderNotVirtualPrice = totalOrderNotVirtualPrice;
    }

    public String getTotalOrderVirtualPrice() {
        return totalOrderVirtualPrice;
    }

    public void setTotalOrderVirtualPrice(String totalOrderVirtualPrice) {
        this.totalOrderVirtualPrice = totalOrderVirtualPrice;
    }

    public String getTotalOrderSupplementaryPrice() {
        return totalOrderSupplementaryPrice;
    }

    public void setTotalOrderSupplementaryPrice(String totalOrderSupplementaryPrice) {
        this.totalOrderSupplementaryPrice = totalOrderSupplementaryPrice;
    }

    public String getTotalOrderSupplyPrice() {
        return totalOrderSupplyPrice;
    }

    public void setTotalOrderSupplyPrice(String totalOrderSupplyPrice) {
        this.totalOrderSupplyPrice = totalOrderSupplyPrice;
    }

    public String getIncludeItems() {
        return includeItems;
    }

    public void setIncludeItems(String includeItems) {
        this.includeItems = includeItems;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    /**
     * Returns 0 until setVirtualAmount is called, because the field is a primitive int.
     */
    public int getVirtualAmount() {
        return virtualAmount;
    }

    /**
     * Accepts any int, including negative values, since no range check is made.
     */
    public void setVirtualAmount(int virtualAmount) {
        this.virtualAmount = virtualAmount;
    }

    public int getNotVirtualAmount() {
        return notVirtualAmount;
    }

    public void setNotVirtualAmount(int notVirtualAmount) {
        this.notVirtualAmount = notVirtualAmount;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getNeedInvoice() {
        return needInvoice;
    }

    public void setNeedInvoice(String needInvoice) {
        this.needInvoice = needInvoice;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getRealSkuId() {
        return realSkuId;
    }

    public void setRealSkuId(String realSkuId) {
        this.realSkuId = realSkuId;
    }

    /**
     * Returns -1 on a new instance, because the field starts there.
     */
    public long getOrderPayMax() {
        return orderPayMax;
    }

    /**
     * Does not compare against orderPayMin. For example, setting max to 100 and min to 500 stores
     * both values as given.
     */
    public void setOrderPayMax(long orderPayMax) {
        this.orderPayMax = orderPayMax;
    }

    public long getOrderPayMin() {
        return orderPayMin;
    }

    public void setOrderPayMin(long orderPayMin) {
        this.orderPayMin = orderPayMin;
    }

    public long getDeliveryPayMax() {
        return deliveryPayMax;
    }

    /**
     * Like setOrderPayMax, this accepts any long, so -1 can be set again explicitly and cannot
     * then be told apart from the starting value.
     */
    public void setDeliveryPayMax(long deliveryPayMax) {
        this.deliveryPayMax = deliveryPayMax;
    }

    public long getDeliveryPayMin() {
        return deliveryPayMin;
    }

    public void setDeliveryPayMin(long deliveryPayMin) {
        this.deliveryPayMin = deliveryPayMin;
    }

    public String getDeliveryWayId() {
        return deliveryWayId;
    }

    public void setDeliveryWayId(String deliveryWayId) {
        this.deliveryWayId = deliveryWayId;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    /**
     * May return null if null was set. A caller assigning the result to a primitive long would
     * then hit a NullPointerException on unboxing.
     */
    public Long getBeginCreateTime() {
        return beginCreateTime;
    }

    public void setBeginCreateTime(Long beginCreateTime) {
        this.beginCreateTime = beginCreateTime;
    }

    public Long getEndCreateTime() {
        return endCreateTime;
    }

    public void setEndCreateTime(Long endCreateTime) {
        this.endCreateTime = endCreateTime;
    }

    public Long getBeginPayTime() {
        return beginPayTime;
    }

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
     * Always returns a number, since the field is primitive; Long.MIN_VALUE on a new instance.
     */
    public long getBeginFinishTime() {
        return beginFinishTime;
    }

    public void setBeginFinishTime(long beginFinishTime) {
        this.beginFinishTime = beginFinishTime;
    }

    public long getEndFinishTime() {
        return endFinishTime;
    }

    public void setEndFinishTime(long endFinishTime) {
        this.endFinishTime = endFinishTime;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    /**
     * Reads the isDeliveryPoint field; the accessor name leaves off the "is" prefix that the field
     * carries.
     */
    public String getDeliveryPoint() {
        return isDeliveryPoint;
    }

    /**
     * The parameter name differs from the field name, so the assignment needs no "this."
     * qualifier.
     */
    public void setDeliveryPoint(String deliveryPoint) {
        isDeliveryPoint = deliveryPoint;
    }

    public String getDeliveryRegionId() {
        return deliveryRegionId;
    }

    public void setDeliveryRegionId(String deliveryRegionId) {
        this.deliveryRegionId = deliveryRegionId;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    /**
     * Returns null on a new instance, since sellerIds has no initializer.
     */
    public List<String> getSellerIds() {
        return sellerIds;
    }

    public void setSellerIds(List<String> sellerIds) {
        this.sellerIds = sellerIds;
    }

    public OrderState getOrderState() {
        return orderState;
    }

    public void setOrderState(OrderState orderState) {
        this.orderState = orderState;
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

    /**
     * Its setter, setOrderTypes, appears further down, after the orderSource accessors; the split
     * does not change behaviour.
     */
    public List<OrderType> getOrderTypes() {
        return orderTypes;
    }


    public OrderSource getOrderSource() {
        return orderSource;
    }

    public void setOrderSource(OrderSource orderSource) {
        this.orderSource = orderSource;
    }

    /**
     * Stores the list reference as given, so the same list object is shared with the caller.
     */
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

    public String getNotId() {
        return notId;
    }

    public void setNotId(String notId) {
        this.notId = notId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAliasCode() {
        return aliasCode;
    }

    public void setAliasCode(String aliasCode) {
        this.aliasCode = aliasCode;
    }

    /**
     * Returns Long.MIN_VALUE until setCreateBeginDate is called, or null if null was set.
     */
    public Long getCreateBeginDate() {
        return createBeginDate;
    }

    /**
     * No check against createEndDate, so a begin later than the end is stored unchanged.
     */
    public void setCreateBeginDate(Long createBeginDate) {
        this.createBeginDate = createBeginDate;
    }

    public Long getCreateEndDate() {
        return createEndDate;
    }

    public void setCreateEndDate(Long createEndDate) {
        this.createEndDate = createEndDate;
    }

    /**
     * orderCreateBeginDate is separate from createBeginDate and beginCreateTime, so all three
     * begin bounds can hold different values at once.
     */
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

    public String getOrderAliasCode() {
        return orderAliasCode;
    }

    public void setOrderAliasCode(String orderAliasCode) {
        this.orderAliasCode = orderAliasCode;
    }

    /**
     * Returns the list reference itself, or null if the setter was never called.
     */
    public List<String> getExcludeDelWayId() {
        return excludeDelWayId;
    }

    public void setExcludeDelWayId(List<String> excludeDelWayId) {
        this.excludeDelWayId = excludeDelWayId;
    }

    public List<String> getExcludePaymentId() {
        return excludePaymentId;
    }

    public void setExcludePaymentId(List<String> excludePaymentId) {
        this.excludePaymentId = excludePaymentId;
    }

    public String getOrderChannel() {
        return orderChannel;
    }

    public void setOrderChannel(String orderChannel) {
        this.orderChannel = orderChannel;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    /**
     * Returns Long.MAX_VALUE on a new instance. The end accessors are written before the begin
     * accessors here, which does not affect behaviour.
     */
    public Long getOrderShippingEndDate() {
        return orderShippingEndDate;
    }

    public void setOrderShippingEndDate(Long orderShippingEndDate) {
        this.orderShippingEndDate = orderShippingEndDate;
    }

    public Long getOrderShippingBeginDate() {
        return orderShippingBeginDate;
    }

    public void setOrderShippingBeginDate(Long orderShippingBeginDate) {
        this.orderShippingBeginDate = orderShippingBeginDate;
    }

    public Long getOrderFinishBeginDate() {
        return orderFinishBeginDate;
    }

    public void setOrderFinishBeginDate(Long orderFinishBeginDate) {
        this.orderFinishBeginDate = orderFinishBeginDate;
    }

    /**
     * Defaults to Long.MAX_VALUE and is boxed, so null can be stored and returned.
     */
    public Long getOrderFinishEndDate() {
        return orderFinishEndDate;
    }

    public void setOrderFinishEndDate(Long orderFinishEndDate) {
        this.orderFinishEndDate = orderFinishEndDate;
    }

    /**
     * Returns null until setDelMerchantName stores a value.
     */
    public String getDelMerchantName() {
        return delMerchantName;
    }

    public void setDelMerchantName(String delMerchantName) {
        this.delMerchantName = delMerchantName;
    }

    /**
     * Returns the stored shippingStore text as given, with no trimming or lookup.
     */
    public String getShippingStore() {
        return shippingStore;
    }

    public void setShippingStore(String shippingStore) {
        this.shippingStore = shippingStore;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    /**
     * Returns null on a new instance, like every other String criterion here.
     */
    public String getBuyerReferences() {
        return buyerReferences;
    }

    /**
     * Overwrites any earlier value; the last call wins.
     */
    public void setBuyerReferences(String buyerReferences) {
        this.buyerReferences = buyerReferences;
    }
}
