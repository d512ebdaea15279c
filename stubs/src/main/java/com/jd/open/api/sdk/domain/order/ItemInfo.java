/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.order;

public class ItemInfo {
    private String skuId;
    private String outerSkuId;
    private String skuName;
    private String jdPrice;
    private String giftPoint;
    private String wareId;
    private String itemTotal;

    public String getSkuId() {
        return skuId;
    }

    public String getOuterSkuId() {
        return outerSkuId;
    }

    public String getSkuName() {
        return skuName;
    }

    public String getJdPrice() {
        return jdPrice;
    }

    public String getGiftPoint() {
        return giftPoint;
    }

    public String getWareId() {
        return wareId;
    }

    public String getItemTotal() {
        return itemTotal;
    }
}
