/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.imgzone;

import com.jd.open.api.sdk.response.AbstractResponse;

public class ImgzonePictureDeleteResponse extends AbstractResponse {
    private String returnCode;
    private String successNum;
    private String illegal;
    private String referenced;
    private String desc;

    public String getReturnCode() {
        return returnCode;
    }

    public String getSuccessNum() {
        return successNum;
    }

    public String getIllegal() {
        return illegal;
    }

    public String getReferenced() {
        return referenced;
    }

    public String getDesc() {
        return desc;
    }
}
