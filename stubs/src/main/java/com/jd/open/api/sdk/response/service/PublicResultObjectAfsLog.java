/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

public class PublicResultObjectAfsLog {
    private String resultCode;
    private PageAfsLog afsLog;

    public String getResultCode() {
        return resultCode;
    }

    public PageAfsLog getAfsLog() {
        return afsLog;
    }
}
