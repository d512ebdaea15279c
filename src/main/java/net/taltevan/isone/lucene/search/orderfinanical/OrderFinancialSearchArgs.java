/*
 * Carries financial-record search conditions to OrderFinancialQueryBuilder, which casts the args
 * back to this class. The canCache flag starts true and becomes false once setId,
 * setPayInterfaceName, setPaymentId, setPaymentName, setSellerName, setBuyerName or
 * setOrderAliasCode is called, even with null. The setters for the times, pay interface id, its
 * list, buyer id and seller id leave the flag unchanged. getQueryBuilder returns the shared
 * builder instance.
 */
package net.taltevan.isone.lucene.search.orderfinanical;

import java.util.List;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.orderfinancial.bean.IFinancialCondition;

public class OrderFinancialSearchArgs extends SearchArgs implements IFinancialCondition {
    /**
     * One-way flag: no setter turns it back to true, so later clearing a value does not restore
     * it.
     */
    private boolean canCache = true;

    private String id;
    /**
     * 0 means unset; the query builder also treats Long.MIN_VALUE as unset here.
     */
    private long beginTime; // 开始时间,毫秒
    /**
     * 0 means unset; the query builder also treats Long.MAX_VALUE as unset here.
     */
    private long endTime; // 结束时间,毫秒
    private String payInterfaceId; // 支付接口id
    private String payInterfaceName;
    private String paymentId; // 支付方式ID
    private String paymentName; // 支付方式名称

    private String buyerId; // 买家id
    private String buyerName; // 买家Name
    private String sellerId; // 卖家id
    private String sellerName; //卖家name
    private String orderAliasCode; // 订单别名
    /**
     * Stored as the given list reference; entries are used without blank or "-1" checks.
     */
    private List<String> payInterfaceIdList; // 支付接口id列表

    public String getId() {
        return id;
    }

    public void setId(String id) {
        canCache = false;
        this.id = id;
    }

    public List<String> getPayInterfaceIdList() {
        return payInterfaceIdList;
    }

    public void setPayInterfaceIdList(List<String> payInterfaceIdList) {
        this.payInterfaceIdList = payInterfaceIdList;
    }

    public String getPayInterfaceName() {
        return payInterfaceName;
    }

    public void setPayInterfaceName(String payInterfaceName) {
        canCache = false;
        this.payInterfaceName = payInterfaceName;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        canCache = false;
        this.paymentId = paymentId;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentName(String paymentName) {
        canCache = false;
        this.paymentName = paymentName;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        canCache = false;
        this.sellerName = sellerName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        canCache = false;
        this.buyerName = buyerName;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getPayInterfaceId() {
        return payInterfaceId;
    }

    public void setPayInterfaceId(String payInterfaceId) {
        this.payInterfaceId = payInterfaceId;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    @Override
    public String getOrderAliasCode() {
        return orderAliasCode;
    }

    @Override
    public void setOrderAliasCode(String orderAliasCode) {
        // Setting the alias code adds two filter clauses, one exact and one analyzed.
        canCache = false;
        this.orderAliasCode = orderAliasCode;
    }

    public SearchType getSearchType() {
        return SearchTypes.ORDERFINANCIAL;
    }

    public QueryBuilder getQueryBuilder() {
        return OrderFinancialQueryBuilder.getInstance();
    }

    public boolean isCanCache() {
        return canCache;
    }
}
