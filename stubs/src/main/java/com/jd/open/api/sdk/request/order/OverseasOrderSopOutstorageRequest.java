/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.order;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.order.OverseasOrderSopOutstorageResponse;

public class OverseasOrderSopOutstorageRequest extends AbstractRequest<OverseasOrderSopOutstorageResponse> {
    private String orderId;
    private String tradeNo;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getApiMethodName() {
        return "jingdong.overseas.order.sop.outstorage";
    }
}
