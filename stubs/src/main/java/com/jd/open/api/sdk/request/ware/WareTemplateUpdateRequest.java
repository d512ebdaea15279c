/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareTemplateUpdateResponse;

public class WareTemplateUpdateRequest extends AbstractRequest<WareTemplateUpdateResponse> {
    private String id;
    private String name;
    private String[] contents;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContents(String[] contents) {
        this.contents = contents;
    }

    public String getApiMethodName() {
        return "jingdong.ware.template.update";
    }
}
