/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.imgzone;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureDeleteResponse;

public class ImgzonePictureDeleteRequest extends AbstractRequest<ImgzonePictureDeleteResponse> {
    private String pictureIds;

    public void setPictureIds(String pictureIds) {
        this.pictureIds = pictureIds;
    }

    public String getApiMethodName() {
        return "jingdong.imgzone.picture.delete";
    }
}
