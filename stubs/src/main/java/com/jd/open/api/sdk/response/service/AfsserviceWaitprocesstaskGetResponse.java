/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

import com.jd.open.api.sdk.response.AbstractResponse;

public class AfsserviceWaitprocesstaskGetResponse extends AbstractResponse {
    private PublicResultObjectWaitProcessTask publicResultObject;

    public PublicResultObjectWaitProcessTask getPublicResultObject() {
        return publicResultObject;
    }
}
