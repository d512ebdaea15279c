/*
 * Holds one queue entry as plain properties with no logic: the app it names, the merchant and saas
 * account it is queued for, and the name and icon to show for it.
 */
package net.taltevan.isone.modules.appmarket.bean;

/**
 * An app waiting in a merchant's download queue.
 */
public class QueEntry {

    private String id;
    private String appId;
    /**
     * appName and iconUrl are stored alongside appId; nothing in this class keeps them in step
     * with the app that appId names.
     */
    private String appName;
    private String iconUrl;
    private String merchantId;
    private String saasAccountId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getSaasAccountId() {
        return saasAccountId;
    }

    public void setSaasAccountId(String saasAccountId) {
        this.saasAccountId = saasAccountId;
    }
}
