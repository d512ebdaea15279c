/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

public class PublicResultObjectAfsService {
    private String resultCode;
    private AfsServiceOut afsServiceOut;

    public String getResultCode() {
        return resultCode;
    }

    public AfsServiceOut getAfsServiceOut() {
        return afsServiceOut;
    }
}
