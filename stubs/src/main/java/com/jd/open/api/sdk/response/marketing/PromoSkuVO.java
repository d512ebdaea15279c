/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.marketing;

/**
 * Holds a promotion SKU's ware, SKU, prices, order and bind type as strings; no setter or
 * constructor assigns them.
 */
public class PromoSkuVO {
    private String wareId;
    private String itemNum;
    private String skuId;
    private String skuName;
    private String promoId;
    private String jdPrice;
    private String promoPrice;
    private String seq;
    private String num;
    private String bindType;

    public String getWareId() {
        return wareId;
    }

    public String getItemNum() {
        return itemNum;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getSkuName() {
        return skuName;
    }

    public String getPromoId() {
        return promoId;
    }

    public String getJdPrice() {
        return jdPrice;
    }

    public String getPromoPrice() {
        return promoPrice;
    }

    public String getSeq() {
        return seq;
    }

    public String getNum() {
        return num;
    }

    public String getBindType() {
        return bindType;
    }
}
