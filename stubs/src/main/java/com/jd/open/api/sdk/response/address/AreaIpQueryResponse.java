/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.address;

import com.jd.open.api.sdk.response.AbstractResponse;

public class AreaIpQueryResponse extends AbstractResponse {
    private IpLookupResponse jipResponse;

    public IpLookupResponse getJipResponse() {
        return jipResponse;
    }
}
