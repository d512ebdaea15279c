/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.imgzone;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class ImgzonePictureQueryResponse extends AbstractResponse {
    private String returnCode;
    private String desc;
    private String totalNum;
    private List<ImgzoneImgInfo> imgList;

    public String getReturnCode() {
        return returnCode;
    }

    public String getDesc() {
        return desc;
    }

    public String getTotalNum() {
        return totalNum;
    }

    public List<ImgzoneImgInfo> getImgList() {
        return imgList;
    }
}
