/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TradeAmountGetResponse;

public class TradeAmountGetRequest implements TaobaoRequest<TradeAmountGetResponse> {

    private String fields;
    private Long tid;

    public void setFields(String fields) {
        this.fields = fields;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }

    public Class<TradeAmountGetResponse> getResponseClass() {
        return TradeAmountGetResponse.class;
    }
}
