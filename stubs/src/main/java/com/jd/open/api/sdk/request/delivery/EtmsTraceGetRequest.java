/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.delivery;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.delivery.EtmsTraceGetResponse;

public class EtmsTraceGetRequest extends AbstractRequest<EtmsTraceGetResponse> {
    private String waybillCode;

    public void setWaybillCode(String waybillCode) {
        this.waybillCode = waybillCode;
    }

    public String getApiMethodName() {
        return "jingdong.etms.trace.get";
    }
}
