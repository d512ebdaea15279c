/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.Shipping;

public class LogisticsOfflineSendResponse extends TaobaoResponse {

    private Shipping shipping;

    public Shipping getShipping() {
        return shipping;
    }
}
