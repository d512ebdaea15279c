/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.Shipping;
import java.util.List;

public class LogisticsOrdersGetResponse extends TaobaoResponse {

    private List<Shipping> shippings;

    public List<Shipping> getShippings() {
        return shippings;
    }
}
