/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.order;

import com.jd.open.api.sdk.response.AbstractResponse;

public class OverseasOrderSopOutstorageResponse extends AbstractResponse {
    private String orderId;
    private String venderId;
    private String modified;

    public String getOrderId() {
        return orderId;
    }

    public String getVenderId() {
        return venderId;
    }

    public String getModified() {
        return modified;
    }
}
