/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.marketing;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class SellerPromotionOrdermodeAddResponse extends AbstractResponse {
    private List ids;

    public List getIds() {
        return ids;
    }
}
