/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsOtherOutstoreQueryResponse;

public class LogisticsOtherOutstoreQueryRequest extends AbstractRequest<LogisticsOtherOutstoreQueryResponse> {
    private String joslOutboundNo;

    public void setJoslOutboundNo(String joslOutboundNo) {
        this.joslOutboundNo = joslOutboundNo;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.other.outstore.query";
    }
}
