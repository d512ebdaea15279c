/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.order;

import com.jd.open.api.sdk.domain.order.OrderPrintData;
import com.jd.open.api.sdk.response.AbstractResponse;

public class OrderSoplPrintDataGetResponse extends AbstractResponse {
    private OrderPrintData apiOrderPrintData;

    public OrderPrintData getApiOrderPrintData() {
        return apiOrderPrintData;
    }
}
