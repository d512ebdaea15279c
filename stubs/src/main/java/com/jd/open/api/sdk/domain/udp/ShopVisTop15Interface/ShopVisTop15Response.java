/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.udp.ShopVisTop15Interface;

public class ShopVisTop15Response {
    private String wareId;
    private String skuId;
    private String proname;
    private String rn;
    private String spuvisits;
    private String skuvisits;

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

    public String getSpuvisits() {
        return spuvisits;
    }

    public String getSkuvisits() {
        return skuvisits;
    }
}
