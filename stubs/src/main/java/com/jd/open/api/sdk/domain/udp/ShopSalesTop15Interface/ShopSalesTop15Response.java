/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.udp.ShopSalesTop15Interface;

public class ShopSalesTop15Response {
    private String wareId;
    private String skuId;
    private String proname;
    private String rn;
    private String spusales;
    private String skusales;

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

    public String getSpusales() {
        return spusales;
    }

    public String getSkusales() {
        return skusales;
    }
}
