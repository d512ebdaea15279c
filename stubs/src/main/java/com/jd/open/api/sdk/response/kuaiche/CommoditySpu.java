/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

public class CommoditySpu {
    private String materialId;
    private String skuId;
    private String imageUrl;

    public String getMaterialId() {
        return materialId;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
