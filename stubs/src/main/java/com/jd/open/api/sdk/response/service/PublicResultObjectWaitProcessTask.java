/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

public class PublicResultObjectWaitProcessTask {
    private String resultCode;
    private PageWaitProcessTask waitProcessAfsService;

    public String getResultCode() {
        return resultCode;
    }

    public PageWaitProcessTask getWaitProcessAfsService() {
        return waitProcessAfsService;
    }
}
