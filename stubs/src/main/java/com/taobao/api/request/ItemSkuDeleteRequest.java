/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.ItemSkuDeleteResponse;

public class ItemSkuDeleteRequest implements TaobaoRequest<ItemSkuDeleteResponse> {

    private Long numIid;
    private String properties;

    public void setNumIid(Long numIid) {
        this.numIid = numIid;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public Class<ItemSkuDeleteResponse> getResponseClass() {
        return ItemSkuDeleteResponse.class;
    }
}
