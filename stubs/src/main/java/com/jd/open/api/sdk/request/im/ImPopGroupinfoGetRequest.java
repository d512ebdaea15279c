/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.im;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.im.ImPopGroupinfoGetResponse;

public class ImPopGroupinfoGetRequest extends AbstractRequest<ImPopGroupinfoGetResponse> {
    public String getApiMethodName() {
        return "jingdong.im.pop.groupinfo.get";
    }
}
