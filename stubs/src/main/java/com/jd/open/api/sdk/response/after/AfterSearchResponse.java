/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.after;

import com.jd.open.api.sdk.domain.after.ReturnGoods;
import com.jd.open.api.sdk.response.AbstractResponse;

public class AfterSearchResponse extends AbstractResponse {
    private ReturnGoods returnGoods;

    public ReturnGoods getReturnGoods() {
        return returnGoods;
    }
}
