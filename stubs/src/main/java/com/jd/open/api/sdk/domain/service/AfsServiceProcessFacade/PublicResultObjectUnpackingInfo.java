/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

public class PublicResultObjectUnpackingInfo {
    private String resultCode;
    private String resultErrorMsg;
    private PartReceiveOut partReceiveOut;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultErrorMsg() {
        return resultErrorMsg;
    }

    public PartReceiveOut getPartReceiveOut() {
        return partReceiveOut;
    }
}
