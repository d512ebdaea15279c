/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade;

public class PublicResultObjectWaitFetch {
    private String resultCode;
    private String resultErrorMsg;
    private PageWaitFetch waitFetch;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultErrorMsg() {
        return resultErrorMsg;
    }

    public PageWaitFetch getWaitFetch() {
        return waitFetch;
    }
}
