/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.order;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.order.OrderSopOutstorageResponse;

public class OrderSopOutstorageRequest extends AbstractRequest<OrderSopOutstorageResponse> {
    private String orderId;
    private String logisticsId;
    private String waybill;
    private String tradeNo;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setLogisticsId(String logisticsId) {
        this.logisticsId = logisticsId;
    }

    public void setWaybill(String waybill) {
        this.waybill = waybill;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getApiMethodName() {
        return "jingdong.order.sop.outstorage";
    }
}
