/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

public class PublicResultObjectOrderId {
    private String resultCode;
    private String orderId;

    public String getResultCode() {
        return resultCode;
    }

    public String getOrderId() {
        return orderId;
    }
}
