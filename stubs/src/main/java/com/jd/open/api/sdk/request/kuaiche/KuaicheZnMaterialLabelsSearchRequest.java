/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnMaterialLabelsSearchResponse;

public class KuaicheZnMaterialLabelsSearchRequest extends AbstractRequest<KuaicheZnMaterialLabelsSearchResponse> {
    public String getApiMethodName() {
        return "jingdong.kuaiche.zn.material.labels.search";
    }
}
