/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareTemplateDeleteResponse;

public class WareTemplateDeleteRequest extends AbstractRequest<WareTemplateDeleteResponse> {
    private String id;

    public void setId(String id) {
        this.id = id;
    }

    public String getApiMethodName() {
        return "jingdong.ware.template.delete";
    }
}
