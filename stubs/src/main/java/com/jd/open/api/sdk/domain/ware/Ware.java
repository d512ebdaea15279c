/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.ware;

import java.util.List;

/**
 * Holds a ware and its SKU list; this stub has no setters, unlike the SDK class, so every getter,
 * getSkus included, returns null unless reflection sets the field.
 */
public class Ware {
    private String wareId;
    private String title;
    private String costPrice;
    private String marketPrice;
    private String jdPrice;
    private String itemNum;
    private String stockNum;
    private String logo;
    private String categoryId;
    private String status;
    private String shopId;
    private String venderId;
    private String upcCode;
    private String onlineTime;
    private String offlineTime;
    private String weight;
    private String outerId;
    private String cubage;
    private String desc;
    private List<Sku> skus;
    private String attributes;
    private String created;

    public String getWareId() {
        return wareId;
    }

    public String getTitle() {
        return title;
    }

    public String getCostPrice() {
        return costPrice;
    }

    public String getMarketPrice() {
        return marketPrice;
    }

    public String getJdPrice() {
        return jdPrice;
    }

    public String getItemNum() {
        return itemNum;
    }

    public String getStockNum() {
        return stockNum;
    }

    public String getLogo() {
        return logo;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getStatus() {
        return status;
    }

    public String getShopId() {
        return shopId;
    }

    public String getVenderId() {
        return venderId;
    }

    public String getUpcCode() {
        return upcCode;
    }

    public String getOnlineTime() {
        return onlineTime;
    }

    public String getOfflineTime() {
        return offlineTime;
    }

    public String getWeight() {
        return weight;
    }

    public String getOuterId() {
        return outerId;
    }

    public String getCubage() {
        return cubage;
    }

    public String getDesc() {
        return desc;
    }

    public List<Sku> getSkus() {
        return skus;
    }

    public String getAttributes() {
        return attributes;
    }

    public String getCreated() {
        return created;
    }
}
