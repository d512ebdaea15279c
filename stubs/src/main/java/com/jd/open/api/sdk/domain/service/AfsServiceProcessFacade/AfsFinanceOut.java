/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

/**
 * Holds after-sale finance fields that are read through getters only. Unlike the SDK class, which
 * has setters, it has no setters or constructor, so every getter returns null unless reflection
 * fills the field.
 */
public class AfsFinanceOut {
    private String userName;
    private String userId;
    private String serviceId;
    private String idFinance;
    private String orderId;
    private String reason;
    private String bilv;
    private String price;
    private String margReason;
    private String refundment;
    private String carriage;
    private String rebate;
    private String type;
    private String bank;
    private String wareId;
    private String wareName;
    private String memberPhone;
    private String opPin;
    private String opName;
    private String opTime;
    private String account;
    private String codeAccount;
    private String notes;

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getIdFinance() {
        return idFinance;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getReason() {
        return reason;
    }

    public String getBilv() {
        return bilv;
    }

    public String getPrice() {
        return price;
    }

    public String getMargReason() {
        return margReason;
    }

    public String getRefundment() {
        return refundment;
    }

    public String getCarriage() {
        return carriage;
    }

    public String getRebate() {
        return rebate;
    }

    public String getType() {
        return type;
    }

    public String getBank() {
        return bank;
    }

    public String getWareId() {
        return wareId;
    }

    public String getWareName() {
        return wareName;
    }

    public String getMemberPhone() {
        return memberPhone;
    }

    public String getOpPin() {
        return opPin;
    }

    public String getOpName() {
        return opName;
    }

    public String getOpTime() {
        return opTime;
    }

    public String getAccount() {
        return account;
    }

    public String getCodeAccount() {
        return codeAccount;
    }

    public String getNotes() {
        return notes;
    }
}
