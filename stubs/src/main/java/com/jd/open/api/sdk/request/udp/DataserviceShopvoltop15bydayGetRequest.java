/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.udp;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.udp.DataserviceShopvoltop15bydayGetResponse;

public class DataserviceShopvoltop15bydayGetRequest extends AbstractRequest<DataserviceShopvoltop15bydayGetResponse> {
    private String timeId;

    public void setTimeId(String timeId) {
        this.timeId = timeId;
    }

    public String getApiMethodName() {
        return "jingdong.dataservice.shopvoltop15byday.get";
    }
}
