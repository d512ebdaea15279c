/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

public class PublicResultObjectFinishedTask {
    private String resultCode;
    private PageFinishedTask finishedAfsService;

    public String getResultCode() {
        return resultCode;
    }

    public PageFinishedTask getFinishedAfsService() {
        return finishedAfsService;
    }
}
