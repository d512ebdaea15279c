/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.address;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.address.AreaIpQueryResponse;

public class AreaIpQueryRequest extends AbstractRequest<AreaIpQueryResponse> {
    private String ip;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getApiMethodName() {
        return "jingdong.area.ip.query";
    }
}
