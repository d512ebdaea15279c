/* Stand-in for the Suning open SDK (not served by Maven Central): only the members this project calls. */
package com.suning.api.entity.transaction;

import com.suning.api.SuningRequest;

public class OrderGetRequest implements SuningRequest<OrderGetResponse> {

    private String orderCode;

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getAppMethod() {
        return "suning.custom.order.get";
    }

    public String getBizName() {
        return "orderGet";
    }

    public Class<OrderGetResponse> getResponseClass() {
        return OrderGetResponse.class;
    }
}
