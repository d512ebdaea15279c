/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WarePropimgsGetResponse;

public class WarePropimgsGetRequest extends AbstractRequest<WarePropimgsGetResponse> {
    private String wareId;
    private String attributeValueId;
    private String fields;

    public void setWareId(String wareId) {
        this.wareId = wareId;
    }

    public void setAttributeValueId(String attributeValueId) {
        this.attributeValueId = attributeValueId;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getApiMethodName() {
        return "jingdong.ware.propimgs.get";
    }
}
