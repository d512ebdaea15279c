/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.order;

import java.util.List;

/**
 * Holds the fields of one order search result, including the item, coupon, consignee and invoice
 * parts, read through getters only. Unlike the SDK class, which has setters, it has no setters or
 * constructor, so each getter returns null unless reflection fills the field.
 */
public class OrderSearchInfo {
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
    private String paymentConfirmTime;
    private String pin;
    private String returnOrder;
    private String venderRemark;
    private String balanceUsed;
    private String waybill;
    private String parentOrderId;
    private List<ItemInfo> itemInfoList;
    private UserInfo consigneeInfo;
    private List<CouponDetail> couponDetailList;
    private VatInvoiceInfo vatInvoiceInfo;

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

    public String getPaymentConfirmTime() {
        return paymentConfirmTime;
    }

    public String getPin() {
        return pin;
    }

    public String getReturnOrder() {
        return returnOrder;
    }

    public String getVenderRemark() {
        return venderRemark;
    }

    public String getBalanceUsed() {
        return balanceUsed;
    }

    public String getWaybill() {
        return waybill;
    }

    public String getParentOrderId() {
        return parentOrderId;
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

    public VatInvoiceInfo getVatInvoiceInfo() {
        return vatInvoiceInfo;
    }
}
