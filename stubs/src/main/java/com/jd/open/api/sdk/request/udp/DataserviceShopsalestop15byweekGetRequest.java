/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.udp;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.udp.DataserviceShopsalestop15byweekGetResponse;

public class DataserviceShopsalestop15byweekGetRequest extends AbstractRequest<DataserviceShopsalestop15byweekGetResponse> {
    private String timeId;

    public void setTimeId(String timeId) {
        this.timeId = timeId;
    }

    public String getApiMethodName() {
        return "jingdong.dataservice.shopsalestop15byweek.get";
    }
}
