/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.imgzone;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureReplaceResponse;

public class ImgzonePictureReplaceRequest extends AbstractRequest<ImgzonePictureReplaceResponse> {
    private String pictureId;
    private byte[] imageData;

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public String getApiMethodName() {
        return "jingdong.imgzone.picture.replace";
    }
}
