/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareSkuGetResponse;

public class WareSkuGetRequest extends AbstractRequest<WareSkuGetResponse> {
    private String skuId;
    private String fields;

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getApiMethodName() {
        return "jingdong.ware.sku.get";
    }
}
