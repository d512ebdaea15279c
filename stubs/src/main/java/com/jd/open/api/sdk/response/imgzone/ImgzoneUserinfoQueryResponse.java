/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.imgzone;

import com.jd.open.api.sdk.response.AbstractResponse;

public class ImgzoneUserinfoQueryResponse extends AbstractResponse {
    private String returnCode;
    private String desc;
    private ImgzoneZoneInfo userInfo;

    public String getReturnCode() {
        return returnCode;
    }

    public String getDesc() {
        return desc;
    }

    public ImgzoneZoneInfo getUserInfo() {
        return userInfo;
    }
}
