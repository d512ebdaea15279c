/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.order;

import java.util.List;

public class OrderResult {
    private List<OrderSearchInfo> orderInfoList;
    private String orderTotal;

    public List<OrderSearchInfo> getOrderInfoList() {
        return orderInfoList;
    }

    public String getOrderTotal() {
        return orderTotal;
    }
}
