/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.marketing;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class SellerPromotionListResponse extends AbstractResponse {
    private String totalCount;
    private List<PromotionVO> promotionVOS;

    public String getTotalCount() {
        return totalCount;
    }

    public List<PromotionVO> getPromotionVOS() {
        return promotionVOS;
    }
}
