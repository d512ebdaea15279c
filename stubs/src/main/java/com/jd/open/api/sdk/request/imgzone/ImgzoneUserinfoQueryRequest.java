/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.imgzone;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.imgzone.ImgzoneUserinfoQueryResponse;

public class ImgzoneUserinfoQueryRequest extends AbstractRequest<ImgzoneUserinfoQueryResponse> {
    public String getApiMethodName() {
        return "jingdong.imgzone.userinfo.query";
    }
}
