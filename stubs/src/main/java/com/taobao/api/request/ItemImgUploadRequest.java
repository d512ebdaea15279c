/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.ItemImgUploadResponse;
import com.taobao.api.FileItem;

public class ItemImgUploadRequest implements TaobaoRequest<ItemImgUploadResponse> {

    private FileItem image;
    private Boolean isMajor;
    private Long numIid;

    public void setImage(FileItem image) {
        this.image = image;
    }

    public void setIsMajor(Boolean isMajor) {
        this.isMajor = isMajor;
    }

    public void setNumIid(Long numIid) {
        this.numIid = numIid;
    }

    public Class<ItemImgUploadResponse> getResponseClass() {
        return ItemImgUploadResponse.class;
    }
}
