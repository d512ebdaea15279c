/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanSearchKeywordGetResponse;

public class KuaicheZnPlanSearchKeywordGetRequest extends AbstractRequest<KuaicheZnPlanSearchKeywordGetResponse> {
    private Long planId;

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public String getApiMethodName() {
        return "jingdong.kuaiche.zn.plan.search.keyword.get";
    }
}
