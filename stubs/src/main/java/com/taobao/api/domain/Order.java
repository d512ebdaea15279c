/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.domain;

public class Order {

    private String adjustFee;
    private String discountFee;
    private Long num;
    private Long numIid;
    private String outerIid;
    private String payment;
    private String price;
    private String skuId;
    private String title;
    private String totalFee;

    public String getAdjustFee() {
        return adjustFee;
    }

    public String getDiscountFee() {
        return discountFee;
    }

    public Long getNum() {
        return num;
    }

    public Long getNumIid() {
        return numIid;
    }

    public String getOuterIid() {
        return outerIid;
    }

    public String getPayment() {
        return payment;
    }

    public String getPrice() {
        return price;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getTitle() {
        return title;
    }

    public String getTotalFee() {
        return totalFee;
    }
}
