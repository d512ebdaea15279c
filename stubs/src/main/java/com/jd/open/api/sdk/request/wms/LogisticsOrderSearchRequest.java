/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsOrderSearchResponse;

public class LogisticsOrderSearchRequest extends AbstractRequest<LogisticsOrderSearchResponse> {
    private String receiptNos;
    private String status;

    public void setReceiptNos(String receiptNos) {
        this.receiptNos = receiptNos;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.order.search";
    }
}
