/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.order;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.order.OrderGetResponse;

public class OrderGetRequest extends AbstractRequest<OrderGetResponse> {
    private String orderId;
    private String orderState;
    private String optionalFields;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public void setOptionalFields(String optionalFields) {
        this.optionalFields = optionalFields;
    }

    public String getApiMethodName() {
        return "jingdong.order.get";
    }
}
