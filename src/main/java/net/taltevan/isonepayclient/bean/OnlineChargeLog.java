/*
 * Plain bean for one processing record of an online charge. It holds a record id, a time as a
 * long, the id of the charge order it belongs to and the result status from the is1pay API. No
 * field is checked on set.
 */
package net.taltevan.isonepayclient.bean;

import net.taltevan.is1pay.api.bean.ResultStatus;

/**
 * 一次在线充值的处理记录
 */
public class OnlineChargeLog {

    private String id;
    /**
     * 0 until set. The unit is whatever the caller stores.
     */
    private long dateTime;
    private String onlineChargeOrderId;
    /**
     * Null until set, so readers must allow for a record with no status yet.
     */
    private ResultStatus status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public String getOnlineChargeOrderId() {
        return onlineChargeOrderId;
    }

    public void setOnlineChargeOrderId(String onlineChargeOrderId) {
        this.onlineChargeOrderId = onlineChargeOrderId;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public void setStatus(ResultStatus status) {
        this.status = status;
    }
}
