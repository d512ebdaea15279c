/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

public class CarriersDetail {
    private String carriersId;
    private String carriersName;
    private String carriersPhone;

    public String getCarriersId() {
        return carriersId;
    }

    public String getCarriersName() {
        return carriersName;
    }

    public String getCarriersPhone() {
        return carriersPhone;
    }
}
