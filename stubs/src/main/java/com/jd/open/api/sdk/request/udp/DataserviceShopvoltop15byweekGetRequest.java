/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.udp;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.udp.DataserviceShopvoltop15byweekGetResponse;

public class DataserviceShopvoltop15byweekGetRequest extends AbstractRequest<DataserviceShopvoltop15byweekGetResponse> {
    private String timeId;

    public void setTimeId(String timeId) {
        this.timeId = timeId;
    }

    public String getApiMethodName() {
        return "jingdong.dataservice.shopvoltop15byweek.get";
    }
}
