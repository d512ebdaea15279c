/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.workorder;

import com.jd.open.api.sdk.response.AbstractResponse;

public class RestWorkorderReplyResponse extends AbstractResponse {
    private WorkOrderResponse workOrder;

    public WorkOrderResponse getWorkOrder() {
        return workOrder;
    }
}
