/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnSpaceInfoSearchResponse;

public class KuaicheZnSpaceInfoSearchRequest extends AbstractRequest<KuaicheZnSpaceInfoSearchResponse> {
    private Long pageId;

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public String getApiMethodName() {
        return "jingdong.kuaiche.zn.space.info.search";
    }
}
