/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.udp;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.udp.DataserviceShoppvtop15bymonthGetResponse;

public class DataserviceShoppvtop15bymonthGetRequest extends AbstractRequest<DataserviceShoppvtop15bymonthGetResponse> {
    private String timeId;

    public void setTimeId(String timeId) {
        this.timeId = timeId;
    }

    public String getApiMethodName() {
        return "jingdong.dataservice.shoppvtop15bymonth.get";
    }
}
