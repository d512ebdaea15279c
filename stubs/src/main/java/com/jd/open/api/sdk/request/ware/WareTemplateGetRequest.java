/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareTemplateGetResponse;

public class WareTemplateGetRequest extends AbstractRequest<WareTemplateGetResponse> {
    private String id;
    private String fields;

    public void setId(String id) {
        this.id = id;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getApiMethodName() {
        return "jingdong.ware.template.get";
    }
}
