/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.RefundapplySaf;

/**
 * Fields can only be filled by reflection here, as this stub lacks the setters of the SDK class.
 */
public class QueryMap {
    private String id;
    private String buyerId;
    private String buyerName;
    private String checkTime;
    private String applyTime;
    private String applyRefundSum;
    private String status;
    private String checkUsername;
    private String orderId;

    public String getId() {
        return id;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getCheckTime() {
        return checkTime;
    }

    public String getApplyTime() {
        return applyTime;
    }

    public String getApplyRefundSum() {
        return applyRefundSum;
    }

    public String getStatus() {
        return status;
    }

    public String getCheckUsername() {
        return checkUsername;
    }

    public String getOrderId() {
        return orderId;
    }
}
