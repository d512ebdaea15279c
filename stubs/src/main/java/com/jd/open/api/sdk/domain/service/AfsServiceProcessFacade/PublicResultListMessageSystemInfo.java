/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

import java.util.List;

public class PublicResultListMessageSystemInfo {
    private String resultCode;
    private String resultErrorMsg;
    private List<AfsMessageOut> messageSystem;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultErrorMsg() {
        return resultErrorMsg;
    }

    public List<AfsMessageOut> getMessageSystem() {
        return messageSystem;
    }
}
