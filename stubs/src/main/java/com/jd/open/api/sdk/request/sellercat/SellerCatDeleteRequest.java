/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.sellercat;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.sellercat.SellerCatDeleteResponse;

public class SellerCatDeleteRequest extends AbstractRequest<SellerCatDeleteResponse> {
    private String cid;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getApiMethodName() {
        return "jingdong.seller.cat.delete";
    }
}
