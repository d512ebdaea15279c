/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.seller;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.seller.PopVenderCenerVenderBrandQueryResponse;

public class PopVenderCenerVenderBrandQueryRequest extends AbstractRequest<PopVenderCenerVenderBrandQueryResponse> {
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getApiMethodName() {
        return "jingdong.pop.vender.cener.vender.brand.query";
    }
}
