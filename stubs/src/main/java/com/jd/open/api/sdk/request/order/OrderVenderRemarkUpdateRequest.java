/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.order;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.order.OrderVenderRemarkUpdateResponse;

public class OrderVenderRemarkUpdateRequest extends AbstractRequest<OrderVenderRemarkUpdateResponse> {
    private String orderId;
    private String remark;
    private String tradeNo;
    private String flag;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getApiMethodName() {
        return "jingdong.order.vender.remark.update";
    }
}
