/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

import com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade.PublicResultObjectWaitFetch;
import com.jd.open.api.sdk.response.AbstractResponse;

public class AfsserviceWaitfetchGetResponse extends AbstractResponse {
    private PublicResultObjectWaitFetch publicResultObject;

    public PublicResultObjectWaitFetch getPublicResultObject() {
        return publicResultObject;
    }
}
