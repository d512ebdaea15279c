/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.imgzone;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureUpdateResponse;

public class ImgzonePictureUpdateRequest extends AbstractRequest<ImgzonePictureUpdateResponse> {
    private String pictureId;
    private String pictureName;
    private Integer pictureCateId;

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public void setPictureCateId(int pictureCateId) {
        this.pictureCateId = pictureCateId;
    }

    public String getApiMethodName() {
        return "jingdong.imgzone.picture.update";
    }
}
