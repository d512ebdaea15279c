/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.sellercat;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.sellercat.SellerCatsGetResponse;

public class SellerCatsGetRequest extends AbstractRequest<SellerCatsGetResponse> {
    private String fields;

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getApiMethodName() {
        return "jingdong.seller.cats.get";
    }
}
