/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

import java.util.List;

public class PublicResultListAfsServiceHistory {
    private String resultCode;
    private String resultErrorMsg;
    private List<AfsServiceHistory> afsServiceHistoryList;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultErrorMsg() {
        return resultErrorMsg;
    }

    public List<AfsServiceHistory> getAfsServiceHistoryList() {
        return afsServiceHistoryList;
    }
}
