/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WarePropimgUpdateResponse;

public class WarePropimgUpdateRequest extends AbstractRequest<WarePropimgUpdateResponse> {
    private String wareId;
    private String attributeValueId;
    private Boolean mainPic;
    private String imageId;

    public void setWareId(String wareId) {
        this.wareId = wareId;
    }

    public void setAttributeValueId(String attributeValueId) {
        this.attributeValueId = attributeValueId;
    }

    public void setMainPic(Boolean mainPic) {
        this.mainPic = mainPic;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getApiMethodName() {
        return "jingdong.ware.propimg.update";
    }
}
