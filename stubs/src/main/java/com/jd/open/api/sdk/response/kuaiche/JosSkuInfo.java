/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

public class JosSkuInfo {
    private String skuId;
    private String skuUrl;

    public String getSkuId() {
        return skuId;
    }

    public String getSkuUrl() {
        return skuUrl;
    }
}
