/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.seller;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.seller.SellerVenderInfoGetResponse;

public class SellerVenderInfoGetRequest extends AbstractRequest<SellerVenderInfoGetResponse> {
    private String extJsonParam;

    public void setExtJsonParam(String extJsonParam) {
        this.extJsonParam = extJsonParam;
    }

    public String getApiMethodName() {
        return "jingdong.seller.vender.info.get";
    }
}
