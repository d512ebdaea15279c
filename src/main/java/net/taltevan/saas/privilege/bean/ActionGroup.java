package net.taltevan.saas.privilege.bean;

import java.util.ArrayList;

/**
 * A group of actions of one app, granted as one privilege. Stock groups come from the app's
 * meta.json; custom groups belong to a merchant.
 */
public class ActionGroup {
    String id;
    String appId;
    String merchantId;
    String name;
    ArrayList<String> urlSpec;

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

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getUrlSpec() {
        return urlSpec;
    }

    public void setUrlSpec(ArrayList<String> urlSpec) {
        this.urlSpec = urlSpec;
    }
}
