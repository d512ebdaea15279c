/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.imgzone;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.imgzone.ImgzonePictureUploadResponse;

public class ImgzonePictureUploadRequest extends AbstractRequest<ImgzonePictureUploadResponse> {
    private byte[] imageData;
    private Integer pictureCateId;
    private String pictureName;

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public void setPictureCateId(int pictureCateId) {
        this.pictureCateId = pictureCateId;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public String getApiMethodName() {
        return "jingdong.imgzone.picture.upload";
    }
}
