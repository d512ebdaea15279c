/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.PictureUploadResponse;
import com.taobao.api.FileItem;

public class PictureUploadRequest implements TaobaoRequest<PictureUploadResponse> {

    private String imageInputTitle;
    private FileItem img;
    private Long pictureCategoryId;

    public void setImageInputTitle(String imageInputTitle) {
        this.imageInputTitle = imageInputTitle;
    }

    public void setImg(FileItem img) {
        this.img = img;
    }

    public void setPictureCategoryId(Long pictureCategoryId) {
        this.pictureCategoryId = pictureCategoryId;
    }

    public Class<PictureUploadResponse> getResponseClass() {
        return PictureUploadResponse.class;
    }
}
