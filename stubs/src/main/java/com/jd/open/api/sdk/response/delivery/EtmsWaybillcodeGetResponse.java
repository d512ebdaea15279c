/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.delivery;

import com.jd.open.api.sdk.domain.delivery.OrderInfoJosService.GetResultInfoDTO;
import com.jd.open.api.sdk.response.AbstractResponse;

public class EtmsWaybillcodeGetResponse extends AbstractResponse {
    private GetResultInfoDTO resultInfo;

    public GetResultInfoDTO getResultInfo() {
        return resultInfo;
    }
}
