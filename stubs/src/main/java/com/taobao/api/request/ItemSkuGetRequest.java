/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.ItemSkuGetResponse;

public class ItemSkuGetRequest implements TaobaoRequest<ItemSkuGetResponse> {

    private String fields;
    private Long numIid;
    private Long skuId;

    public void setFields(String fields) {
        this.fields = fields;
    }

    public void setNumIid(Long numIid) {
        this.numIid = numIid;
    }

    public void setSkuId(Long skuId) {
        this.skuId = skuId;
    }

    public Class<ItemSkuGetResponse> getResponseClass() {
        return ItemSkuGetResponse.class;
    }
}
