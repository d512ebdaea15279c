/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.ware;

import com.jd.open.api.sdk.domain.ware.Sku;
import com.jd.open.api.sdk.response.AbstractResponse;

public class WareSkuGetResponse extends AbstractResponse {
    private Sku sku;

    public Sku getSku() {
        return sku;
    }
}
