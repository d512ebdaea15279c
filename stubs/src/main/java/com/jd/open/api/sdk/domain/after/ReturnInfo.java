/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.after;

import java.util.List;

public class ReturnInfo {
    private String returnId;
    private String venderId;
    private String sendType;
    private String receiveState;
    private String linkman;
    private String phone;
    private String returnAddress;
    private String consignee;
    private String consignor;
    private String sendTime;
    private String receiveTime;
    private String modifidTime;
    private List<ReturnItem> returnItemList;

    public String getReturnId() {
        return returnId;
    }

    public String getVenderId() {
        return venderId;
    }

    public String getSendType() {
        return sendType;
    }

    public String getReceiveState() {
        return receiveState;
    }

    public String getLinkman() {
        return linkman;
    }

    public String getPhone() {
        return phone;
    }

    public String getReturnAddress() {
        return returnAddress;
    }

    public String getConsignee() {
        return consignee;
    }

    public String getConsignor() {
        return consignor;
    }

    public String getSendTime() {
        return sendTime;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public String getModifidTime() {
        return modifidTime;
    }

    public List<ReturnItem> getReturnItemList() {
        return returnItemList;
    }
}
