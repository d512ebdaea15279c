/* Stand-in for the China Telecom UDB client (not served by Maven Central): only the members this project calls. */
package com.chinatelecom.udb;

public class AccountSsStatusRefreshRequest {
    private String srcSsDeviceNo;
    private String updateSsDeviceNo;
    private String userID;
    private String PUserID;
    private String userIDSsStatus;
    private String timeStamp;
    private String refreshEffectMode;

    public String getSrcSsDeviceNo() {
        return srcSsDeviceNo;
    }

    public void setSrcSsDeviceNo(String srcSsDeviceNo) {
        this.srcSsDeviceNo = srcSsDeviceNo;
    }

    public String getUpdateSsDeviceNo() {
        return updateSsDeviceNo;
    }

    public void setUpdateSsDeviceNo(String updateSsDeviceNo) {
        this.updateSsDeviceNo = updateSsDeviceNo;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPUserID() {
        return PUserID;
    }

    public void setPUserID(String PUserID) {
        this.PUserID = PUserID;
    }

    public String getUserIDSsStatus() {
        return userIDSsStatus;
    }

    public void setUserIDSsStatus(String userIDSsStatus) {
        this.userIDSsStatus = userIDSsStatus;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getRefreshEffectMode() {
        return refreshEffectMode;
    }

    public void setRefreshEffectMode(String refreshEffectMode) {
        this.refreshEffectMode = refreshEffectMode;
    }
}
