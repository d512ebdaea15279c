/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.order;

import com.jd.open.api.sdk.domain.order.OrderResult;
import com.jd.open.api.sdk.response.AbstractResponse;

public class OrderSearchResponse extends AbstractResponse {
    private OrderResult orderInfoResult;

    public OrderResult getOrderInfoResult() {
        return orderInfoResult;
    }
}
