/* Stand-in for the 21CN SMS MT API (not served by Maven Central): only the members this project calls. */
package com._21cn.sms.mt.mtapi;

public class SubmitMessage {
    private String region;
    private String serviceId;
    private String msgFormat;
    private String spId;
    private String srcTermId;
    private String desTermId;
    private String feeTermId;
    private String msgContent;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getMsgFormat() {
        return msgFormat;
    }

    public void setMsgFormat(String msgFormat) {
        this.msgFormat = msgFormat;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public String getSrcTermId() {
        return srcTermId;
    }

    public void setSrcTermId(String srcTermId) {
        this.srcTermId = srcTermId;
    }

    public String getDesTermId() {
        return desTermId;
    }

    public void setDesTermId(String desTermId) {
        this.desTermId = desTermId;
    }

    public String getFeeTermId() {
        return feeTermId;
    }

    public void setFeeTermId(String feeTermId) {
        this.feeTermId = feeTermId;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }
}
