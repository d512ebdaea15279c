/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.imgzone;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureIsreferencedResponse;

public class ImgzonePictureIsreferencedRequest extends AbstractRequest<ImgzonePictureIsreferencedResponse> {
    private String pictureId;

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public String getApiMethodName() {
        return "jingdong.imgzone.picture.isreferenced";
    }
}
