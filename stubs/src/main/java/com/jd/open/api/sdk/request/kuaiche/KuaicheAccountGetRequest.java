/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheAccountGetResponse;

public class KuaicheAccountGetRequest extends AbstractRequest<KuaicheAccountGetResponse> {
    public String getApiMethodName() {
        return "jingdong.kuaiche.account.get";
    }
}
