/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

/**
 * Every field in this stub is a String with a getter and no setter or constructor, so each getter,
 * including the pickup and return address parts and the date fields, returns null unless a field
 * is filled by reflection such as a JSON mapper; the SDK class declares setters for its fields as
 * well.
 */
public class AfsServiceOut {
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
    private String processedDate;
    private String orderRemark;
    private String pickwareProvince;
    private String pickwareCity;
    private String pickwareCounty;
    private String pickwareVillage;
    private String pickwareAddress;
    private String returnwareProvince;
    private String returnwareCity;
    private String returnwareCounty;
    private String returnwareVillage;
    private String returnwareAddress;
    private String customerExpect;
    private String questionDesc;
    private String customerEmail;
    private String receiveDate;
    private String createName;
    private String createDate;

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

    public String getProcessedDate() {
        return processedDate;
    }

    public String getOrderRemark() {
        return orderRemark;
    }

    public String getPickwareProvince() {
        return pickwareProvince;
    }

    public String getPickwareCity() {
        return pickwareCity;
    }

    public String getPickwareCounty() {
        return pickwareCounty;
    }

    public String getPickwareVillage() {
        return pickwareVillage;
    }

    public String getPickwareAddress() {
        return pickwareAddress;
    }

    public String getReturnwareProvince() {
        return returnwareProvince;
    }

    public String getReturnwareCity() {
        return returnwareCity;
    }

    public String getReturnwareCounty() {
        return returnwareCounty;
    }

    public String getReturnwareVillage() {
        return returnwareVillage;
    }

    public String getReturnwareAddress() {
        return returnwareAddress;
    }

    public String getCustomerExpect() {
        return customerExpect;
    }

    public String getQuestionDesc() {
        return questionDesc;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getReceiveDate() {
        return receiveDate;
    }

    public String getCreateName() {
        return createName;
    }

    public String getCreateDate() {
        return createDate;
    }
}
