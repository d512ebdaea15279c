/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

/**
 * This stub only reads fields that no code in it sets, so every getter yields null unless a field
 * is filled by reflection, unlike the SDK class, which has setters.
 */
public class AfsServiceMessage {
    private String afsApplyId;
    private String afsCategoryId;
    private String wareId;
    private String wareName;
    private String afsServiceId;
    private String orderId;
    private String customerName;
    private String customerMobilePhone;
    private String approveName;
    private String afsApplyTime;
    private String approvedDate;

    public String getAfsApplyId() {
        return afsApplyId;
    }

    public String getAfsCategoryId() {
        return afsCategoryId;
    }

    public String getWareId() {
        return wareId;
    }

    public String getWareName() {
        return wareName;
    }

    public String getAfsServiceId() {
        return afsServiceId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerMobilePhone() {
        return customerMobilePhone;
    }

    public String getApproveName() {
        return approveName;
    }

    public String getAfsApplyTime() {
        return afsApplyTime;
    }

    public String getApprovedDate() {
        return approvedDate;
    }
}
