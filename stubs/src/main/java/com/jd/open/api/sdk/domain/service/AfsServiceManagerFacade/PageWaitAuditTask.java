/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade;

import java.util.List;

public class PageWaitAuditTask {
    private String totalCount;
    private List<AfsPopApplyFetchWaitAudit> result;

    public String getTotalCount() {
        return totalCount;
    }

    public List<AfsPopApplyFetchWaitAudit> getResult() {
        return result;
    }
}
