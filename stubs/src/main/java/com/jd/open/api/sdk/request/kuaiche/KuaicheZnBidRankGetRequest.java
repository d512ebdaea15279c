/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnBidRankGetResponse;

public class KuaicheZnBidRankGetRequest extends AbstractRequest<KuaicheZnBidRankGetResponse> {
    private String planJson;
    private Long cid;
    private Long kwgId;
    private String planDate;

    public void setPlanJson(String planJson) {
        this.planJson = planJson;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public void setKwgId(Long kwgId) {
        this.kwgId = kwgId;
    }

    public void setPlanDate(String planDate) {
        this.planDate = planDate;
    }

    public String getApiMethodName() {
        return "jingdong.kuaiche.zn.bid.rank.get";
    }
}
