/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.delivery;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.delivery.DeliveryLogisticsGetResponse;

public class DeliveryLogisticsGetRequest extends AbstractRequest<DeliveryLogisticsGetResponse> {
    public String getApiMethodName() {
        return "jingdong.delivery.logistics.get";
    }
}
