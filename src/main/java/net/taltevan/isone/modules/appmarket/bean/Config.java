package net.taltevan.isone.modules.appmarket.bean;

/**
 * This shop's registration with the app market: its uuid, the saas account and the key that
 * encrypts requests.
 */
public class Config {

    private String uuid;
    private String saasAccountId;
    private String key;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSaasAccountId() {
        return saasAccountId;
    }

    public void setSaasAccountId(String saasAccountId) {
        this.saasAccountId = saasAccountId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
