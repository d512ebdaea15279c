package net.taltevan.saas.usergroup.bean;

/**
 * A user group of one merchant; groups form a tree through parentId.
 */
public class SaasUserGroup {
    String id;
    String merchantId;
    String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
