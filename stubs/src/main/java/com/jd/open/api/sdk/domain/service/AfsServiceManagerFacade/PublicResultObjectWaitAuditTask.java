/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade;

public class PublicResultObjectWaitAuditTask {
    private String resultCode;
    private String resultErrorMsg;
    private PageWaitAuditTask waitAudit;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultErrorMsg() {
        return resultErrorMsg;
    }

    public PageWaitAuditTask getWaitAudit() {
        return waitAudit;
    }
}
