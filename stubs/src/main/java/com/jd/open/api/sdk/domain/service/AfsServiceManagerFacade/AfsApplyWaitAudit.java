/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade;

public class AfsApplyWaitAudit {
    private String afsApplyId;
    private String customerPin;
    private String customerName;
    private String customerMobilePhone;
    private String pickwareAddress;
    private String afsApplyTime;
    private String orderId;

    public String getAfsApplyId() {
        return afsApplyId;
    }

    public String getCustomerPin() {
        return customerPin;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerMobilePhone() {
        return customerMobilePhone;
    }

    public String getPickwareAddress() {
        return pickwareAddress;
    }

    public String getAfsApplyTime() {
        return afsApplyTime;
    }

    public String getOrderId() {
        return orderId;
    }
}
