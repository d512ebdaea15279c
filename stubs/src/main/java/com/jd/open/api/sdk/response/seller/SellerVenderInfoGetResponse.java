/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.seller;

import com.jd.open.api.sdk.response.AbstractResponse;

public class SellerVenderInfoGetResponse extends AbstractResponse {
    private VenderInfoResult venderInfoResult;

    public VenderInfoResult getVenderInfoResult() {
        return venderInfoResult;
    }
}
