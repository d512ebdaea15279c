/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanSearchModifyResponse;

public class KuaicheZnPlanSearchModifyRequest extends AbstractRequest<KuaicheZnPlanSearchModifyResponse> {
    private String planInfo;

    public void setPlanInfo(String planInfo) {
        this.planInfo = planInfo;
    }

    public String getApiMethodName() {
        return "jingdong.kuaiche.zn.plan.search.modify";
    }
}
