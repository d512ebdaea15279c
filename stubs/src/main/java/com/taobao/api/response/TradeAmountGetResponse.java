/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.TradeAmount;

public class TradeAmountGetResponse extends TaobaoResponse {

    private TradeAmount tradeAmount;

    public TradeAmount getTradeAmount() {
        return tradeAmount;
    }
}
