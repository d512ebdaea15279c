/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.udp;

public class ShopSalesResultDTO {
    private String totalSize;
    private String message;
    private ShopSalesResponse obj;

    public String getTotalSize() {
        return totalSize;
    }

    public String getMessage() {
        return message;
    }

    public ShopSalesResponse getObj() {
        return obj;
    }
}
