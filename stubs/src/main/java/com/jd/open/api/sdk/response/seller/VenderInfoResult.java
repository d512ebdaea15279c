/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.seller;

public class VenderInfoResult {
    private String cateMain;
    private String shopId;
    private String venderId;
    private String colType;
    private String shopName;

    public String getCateMain() {
        return cateMain;
    }

    public String getShopId() {
        return shopId;
    }

    public String getVenderId() {
        return venderId;
    }

    public String getColType() {
        return colType;
    }

    public String getShopName() {
        return shopName;
    }
}
