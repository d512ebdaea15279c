/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.seller;

public class VenderBrandPubInfo {
    private String erpBrandId;
    private String brandName;

    public String getErpBrandId() {
        return erpBrandId;
    }

    public String getBrandName() {
        return brandName;
    }
}
