/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.service;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.service.AfsserviceRefundinfoGetResponse;

public class AfsserviceRefundinfoGetRequest extends AbstractRequest<AfsserviceRefundinfoGetResponse> {
    private Integer afsServiceId;

    public void setAfsServiceId(int afsServiceId) {
        this.afsServiceId = afsServiceId;
    }

    public String getApiMethodName() {
        return "jingdong.afsservice.refundinfo.get";
    }
}
