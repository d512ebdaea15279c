/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.sellercat;

public class ShopCategory {
    private String cid;
    private String name;
    private String parentId;
    private String shopId;
    private String orderNo;
    private String parent;
    private String open;
    private String homeShow;

    public String getCid() {
        return cid;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public String getShopId() {
        return shopId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getParent() {
        return parent;
    }

    public String getOpen() {
        return open;
    }

    public String getHomeShow() {
        return homeShow;
    }
}
