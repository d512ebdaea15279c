/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.marketing;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class SellerPromotionPropListResponse extends AbstractResponse {
    private List<PromoPropVO> promoPropVOS;

    public List<PromoPropVO> getPromoPropVOS() {
        return promoPropVOS;
    }
}
