/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.sku;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.sku.OrderOrderDeleteCancelApplyResponse;

public class OrderOrderDeleteCancelApplyRequest extends AbstractRequest<OrderOrderDeleteCancelApplyResponse> {
    private Long orderId;

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getApiMethodName() {
        return "jingdong.order.order.delete.cancel.apply";
    }
}
