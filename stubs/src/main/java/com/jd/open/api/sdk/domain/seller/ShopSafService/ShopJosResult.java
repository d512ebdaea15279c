/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.seller.ShopSafService;

public class ShopJosResult {
    private String openTime;
    private String shopId;
    private String categoryMainName;
    private String categoryMain;
    private String venderId;
    private String brief;
    private String logoUrl;
    private String shopName;

    public String getOpenTime() {
        return openTime;
    }

    public String getShopId() {
        return shopId;
    }

    public String getCategoryMainName() {
        return categoryMainName;
    }

    public String getCategoryMain() {
        return categoryMain;
    }

    public String getVenderId() {
        return venderId;
    }

    public String getBrief() {
        return brief;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getShopName() {
        return shopName;
    }
}
