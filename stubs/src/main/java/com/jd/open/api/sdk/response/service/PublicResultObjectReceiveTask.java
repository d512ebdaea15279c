/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

public class PublicResultObjectReceiveTask {
    private String resultCode;
    private PageReceiveTask waitReceiveAfsService;

    public String getResultCode() {
        return resultCode;
    }

    public PageReceiveTask getWaitReceiveAfsService() {
        return waitReceiveAfsService;
    }
}
