/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.delivery;

import com.jd.open.api.sdk.domain.delivery.OrderInfoJosService.SendResultInfoDTO;
import com.jd.open.api.sdk.response.AbstractResponse;

public class EtmsWaybillSendResponse extends AbstractResponse {
    private SendResultInfoDTO resultInfo;

    public SendResultInfoDTO getResultInfo() {
        return resultInfo;
    }
}
