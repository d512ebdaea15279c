/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade;

import java.util.List;

public class AfsPopApplyFetchWaitFetch {
    private String afsApplyId;
    private String afsCategoryId;
    private String wareId;
    private String wareName;
    private List<AfsServiceWaitFetch> afsServiceList;
    private AfsApplyWaitFetch afsApply;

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

    public List<AfsServiceWaitFetch> getAfsServiceList() {
        return afsServiceList;
    }

    public AfsApplyWaitFetch getAfsApply() {
        return afsApply;
    }
}
