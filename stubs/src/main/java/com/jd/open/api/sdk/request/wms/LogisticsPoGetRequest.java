/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsPoGetResponse;

public class LogisticsPoGetRequest extends AbstractRequest<LogisticsPoGetResponse> {
    private String inboundNo;

    public void setInboundNo(String inboundNo) {
        this.inboundNo = inboundNo;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.po.get";
    }
}
