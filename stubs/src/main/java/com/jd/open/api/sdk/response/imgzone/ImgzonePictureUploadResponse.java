/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.imgzone;

import com.jd.open.api.sdk.response.AbstractResponse;

public class ImgzonePictureUploadResponse extends AbstractResponse {
    private String returnCode;
    private String pictureId;
    private String pictureUrl;
    private String desc;

    public String getReturnCode() {
        return returnCode;
    }

    public String getPictureId() {
        return pictureId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getDesc() {
        return desc;
    }
}
