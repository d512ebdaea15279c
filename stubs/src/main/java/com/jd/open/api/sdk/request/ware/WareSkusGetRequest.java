/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareSkusGetResponse;

public class WareSkusGetRequest extends AbstractRequest<WareSkusGetResponse> {
    private String wareIds;
    private String fields;

    public void setWareIds(String wareIds) {
        this.wareIds = wareIds;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getApiMethodName() {
        return "jingdong.ware.skus.get";
    }
}
