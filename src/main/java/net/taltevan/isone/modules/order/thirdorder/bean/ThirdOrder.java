/*
 * Holds an order imported from outside, as plain text fields plus a list of item lines, before it
 * is turned into an order. Nothing here checks or converts the values. Prices, contact data and
 * invoice data stay as raw strings until some later step reads them. The only typed values are
 * orderSource and the list of ThirdOrderItem lines.
 */
package net.taltevan.isone.modules.order.thirdorder.bean;

import java.util.List;

import net.taltevan.isone.modules.order.bean.OrderSource;

/**
 * An order imported from outside (an Excel sheet or a third party), before it becomes an order.
 */
public class ThirdOrder {
    /**
     * Merchant id of the seller the order is booked under; it is neither validated nor looked up
     * here.
     */
    String sellerMerId;
    String loginId;
    String payId;
    /**
     * The one field typed with an order type; every other scalar stays a string.
     */
    OrderSource orderSource;
    String channelSource;
    String name;
    String mobile;
    String phone;
    /**
     * sheng, shi, qu and address are kept separately, exactly as received, and are not joined or
     * checked.
     */
    String sheng;
    String shi;
    String qu;
    String address;
    /**
     * The invoice key, title and content are kept as given; whether an invoice is wanted is not
     * decided here.
     */
    String invoiceTypeKey;
    String invoiceTitle;
    String invoiceContent;
    /**
     * Both totals are text; any parse to a number and any comparison with the item lines happens
     * outside this class.
     */
    String totalOrderPrice;
    String totalDeliveryPrice;
    /**
     * Null until setThirdOrderItems is called; a caller that reads it first must handle null.
     */
    List<ThirdOrderItem> thirdOrderItems;

    public String getSellerMerId() {
        return sellerMerId;
    }

    public void setSellerMerId(String sellerMerId) {
        this.sellerMerId = sellerMerId;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public OrderSource getOrderSource() {
        return orderSource;
    }

    public void setOrderSource(OrderSource orderSource) {
        this.orderSource = orderSource;
    }

    public String getChannelSource() {
        return channelSource;
    }

    public void setChannelSource(String channelSource) {
        this.channelSource = channelSource;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSheng() {
        return sheng;
    }

    public void setSheng(String sheng) {
        this.sheng = sheng;
    }

    public String getShi() {
        return shi;
    }

    public void setShi(String shi) {
        this.shi = shi;
    }

    public String getQu() {
        return qu;
    }

    public void setQu(String qu) {
        this.qu = qu;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInvoiceTypeKey() {
        return invoiceTypeKey;
    }

    public void setInvoiceTypeKey(String invoiceTypeKey) {
        this.invoiceTypeKey = invoiceTypeKey;
    }

    public String getInvoiceTitle() {
        return invoiceTitle;
    }

    public void setInvoiceTitle(String invoiceTitle) {
        this.invoiceTitle = invoiceTitle;
    }

    public String getInvoiceContent() {
        return invoiceContent;
    }

    public void setInvoiceContent(String invoiceContent) {
        this.invoiceContent = invoiceContent;
    }

    public String getTotalOrderPrice() {
        return totalOrderPrice;
    }

    public void setTotalOrderPrice(String totalOrderPrice) {
        this.totalOrderPrice = totalOrderPrice;
    }

    public String getTotalDeliveryPrice() {
        return totalDeliveryPrice;
    }

    public void setTotalDeliveryPrice(String totalDeliveryPrice) {
        this.totalDeliveryPrice = totalDeliveryPrice;
    }

    public List<ThirdOrderItem> getThirdOrderItems() {
        return thirdOrderItems;
    }

    public void setThirdOrderItems(List<ThirdOrderItem> thirdOrderItems) {
        // Stores the caller's list reference itself, so later changes to that list show through
        // the getter.
        this.thirdOrderItems = thirdOrderItems;
    }
}
