/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareAreaLimitSearchResponse;

public class WareAreaLimitSearchRequest extends AbstractRequest<WareAreaLimitSearchResponse> {
    private String wareId;
    private String type;
    private String fields;

    public void setWareId(String wareId) {
        this.wareId = wareId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getApiMethodName() {
        return "jingdong.ware.area.limit.search";
    }
}
