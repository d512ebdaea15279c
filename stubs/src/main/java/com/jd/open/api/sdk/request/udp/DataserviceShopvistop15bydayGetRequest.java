/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.udp;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.udp.DataserviceShopvistop15bydayGetResponse;

public class DataserviceShopvistop15bydayGetRequest extends AbstractRequest<DataserviceShopvistop15bydayGetResponse> {
    private String timeId;

    public void setTimeId(String timeId) {
        this.timeId = timeId;
    }

    public String getApiMethodName() {
        return "jingdong.dataservice.shopvistop15byday.get";
    }
}
