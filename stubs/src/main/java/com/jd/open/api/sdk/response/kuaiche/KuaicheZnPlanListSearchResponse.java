/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

import com.jd.open.api.sdk.response.AbstractResponse;

public class KuaicheZnPlanListSearchResponse extends AbstractResponse {
    private QueryPlanReturnInfo planListInfo;

    public QueryPlanReturnInfo getPlanListInfo() {
        return planListInfo;
    }
}
