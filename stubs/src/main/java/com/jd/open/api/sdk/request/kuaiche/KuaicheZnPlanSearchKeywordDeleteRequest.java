/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanSearchKeywordDeleteResponse;

public class KuaicheZnPlanSearchKeywordDeleteRequest extends AbstractRequest<KuaicheZnPlanSearchKeywordDeleteResponse> {
    private Long planId;
    private String keywordIds;

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public void setKeywordIds(String keywordIds) {
        this.keywordIds = keywordIds;
    }

    public String getApiMethodName() {
        return "jingdong.kuaiche.zn.plan.search.keyword.delete";
    }
}
