/* Stand-in for the maker's is1pay API library (not served by any registry): only the members this project calls. */
package net.taltevan.is1pay.api.bean;

import java.math.BigDecimal;
import java.util.List;

public class PayRequestPacket {
    private String orderId;
    private String ctx;
    private BigDecimal totalPrice;
    private long timeStamp;
    private String merchantAccountNo;
    private String merchantCode;
    private String callBackUrl;
    private String notifyUrl;
    private List<PayItem> items;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCtx() {
        return ctx;
    }

    public void setCtx(String ctx) {
        this.ctx = ctx;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getMerchantAccountNo() {
        return merchantAccountNo;
    }

    public void setMerchantAccountNo(String merchantAccountNo) {
        this.merchantAccountNo = merchantAccountNo;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getCallBackUrl() {
        return callBackUrl;
    }

    public void setCallBackUrl(String callBackUrl) {
        this.callBackUrl = callBackUrl;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public List<PayItem> getItems() {
        return items;
    }

    public void setItems(List<PayItem> items) {
        this.items = items;
    }
}
