/* Stand-in for the ChinaUMS pay API (not served by Maven Central): only the members this project calls. */
package com.chinaums.pay.api.entities;

public class OrderEntity {
    private String merId;
    private String merTermId;
    private String merOrderId;
    private String orderDate;
    private String orderTime;
    private String transAmt;
    private String orderDesc;
    private String notifyUrl;
    private String transType;
    private String effectiveTime;
    private String reserve;
    private String merSign;
    private String chrCode;
    private String transId;
    private String respCode;
    private String respMsg;
    private String signature;

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getMerTermId() {
        return merTermId;
    }

    public void setMerTermId(String merTermId) {
        this.merTermId = merTermId;
    }

    public String getMerOrderId() {
        return merOrderId;
    }

    public void setMerOrderId(String merOrderId) {
        this.merOrderId = merOrderId;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getTransAmt() {
        return transAmt;
    }

    public void setTransAmt(String transAmt) {
        this.transAmt = transAmt;
    }

    public String getOrderDesc() {
        return orderDesc;
    }

    public void setOrderDesc(String orderDesc) {
        this.orderDesc = orderDesc;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(String effectiveTime) {
        this.effectiveTime = effectiveTime;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    public String getMerSign() {
        return merSign;
    }

    public void setMerSign(String merSign) {
        this.merSign = merSign;
    }

    public String getChrCode() {
        return chrCode;
    }

    public void setChrCode(String chrCode) {
        this.chrCode = chrCode;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public String getRespMsg() {
        return respMsg;
    }

    public void setRespMsg(String respMsg) {
        this.respMsg = respMsg;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /** The request fields that the merchant signs, in a fixed order; unset fields are left out. */
    public String buildSignString() {
        StringBuilder sb = new StringBuilder();
        for (String v : new String[]{orderTime, effectiveTime, orderDate, merOrderId, transType, transAmt, merId, merTermId, notifyUrl, reserve, orderDesc}) {
            if (v != null) sb.append(v);
        }
        return sb.toString();
    }
}
