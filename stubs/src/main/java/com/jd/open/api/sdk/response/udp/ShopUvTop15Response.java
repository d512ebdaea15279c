/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.udp;

public class ShopUvTop15Response {
    private String wareId;
    private String skuId;
    private String proname;
    private String rn;
    private String uv;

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

    public String getUv() {
        return uv;
    }
}
