/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.service;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.service.AfsserviceMajorcategoryGetResponse;

public class AfsserviceMajorcategoryGetRequest extends AbstractRequest<AfsserviceMajorcategoryGetResponse> {
    public String getApiMethodName() {
        return "jingdong.afsservice.majorcategory.get";
    }
}
