/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

import com.jd.open.api.sdk.response.AbstractResponse;

public class AfsserviceFinishedtaskGetResponse extends AbstractResponse {
    private PublicResultObjectFinishedTask publicResultObject;

    public PublicResultObjectFinishedTask getPublicResultObject() {
        return publicResultObject;
    }
}
