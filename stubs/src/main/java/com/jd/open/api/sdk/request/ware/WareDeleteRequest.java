/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareDeleteResponse;

public class WareDeleteRequest extends AbstractRequest<WareDeleteResponse> {
    private String wareId;
    private String tradeNo;

    public void setWareId(String wareId) {
        this.wareId = wareId;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getApiMethodName() {
        return "jingdong.ware.delete";
    }
}
