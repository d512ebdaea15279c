/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.im;

/**
 * Every field is private with only a getter, so each value stays null unless set by reflection.
 */
public class ChatSession {
    private String customer;
    private String waiter;
    private String beginTime;
    private String replyTime;
    private String endTime;
    private String sessionType;
    private String transfer;
    private String sid;
    private String skuId;

    public String getCustomer() {
        return customer;
    }

    public String getWaiter() {
        return waiter;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getSessionType() {
        return sessionType;
    }

    public String getTransfer() {
        return transfer;
    }

    public String getSid() {
        return sid;
    }

    public String getSkuId() {
        return skuId;
    }
}
