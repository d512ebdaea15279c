/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.im;

public class PassLog {
    private String waiter;
    private String loginTime;
    private String logoutTime;
    private String ip;
    private String loginSid;

    public String getWaiter() {
        return waiter;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public String getLogoutTime() {
        return logoutTime;
    }

    public String getIp() {
        return ip;
    }

    public String getLoginSid() {
        return loginSid;
    }
}
