/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanSearchKeywordUpdateResponse;

public class KuaicheZnPlanSearchKeywordUpdateRequest extends AbstractRequest<KuaicheZnPlanSearchKeywordUpdateResponse> {
    private Long planId;
    private String keywordPrice;

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public void setKeywordPrice(String keywordPrice) {
        this.keywordPrice = keywordPrice;
    }

    public String getApiMethodName() {
        return "jingdong.kuaiche.zn.plan.search.keyword.update";
    }
}
