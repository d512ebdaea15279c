/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.service;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.service.AfsserviceHistoryGetResponse;

public class AfsserviceHistoryGetRequest extends AbstractRequest<AfsserviceHistoryGetResponse> {
    private Long orderId;

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getApiMethodName() {
        return "jingdong.afsservice.history.get";
    }
}
