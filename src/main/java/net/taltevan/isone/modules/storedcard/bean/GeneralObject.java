/*
 * Base bean that StoredCardType extends, so the shared record fields are stored and read through
 * one set of getters and setters. The fields have package access, so classes in this package can
 * read and write them without the accessors.
 */
package net.taltevan.isone.modules.storedcard.bean;

/**
 * What every stored card record has: its id, owner, creator, times (ms) and last editor.
 */
public class GeneralObject {
    String id;
    String merchantId;
    String creatorId;
    /**
     * Boxed Long, so null means the time was never set, whereas a primitive long would read as 0.
     */
    Long createTime;
    Long lastModifyTime;
    String modifyUserId;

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

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(Long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public String getModifyUserId() {
        return modifyUserId;
    }

    public void setModifyUserId(String modifyUserId) {
        this.modifyUserId = modifyUserId;
    }
}
