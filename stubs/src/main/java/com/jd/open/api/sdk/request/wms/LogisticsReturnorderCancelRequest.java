/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsReturnorderCancelResponse;

public class LogisticsReturnorderCancelRequest extends AbstractRequest<LogisticsReturnorderCancelResponse> {
    private String receiptNo;

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.returnorder.cancel";
    }
}
