package net.taltevan.isone.modules.track.bean;

/**
 * A visitor id handed out by the tracking service, with the time it was made.
 */
public class UUIDInfo {

    private String id;
    private long createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
