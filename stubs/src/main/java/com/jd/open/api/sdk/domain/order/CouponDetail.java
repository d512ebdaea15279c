/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.order;

public class CouponDetail {
    private String skuId;
    private String orderId;
    private String couponPrice;
    private String couponType;

    public String getSkuId() {
        return skuId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCouponPrice() {
        return couponPrice;
    }

    public String getCouponType() {
        return couponType;
    }
}
