/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.Trade;
import java.util.List;

public class TradesSoldIncrementGetResponse extends TaobaoResponse {

    private Boolean hasNext;
    private List<Trade> trades;

    public Boolean getHasNext() {
        return hasNext;
    }

    public List<Trade> getTrades() {
        return trades;
    }
}
