/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.order;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.order.OrderSoplPrintDataGetResponse;

public class OrderSoplPrintDataGetRequest extends AbstractRequest<OrderSoplPrintDataGetResponse> {
    private String orderId;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getApiMethodName() {
        return "jingdong.order.sopl.print.data.get";
    }
}
