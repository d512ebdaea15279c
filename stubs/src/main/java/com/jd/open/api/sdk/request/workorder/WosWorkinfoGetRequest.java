/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.workorder;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.workorder.WosWorkinfoGetResponse;

public class WosWorkinfoGetRequest extends AbstractRequest<WosWorkinfoGetResponse> {
    private Long workId;

    public void setWorkId(long workId) {
        this.workId = workId;
    }

    public String getApiMethodName() {
        return "jingdong.wos.workinfo.get";
    }
}
