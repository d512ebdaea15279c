/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.after;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.after.AfterStateUpdateResponse;

public class AfterStateUpdateRequest extends AbstractRequest<AfterStateUpdateResponse> {
    private String returnId;
    private String tradeNo;

    public void setReturnId(String returnId) {
        this.returnId = returnId;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getApiMethodName() {
        return "jingdong.after.state.update";
    }
}
