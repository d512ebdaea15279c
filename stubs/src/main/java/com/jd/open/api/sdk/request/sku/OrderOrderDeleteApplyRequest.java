/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.sku;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.sku.OrderOrderDeleteApplyResponse;

public class OrderOrderDeleteApplyRequest extends AbstractRequest<OrderOrderDeleteApplyResponse> {
    private Long orderId;
    private Integer delApplyType;
    private String delApplyReason;

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setDelApplyType(int delApplyType) {
        this.delApplyType = delApplyType;
    }

    public void setDelApplyReason(String delApplyReason) {
        this.delApplyReason = delApplyReason;
    }

    public String getApiMethodName() {
        return "jingdong.order.order.delete.apply";
    }
}
