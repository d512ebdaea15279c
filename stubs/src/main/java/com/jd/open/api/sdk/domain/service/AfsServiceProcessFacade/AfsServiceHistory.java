/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

public class AfsServiceHistory {
    private String customerName;
    private String afsApplyTime;
    private String afsServiceId;
    private String approvedDate;
    private String processedDate;
    private String orderId;

    public String getCustomerName() {
        return customerName;
    }

    public String getAfsApplyTime() {
        return afsApplyTime;
    }

    public String getAfsServiceId() {
        return afsServiceId;
    }

    public String getApprovedDate() {
        return approvedDate;
    }

    public String getProcessedDate() {
        return processedDate;
    }

    public String getOrderId() {
        return orderId;
    }
}
