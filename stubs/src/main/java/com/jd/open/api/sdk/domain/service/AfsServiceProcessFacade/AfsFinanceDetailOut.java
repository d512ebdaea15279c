/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

/**
 * Getters only: unlike the SDK class, it has no setters, so each field stays null unless
 * reflection sets it.
 */
public class AfsFinanceDetailOut {
    private String id;
    private String orderId;
    private String wareId;
    private String financeId;
    private String refundMoney;
    private String payMoney;
    private String refundNum;
    private String account;
    private String bank;
    private String createdDate;

    public String getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getWareId() {
        return wareId;
    }

    public String getFinanceId() {
        return financeId;
    }

    public String getRefundMoney() {
        return refundMoney;
    }

    public String getPayMoney() {
        return payMoney;
    }

    public String getRefundNum() {
        return refundNum;
    }

    public String getAccount() {
        return account;
    }

    public String getBank() {
        return bank;
    }

    public String getCreatedDate() {
        return createdDate;
    }
}
