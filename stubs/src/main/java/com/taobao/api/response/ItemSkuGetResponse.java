/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.Sku;

public class ItemSkuGetResponse extends TaobaoResponse {

    private Sku sku;

    public Sku getSku() {
        return sku;
    }
}
