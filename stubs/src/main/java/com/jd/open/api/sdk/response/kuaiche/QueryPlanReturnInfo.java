/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

import java.util.List;

public class QueryPlanReturnInfo {
    private String totalNumber;
    private List<PlanMainInfo> planList;

    public String getTotalNumber() {
        return totalNumber;
    }

    public List<PlanMainInfo> getPlanList() {
        return planList;
    }
}
