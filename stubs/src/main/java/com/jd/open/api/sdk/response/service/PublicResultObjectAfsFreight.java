/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

public class PublicResultObjectAfsFreight {
    private String resultCode;
    private AfsFreightOut result;

    public String getResultCode() {
        return resultCode;
    }

    public AfsFreightOut getResult() {
        return result;
    }
}
