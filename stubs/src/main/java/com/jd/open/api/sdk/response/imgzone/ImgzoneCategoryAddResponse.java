/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.imgzone;

import com.jd.open.api.sdk.response.AbstractResponse;

public class ImgzoneCategoryAddResponse extends AbstractResponse {
    private String returnCode;
    private String cateId;
    private String desc;

    public String getReturnCode() {
        return returnCode;
    }

    public String getCateId() {
        return cateId;
    }

    public String getDesc() {
        return desc;
    }
}
