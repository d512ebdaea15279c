/*
 * A base bean of shared record fields for the delivery ticket module: the id, the owning merchant
 * id, the creation and last-change times, and the id of the user who last changed the record. It
 * has no logic; callers set every value, and nothing here fills in the timestamps.
 */
package net.taltevan.isone.modules.deliveryticket.bean;

import java.util.Date;

/**
 * What every delivery ticket record has: its id, owner, times and last editor.
 */
public class GeneralObject {
    String id;
    String merchantId;
    Date createTime;
    Date lastModifyTime;
    /**
     * Only the last editor is kept; this bean has no field for the creator's id.
     */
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

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(Date lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public String getModifyUserId() {
        return modifyUserId;
    }

    public void setModifyUserId(String modifyUserId) {
        this.modifyUserId = modifyUserId;
    }
}
