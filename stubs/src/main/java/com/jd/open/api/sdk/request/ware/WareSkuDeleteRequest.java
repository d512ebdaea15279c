/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareSkuDeleteResponse;

public class WareSkuDeleteRequest extends AbstractRequest<WareSkuDeleteResponse> {
    private String skuId;
    private String tradeNo;

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getApiMethodName() {
        return "jingdong.ware.sku.delete";
    }
}
