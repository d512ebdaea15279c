/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.address;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.address.AreaProvinceGetResponse;

public class AreaProvinceGetRequest extends AbstractRequest<AreaProvinceGetResponse> {
    public String getApiMethodName() {
        return "jingdong.area.province.get";
    }
}
