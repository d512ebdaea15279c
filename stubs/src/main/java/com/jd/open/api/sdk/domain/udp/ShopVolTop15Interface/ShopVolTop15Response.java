/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.udp.ShopVolTop15Interface;

public class ShopVolTop15Response {
    private String wareId;
    private String skuId;
    private String proname;
    private String rn;
    private String spuvolume;
    private String skuvolume;

    public String getWareId() {
        return wareId;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getProname() {
        return proname;
    }

    public String getRn() {
        return rn;
    }

    public String getSpuvolume() {
        return spuvolume;
    }

    public String getSkuvolume() {
        return skuvolume;
    }
}
