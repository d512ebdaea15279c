/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

import com.jd.open.api.sdk.domain.service.AfsServiceConfFacade.PublicResultObjectMajorCategory;
import com.jd.open.api.sdk.response.AbstractResponse;

public class AfsserviceMajorcategoryGetResponse extends AbstractResponse {
    private PublicResultObjectMajorCategory publicResultObject;

    public PublicResultObjectMajorCategory getPublicResultObject() {
        return publicResultObject;
    }
}
