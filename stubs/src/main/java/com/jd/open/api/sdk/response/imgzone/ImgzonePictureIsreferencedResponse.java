/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.imgzone;

import com.jd.open.api.sdk.response.AbstractResponse;

public class ImgzonePictureIsreferencedResponse extends AbstractResponse {
    private String returnCode;
    private String desc;
    private String isReferenced;

    public String getReturnCode() {
        return returnCode;
    }

    public String getDesc() {
        return desc;
    }

    public String getIsReferenced() {
        return isReferenced;
    }
}
