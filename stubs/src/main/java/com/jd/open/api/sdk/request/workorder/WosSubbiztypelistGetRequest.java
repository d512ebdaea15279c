/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.workorder;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.workorder.WosSubbiztypelistGetResponse;

public class WosSubbiztypelistGetRequest extends AbstractRequest<WosSubbiztypelistGetResponse> {
    private Long biztypeId;

    public void setBiztypeId(long biztypeId) {
        this.biztypeId = biztypeId;
    }

    public String getApiMethodName() {
        return "jingdong.wos.subbiztypelist.get";
    }
}
