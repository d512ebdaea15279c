/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

import com.jd.open.api.sdk.domain.service.RefundapplySaf.RefundapplyResponse;
import com.jd.open.api.sdk.response.AbstractResponse;

public class PopAfsRefundapplyQuerylistResponse extends AbstractResponse {
    private RefundapplyResponse refundApplyResponse;

    public RefundapplyResponse getRefundApplyResponse() {
        return refundApplyResponse;
    }
}
