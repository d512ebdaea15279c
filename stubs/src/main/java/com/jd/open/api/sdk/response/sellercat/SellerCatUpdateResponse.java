/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.sellercat;

import com.jd.open.api.sdk.response.AbstractResponse;

public class SellerCatUpdateResponse extends AbstractResponse {
    private String cid;
    private String modified;

    public String getCid() {
        return cid;
    }

    public String getModified() {
        return modified;
    }
}
