/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.after;

public class ReturnItem {
    private String returnItemId;
    private String attachmentCode;
    private String skuId;
    private String skuName;
    private String orderId;
    private String price;
    private String returnType;
    private String returnReason;
    private String modifidTime;

    public String getReturnItemId() {
        return returnItemId;
    }

    public String getAttachmentCode() {
        return attachmentCode;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getSkuName() {
        return skuName;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPrice() {
        return price;
    }

    public String getReturnType() {
        return returnType;
    }

    public String getReturnReason() {
        return returnReason;
    }

    public String getModifidTime() {
        return modifidTime;
    }
}
