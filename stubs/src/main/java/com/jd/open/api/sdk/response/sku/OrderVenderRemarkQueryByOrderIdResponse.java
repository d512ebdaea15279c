/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.sku;

import com.jd.open.api.sdk.response.AbstractResponse;

public class OrderVenderRemarkQueryByOrderIdResponse extends AbstractResponse {
    private VenderRemarkQueryResult venderRemarkQueryResult;

    public VenderRemarkQueryResult getVenderRemarkQueryResult() {
        return venderRemarkQueryResult;
    }
}
