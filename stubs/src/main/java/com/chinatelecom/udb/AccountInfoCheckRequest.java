/* Stand-in for the China Telecom UDB client (not served by Maven Central): only the members this project calls. */
package com.chinatelecom.udb;

public class AccountInfoCheckRequest {
    private String authenticator;
    private String authSsDeviceNo;
    private String srcSsDeviceNo;
    private String timeStamp;
    private String UDBTicket;

    public String getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(String authenticator) {
        this.authenticator = authenticator;
    }

    public String getAuthSsDeviceNo() {
        return authSsDeviceNo;
    }

    public void setAuthSsDeviceNo(String authSsDeviceNo) {
        this.authSsDeviceNo = authSsDeviceNo;
    }

    public String getSrcSsDeviceNo() {
        return srcSsDeviceNo;
    }

    public void setSrcSsDeviceNo(String srcSsDeviceNo) {
        this.srcSsDeviceNo = srcSsDeviceNo;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUDBTicket() {
        return UDBTicket;
    }

    public void setUDBTicket(String UDBTicket) {
        this.UDBTicket = UDBTicket;
    }
}
