/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.SkuCustomGetResponse;

public class SkuCustomGetRequest extends AbstractRequest<SkuCustomGetResponse> {
    private String outerId;
    private String fields;

    public void setOuterId(String outerId) {
        this.outerId = outerId;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getApiMethodName() {
        return "jingdong.sku.custom.get";
    }
}
