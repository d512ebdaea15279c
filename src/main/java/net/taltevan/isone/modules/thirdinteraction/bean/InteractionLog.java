package net.taltevan.isone.modules.thirdinteraction.bean;

import java.util.Date;

/**
 * A failed push of an object (user or order) to the third party: which object, the status and the
 * reason, kept so it can be looked at or sent again.
 */
public class InteractionLog {

    private String id;
    private String objId;
    private String objType;
    private String status;
    private String reason;
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
