/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.domain;

import java.util.Date;
import java.util.List;

public class Trade {

    private String adjustFee;
    private String buyerNick;
    private Date created;
    private String discountFee;
    private Date modified;
    private List<Order> orders;
    private String payment;
    private Long pointFee;
    private String postFee;
    private String price;
    private Long realPointFee;
    private String receivedPayment;
    private String receiverAddress;
    private String receiverCity;
    private String receiverDistrict;
    private String receiverMobile;
    private String receiverName;
    private String receiverPhone;
    private String receiverState;
    private String receiverZip;
    private String shippingType;
    private String status;
    private Long tid;
    private String totalFee;
    private String type;

    public String getAdjustFee() {
        return adjustFee;
    }

    public String getBuyerNick() {
        return buyerNick;
    }

    public Date getCreated() {
        return created;
    }

    public String getDiscountFee() {
        return discountFee;
    }

    public Date getModified() {
        return modified;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public String getPayment() {
        return payment;
    }

    public Long getPointFee() {
        return pointFee;
    }

    public String getPostFee() {
        return postFee;
    }

    public String getPrice() {
        return price;
    }

    public Long getRealPointFee() {
        return realPointFee;
    }

    public String getReceivedPayment() {
        return receivedPayment;
    }

    public String getReceiverAddress() {
        return receiverAddress;
    }

    public String getReceiverCity() {
        return receiverCity;
    }

    public String getReceiverDistrict() {
        return receiverDistrict;
    }

    public String getReceiverMobile() {
        return receiverMobile;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public String getReceiverState() {
        return receiverState;
    }

    public String getReceiverZip() {
        return receiverZip;
    }

    public String getShippingType() {
        return shippingType;
    }

    public String getStatus() {
        return status;
    }

    public Long getTid() {
        return tid;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public String getType() {
        return type;
    }
}
