/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.delivery;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.delivery.EtmsWaybillcodeGetResponse;

public class EtmsWaybillcodeGetRequest extends AbstractRequest<EtmsWaybillcodeGetResponse> {
    private String preNum;
    private String customerCode;

    public void setPreNum(String preNum) {
        this.preNum = preNum;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getApiMethodName() {
        return "jingdong.etms.waybillcode.get";
    }
}
