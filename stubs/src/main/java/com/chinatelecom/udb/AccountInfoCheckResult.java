/* Stand-in for the China Telecom UDB client (not served by Maven Central): only the members this project calls. */
package com.chinatelecom.udb;

public class AccountInfoCheckResult {
    private int resultCode;
    private String description;
    private String userID;
    private String PUserID;
    private String userIDSsStatus;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
}
