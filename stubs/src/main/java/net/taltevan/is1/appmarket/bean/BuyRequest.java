/* Stand-in for the maker's is1 app market library (not served by any registry): only the members this project calls. */
package net.taltevan.is1.appmarket.bean;

public class BuyRequest {
    private String merUUID;
    private long requestTime;
    private String saasAccountId;
    private String merchantId;
    private String callBackUrl;
    private String returnCtx;

    public String getMerUUID() {
        return merUUID;
    }

    public void setMerUUID(String merUUID) {
        this.merUUID = merUUID;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public String getSaasAccountId() {
        return saasAccountId;
    }

    public void setSaasAccountId(String saasAccountId) {
        this.saasAccountId = saasAccountId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getCallBackUrl() {
        return callBackUrl;
    }

    public void setCallBackUrl(String callBackUrl) {
        this.callBackUrl = callBackUrl;
    }

    public String getReturnCtx() {
        return returnCtx;
    }

    public void setReturnCtx(String returnCtx) {
        this.returnCtx = returnCtx;
    }
}
