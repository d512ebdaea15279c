/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.marketing;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.marketing.SellerPromotionCheckResponse;

public class SellerPromotionCheckRequest extends AbstractRequest<SellerPromotionCheckResponse> {
    private Long promoId;
    private Integer status;

    public void setPromoId(long promoId) {
        this.promoId = promoId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getApiMethodName() {
        return "jingdong.seller.promotion.check";
    }
}
