/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

public class PublicResultObjectRefundInfo {
    private String resultCode;
    private String resultErrorMsg;
    private AfsRefundInfoOut afsRefundInfoOut;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultErrorMsg() {
        return resultErrorMsg;
    }

    public AfsRefundInfoOut getAfsRefundInfoOut() {
        return afsRefundInfoOut;
    }
}
