/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.service;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.service.AfsserviceOriginalorderidGetResponse;

public class AfsserviceOriginalorderidGetRequest extends AbstractRequest<AfsserviceOriginalorderidGetResponse> {
    private Long orderId;

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getApiMethodName() {
        return "jingdong.afsservice.originalorderid.get";
    }
}
