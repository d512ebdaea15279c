/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.ware;

/**
 * Getters only in this stub, so fields stay null unless reflection fills them; the SDK class also
 * has setters.
 */
public class Sku {
    private String status;
    private String skuId;
    private String outerId;
    private String shopId;
    private String wareId;
    private String attributes;
    private String stockNum;
    private String jdPrice;
    private String costPrice;
    private String marketPrice;
    private String colorValue;
    private String sizeValue;
    private String created;
    private String modified;

    public String getStatus() {
        return status;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getOuterId() {
        return outerId;
    }

    public String getShopId() {
        return shopId;
    }

    public String getWareId() {
        return wareId;
    }

    public String getAttributes() {
        return attributes;
    }

    public String getStockNum() {
        return stockNum;
    }

    public String getJdPrice() {
        return jdPrice;
    }

    public String getCostPrice() {
        return costPrice;
    }

    public String getMarketPrice() {
        return marketPrice;
    }

    public String getColorValue() {
        return colorValue;
    }

    public String getSizeValue() {
        return sizeValue;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }
}
