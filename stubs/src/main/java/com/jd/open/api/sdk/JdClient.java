/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.AbstractResponse;

public interface JdClient {
    <T extends AbstractResponse> T execute(AbstractRequest<T> request) throws JdException;
}
