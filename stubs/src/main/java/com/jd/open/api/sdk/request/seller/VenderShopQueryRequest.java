/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.seller;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.seller.VenderShopQueryResponse;

public class VenderShopQueryRequest extends AbstractRequest<VenderShopQueryResponse> {
    public String getApiMethodName() {
        return "jingdong.vender.shop.query";
    }
}
