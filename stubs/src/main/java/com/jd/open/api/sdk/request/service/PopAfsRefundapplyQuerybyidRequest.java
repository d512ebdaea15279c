/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.service;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.service.PopAfsRefundapplyQuerybyidResponse;

public class PopAfsRefundapplyQuerybyidRequest extends AbstractRequest<PopAfsRefundapplyQuerybyidResponse> {
    private Long raId;

    public void setRaId(long raId) {
        this.raId = raId;
    }

    public String getApiMethodName() {
        return "jingdong.pop.afs.refundapply.querybyid";
    }
}
