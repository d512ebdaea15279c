/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsOrderGetResponse;

public class LogisticsOrderGetRequest extends AbstractRequest<LogisticsOrderGetResponse> {
    private String receiptNo;

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.order.get";
    }
}
