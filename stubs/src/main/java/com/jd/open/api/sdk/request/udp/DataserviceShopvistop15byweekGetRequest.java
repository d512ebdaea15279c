/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.udp;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.udp.DataserviceShopvistop15byweekGetResponse;

public class DataserviceShopvistop15byweekGetRequest extends AbstractRequest<DataserviceShopvistop15byweekGetResponse> {
    private String timeId;

    public void setTimeId(String timeId) {
        this.timeId = timeId;
    }

    public String getApiMethodName() {
        return "jingdong.dataservice.shopvistop15byweek.get";
    }
}
