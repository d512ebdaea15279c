/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.ItemUpdateDelistingResponse;

public class ItemUpdateDelistingRequest implements TaobaoRequest<ItemUpdateDelistingResponse> {

    private Long numIid;

    public void setNumIid(Long numIid) {
        this.numIid = numIid;
    }

    public Class<ItemUpdateDelistingResponse> getResponseClass() {
        return ItemUpdateDelistingResponse.class;
    }
}
