/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

public class PublicResultObjectAllTask {
    private String resultCode;
    private PageAllTask allAfsService;

    public String getResultCode() {
        return resultCode;
    }

    public PageAllTask getAllAfsService() {
        return allAfsService;
    }
}
