/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade;

import java.util.List;

public class AfsPopApplyFetchWaitAudit {
    private String afsApplyId;
    private String afsCategoryId;
    private String wareId;
    private String wareName;
    private List<AfsServiceWaitAudit> afsServiceList;
    private AfsApplyWaitAudit afsApply;

    public String getAfsApplyId() {
        return afsApplyId;
    }

    public String getAfsCategoryId() {
        return afsCategoryId;
    }

    public String getWareId() {
        return wareId;
    }

    public String getWareName() {
        return wareName;
    }

    public List<AfsServiceWaitAudit> getAfsServiceList() {
        return afsServiceList;
    }

    public AfsApplyWaitAudit getAfsApply() {
        return afsApply;
    }
}
