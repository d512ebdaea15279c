/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

public class OrderPackageDetail {
    private String weight;
    private String deliveryNo;
    private String carriersId;
    private String carriersName;

    public String getWeight() {
        return weight;
    }

    public String getDeliveryNo() {
        return deliveryNo;
    }

    public String getCarriersId() {
        return carriersId;
    }

    public String getCarriersName() {
        return carriersName;
    }
}
