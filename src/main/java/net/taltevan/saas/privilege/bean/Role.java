package net.taltevan.saas.privilege.bean;

/**
 * A role, created by one merchant and possibly published or imported by others.
 */
public class Role {
    String id;
    String creatorMerchantId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreatorMerchantId() {
        return creatorMerchantId;
    }

    public void setCreatorMerchantId(String creatorMerchantId) {
        this.creatorMerchantId = creatorMerchantId;
    }
}
