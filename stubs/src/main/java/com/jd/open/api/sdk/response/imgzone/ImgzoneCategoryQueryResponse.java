/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.imgzone;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class ImgzoneCategoryQueryResponse extends AbstractResponse {
    private String returnCode;
    private String desc;
    private List<ImgzoneCategory> cateList;

    public String getReturnCode() {
        return returnCode;
    }

    public String getDesc() {
        return desc;
    }

    public List<ImgzoneCategory> getCateList() {
        return cateList;
    }
}
