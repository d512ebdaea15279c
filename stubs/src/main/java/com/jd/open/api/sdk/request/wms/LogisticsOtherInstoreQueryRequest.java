/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsOtherInstoreQueryResponse;

public class LogisticsOtherInstoreQueryRequest extends AbstractRequest<LogisticsOtherInstoreQueryResponse> {
    private String inBoundNo;

    public void setInBoundNo(String inBoundNo) {
        this.inBoundNo = inBoundNo;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.other.instore.query";
    }
}
