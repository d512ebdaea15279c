/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

public class OrderStatusDetail {
    private String status;
    private String statusName;
    private String completeTime;

    public String getStatus() {
        return status;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getCompleteTime() {
        return completeTime;
    }
}
