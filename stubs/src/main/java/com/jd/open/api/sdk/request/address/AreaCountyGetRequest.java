/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.address;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.address.AreaCountyGetResponse;

public class AreaCountyGetRequest extends AbstractRequest<AreaCountyGetResponse> {
    private Long parentId;

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getApiMethodName() {
        return "jingdong.area.county.get";
    }
}
