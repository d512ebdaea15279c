/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnSpacePageByTypeSearchResponse;

public class KuaicheZnSpacePageByTypeSearchRequest extends AbstractRequest<KuaicheZnSpacePageByTypeSearchResponse> {
    private Integer type;

    public void setType(int type) {
        this.type = type;
    }

    public String getApiMethodName() {
        return "jingdong.kuaiche.zn.space.page.by.type.search";
    }
}
