/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheGoodsGetResponse;

public class KuaicheGoodsGetRequest extends AbstractRequest<KuaicheGoodsGetResponse> {
    private String skuId;

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getApiMethodName() {
        return "jingdong.kuaiche.goods.get";
    }
}
