/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.ItemUpdateListingResponse;

public class ItemUpdateListingRequest implements TaobaoRequest<ItemUpdateListingResponse> {

    private Long num;
    private Long numIid;

    public void setNum(Long num) {
        this.num = num;
    }

    public void setNumIid(Long numIid) {
        this.numIid = numIid;
    }

    public Class<ItemUpdateListingResponse> getResponseClass() {
        return ItemUpdateListingResponse.class;
    }
}
