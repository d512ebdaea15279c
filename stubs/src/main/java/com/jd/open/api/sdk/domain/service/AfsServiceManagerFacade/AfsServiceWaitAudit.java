/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade;

public class AfsServiceWaitAudit {
    private String afsServiceId;
    private String afsApplyTime;

    public String getAfsServiceId() {
        return afsServiceId;
    }

    public String getAfsApplyTime() {
        return afsApplyTime;
    }
}
