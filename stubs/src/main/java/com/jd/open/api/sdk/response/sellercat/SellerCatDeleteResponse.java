/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.sellercat;

import com.jd.open.api.sdk.response.AbstractResponse;

public class SellerCatDeleteResponse extends AbstractResponse {
    private String cid;
    private String created;

    public String getCid() {
        return cid;
    }

    public String getCreated() {
        return created;
    }
}
