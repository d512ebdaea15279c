/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

public class PublicResultObjectUnresolvedTask {
    private String resultCode;
    private PageUnresolvedTask unresolvedAfsService;

    public String getResultCode() {
        return resultCode;
    }

    public PageUnresolvedTask getUnresolvedAfsService() {
        return unresolvedAfsService;
    }
}
