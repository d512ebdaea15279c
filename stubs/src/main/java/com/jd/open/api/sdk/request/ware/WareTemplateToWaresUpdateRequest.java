/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareTemplateToWaresUpdateResponse;

public class WareTemplateToWaresUpdateRequest extends AbstractRequest<WareTemplateToWaresUpdateResponse> {
    private String id;
    private String wareIds;

    public void setId(String id) {
        this.id = id;
    }

    public void setWareIds(String wareIds) {
        this.wareIds = wareIds;
    }

    public String getApiMethodName() {
        return "jingdong.ware.template.to.wares.update";
    }
}
