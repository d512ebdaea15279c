/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.order;

import java.util.List;

/**
 * Holds order fields that are read through getters only. Unlike the SDK class, which has setters,
 * it has no setters or constructor, so each getter returns null unless reflection fills the field.
 */
public class OrderInfo {
    private String orderId;
    private String venderId;
    private String payType;
    private String orderTotalPrice;
    private String orderPayment;
    private String freightPrice;
    private String sellerDiscount;
    private String orderState;
    private String orderStateRemark;
    private String deliveryType;
    private String invoiceInfo;
    private String orderRemark;
    private String orderStartTime;
    private String orderEndTime;
    private List<ItemInfo> itemInfoList;
    private UserInfo consigneeInfo;
    private List<CouponDetail> couponDetailList;

    public String getOrderId() {
        return orderId;
    }

    public String getVenderId() {
        return venderId;
    }

    public String getPayType() {
        return payType;
    }

    public String getOrderTotalPrice() {
        return orderTotalPrice;
    }

    public String getOrderPayment() {
        return orderPayment;
    }

    public String getFreightPrice() {
        return freightPrice;
    }

    public String getSellerDiscount() {
        return sellerDiscount;
    }

    public String getOrderState() {
        return orderState;
    }

    public String getOrderStateRemark() {
        return orderStateRemark;
    }

    public String getDeliveryType() {
        return deliveryType;
    }

    public String getInvoiceInfo() {
        return invoiceInfo;
    }

    public String getOrderRemark() {
        return orderRemark;
    }

    public String getOrderStartTime() {
        return orderStartTime;
    }

    public String getOrderEndTime() {
        return orderEndTime;
    }

    public List<ItemInfo> getItemInfoList() {
        return itemInfoList;
    }

    public UserInfo getConsigneeInfo() {
        return consigneeInfo;
    }

    public List<CouponDetail> getCouponDetailList() {
        return couponDetailList;
    }
}
