/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WarePropimgDeleteResponse;

public class WarePropimgDeleteRequest extends AbstractRequest<WarePropimgDeleteResponse> {
    private String wareId;
    private String attributeValueId;
    private String imageId;

    public void setWareId(String wareId) {
        this.wareId = wareId;
    }

    public void setAttributeValueId(String attributeValueId) {
        this.attributeValueId = attributeValueId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getApiMethodName() {
        return "jingdong.ware.propimg.delete";
    }
}
