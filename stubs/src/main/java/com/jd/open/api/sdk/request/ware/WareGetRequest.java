/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareGetResponse;

public class WareGetRequest extends AbstractRequest<WareGetResponse> {
    private String wareId;
    private String fields;

    public void setWareId(String wareId) {
        this.wareId = wareId;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getApiMethodName() {
        return "jingdong.ware.get";
    }
}
